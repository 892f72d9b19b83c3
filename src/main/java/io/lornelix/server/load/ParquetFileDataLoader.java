/*
 * Reads a Parquet file through ParReader, asking only for the columns after the line pattern's
 * prefix. Each row is built into a line and passed to sendInsertRow, with the same stop and error
 * rules as the ORC loader. Values are passed through without per-type conversion.
 */
package io.lornelix.server.load;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.file.parquet.ParReader;
import io.lornelix.joins.PreJoinSession;
import io.lornelix.server.Client;

import java.io.IOException;

class ParquetFileDataLoader extends AbstractFileDataLoader {

    ParquetFileDataLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit, String user, String tableName) {
        super(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
    }

    @Override
    protected boolean processExecuteLoad(PreJoinSession preJoinSession) throws IOException {
        boolean isInterrupted = false;
        long skip = context.getParams().getSkip();

        final LinePattern linePattern = buildLinePattern();
        // Column i maps to vTable field prefixLength + i. With a prefix length of 2 and 3 expected
        // columns, fields 2 to 4 are requested.
        Field[] columns = new Field[linePattern.expectedReadLength()];
        for (int i = 0; i < linePattern.expectedReadLength(); i++) {
            columns[i] = vTable.fields[linePattern.prefixLength() + i];
        }

        try (ParReader reader = ParReader.openAll(context.getPath(), vTable.getName(), columns)) {
            Client.LineInsertContext ctx = new Client.LineInsertContext(context.getParams().isNoCheck(), this::doError);
            Object[] row;
            while ((row = reader.read()) != null) {
                // Skipped rows are still read from the file and then discarded. They are not
                // counted against the row limit and do not trigger the stop checks.
                if (skip > 0) {
                    skip--;
                    continue;
                }

                if (cannotSendInsert()) {
                    isInterrupted = true;
                    break;
                }

                if (limitReached()) {
                    break;
                }

                try {
                    Object[] line = buildLine(linePattern, row);
                    sendInsertRow(preJoinSession, line, ctx);
                } catch (IOException e) {
                    isInterrupted = true;
                    doError(e);
                    break;
                } catch (Throwable e) {
                    doError(e);  // TODO Replace Throwable by a more relevant exception
                }
            }
        }
        return isInterrupted;
    }

    @Override
    Object extractValueFromNativeType(Field field, Object value) {
        // The reader's value is returned unchanged, with no per-type conversion.
        return value;
    }
}
