/*
 * Handles a master's SAVE PARTITIONS request for one table on this node. The work is handed to the
 * node pool. It looks up the table and calls saveLink, then answers the master under the same
 * request id. A missing table or any exception during saving is logged and returned as an error
 * message, so the master always receives a reply to count.
 */
package io.lornelix.server.operation.save_partitions;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.SavePartitionsRequest;
import io.lornelix.server.net.message.SavePartitionsResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node side of SAVE PARTITIONS: writes the partition files of the table to its link file.
 */
public class SavePartitionsNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(SavePartitionsNodeOperation.class);

    @NetMessageHandler
    public static void executeSavePartitions(int masterNodeId, SavePartitionsRequest savePartitionsRequest) {
        // Saving writes files, so it runs on the pool instead of the network handler thread.
        NodeServer.executeOnPool(() -> doExecuteSavePartitions(masterNodeId, savePartitionsRequest));
    }

    private static void doExecuteSavePartitions(int masterNodeId, SavePartitionsRequest savePartitionsRequest) {
        VTable vTable = null;
        try {
            vTable = Schemas.getVTable(savePartitionsRequest.getSchemaName(), savePartitionsRequest.getVTableName());
            if (null == vTable) {
                // Thrown so that a missing table takes the same error path as a failed save.
                throw new IOException(String.format("Table `%s`.`%s` not found", savePartitionsRequest.getSchemaName(), savePartitionsRequest.getVTableName()));
            }
            vTable.saveLink();
            sendResponse(masterNodeId, SavePartitionsResponse.newBuilder()
                    .setRequestUniqueId(savePartitionsRequest.getRequestUniqueId()));
        } catch (Exception e) {
            // The message sent back includes the cause's text so the master can show which failure
            // happened.
            String message = String.format("An error occurred during SAVE PARTITIONS operation: %s", e.getMessage());
            LOGGER.error(message, e);
            sendResponse(masterNodeId, SavePartitionsResponse.newBuilder()
                    .setRequestUniqueId(savePartitionsRequest.getRequestUniqueId())
                    .setErrorMessage(message));
        }
    }

    private static void sendResponse(int masterNodeId, SavePartitionsResponse.Builder response) {
        NetworkService.instance().sendToNode(masterNodeId, response.build());
    }
}
