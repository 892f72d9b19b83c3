/*
 * Handles DROP USER on a node, working on the node pool. It removes the user from the auth
 * provider, then deletes the user's entry from the privilege map of every schema and of every
 * table in those schemas. Only the schemas and tables whose maps changed have their metadata
 * saved. It then replies to the master, adding an error message if any step threw.
 */
package io.lornelix.server.operation.drop_user;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.admin.HiveAuthProvider;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.DropUserRequest;
import io.lornelix.server.net.message.DropUserResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node side of DROP USER: removes the user from this node's user store, and its privileges on
 * the schemas and tables.
 */
public class DropUserNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(DropUserNodeOperation.class);

    @NetMessageHandler
    public static void executeDropUser(int masterNodeId, DropUserRequest dropUserRequest) {
        NodeServer.executeOnPool(() -> doExecuteDropUser(masterNodeId, dropUserRequest));
    }

    private static void doExecuteDropUser(int masterNodeId, DropUserRequest dropUserRequest) {
        try {
            HiveAuthProvider.dropUser(dropUserRequest.getUserName());
            // The privilege maps are keyed by the trimmed, lowercased name, so a request for "
            // Admin2 " removes the key "admin2"; the auth provider received the raw name.
            String user = dropUserRequest.getUserName().trim().toLowerCase();
            for (Schema schema : Schemas.getAll()) {
                // remove returns non-null only when the user had an entry, so schemas without one
                // are not rewritten.
                if (schema.getPrivileges().getPrivileges().remove(user) != null) {
                    schema.saveMetadata();
                }
                for (VTable vtable : schema.getAllVTables()) {
                    if (vtable.userPrivileges.remove(user) != null) {
                        vtable.saveMetadata(false);
                    }
                }
            }
            sendResponse(masterNodeId, DropUserResponse.newBuilder()
                    .setRequestUniqueId(dropUserRequest.getRequestUniqueId()));
        } catch (Exception e) {
            String message = String.format("An error occurred during DROP USER operation: %s", e.getMessage());
            LOGGER.error(message, e);
            sendResponse(masterNodeId, DropUserResponse.newBuilder()
                    .setRequestUniqueId(dropUserRequest.getRequestUniqueId())
                    .setErrorMessage(message));
        }
    }

    private static void sendResponse(int masterNodeId, DropUserResponse.Builder response) {
        NetworkService.instance().sendToNode(masterNodeId, response.build());
    }
}
