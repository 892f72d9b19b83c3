/*
 * Wraps a ParquetReader whose read support turns each record into an Object[] for the given
 * columns. openAll builds a ReadSupport whose init asks for the file schema and whose
 * prepareForRead hands the requested fields and the columns to one SimpleRecordConverter. That
 * converter is both the root converter the library feeds values into and the source of each
 * finished record. read pulls one record per call, and close releases the reader.
 */
package io.lornelix.file.parquet;

import io.lornelix.Field;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import parquet.hadoop.ParquetReader;
import parquet.hadoop.api.InitContext;
import parquet.hadoop.api.ReadSupport;
import parquet.io.api.GroupConverter;
import parquet.io.api.RecordMaterializer;
import parquet.schema.MessageType;

/**
 * Reads the rows of a Parquet file, or of all the Parquet files of a directory, as arrays of the
 * given columns (matched by name, in their order).
 */
public class ParReader implements Closeable {

    private static final Logger LOGGER = LogManager.getLogger(ParReader.class);

    private final ParquetReader<Object[]> reader;

    private ParReader(ParquetReader<Object[]> reader) {
        this.reader = reader;
    }

    public static ParReader openAll(String path, String tableName, Field[] columns) throws IOException {
        LOGGER.debug("Reading parquet " + path + " for table " + tableName);
        ReadSupport<Object[]> readSupport = new ReadSupport<Object[]>() {
            @Override
            public ReadContext init(InitContext context) {
                // The requested schema is the whole file schema, so no column is projected away by
                // the library itself.
                return new ReadContext(context.getFileSchema());
            }

            @Override
            public RecordMaterializer<Object[]> prepareForRead(Configuration configuration, Map<String, String> keyValueMetaData,
                    MessageType fileSchema, ReadContext readContext) {
                // One converter serves the whole read: values arrive through getRootConverter and
                // getCurrentRecord takes the record it built.
                SimpleRecordConverter converter = new SimpleRecordConverter(readContext.getRequestedSchema().getFields(), columns);
                return new RecordMaterializer<Object[]>() {
                    @Override
                    public Object[] getCurrentRecord() {
                        return converter.getRecord();
                    }

                    @Override
                    public GroupConverter getRootConverter() {
                        return converter;
                    }
                };
            }
        };
        // The reader gets a new default Hadoop Configuration, not one supplied by the caller.
        return new ParReader(ParquetReader.builder(readSupport, new Path(path)).withConf(new Configuration()).build());
    }

    /**
     * The next row, or null at the end.
     */
    public Object[] read() throws IOException {
        return reader.read();
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
