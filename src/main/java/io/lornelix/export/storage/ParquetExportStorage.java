/*
 * Writes rows of a table as Parquet through the example Group API. The constructor builds the
 * column list and the references in one loop, so column index i of each Group matches reference i.
 * initWriter registers the schema in a Hadoop configuration and opens the writer; it must run
 * before write. Each write fills one Group, sums an estimated size per value, calls trySplit and
 * writes the Group. close releases the writer.
 */
package io.lornelix.export.storage;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.Line;
import io.lornelix.tree.RefTree;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

import parquet.column.ParquetProperties;
import parquet.example.data.Group;
import parquet.example.data.simple.SimpleGroupFactory;
import parquet.hadoop.ParquetWriter;
import parquet.hadoop.example.GroupWriteSupport;
import parquet.hadoop.metadata.CompressionCodecName;
import parquet.schema.MessageType;
import parquet.schema.OriginalType;
import parquet.schema.PrimitiveType;
import parquet.schema.Type;
import parquet.schema.Types;

/**
 * Writes Parquet files compressed with Snappy, one column per field, named after it: integers and
 * booleans as int64 and boolean, decimals as double, text as UTF-8, dates and timestamps as int64
 * milliseconds. Null values are left out of the record.
 */
public class ParquetExportStorage extends ExportStorage {

    /**
     * The library's default block and page sizes; the page size also serves as the dictionary page
     * size.
     */
    private static final int BLOCK_SIZE = ParquetWriter.DEFAULT_BLOCK_SIZE;
    private static final int PAGE_SIZE = ParquetWriter.DEFAULT_PAGE_SIZE;

    private final MessageType schema;
    private final SimpleGroupFactory groupFactory;
    private ParquetWriter<Group> writer;

    public ParquetExportStorage(VTable table, Table useIndex) {
        // Calculated fields are skipped here as in the references, so both lists have the same
        // length and order.
        List<Type> columns = new ArrayList<>();
        for (Field field : table.fields) {
            if (field.calcSource == null) {
                references.add(new RefTree(table, useIndex.getField(field)));
                columns.add(toParquetType(field));
            }
        }
        // The message type is named after the table.
        this.schema = new MessageType(table.getName(), columns);
        this.groupFactory = new SimpleGroupFactory(schema);
    }

    private static Type toParquetType(Field field) {
        // Every column is optional, which lets write leave a null value out of the Group.
        switch (field.getType()) {
            case BOOLEAN:
                return Types.optional(PrimitiveType.PrimitiveTypeName.BOOLEAN).named(field.getName());
            case TINYINT:
            case SMALLINT:
            case INT:
            case BIGINT:
                // All four integer widths are widened to int64.
                return Types.optional(PrimitiveType.PrimitiveTypeName.INT64).named(field.getName());
            case FLOAT:
            case DOUBLE:
                return Types.optional(PrimitiveType.PrimitiveTypeName.DOUBLE).named(field.getName());
            case TIMESTAMP:
            case DATE:
                // A DATE is stored like a timestamp, as epoch milliseconds.
                return Types.optional(PrimitiveType.PrimitiveTypeName.INT64).as(OriginalType.TIMESTAMP_MILLIS).named(field.getName());
            default:
                // STRING and any type without a case become UTF-8 binary columns.
                return Types.optional(PrimitiveType.PrimitiveTypeName.BINARY).as(OriginalType.UTF8).named(field.getName());
        }
    }

    @Override
    public ExportType getType() {
        return ExportType.PARQUET;
    }

    @Override
    protected void initWriter(String outputPath) throws IOException {
        Configuration configuration = new Configuration();
        // GroupWriteSupport takes its schema from this configuration, so the schema is set before
        // the writer is built.
        GroupWriteSupport.setSchema(schema, configuration);
        // Beyond the codec and sizes, true turns dictionary encoding on and false turns validation
        // off.
        writer = new ParquetWriter<>(new Path(outputPath), new GroupWriteSupport(), CompressionCodecName.SNAPPY, BLOCK_SIZE,
                PAGE_SIZE, PAGE_SIZE, true, false, ParquetProperties.WriterVersion.PARQUET_1_0, configuration);
    }

    @Override
    public void write(Line line, int irow) throws IOException {
        Group group = groupFactory.newGroup();
        long currentSize = 0;
        for (int i = 0; i < references.size(); i++) {
            // The index i doubles as the Parquet column index, so the Group is filled in schema
            // order.
            currentSize += add(group, i, references.get(i), line);
        }
        // trySplit runs before the Group is written, so it sees this row's size first.
        trySplit(currentSize);
        writer.write(group);
    }

    /**
     * @return the size taken by the value
     */
    private static long add(Group group, int column, RefTree refTree, Line line) {
        // Fixed-width types report their width even when null, while a string reports its
        // character length: a BIGINT, a BOOLEAN and "abc" add up to 8 + 1 + 3 = 12.
        switch (refTree.getFieldType()) {
            case BOOLEAN: {
                long val = refTree.evalLong(line);
                if (!Constants.isNullValue(val)) {
                    group.add(column, val != 0);
                }
                return 1;
            }
            case TINYINT:
            case SMALLINT:
            case INT:
            case BIGINT: {
                long val = refTree.evalLong(line);
                if (!Constants.isNullValue(val)) {
                    group.add(column, val);
                }
                return Long.BYTES;
            }
            case FLOAT:
            case DOUBLE: {
                double val = refTree.evalDouble(line);
                if (!Constants.isNullValue(val)) {
                    group.add(column, val);
                }
                return Double.BYTES;
            }
            case TIMESTAMP:
            case DATE: {
                Instant val = refTree.evalTimestamp(line);
                if (!Constants.isNullValue(val)) {
                    // toEpochMilli drops any precision below the millisecond.
                    group.add(column, val.toEpochMilli());
                }
                return Long.BYTES;
            }
            case STRING: {
                Str val = refTree.evalStr(line);
                if (Constants.isNullValue(val)) {
                    // A null string adds nothing and counts 0.
                    return 0;
                }
                String text = val.toString();
                group.add(column, text);
                return text.length();
            }
            default:
                // Types without a case add no value and count 0.
                return 0;
        }
    }

    @Override
    public void close() throws IOException {
        if (writer != null) {
            // The writer is set to null after closing, so a second close does nothing.
            writer.close();
            writer = null;
        }
    }
}
