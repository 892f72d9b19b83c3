/*
 * Node side of ROLLBACK. The network handler hands each request to the node's pool, and the worker
 * looks up the named table, rolls it back and replies to the master node. Success and error
 * replies both copy the request's unique id so the master can match them. A missing table or any
 * exception becomes an error reply. The finally block passes the table, which may still be null,
 * to the select cache invalidation on every path.
 */
package io.lornelix.server.operation.rollback;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.SelectCacheHelper;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.RollbackErrorResponse;
import io.lornelix.server.net.message.RollbackRequest;
import io.lornelix.server.net.message.RollbackSuccessfulResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RollbackNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(RollbackNodeOperation.class);

    @NetMessageHandler
    public static void executeRollback(int masterNodeId, RollbackRequest rollbackRequest) {

        // Moves the work onto the node pool, so this handler returns without waiting for the
        // rollback.
        NodeServer.executeOnPool( () -> doExecuteRollback(masterNodeId, rollbackRequest));
    }

    private static void doExecuteRollback(int masterNodeId, RollbackRequest rollbackRequest) {

        // Declared outside the try so the finally block can reach it; it stays null when the
        // lookup finds nothing or throws.
        VTable vTable = null;
        try {
            vTable = Schemas.getVTable(rollbackRequest.getSchemaName(), rollbackRequest.getVTableName());
            if (null == vTable) {
                String errorMessage = String.format("Cannot process ROLLBACK operation, table `%s`.`%s` not found.",
                        rollbackRequest.getSchemaName(), rollbackRequest.getVTableName());
                sendRollbackErrorResponse(masterNodeId, rollbackRequest, errorMessage);

                // Returns after the error reply alone; the finally block still runs, with a null
                // table.
                return;
            }

            // Called before the table is touched, so if it throws no rollback happens and the
            // catch sends an error reply.
            Cluster.getInstance().getStatus().handleCriticalError();

            vTable.rollback();

            sendRollbackSuccessfulResponse(masterNodeId, rollbackRequest);
        } catch (Exception e) {
            String message = String.format("An error occurred for table `%s`.`%s` during ROLLBACK operation: %s",
                    rollbackRequest.getSchemaName(), rollbackRequest.getVTableName(), e.getMessage());
            LOGGER.error(message, e);
            sendRollbackErrorResponse(masterNodeId, rollbackRequest, message);
        } finally {
            // Runs on every path so cached select results for the table are dropped after a
            // rollback attempt, successful or not.
            SelectCacheHelper.instance().invalidateCache(vTable);
        }
    }

    private static void sendRollbackSuccessfulResponse(int masterNodeId, RollbackRequest rollbackRequest) {
        RollbackSuccessfulResponse response = RollbackSuccessfulResponse.newBuilder()
                .setRequestUniqueId(rollbackRequest.getRequestUniqueId())
                .build();

        NetworkService.instance().sendToNode(masterNodeId, response);
    }

    private static void sendRollbackErrorResponse(int masterNodeId, RollbackRequest rollbackRequest,
                                                 String errorMessage) {
        RollbackErrorResponse response = RollbackErrorResponse.newBuilder()
                .setRequestUniqueId(rollbackRequest.getRequestUniqueId())
                .setErrorMessage(errorMessage)
                .build();

        NetworkService.instance().sendToNode(masterNodeId, response);
    }

}
