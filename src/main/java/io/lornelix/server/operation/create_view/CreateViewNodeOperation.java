/*
 * Creates a view on this node by parsing the statement sent by the master with the request's user
 * and session in CREATE_VIEW mode, running on the node pool. A parse error or a statement without
 * a view is answered as an error with nothing changed. Otherwise handleCriticalError is called,
 * the view is created with the user and statement, and success is sent, while exceptions are
 * logged and reported back. No select cache invalidation follows, unlike the compact and
 * create-table node operations.
 */
package io.lornelix.server.operation.create_view;

import io.lornelix.View;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.CreateViewErrorResponse;
import io.lornelix.server.net.message.CreateViewRequest;
import io.lornelix.server.net.message.CreateViewSuccessfulResponse;
import io.lornelix.tree.SQL;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node side of CREATE VIEW: parses the statement as a node and creates the view locally.
 */
public class CreateViewNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(CreateViewNodeOperation.class);

    @NetMessageHandler
    public static void executeCreateView(int masterNodeId, CreateViewRequest createViewRequest) {
        // The message thread only queues the work; parsing and creation happen on the pool.
        NodeServer.executeOnPool(() -> doExecuteCreateView(masterNodeId, createViewRequest));
    }

    private static void doExecuteCreateView(int masterNodeId, CreateViewRequest createViewRequest) {
        try {
            SQL sql = SQL.create(createViewRequest.getStatement(), null, false, createViewRequest.getUser(), false,
                    createViewRequest.getSessionId(), SQL.Operation.CREATE_VIEW);
            // Parse problems come back through getError rather than being thrown, so they are
            // checked here; null and empty both count as no error.
            if (StringUtils.isNotEmpty(sql.getError())) {
                sendErrorResponse(masterNodeId, createViewRequest, "An error occurred during CREATE VIEW operation: " + sql.getError());
                return;
            }
            View view = sql.getView();
            if (view == null) {
                // A statement that parses cleanly but yields no view is still rejected before any
                // change.
                sendErrorResponse(masterNodeId, createViewRequest, "Cannot process CREATE VIEW operation, no view in statement.");
                return;
            }
            // Only reached once the view is known, so failed parses never call it.
            Cluster.getInstance().getStatus().handleCriticalError();
            view.create(createViewRequest.getUser(), createViewRequest.getStatement());
            sendSuccessfulResponse(masterNodeId, createViewRequest);
        } catch (Exception e) {
            String message = String.format("An error occurred during CREATE VIEW operation: %s", e.getMessage());
            LOGGER.error(message, e);
            // Covers failures from parsing, handleCriticalError and view creation alike.
            sendErrorResponse(masterNodeId, createViewRequest, message);
        }
    }

    private static void sendSuccessfulResponse(int masterNodeId, CreateViewRequest createViewRequest) {
        CreateViewSuccessfulResponse response = CreateViewSuccessfulResponse.newBuilder()
                .setRequestUniqueId(createViewRequest.getRequestUniqueId())
                .build();
        NetworkService.instance().sendToNode(masterNodeId, response);
    }

    private static void sendErrorResponse(int masterNodeId, CreateViewRequest createViewRequest, String errorMessage) {
        CreateViewErrorResponse response = CreateViewErrorResponse.newBuilder()
                .setRequestUniqueId(createViewRequest.getRequestUniqueId())
                .setErrorMessage(errorMessage)
                .build();
        NetworkService.instance().sendToNode(masterNodeId, response);
    }
}
