/*
 * Creates a schema on this node from a master's request, running on the node pool, and replies to
 * the master with the request id. When the schema already exists nothing is changed and success is
 * still sent, so a repeated CREATE SCHEMA, or one that some nodes already applied, is answered as
 * successful. Any exception is logged and reported back as an error response.
 */
package io.lornelix.server.operation.create_schema;

import io.lornelix.Schemas;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.CreateSchemaErrorResponse;
import io.lornelix.server.net.message.CreateSchemaRequest;
import io.lornelix.server.net.message.CreateSchemaSuccessfulResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node side of CREATE SCHEMA: creates the schema and its directory, unless this node already has
 * it.
 */
public class CreateSchemaNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(CreateSchemaNodeOperation.class);

    @NetMessageHandler
    public static void executeCreateSchema(int masterNodeId, CreateSchemaRequest createSchemaRequest) {
        NodeServer.executeOnPool(() -> doExecuteCreateSchema(masterNodeId, createSchemaRequest));
    }

    private static void doExecuteCreateSchema(int masterNodeId, CreateSchemaRequest createSchemaRequest) {
        try {
            // Both handleCriticalError and the creation are skipped when Schemas.get finds the
            // schema.
            if (Schemas.get(createSchemaRequest.getSchemaName()) == null) {
                Cluster.getInstance().getStatus().handleCriticalError();
                Schemas.create(createSchemaRequest.getSchemaName());
            }
            // Reached both after a creation and when the schema already existed.
            sendSuccessfulResponse(masterNodeId, createSchemaRequest);
        } catch (Exception e) {
            String message = String.format("An error occurred during CREATE SCHEMA operation: %s", e.getMessage());
            LOGGER.error(message, e);
            // The text embeds the exception's message, which may be null and then reads as "null".
            sendErrorResponse(masterNodeId, createSchemaRequest, message);
        }
    }

    private static void sendSuccessfulResponse(int masterNodeId, CreateSchemaRequest createSchemaRequest) {
        CreateSchemaSuccessfulResponse response = CreateSchemaSuccessfulResponse.newBuilder()
                .setRequestUniqueId(createSchemaRequest.getRequestUniqueId())
                .build();
        NetworkService.instance().sendToNode(masterNodeId, response);
    }

    private static void sendErrorResponse(int masterNodeId, CreateSchemaRequest createSchemaRequest, String errorMessage) {
        CreateSchemaErrorResponse response = CreateSchemaErrorResponse.newBuilder()
                .setRequestUniqueId(createSchemaRequest.getRequestUniqueId())
                .setErrorMessage(errorMessage)
                .build();
        NetworkService.instance().sendToNode(masterNodeId, response);
    }
}
