/*
 * Reads a CSV file, possibly compressed, as UTF-8 and turns each line into a table row. It drops
 * the configured number of leading lines, then checks the stop conditions and the row limit before
 * building each row with the line pattern and passing it to sendInsertRow. A line that is too
 * short, or a row that fails, is counted as an error and the loop moves on. An IOException while
 * inserting ends the load, which is then reported as interrupted.
 */
package io.lornelix.server.load;

import au.com.bytecode.opencsv.CSVReader;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.exception.LoadColumnException;
import io.lornelix.file.IO;
import io.lornelix.joins.PreJoinSession;
import io.lornelix.server.Client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * CSV file loader.
 */
class CsvFileDataLoader extends AbstractFileDataLoader {

    /**
     * @param context      the load context
     * @param masterNodeId the node requesting the load
     * @param vTable       the table to load into
     * @param uniqueId     the request id
     * @param limit        the maximum number of rows to load
     */
    CsvFileDataLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit, String user,
            String tableName) {
        super(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
    }

    @Override
    protected boolean processExecuteLoad(final PreJoinSession preJoinSession)
            throws IOException {
        boolean isInterrupted = false;
        final String path = context.getPath();
        long skip = context.getParams().getSkip();
        // Only the first character of the configured separator string is used.
        final char sep = context.getSeparator().charAt(0);
        LinePattern linePattern = buildLinePattern();

        try (InputStream in = IO.getInputStreamCompressed(path);
                CSVReader reader = new CSVReader(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)),
                        sep)) {
            // to format client insert error message with the correct file line
            final Client.LineInsertContext ctx = new Client.LineInsertContext(context.getParams().isNoCheck(),
                    this::doError);
            String[] nextLine;
            while ((nextLine = reader.readNext()) != null) {
                // Skipped lines are read but never reach cannotSendInsert, so they are not counted
                // as inserts and trigger no feedback; for example, skip=1 drops a single header
                // line.
                if (skip > 0) {
                    --skip;
                } else if (this.cannotSendInsert()) {
                    isInterrupted = true;
                    break;
                } else {
                    // limitReached compares inserts plus errors with the limit; for example, with
                    // limit 100, 98 inserts and 3 errors, it caps the insert count at 97 and the
                    // loop stops.
                    if (this.limitReached()) {
                        break;
                    }
                    // A line with fewer cells than the pattern reads counts as a column error and
                    // does not stop the load; extra cells are allowed.
                    if (nextLine.length < linePattern.expectedReadLength()) {
                        IllegalArgumentException exception = new IllegalArgumentException(
                                "Incomplete line in CSV file '" + path + "'");
                        handleLoadColumnException(
                                new LoadColumnException(vTable.getFullName(), "'No Field'", exception));
                    } else {
                        try {
                            Object[] line = buildLine(linePattern, nextLine);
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
        }
        return isInterrupted;
    }

    @Override
    Object extractValueFromNativeType(Field field, Object value) {
        return value;
    }

}
