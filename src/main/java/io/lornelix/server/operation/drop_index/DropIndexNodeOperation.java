/*
 * Runs a master's DROP INDEX request on this node. The handler queues the work on the node pool,
 * which looks up the table, drops the named index if it is there, releases the reserved index name
 * and replies to the master. The reply is either a success or an error message, and both carry the
 * request's unique id. The table's select cache is invalidated whether the operation succeeds or
 * fails.
 */
package io.lornelix.server.operation.drop_index;

import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.SelectCacheHelper;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.DropIndexErrorResponse;
import io.lornelix.server.net.message.DropIndexRequest;
import io.lornelix.server.net.message.DropIndexSuccessfulResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node side of DROP INDEX: drops the index and its files; an index this node does not have is
 * already dropped.
 */
public class DropIndexNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(DropIndexNodeOperation.class);

    @NetMessageHandler
    public static void executeDropIndex(int masterNodeId, DropIndexRequest dropIndexRequest) {
        // The handler only queues the work; the drop and the reply to the master happen later on a
        // node pool thread.
        NodeServer.executeOnPool(() -> doExecuteDropIndex(masterNodeId, dropIndexRequest));
    }

    private static void doExecuteDropIndex(int masterNodeId, DropIndexRequest dropIndexRequest) {
        // Declared outside the try so the finally block can reach it; it is still null when the
        // lookup throws or finds no table.
        VTable vTable = null;
        try {
            vTable = Schemas.getVTable(dropIndexRequest.getSchemaName(), dropIndexRequest.getVTableName());
            if (null == vTable) {
                sendErrorResponse(masterNodeId, dropIndexRequest, String.format("Cannot process DROP INDEX operation, table `%s`.`%s` not found.",
                        dropIndexRequest.getSchemaName(), dropIndexRequest.getVTableName()));
                return;
            }
            // An index this node lacks is not an error: the name is still released and success is
            // sent, so a repeated request also succeeds.
            Table table = vTable.getTable(dropIndexRequest.getIndexName());
            if (table != null) {
                Cluster.getInstance().getStatus().handleCriticalError();
                vTable.dropIndex(table);
            }
            // Runs on both paths, whether or not an index was actually dropped here.
            vTable.releaseReservedTableName(dropIndexRequest.getIndexName(), true);
            sendSuccessfulResponse(masterNodeId, dropIndexRequest);
        } catch (Exception e) {
            String message = String.format("An error occurred during DROP INDEX operation: %s", e.getMessage());
            LOGGER.error(message, e);
            sendErrorResponse(masterNodeId, dropIndexRequest, message);
        } finally {
            // Runs after whichever reply was sent, on the error paths as well as on success.
            SelectCacheHelper.instance().invalidateCache(vTable);
        }
    }

    private static void sendSuccessfulResponse(int masterNodeId, DropIndexRequest dropIndexRequest) {
        DropIndexSuccessfulResponse response = DropIndexSuccessfulResponse.newBuilder()
                .setRequestUniqueId(dropIndexRequest.getRequestUniqueId())
                .build();
        NetworkService.instance().sendToNode(masterNodeId, response);
    }

    private static void sendErrorResponse(int masterNodeId, DropIndexRequest dropIndexRequest, String errorMessage) {
        DropIndexErrorResponse response = DropIndexErrorResponse.newBuilder()
                .setRequestUniqueId(dropIndexRequest.getRequestUniqueId())
                .setErrorMessage(errorMessage)
                .build();
        NetworkService.instance().sendToNode(masterNodeId, response);
    }
}
