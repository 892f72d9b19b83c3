/*
 * Starts a DELETE on a node server. The handler queues the work on NodeServer's pool. The pooled
 * task refuses to run while the cluster reports a critical error, parses the statement, takes its
 * delete sub-statements, and starts one query for each under the master's request id. It then
 * replies with a DeleteStartedResponse carrying the number of queries started, which tells the
 * master how many further completions to expect. Every failure before the queries start is
 * reported with a DeleteErrorResponse and does not invalidate the cache.
 */
package io.lornelix.server.operation.delete;

import io.lornelix.Table;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.SelectCacheHelper;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.DeleteErrorResponse;
import io.lornelix.server.net.message.DeleteRequest;
import io.lornelix.server.net.message.DeleteStartedResponse;
import io.lornelix.server.query.Queries;
import io.lornelix.server.query.QueryCommon;
import io.lornelix.tree.SQL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeleteNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(DeleteNodeOperation.class);

    @NetMessageHandler
    public static void executeDelete(int masterNodeId, DeleteRequest deleteRequest) {
        NodeServer.executeOnPool(
                () -> doExecuteDelete(masterNodeId, deleteRequest)
        );
    }

    private static void doExecuteDelete(int masterNodeId, DeleteRequest deleteRequest) {
        long start = System.nanoTime();
        // The same id is used in every reply and is given to each started query, so the master can
        // tie all of them to one Request.
        int requestId = deleteRequest.getRequestUniqueId();

        // Checked before parsing. The critical error text itself becomes the error message sent
        // back.
        String criticalError = Cluster.getInstance().getStatus().getCriticalError();
        if (criticalError != null) {
            sendDeleteErrorResponse(masterNodeId, requestId, criticalError);
            return;
        }

        // Unlike ALTER DDL and COMMIT, no operation kind is passed here.
        SQL sql = SQL.create(deleteRequest.getStatement(), null,
                false, deleteRequest.getUser(), false, deleteRequest.getSessionId(), null);
        if (sql.getError() != null) {
            sendDeleteErrorResponse(masterNodeId, requestId, sql.getError());
            return;
        }

        SQL[] deletes = sql.getDeletes();
        // Both a null array and an empty array are rejected, so the started reply never reports
        // zero queries.
        if (null == deletes || 0 == deletes.length) {
            sendDeleteErrorResponse(masterNodeId, requestId, "Cannot find delete statements");
            return;
        }

        if (LOGGER.isInfoEnabled()) {
            final String statement = deleteRequest.getStatement();
            // Only the first 30 characters of the statement are logged; shorter statements are
            // logged whole.
            LOGGER.info(String.format("[%d] Executing delete, statement=%s", requestId, statement.length() > 30 ? statement.substring(0, 30) : statement));
        }

        for (SQL delete : deletes) {
            // Each sub-statement becomes its own query, created with the master's node id and the
            // shared request id.
            QueryCommon query = Queries.createQuery(delete, requestId, 0, masterNodeId);
            Queries.startQuery(query);
        }

        if (LOGGER.isInfoEnabled()) {
            final Table table = sql.getTable();
            // Elapsed time is shown in milliseconds as a float; for example, 2_500_000 ns gives
            // 2.5. The partition figure is the table's index count, or 0 when no table is
            // resolved.
            LOGGER.info("[{}] Ending delete in {} on {} partitions.", requestId, (System.nanoTime() - start) / 1_000_000f, table != null ? table.getIndexes().length : 0);
        }

        // Sent only after each query has been started, with the count the master adds to its
        // submitted tasks.
        sendDeleteStartedResponse(masterNodeId, requestId, deletes.length);

        // Reached only on the success path, after the started reply has been sent.
        SelectCacheHelper.instance().invalidateCache(sql.getVTable());
    }

    private static void sendDeleteErrorResponse(int masterNodeId, int requestId, String errorMessage) {
        DeleteErrorResponse deleteErrorResponse = DeleteErrorResponse
                .newBuilder()
                .setRequestUniqueId(requestId)
                .setErrorMessage(errorMessage)
                .build();
        NetworkService.instance().sendToNode(masterNodeId, deleteErrorResponse);
    }

    private static void sendDeleteStartedResponse(int masterNodeId, int requestId, int deleteQueriesCount) {
        DeleteStartedResponse deleteStartedResponse = DeleteStartedResponse
                .newBuilder()
                .setRequestUniqueId(requestId)
                .setDeleteQueriesCount(deleteQueriesCount)
                .build();
        NetworkService.instance().sendToNode(masterNodeId, deleteStartedResponse);
    }
}
