package io.lornelix.server.operation.drop;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.SelectCacheHelper;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.DropErrorResponse;
import io.lornelix.server.net.message.DropRequest;
import io.lornelix.server.net.message.DropSuccessfulResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Contains every operation over a node-server during a DROP.
 */
public class DropNodeOperation {
    private static final Logger LOGGER = LogManager.getLogger(DropNodeOperation.class);

    /**
     * Dispatcher entry receiving a DROP request from a frontend.
     *
     * @param masterNodeId The frontend sending this request.
     * @param dropRequest  The actual DROP request.
     */
    @NetMessageHandler
    public static void executeDrop(int masterNodeId, DropRequest dropRequest) {
        // The drop runs on the worker pool, not on the thread that dispatched the message.
        NodeServer.executeOnPool(() -> doExecuteDrop(masterNodeId, dropRequest));
    }

    /**
     * Executes the DROP operation as an independent task in the local worker pool.
     *
     * @param masterNodeId The frontend sending this request.
     * @param dropRequest  The actual DROP request.
     */
    private static void doExecuteDrop(int masterNodeId, DropRequest dropRequest) {
        // Declared outside the try so the finally block can use it. It is still null there when
        // the lookup throws or finds no table.
        VTable vTable = null;
        try {
            vTable = retrieveVTable(dropRequest);

            if (null == vTable) {
                // Table not found
                String errorMessage = String.format("Cannot process DROP operation, table `%s`.`%s` not found.",
                    dropRequest.getSchemaName(),
                    dropRequest.getVTableName()
                );

                // An unknown table still gets one response, so the frontend receives an answer
                // from every node it counted.
                sendDropErrorResponse(masterNodeId, dropRequest, errorMessage);
                return;
            }

            // Poison the cluster since we are going to modify the data on disk
            Cluster.getInstance().getStatus().handleCriticalError();

            // Remove the table
            vTable.drop();

            // Successful drop, send response
            sendDropSuccessfulResponse(masterNodeId, dropRequest);
        } catch (Exception e) {
            // The same text is both logged and sent back as this node's error message.
            String message = String.format(
                "An error occurred for table `%s`.`%s` during DROP operation: %s",
                dropRequest.getSchemaName(),
                dropRequest.getVTableName(),
                e.getMessage());

            LOGGER.error(message, e);

            // Failed, send error response
            sendDropErrorResponse(masterNodeId, dropRequest, message);
            // The finally block still runs after this return, so the cache is invalidated on
            // success, on a missing table and on failure alike.
            return;
        } finally {
            // Clear cache
            SelectCacheHelper.instance().invalidateCache(vTable);
        }
    }

    /**
     * Retrieves table from internal state.
     * In case of the DROP request, the table may not be properly loaded in memory.
     *
     * @param dropRequest Actual drop request.
     */
    private static VTable retrieveVTable(DropRequest dropRequest) {
        // Best case scenario, table is in memory and all is good
        VTable vTable = Schemas.getVTable(dropRequest.getSchemaName(), dropRequest.getVTableName());
        if (null != vTable) {
            return vTable;
        }

        // Try to fetch schema and check if not-loaded table is there
        Schema schema = Schemas.get(dropRequest.getSchemaName());
        // A table that failed to load is not in memory but is still listed by its schema. A fresh
        // VTable is built from the name and schema so its data can still be dropped.
        if (null != schema && schema.isTableNotCorrectlyLoaded(dropRequest.getVTableName())) {
            return new VTable(dropRequest.getVTableName(), schema);
        }

        // Still not found
        return null;
    }

    /**
     * Sends a success message back on DROP success.
     *
     * @param masterNodeId Frontend sending this request.
     * @param dropRequest  Actual drop request.
     */
    private static void sendDropSuccessfulResponse(int masterNodeId, DropRequest dropRequest) {
        // Only the request unique id is sent back. The frontend uses it to match this response to
        // its Request.
        DropSuccessfulResponse response = DropSuccessfulResponse.newBuilder()
            .setRequestUniqueId(dropRequest.getRequestUniqueId())
            .build();

        NetworkService.instance().sendToNode(masterNodeId, response);
    }

    /**
     * Sends an error message back on DROP failure.
     *
     * @param masterNodeId Frontend sending this request.
     * @param dropRequest  Actual drop request.
     * @param errorMessage Error message.
     */
    private static void sendDropErrorResponse(int masterNodeId, DropRequest dropRequest, String errorMessage) {
        DropErrorResponse response = DropErrorResponse.newBuilder()
            .setRequestUniqueId(dropRequest.getRequestUniqueId())
            .setErrorMessage(errorMessage)
            .build();

        NetworkService.instance().sendToNode(masterNodeId, response);
    }
}
