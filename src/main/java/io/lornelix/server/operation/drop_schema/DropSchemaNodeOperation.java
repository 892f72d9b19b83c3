/*
 * Handles a DROP SCHEMA request on a node-server. The work runs on the local worker pool instead
 * of the network handler thread. The cluster status is flagged with a critical error before the
 * schema is removed. A success or error reply carrying the request's unique id then goes back to
 * the sending frontend. The whole select cache is invalidated on every outcome.
 */
package io.lornelix.server.operation.drop_schema;

import io.lornelix.Schemas;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.SelectCacheHelper;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.DropSchemaErrorResponse;
import io.lornelix.server.net.message.DropSchemaRequest;
import io.lornelix.server.net.message.DropSchemaSuccessfulResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DropSchemaNodeOperation {
    private static final Logger LOGGER = LogManager.getLogger(DropSchemaNodeOperation.class);

    @NetMessageHandler
    public static void executeDropSchema(int masterNodeId, DropSchemaRequest dropSchemaRequest) {
        NodeServer.executeOnPool(() -> doExecuteDropSchema(masterNodeId, dropSchemaRequest));
    }

    /**
     * The status is flagged before removal, so it is already set if Schemas.remove throws. The
     * finally block also runs after the return in the catch, so the cache is cleared on success
     * and failure alike.
     */
    private static void doExecuteDropSchema(int masterNodeId, DropSchemaRequest dropSchemaRequest) {
        try {
            // Poison the cluster since we are going to modify the data on disk
            Cluster.getInstance().getStatus().handleCriticalError();

            // Remove the schema
            Schemas.remove(dropSchemaRequest.getSchemaName());

            // Successful drop, send response
            sendDropSchemaSuccessfulResponse(masterNodeId, dropSchemaRequest);
        } catch (Exception e) {
            // The same text, naming the schema and the exception message, is both logged and
            // returned to the frontend.
            String message = String.format(
                "An error occurred for schema `%s` during DROP SCHEMA operation: %s",
                dropSchemaRequest.getSchemaName(),
                e.getMessage());

            LOGGER.error(message, e);

            // Failed, send error response
            sendDropSchemaErrorResponse(masterNodeId, dropSchemaRequest, message);
            return;
        } finally {
            // Clear cache
            SelectCacheHelper.instance().invalidateAllCache();
        }
    }

    /**
     * The request's unique id is copied into the reply so the frontend can route it to the waiting
     * Request.
     */
    private static void sendDropSchemaSuccessfulResponse(int masterNodeId, DropSchemaRequest dropSchemaRequest) {
        DropSchemaSuccessfulResponse response = DropSchemaSuccessfulResponse.newBuilder()
            .setRequestUniqueId(dropSchemaRequest.getRequestUniqueId())
            .build();

        NetworkService.instance().sendToNode(masterNodeId, response);
    }

    private static void sendDropSchemaErrorResponse(
        int masterNodeId,
        DropSchemaRequest dropSchemaRequest,
        String errorMessage
    ) {
        // An error reply carries the same unique id plus the message, which the frontend records
        // against this node.
        DropSchemaErrorResponse response = DropSchemaErrorResponse.newBuilder()
            .setRequestUniqueId(dropSchemaRequest.getRequestUniqueId())
            .setErrorMessage(errorMessage)
            .build();

        NetworkService.instance().sendToNode(masterNodeId, response);
    }
}
