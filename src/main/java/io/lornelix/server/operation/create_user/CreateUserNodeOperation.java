/*
 * Adds the user named in a master's request to this node's user store on the node pool, then
 * replies with a response that carries the request id and, on failure, an error message. Unlike
 * the schema, table and view operations, no existence check or handleCriticalError call precedes
 * the change.
 */
package io.lornelix.server.operation.create_user;

import io.lornelix.admin.HiveAuthProvider;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.CreateUserRequest;
import io.lornelix.server.net.message.CreateUserResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node side of CREATE USER: adds the user to this node's user store.
 */
public class CreateUserNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(CreateUserNodeOperation.class);

    @NetMessageHandler
    public static void executeCreateUser(int masterNodeId, CreateUserRequest createUserRequest) {
        NodeServer.executeOnPool(() -> doExecuteCreateUser(masterNodeId, createUserRequest));
    }

    private static void doExecuteCreateUser(int masterNodeId, CreateUserRequest createUserRequest) {
        try {
            // The password arrives as the master sent it, an empty string when the master had
            // none.
            HiveAuthProvider.createUser(new HiveAuthProvider.User(createUserRequest.getUserName(), createUserRequest.getPassword(), false));
            sendResponse(masterNodeId, CreateUserResponse.newBuilder()
                    .setRequestUniqueId(createUserRequest.getRequestUniqueId()));
        } catch (Exception e) {
            String message = String.format("An error occurred during CREATE USER operation: %s", e.getMessage());
            LOGGER.error(message, e);
            sendResponse(masterNodeId, CreateUserResponse.newBuilder()
                    .setRequestUniqueId(createUserRequest.getRequestUniqueId())
                    .setErrorMessage(message));
        }
    }

    /**
     * Builders are passed in unbuilt so each path adds its own fields before the build here.
     */
    private static void sendResponse(int masterNodeId, CreateUserResponse.Builder response) {
        NetworkService.instance().sendToNode(masterNodeId, response.build());
    }
}
