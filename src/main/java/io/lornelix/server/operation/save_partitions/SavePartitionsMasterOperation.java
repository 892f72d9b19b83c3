/*
 * Makes every node save the partition list of one table, then blocks the calling request until all
 * nodes have answered. execute sends one SavePartitionsRequest per node and registers the returned
 * count as submitted tasks before waiting. Each response, or each failed send, finishes one task,
 * recording a node's error on the request.
 */
package io.lornelix.server.operation.save_partitions;

import io.lornelix.VTable;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.SavePartitionsRequest;
import io.lornelix.server.net.message.SavePartitionsResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;

/**
 * Saves on every node the list of partition files a synchronized table holds.
 */
public class SavePartitionsMasterOperation {

    public static void execute(Request request, VTable vTable) throws Exception {
        performSavePartitions(request, vTable);
    }

    private static void performSavePartitions(Request request, VTable vTable) throws IOException {
        QueryInfo info = request.getInfos();
        SavePartitionsRequest savePartitionsRequest = SavePartitionsRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setSchemaName(vTable.getSchema().getName())
                .setVTableName(vTable.getName())
                .build();
        // The returned count is the number of nodes the request went to, and therefore the number
        // of finishes to wait for.
        int taskCount = NetworkService.instance().sendToAllNodes(savePartitionsRequest,
                ChannelFutureUtils.doOnError(() -> onSendError(request)));
        // Registered before waitFinished so that the wait knows how many replies to expect.
        info.addSubmittedTask(taskCount);
        request.waitFinished();
    }

    @RequestNetMessageHandler
    public static void onSavePartitionsResponse(int nodeId, Request request, SavePartitionsResponse response) {
        // A node's error is recorded on the request, but the reply still counts toward the
        // finishes.
        if (response.hasErrorMessage()) {
            RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        }
        // not RequestIdentifier.finish: a synchronization sends this on the request that already
        // counted each node's reply to the partitions it sent
        request.finish();
    }

    /**
     * Stands in for the reply of a node the request could not reach, marking the request failed
     * and finishing one task.
     */
    private static void onSendError(Request request) {
        request.setError("Cannot send SAVE PARTITIONS request to node-server");
        request.finish();
    }
}
