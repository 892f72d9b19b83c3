/*
 * Handles an UNLOAD request on a node by unloading either the named table or, when the table name
 * is empty, every table. The freed bytes are summed and sent to the master. Any failure, including
 * an unknown table, is logged and sent back as an error message instead.
 */
package io.lornelix.server.operation.unload;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.UnloadRequest;
import io.lornelix.server.net.message.UnloadResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node side of UNLOAD: frees the memory of one table, or of every table when none is named.
 */
public class UnloadNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(UnloadNodeOperation.class);

    @NetMessageHandler
    public static void executeUnload(int masterNodeId, UnloadRequest unloadRequest) {
        // The unload runs on the node pool, not on the thread that delivered the message.
        NodeServer.executeOnPool(() -> doExecuteUnload(masterNodeId, unloadRequest));
    }

    private static void doExecuteUnload(int masterNodeId, UnloadRequest unloadRequest) {
        VTable vTable = null;
        try {
            long freed = 0L;
            // An empty table name is what the master sends when no table was named.
            if (unloadRequest.getVTableName().isEmpty()) {
                for (VTable table : Schemas.getAllVTables()) {
                    // The sum of what each table reports as freed; with no tables, 0 is sent.
                    freed += table.unload(true);
                }
            } else {
                vTable = Schemas.getVTable(unloadRequest.getSchemaName(), unloadRequest.getVTableName());
                if (null == vTable) {
                    // Thrown so that the catch below turns it into an error response.
                    throw new IOException(String.format("Table `%s`.`%s` not found", unloadRequest.getSchemaName(), unloadRequest.getVTableName()));
                }
                freed = vTable.unload(true);
            }
            sendResponse(masterNodeId, UnloadResponse.newBuilder()
                    .setRequestUniqueId(unloadRequest.getRequestUniqueId())
                    .setFreedMemory(freed));
        } catch (Exception e) {
            // The message sent to the master includes the cause's text.
            String message = String.format("An error occurred during UNLOAD operation: %s", e.getMessage());
            LOGGER.error(message, e);
            sendResponse(masterNodeId, UnloadResponse.newBuilder()
                    .setRequestUniqueId(unloadRequest.getRequestUniqueId())
                    .setErrorMessage(message));
        }
    }

    /**
     * Builds the response and sends it to the master node that issued the request.
     */
    private static void sendResponse(int masterNodeId, UnloadResponse.Builder response) {
        NetworkService.instance().sendToNode(masterNodeId, response.build());
    }
}
