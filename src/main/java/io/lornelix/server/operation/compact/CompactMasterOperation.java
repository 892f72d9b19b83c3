/*
 * Sends one compact request for the request's table to all nodes, then blocks until they have
 * answered, leaving the outcome on the request. Each node's success or error reply is counted for
 * that node through RequestIdentifier.finish, and an error reply records the node's message first.
 * A failure to send sets an error and finishes the whole request instead of a single node.
 */
package io.lornelix.server.operation.compact;

import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.CompactErrorResponse;
import io.lornelix.server.net.message.CompactRequest;
import io.lornelix.server.net.message.CompactSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;

/**
 * Master side of ALTER TABLE ... COMPACT: every node compacts its indexes of the table.
 */
public class CompactMasterOperation {

    public static void execute(Request request) throws Exception {
        // performCompact reads the table again for its schema and name, so a missing table is
        // rejected here, before the write-protected step or any send.
        if (request.getSql().getVTable() == null) {
            throw new IOException("Table to compact not available");
        }
        RequestLockHelper.executeWriteProtected(request, () -> performCompact(request), false);
    }

    private static void performCompact(Request request) throws IOException {
        QueryInfo info = request.getInfos();
        CompactRequest compactRequest = CompactRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setSchemaName(request.getSql().getVTable().getSchema().getName())
                .setVTableName(request.getSql().getVTable().getName())
                .build();
        // The returned count is registered as the number of submitted tasks, one reply to wait for
        // per node sent to.
        int taskCount = NetworkService.instance().sendToAllNodes(compactRequest,
                ChannelFutureUtils.doOnError(() -> onSendError(request)));
        info.addSubmittedTask(taskCount);
        request.waitFinished();
    }

    @RequestNetMessageHandler
    public static void onCompactSuccessfulResponse(int nodeId, Request request, CompactSuccessfulResponse response) {
        RequestIdentifier.finish(request, nodeId);
    }

    @RequestNetMessageHandler
    public static void onCompactErrorResponse(int nodeId, Request request, CompactErrorResponse response) {
        RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        RequestIdentifier.finish(request, nodeId);
    }

    private static void onSendError(Request request) {
        // Unlike the reply handlers, this ends the request as a whole rather than counting one
        // node.
        request.setError("Cannot send COMPACT request to node-server");
        request.finish();
    }
}
