package io.lornelix.server.operation.drop;

import io.lornelix.VTable;
import io.lornelix.file.IO;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.DropErrorResponse;
import io.lornelix.server.net.message.DropRequest;
import io.lornelix.server.net.message.DropSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;

/**
 * Contains every operation over the frontend during a DROP.
 */
public class DropMasterOperation {
    /**
     * Executes and manages an entire DROP operation across all node-servers.
     *
     * @param request DROP.
     */
    public static void execute(Request request) throws Exception {
        // The table is required because performDrop reads its schema, name and directory path, so
        // a missing table is rejected before the write lock is taken or any node is contacted.
        if (request.getSql().getVTable() == null) {
            throw new IOException("Table to drop not available");
        }

        // Perform operation under write protection
        RequestLockHelper.executeWriteProtected(request, () -> performDrop(request), true);
    }

    /**
     * Performs for real actions on node-servers. Called in a protected scope.
     *
     * @param request DROP.
     */
    private static void performDrop(Request request) throws IOException {
        QueryInfo info = request.getInfos();
        VTable vTable = request.getSql().getVTable();
        String tablePath = vTable.getDirPath();

        DropRequest dropRequest = DropRequest.newBuilder()
            .setRequestUniqueId(info.getUniqueId())
            .setSchemaName(vTable.getSchema().getName())
            .setVTableName(vTable.getName())
            .build();

        // The returned count is registered as submitted tasks, so waitFinished expects one finish
        // per node. If a send fails, onSendError ends the whole request.
        int taskCount = NetworkService.instance()
            .sendToAllNodes(dropRequest, ChannelFutureUtils.doOnError(() -> onSendError(request)));
        info.addSubmittedTask(taskCount);

        // Wait that all node-servers have removed this table
        request.waitFinished();

        // Remove data files on frontend side
        if (IO.fileExists(tablePath)) {
            // Local files are deleted only after waitFinished returns, so node-servers always
            // finish their part before the frontend removes its copy.
            IO.deleteDirectory(tablePath);
        }
    }

    /**
     * Dispatcher entry to handle a successful response.
     *
     * @param nodeId   The remote node-id sending this response.
     * @param request  The request sent by this operation.
     * @param response The response sent from the drop node-server.
     */
    @RequestNetMessageHandler
    public static void onDropSuccessfulResponse(int nodeId, Request request, DropSuccessfulResponse response) {
        // Drop has been performed successfully => mark the task as finished
        RequestIdentifier.finish(request, nodeId);
    }

    /**
     * Dispatcher entry to handle an error response.
     *
     * @param nodeId   The remote node-id sending this response.
     * @param request  The request sent by this operation.
     * @param response The response sent from the drop node-server.
     */
    @RequestNetMessageHandler
    public static void onDropErrorResponse(int nodeId, Request request, DropErrorResponse response) {
        // Set response error and mark the task as finished
        RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        // The error is recorded before the task is finished, so a thread woken by the finish
        // already sees it.
        RequestIdentifier.finish(request, nodeId);
    }

    /**
     * Sets an error when we are not able to send the DROP request to the node-server.
     *
     * @param request Request.
     */
    private static void onSendError(Request request) {
        // This finishes the whole request, not one node's task as the response handlers do.
        request.setError("Cannot send DROP request to node-server");
        request.finish();
    }
}
