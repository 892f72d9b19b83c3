package io.lornelix.server.load;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.exception.LoadColumnException;
import io.lornelix.file.IO;
import io.lornelix.joins.PreJoinSession;
import io.lornelix.server.Client;

import java.io.IOException;
import java.io.InputStream;

import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.IndexedRecord;
import org.apache.avro.io.DatumReader;

/**
 * Avro file loader.
 */
class AvroFileDataLoader extends AbstractFileDataLoader {

    /**
     * @param context      the load context
     * @param masterNodeId the node requesting the load
     * @param vTable       the table to load into
     * @param uniqueId     the request id
     * @param limit        the maximum number of rows to load
     */
    AvroFileDataLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit, String user,
            String tableName) {
        super(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
    }

    @Override
    protected boolean processExecuteLoad(final PreJoinSession preJoinSession)
            throws IOException {
        boolean isInterrupted = false;
        final String path = context.getPath();
        long skip = context.getParams().getSkip();
        // to format client insert error message with the correct file line
        final Client.LineInsertContext ctx = new Client.LineInsertContext(context.getParams().isNoCheck(),
                this::doError);
        final DatumReader<GenericRecord> datumReader = new GenericDatumReader<>();
        LinePattern linePattern = buildLinePattern();

        try (InputStream inputStream = IO.getInputStreamCompressed(path);
                DataFileStream<GenericRecord> dataFileStream = new DataFileStream<>(inputStream, datumReader)) {
            // The same record object is handed back to next() and refilled on each iteration.
            GenericRecord user = null;
            while (dataFileStream.hasNext()) {
                if (skip > 0) {
                    --skip;
                    user = dataFileStream.next(user);
                    continue;
                } else if (this.cannotSendInsert()) {
                    isInterrupted = true;
                    break;
                }
                if (this.limitReached()) {
                    break;
                }
                user = dataFileStream.next(user); // reuse user object by passing it to next().
                // The field count comes from the record's schema. A short schema is recorded as a
                // column error, the record is not sent, and the load continues.
                int fieldCount = user.getSchema().getFields().size();
                if (fieldCount < linePattern.expectedReadLength()) {
                    IllegalArgumentException exception = new IllegalArgumentException(
                            "Incomplete line with Avro file '" + path + "'");
                    handleLoadColumnException(
                            new LoadColumnException(vTable.getFullName(), "'No Field'", exception));
                } else {
                    try {
                        // Values are read by field position.
                        Object[] line = buildLine(linePattern, ((IndexedRecord) user)::get, fieldCount);
                        sendInsertRow(preJoinSession, line, ctx);
                    } catch (IOException e) {
                        // in case of an exception while using remote file (HDFS for instance)
                        isInterrupted = true;
                        this.doError(e);
                        break;
                    } catch (Throwable e) {
                        this.doError(e);
                    }
                }
            }
        }
        return isInterrupted;
    }

    /**
     * Avro values are passed through unchanged.
     */
    @Override
    Object extractValueFromNativeType(Field field, Object value) {
        return value;
    }

}
