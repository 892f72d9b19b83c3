/*
 * Master side of ROLLBACK. execute rejects a statement with no table, then runs the rollback under
 * a write lock: it checks the table's indexes, sends a rollback request to all nodes and blocks
 * until the request finishes. The request names the schema and table and carries the request's
 * unique id. Each node reply arrives through one of the two annotated handlers, which mark that
 * node as done and, for an error, record its message first. A failed send sets an error and
 * finishes the whole request at once.
 */
package io.lornelix.server.operation.rollback;

import io.lornelix.VTable;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.RollbackErrorResponse;
import io.lornelix.server.net.message.RollbackRequest;
import io.lornelix.server.net.message.RollbackSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.server.operation.index_state.IndexStateMasterOperation;
import io.lornelix.tree.SQL;

import java.io.IOException;

public class RollbackMasterOperation {

    public static void execute(Request request) throws Exception {
        if (null == request.getSql().getVTable()) {
            throw new IOException("Table to rollback not available");
        }
        RequestLockHelper.executeWriteProtected(request, () -> performRollback(request), false);
    }

    private static void performRollback(Request request) throws IOException {
        QueryInfo info = request.getInfos();
        SQL sql = request.getSql();
        VTable vTable = sql.getVTable();

        IndexStateMasterOperation.checkIndexes(request, vTable);


        RollbackRequest rollbackRequest = RollbackRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setSchemaName(vTable.getSchema().getName())
                .setVTableName(vTable.getName())
                .build();

        int taskCount = NetworkService.instance().sendToAllNodes(rollbackRequest,
                ChannelFutureUtils.doOnError(() -> onSendError(request)));
        // Records how many nodes were sent the request; the handlers below then finish the request
        // once for each node that replies.
        info.addSubmittedTask(taskCount);

        request.waitFinished();
    }

    @RequestNetMessageHandler
    public static void onRollbackSuccessfulResponse(int nodeId, Request request, RollbackSuccessfulResponse response) {
        RequestIdentifier.finish(request, nodeId);
    }

    @RequestNetMessageHandler
    public static void onRollbackErrorResponse(int nodeId, Request request, RollbackErrorResponse response) {
        // The node's error is stored before finish, so it is already on the request when the
        // waiting thread resumes.
        RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        RequestIdentifier.finish(request, nodeId);
    }


    /**
     * No node id is known for a failed send, so the whole request is finished rather than one
     * node's share.
     */
    private static void onSendError(Request request) {
        request.setError("Cannot send ROLLBACK request to node-server");
        request.finish();
    }

}
