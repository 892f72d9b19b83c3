/*
 * Executes an ALTER DDL request on a node server and reports the outcome back to the node that
 * sent it. The network handler only queues the work on NodeServer's pool. The pooled task builds
 * the statement with SQL.create as an ALTER_DDL operation and replies with an error response if
 * that call reports an error or throws; otherwise it replies with a success response. The finally
 * block invalidates the select cache on every path. Both replies echo the request's unique id so
 * the master can match them to its Request.
 */
package io.lornelix.server.operation.alter_ddl;

import io.lornelix.VTable;
import io.lornelix.server.NodeServer;
import io.lornelix.server.SelectCacheHelper;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.AlterDdlErrorResponse;
import io.lornelix.server.net.message.AlterDdlRequest;
import io.lornelix.server.net.message.AlterDdlSuccessfulResponse;
import io.lornelix.tree.SQL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlterDdlNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(AlterDdlNodeOperation.class);

    @NetMessageHandler
    public static void executeAlterDdl(int masterNodeId, AlterDdlRequest alterDdlRequest) {
        // The handler returns right away, and the ALTER DDL work runs later on a pool thread.
        NodeServer.executeOnPool(
                () -> doExecuteAlterDdl(masterNodeId, alterDdlRequest)
        );
    }

    private static void doExecuteAlterDdl(int masterNodeId, AlterDdlRequest alterDdlRequest) {
        // The variable starts as null so the finally block can still run when SQL.create fails. In
        // that case invalidateCache receives null.
        VTable vtable = null;
        try {
            // Success depends only on this call: an error either comes back in sql.getError() or
            // is thrown, and both cases end in an error response with the same message prefix.
            SQL sql = SQL.create(alterDdlRequest.getStatement(), null, false,
                    alterDdlRequest.getUser(), false, alterDdlRequest.getSessionId(), SQL.Operation.ALTER_DDL);
            if (null != sql.getError()) {
                sendAlterDdlErrorResponse(masterNodeId, alterDdlRequest, "An error occurred while executing ALTER DDL operation: " + sql.getError());
                return;
            }

            // The table is read only after parsing succeeds, so the cache invalidated in finally
            // is that table's.
            vtable = sql.getVTable();
            sendAlterDdlSuccessfulResponse(masterNodeId, alterDdlRequest);
        } catch (Exception e) {
            String message = String.format("An error occurred while executing ALTER DDL operation: %s", e.getMessage());
            // Thrown failures are logged with their stack trace, while a parse error reported
            // through getError is only sent back.
            LOGGER.error(message, e);
            sendAlterDdlErrorResponse(masterNodeId, alterDdlRequest, message);
            return;
        } finally {
            // The finally block also runs after both return statements. Cache invalidation
            // therefore happens on success, on a reported error and on an exception.
            SelectCacheHelper.instance().invalidateCache(vtable);
        }
    }

    private static void sendAlterDdlSuccessfulResponse(int masterNodeId, AlterDdlRequest alterDdlRequest) {
        AlterDdlSuccessfulResponse response = AlterDdlSuccessfulResponse
                .newBuilder()
                .setRequestUniqueId(alterDdlRequest.getRequestUniqueId())
                .build();
        // The reply goes only to the node that sent the request, never to every node.
        NetworkService.instance().sendToNode(masterNodeId, response);
    }

    private static void sendAlterDdlErrorResponse(int masterNodeId, AlterDdlRequest alterDdlRequest, String errorMessage) {
        AlterDdlErrorResponse response = AlterDdlErrorResponse
                .newBuilder()
                .setRequestUniqueId(alterDdlRequest.getRequestUniqueId())
                .setErrorMessage(errorMessage)
                .build();
        NetworkService.instance().sendToNode(masterNodeId, response);
    }
}
