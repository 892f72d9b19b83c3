package io.lornelix.server.operation.drop_analytics;

import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.DropAnalyticsErrorResponse;
import io.lornelix.server.net.message.DropAnalyticsRequest;
import io.lornelix.server.net.message.DropAnalyticsSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;

/**
 * Master side of ALTER TABLE ... DROP ANALYTICS: every node forgets what its analyser recorded for
 * the table.
 */
public class DropAnalyticsMasterOperation {

    public static void execute(Request request) throws Exception {
        if (request.getSql().getVTable() == null) {
            throw new IOException("Table to drop analytics of not available");
        }
        RequestLockHelper.executeWriteProtected(request, () -> performDropAnalytics(request), false);
    }

    private static void performDropAnalytics(Request request) throws IOException {
        QueryInfo info = request.getInfos();
        DropAnalyticsRequest dropAnalyticsRequest = DropAnalyticsRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setSchemaName(request.getSql().getVTable().getSchema().getName())
                .setVTableName(request.getSql().getVTable().getName())
                .build();
        int taskCount = NetworkService.instance().sendToAllNodes(dropAnalyticsRequest,
                ChannelFutureUtils.doOnError(() -> onSendError(request)));
        info.addSubmittedTask(taskCount);
        request.waitFinished();
    }

    @RequestNetMessageHandler
    public static void onDropAnalyticsSuccessfulResponse(int nodeId, Request request, DropAnalyticsSuccessfulResponse response) {
        RequestIdentifier.finish(request, nodeId);
    }

    @RequestNetMessageHandler
    public static void onDropAnalyticsErrorResponse(int nodeId, Request request, DropAnalyticsErrorResponse response) {
        RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        RequestIdentifier.finish(request, nodeId);
    }

    private static void onSendError(Request request) {
        request.setError("Cannot send DROP ANALYTICS request to node-server");
        request.finish();
    }
}
