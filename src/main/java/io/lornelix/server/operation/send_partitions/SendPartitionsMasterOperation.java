/*
 * Announces one partition file of a table to every node and blocks the calling request until all
 * of them have answered. performSendPartitions converts the partition's key-value pairs into
 * message entries, with null values sent as empty strings. It sends one SendPartitionsRequest per
 * node and registers the returned count as submitted tasks before waiting. Each response, or each
 * failed send, finishes one task, and a node's error is recorded on the request without stopping
 * the count.
 */
package io.lornelix.server.operation.send_partitions;

import io.lornelix.VTable;
import io.lornelix.file.PartFile;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.SendPartitionsRequest;
import io.lornelix.server.net.message.SendPartitionsResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Tells every node about a partition file a synchronized table is about to load.
 */
public class SendPartitionsMasterOperation {

    public static void execute(Request request, VTable vTable, PartFile partition) throws Exception {
        performSendPartitions(request, vTable, partition);
    }

    private static void performSendPartitions(Request request, VTable vTable, PartFile partition) throws IOException {
        QueryInfo info = request.getInfos();
        // Protobuf setters reject null, so a null key value is sent as an empty string.
        List<SendPartitionsRequest.KeyValue> keyValues = partition.getPartition().getPartition().stream()
                .map(keyValue -> SendPartitionsRequest.KeyValue.newBuilder()
                        .setField(keyValue.getField())
                        .setValue(keyValue.getValue() == null ? "" : keyValue.getValue())
                        .build())
                .collect(Collectors.toList());
        // Path, time and size come from the partition file itself; the key values describe which
        // partition it is.
        SendPartitionsRequest sendPartitionsRequest = SendPartitionsRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setSchemaName(vTable.getSchema().getName())
                .setVTableName(vTable.getName())
                .setPath(partition.getPath())
                .setTime(partition.getTime())
                .setSize(partition.getSize())
                .addAllKeyValues(keyValues)
                .build();
        // The returned count is the number of nodes the request went to, and therefore the number
        // of finishes to wait for.
        int taskCount = NetworkService.instance().sendToAllNodes(sendPartitionsRequest,
                ChannelFutureUtils.doOnError(() -> onSendError(request)));
        // Registered before waitFinished so that the wait knows how many replies to expect.
        info.addSubmittedTask(taskCount);
        request.waitFinished();
    }

    @RequestNetMessageHandler
    public static void onSendPartitionsResponse(int nodeId, Request request, SendPartitionsResponse response) {
        // The node's error is recorded on the request, and the reply still counts as one finished
        // task.
        if (response.hasErrorMessage()) {
            RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        }
        // not RequestIdentifier.finish: a synchronization sends this on the request that already
        // counted each node's reply to the partition sent before
        request.finish();
    }

    /**
     * Stands in for the reply of a node the request could not reach, marking the request failed
     * and finishing one task.
     */
    private static void onSendError(Request request) {
        request.setError("Cannot send SEND PARTITIONS request to node-server");
        request.finish();
    }
}
