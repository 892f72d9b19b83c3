/*
 * Creates a table on this node from the statement text sent by the master, running on the node
 * pool. The statement is parsed here with the request's user and session in CREATE mode, and a
 * parse error or a statement without a table is answered as an error before anything changes.
 * Otherwise handleCriticalError is called, the table is created with the user and statement, and
 * success is sent. Exceptions are logged and reported, and the select cache is invalidated on
 * every path.
 */
package io.lornelix.server.operation.create_table;

import io.lornelix.VTable;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.SelectCacheHelper;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.CreateTableErrorResponse;
import io.lornelix.server.net.message.CreateTableRequest;
import io.lornelix.server.net.message.CreateTableSuccessfulResponse;
import io.lornelix.tree.SQL;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node side of CREATE TABLE: parses the statement as a node and creates the table and its
 * indexes locally.
 */
public class CreateTableNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(CreateTableNodeOperation.class);

    @NetMessageHandler
    public static void executeCreateTable(int masterNodeId, CreateTableRequest createTableRequest) {
        NodeServer.executeOnPool(() -> doExecuteCreateTable(masterNodeId, createTableRequest));
    }

    private static void doExecuteCreateTable(int masterNodeId, CreateTableRequest createTableRequest) {
        VTable vTable = null;
        try {
            // Parsing on the node gives it its own table object built from the same text the
            // master parsed.
            SQL sql = SQL.create(createTableRequest.getStatement(), null, false, createTableRequest.getUser(), false,
                    createTableRequest.getSessionId(), SQL.Operation.CREATE);
            // A parse failure comes back through getError rather than as an exception, so it needs
            // this check; isNotEmpty treats both null and "" as no error.
            if (StringUtils.isNotEmpty(sql.getError())) {
                sendErrorResponse(masterNodeId, createTableRequest, "An error occurred while executing CREATE TABLE operation: " + sql.getError());
                return;
            }
            // Kept in the outer variable so the finally block invalidates the cache for it even if
            // create throws.
            vTable = sql.getVTable();
            if (vTable == null) {
                sendErrorResponse(masterNodeId, createTableRequest, "Cannot process CREATE TABLE operation, no table in statement.");
                return;
            }
            Cluster.getInstance().getStatus().handleCriticalError();
            // Only reached once the table is known, so failed parses never call
            // handleCriticalError or create.
            vTable.create(createTableRequest.getUser(), createTableRequest.getStatement());
            sendSuccessfulResponse(masterNodeId, createTableRequest);
        } catch (Exception e) {
            String message = String.format("An error occurred while executing CREATE TABLE operation: %s", e.getMessage());
            LOGGER.error(message, e);
            sendErrorResponse(masterNodeId, createTableRequest, message);
        } finally {
            // vTable is null here when parsing failed, found no table, or threw before the
            // assignment.
            SelectCacheHelper.instance().invalidateCache(vTable);
        }
    }

    private static void sendSuccessfulResponse(int masterNodeId, CreateTableRequest createTableRequest) {
        CreateTableSuccessfulResponse response = CreateTableSuccessfulResponse.newBuilder()
                .setRequestUniqueId(createTableRequest.getRequestUniqueId())
                .build();
        NetworkService.instance().sendToNode(masterNodeId, response);
    }

    private static void sendErrorResponse(int masterNodeId, CreateTableRequest createTableRequest, String errorMessage) {
        CreateTableErrorResponse response = CreateTableErrorResponse.newBuilder()
                .setRequestUniqueId(createTableRequest.getRequestUniqueId())
                .setErrorMessage(errorMessage)
                .build();
        NetworkService.instance().sendToNode(masterNodeId, response);
    }
}
