/*
 * Handles a USE request on a node by making the named schema the current one of the given session.
 * It answers the master with a success response, or with an error response when the schema does
 * not exist or setting it fails. The master counts this node as finished on either response.
 */
package io.lornelix.server.operation.use;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.UseErrorResponse;
import io.lornelix.server.net.message.UseRequest;
import io.lornelix.server.net.message.UseSuccessfulResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node side of USE: sets the current schema of the session on this node.
 */
public class UseNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(UseNodeOperation.class);

    @NetMessageHandler
    public static void executeUse(int masterNodeId, UseRequest useRequest) {
        // The work runs on the node pool, not on the thread that delivered the message.
        NodeServer.executeOnPool(() -> doExecuteUse(masterNodeId, useRequest));
    }

    private static void doExecuteUse(int masterNodeId, UseRequest useRequest) {
        try {
            Schema schema = Schemas.get(useRequest.getSchemaName());
            // An unknown schema is reported with the same text the master itself uses when the
            // schema is missing.
            if (schema == null) {
                sendErrorResponse(masterNodeId, useRequest, "Schema " + useRequest.getSchemaName() + " doesn't exist");
                // Returns so that no success response follows the error.
                return;
            }
            // Keyed by session id, so that only statements of that session see the new schema.
            Schemas.setCurrentSchemaForSession(useRequest.getSessionId(), schema);
            sendSuccessfulResponse(masterNodeId, useRequest);
        } catch (Exception e) {
            // Any other failure is logged here and still reported, so the master is not left
            // waiting on this node.
            String message = String.format("An error occurred during USE operation: %s", e.getMessage());
            LOGGER.error(message, e);
            sendErrorResponse(masterNodeId, useRequest, message);
        }
    }

    /**
     * Carries only the request id, which is how the master matches the answer to its request.
     */
    private static void sendSuccessfulResponse(int masterNodeId, UseRequest useRequest) {
        UseSuccessfulResponse response = UseSuccessfulResponse.newBuilder()
                .setRequestUniqueId(useRequest.getRequestUniqueId())
                .build();
        NetworkService.instance().sendToNode(masterNodeId, response);
    }

    /**
     * Carries the request id and the message the master records as this node's error.
     */
    private static void sendErrorResponse(int masterNodeId, UseRequest useRequest, String errorMessage) {
        UseErrorResponse response = UseErrorResponse.newBuilder()
                .setRequestUniqueId(useRequest.getRequestUniqueId())
                .setErrorMessage(errorMessage)
                .build();
        NetworkService.instance().sendToNode(masterNodeId, response);
    }
}
