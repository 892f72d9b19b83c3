/*
 * Loads rows from the in-memory list held in the load parameters rather than from a file. Every
 * error is treated as fatal.
 */
package io.lornelix.server.load;

import io.lornelix.VTable;
import io.lornelix.joins.PreJoinSession;
import io.lornelix.server.Client;

import java.util.List;

class MemoryDataLoader extends AbstractDataLoader {

    MemoryDataLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit, String user, String tableName) {
        super(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
    }

    @Override
    protected boolean isErrorFatal() {
        return true;
    }

    @Override
    protected boolean processExecuteLoad(PreJoinSession preJoinSession) {
        boolean isInterrupted = false;
        List<String[]> data = context.getParams().getData();

        // Checking is always enabled for in-memory data (false is passed where the file loaders
        // pass the noCheck parameter).
        Client.LineInsertContext ctx = new Client.LineInsertContext(false, this::doError);
        try {
            for (String[] line : data) {
                // The stop checks run in this order: a load that can no longer send is reported as
                // interrupted, while reaching the row limit ends it normally.
                if (cannotSendInsert()) {
                    isInterrupted = true;
                    break;
                }

                if (limitReached()) {
                    break;
                }

                sendInsertRow(preJoinSession, line, ctx);
            }
        } catch (Throwable e) {
            // Any throwable ends the whole loop. It is reported as LOAD_EXCEPTION, and the method
            // returns false unless an interruption was flagged earlier.
            doError(e, FileLoadStatus.Reason.LOAD_EXCEPTION);
        }
        return isInterrupted;
    }

    @Override
    protected boolean impersonateExecution() {
        return false;
    }

}
