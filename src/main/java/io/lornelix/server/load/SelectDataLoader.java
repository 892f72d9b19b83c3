/*
 * Loads table rows from a binary stream instead of a file. Each row is framed as a marker byte, a
 * column count and that many strings, and rows are read until end of stream. Each row goes through
 * the inherited insert path, and reading stops early when sending is refused or the row limit is
 * reached. Any failure is reported as a load exception and treated as fatal.
 */
package io.lornelix.server.load;

import io.lornelix.VTable;
import io.lornelix.file.IO;
import io.lornelix.joins.PreJoinSession;
import io.lornelix.server.Client;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

class SelectDataLoader extends AbstractDataLoader {

    private final InputStream inputStream;

    SelectDataLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit, String user, String tableName,
        InputStream inputStream) {
        super(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
        this.inputStream = inputStream;
    }

    @Override
    protected boolean isErrorFatal() {
        return true;
    }

    @Override
    protected boolean impersonateExecution() {
        return false;
    }

    @Override
    protected boolean processExecuteLoad(PreJoinSession session) {
        boolean interrupted = false;

        Client.LineInsertContext ctx = new Client.LineInsertContext(false, this::doError);
        try {
            try (DataInputStream dis = new DataInputStream(new BufferedInputStream(inputStream))) {
                String[] line;
                while (null != (line = readDataLine(dis))) {
                    // A refused send marks the load as interrupted, while reaching the limit ends
                    // it normally.
                    if (cannotSendInsert()) {
                        interrupted = true;
                        break;
                    }
                    if (limitReached()) {
                        break;
                    }
                    sendInsertRow(session, line, ctx);
                }
            }
        } catch (Throwable t) {
            doError(t, FileLoadStatus.Reason.LOAD_EXCEPTION);
        }
        return interrupted;
    }

    private static String[] readDataLine(DataInputStream dis) throws IOException {
        String[] line = null;
        // The marker's value is ignored and only end of stream (-1) ends reading, so a row cut off
        // after its marker fails with an EOFException.
        if (-1 != dis.read()) {
            int nbColumns = dis.readInt();
            line = new String[nbColumns];
            for (int i = 0; nbColumns > i; i++) {
                line[i] = IO.loadString(dis);
            }
        }
        return line;
    }

}
