/*
 * Loads rows from a delimited UTF-8 text file at the context path, which may be deflate or zip
 * compressed. processExecuteLoad chooses the decompression wrapper and passes each stream to
 * loadText. loadText skips leading lines, splits each remaining line on the literal separator,
 * builds the row values and sends them through the inherited insert path. Values are already
 * strings, so native-type extraction returns them unchanged.
 */
package io.lornelix.server.load;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.exec.Executor;
import io.lornelix.file.IO;
import io.lornelix.joins.PreJoinSession;
import io.lornelix.server.Client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class TextFileDataLoader extends AbstractFileDataLoader {

    TextFileDataLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit, String user, String tableName) {
        super(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
    }

    @Override
    protected boolean processExecuteLoad(PreJoinSession session) throws IOException {
        boolean interrupted = false;
        String dataPath = context.getPath();
        try (InputStream inputStream = IO.getInputStreamCompressed(dataPath)) {
            switch (context.getCompression()) {
                case DEFLATE:
                    try (InputStream is = new InflaterInputStream(inputStream)) {
                        interrupted = loadText(session, is, false);
                    }
                    break;
                case ZIP:
                    try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
                        ZipEntry entry;
                        while (null != (entry = zipInputStream.getNextEntry())) {
                            if (!entry.isDirectory()) {
                                // Each non-directory entry of the archive is loaded in turn; the
                                // OR keeps the interrupted flag set by any earlier entry.
                                interrupted = interrupted | loadText(session, zipInputStream, false);
                            }
                        }
                    }
                    break;
                default:
                    // Only the plain stream lets loadText close its reader. The compressed
                    // wrappers are closed by their own try blocks, and closing the reader inside
                    // the zip loop would close the archive before its next entry.
                    interrupted = loadText(session, inputStream, true);
            }
        }
        return interrupted;
    }

    private boolean loadText(PreJoinSession session, InputStream is, boolean manageClose) throws IOException {
        boolean interrupted = false;

        // The skip count is reset on every call, so for a zip archive the first lines of each
        // entry are skipped.
        long skip = context.getParams().getSkip();
        AbstractFileDataLoader.LinePattern linePattern = buildLinePattern();
        // LITERAL makes the separator match as plain text, so characters such as | or . are not
        // read as regex syntax.
        Pattern pattern = Pattern.compile(context.getSeparator(), Pattern.LITERAL);

        BufferedReader in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        try {
            Client.LineInsertContext ctx = new Client.LineInsertContext(context.getParams().isNoCheck(), this::doError);
            String line = in.readLine();
            while (null != line) {
                if (skip > 0) {
                    skip--;
                } else if (cannotSendInsert()) {
                    interrupted = true;
                    break;
                } else if (limitReached()) {
                    break;
                } else {
                    try {
                        // The -1 limit keeps trailing empty fields, so "a,b," splits into three
                        // columns, not two.
                        Object[] tline = buildLine(linePattern, pattern.split(line, -1));
                        // Checks every 100 ms and waits until the table is no longer busy before
                        // sending the row.
                        while (vTable.isBusy()) {
                            Executor.pause(100L);
                        }
                        sendInsertRow(session, tline, ctx);
                    } catch (IOException e) {
                        interrupted = true;
                        doError(e);
                        break;
                    } catch (Throwable e) {
                        doError(e);
                    }
                }
                line = in.readLine();
            }
        } finally {
            if (manageClose) {
                IO.close(in);
            }
        }
        return interrupted;
    }

    @Override
    Object extractValueFromNativeType(Field field, Object value) {
        return value;
    }
}
