/*
 * Runs on a data node when the master reports a new partition file for a table. The network
 * handler only queues the work on the node pool. The pooled task finds the table by schema and
 * table name and converts the request's key/value pairs into a PartFile. It then adds that file to
 * the table as a partition. Exactly one response goes back to the master, either empty or carrying
 * an error message.
 */
package io.lornelix.server.operation.send_partitions;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.file.PartFile;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.SendPartitionsRequest;
import io.lornelix.server.net.message.SendPartitionsResponse;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node side of SEND PARTITIONS: records the partition file in the table.
 */
public class SendPartitionsNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(SendPartitionsNodeOperation.class);

    @NetMessageHandler
    public static void executeSendPartitions(int masterNodeId, SendPartitionsRequest sendPartitionsRequest) {
        // The lookup and registration run as a task on the node pool, not in the thread that
        // delivered the message.
        NodeServer.executeOnPool(() -> doExecuteSendPartitions(masterNodeId, sendPartitionsRequest));
    }

    private static void doExecuteSendPartitions(int masterNodeId, SendPartitionsRequest sendPartitionsRequest) {
        VTable vTable = null;
        try {
            // A missing table is turned into an IOException so that it takes the same error-reply
            // path as any other failure.
            vTable = Schemas.getVTable(sendPartitionsRequest.getSchemaName(), sendPartitionsRequest.getVTableName());
            if (null == vTable) {
                throw new IOException(String.format("Table `%s`.`%s` not found", sendPartitionsRequest.getSchemaName(), sendPartitionsRequest.getVTableName()));
            }
            // Each wire key/value becomes a PartFile.KeyValue, and the request's order is kept.
            List<PartFile.KeyValue> keyValues = sendPartitionsRequest.getKeyValuesList().stream()
                    .map(keyValue -> new PartFile.KeyValue(keyValue.getField(), keyValue.getValue()))
                    .collect(Collectors.toList());
            vTable.addPartition(new PartFile(sendPartitionsRequest.getPath(), sendPartitionsRequest.getTime(), sendPartitionsRequest.getSize(), keyValues));
            // A response carrying only the request id, with no error message, tells the master
            // that this node succeeded.
            sendResponse(masterNodeId, SendPartitionsResponse.newBuilder()
                    .setRequestUniqueId(sendPartitionsRequest.getRequestUniqueId()));
        } catch (Exception e) {
            // Any exception, including a missing table, is logged and sent back with its message,
            // so the master never waits on this node without an answer.
            String message = String.format("An error occurred during SEND PARTITIONS operation: %s", e.getMessage());
            LOGGER.error(message, e);
            sendResponse(masterNodeId, SendPartitionsResponse.newBuilder()
                    .setRequestUniqueId(sendPartitionsRequest.getRequestUniqueId())
                    .setErrorMessage(message));
        }
    }

    private static void sendResponse(int masterNodeId, SendPartitionsResponse.Builder response) {
        NetworkService.instance().sendToNode(masterNodeId, response.build());
    }
}
