package io.lornelix.server.operation.drop_index;

import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.DropIndexErrorResponse;
import io.lornelix.server.net.message.DropIndexRequest;
import io.lornelix.server.net.message.DropIndexSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;

/**
 * Master side of ALTER TABLE ... DROP INDEX: every node drops the index. ADD INDEX also uses it to
 * undo a failed build.
 */
public class DropIndexMasterOperation {

    public static void executeDropIndex(Request request) throws Exception {
        if (request.getSql().getVTable() == null || request.getSql().getTable() == null) {
            throw new IOException("Index to drop not available");
        }
        String indexName = request.getSql().getTable().getName();
        RequestLockHelper.executeWriteProtected(request, () -> performDropIndex(request, indexName), false);
    }

    /**
     * For callers that already hold the write lock of the table.
     */
    public static void executeDropIndexWithoutWriteProtected(Request request, String indexName) throws IOException {
        performDropIndex(request, indexName);
    }

    private static void performDropIndex(Request request, String indexName) throws IOException {
        QueryInfo info = request.getInfos();
        DropIndexRequest dropIndexRequest = DropIndexRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setSchemaName(request.getSql().getVTable().getSchema().getName())
                .setVTableName(request.getSql().getVTable().getName())
                .setIndexName(indexName)
                .build();
        int taskCount = NetworkService.instance().sendToAllNodes(dropIndexRequest,
                ChannelFutureUtils.doOnError(() -> onSendError(request)));
        info.addSubmittedTask(taskCount);
        request.waitFinished();
    }

    @RequestNetMessageHandler
    public static void onDropIndexSuccessfulResponse(int nodeId, Request request, DropIndexSuccessfulResponse response) {
        RequestIdentifier.finish(request, nodeId);
    }

    @RequestNetMessageHandler
    public static void onDropIndexErrorResponse(int nodeId, Request request, DropIndexErrorResponse response) {
        RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        RequestIdentifier.finish(request, nodeId);
    }

    private static void onSendError(Request request) {
        request.setError("Cannot send DROP INDEX request to node-server");
        request.finish();
    }
}
