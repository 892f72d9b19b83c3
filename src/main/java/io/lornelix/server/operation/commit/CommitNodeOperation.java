/*
 * Executes a COMMIT request on a node server and reports the result to the master. The handler
 * queues the work on NodeServer's pool. The first doExecuteCommit overload parses the statement as
 * a COMMIT and resolves the table; the second overload checks the cluster's critical error status,
 * compares the master's partitions-per-node count with the local one, commits, and replies. Any
 * exception in the second overload becomes an error reply that names the table. The select cache
 * is invalidated only once the second overload has been entered.
 */
package io.lornelix.server.operation.commit;

import io.lornelix.VTable;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.PartitionManager;
import io.lornelix.server.SelectCacheHelper;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.CommitErrorResponse;
import io.lornelix.server.net.message.CommitRequest;
import io.lornelix.server.net.message.CommitSuccessfulResponse;
import io.lornelix.tree.SQL;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommitNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(CommitNodeOperation.class);

    @NetMessageHandler
    public static void executeCommit(int masterNodeId, CommitRequest commitRequest) {
        NodeServer.executeOnPool(
                () -> doExecuteCommit(masterNodeId, commitRequest)
        );
    }

    private static void doExecuteCommit(int masterNodeId, CommitRequest commitRequest) {
        SQL sql = SQL.create(commitRequest.getStatement(), null, false,
                commitRequest.getUser(), false, commitRequest.getSessionId(), SQL.Operation.COMMIT);
        // Only a non-empty error text counts as a failure here. The parse error is passed to the
        // master as it is, with no prefix added.
        if (StringUtils.isNotEmpty(sql.getError())) {
            sendCommitErrorResponse(masterNodeId, commitRequest, sql.getError());
            return;
        }

        VTable vTable = sql.getVTable();
        // These early replies happen before the cache is touched, because only the second overload
        // invalidates it.
        if (null == vTable) {
            sendCommitErrorResponse(masterNodeId, commitRequest, "Cannot process COMMIT operation, table not found.");
            return;
        }

        // Passes control to the overload that does the commit once the table is known.
        doExecuteCommit(masterNodeId, commitRequest, vTable);
    }

    private static void doExecuteCommit(int masterNodeId, CommitRequest commitRequest, VTable vTable) {
        try {
            // check if in critical error
            Cluster.getInstance().getStatus().handleCriticalError();
            // check if partitionPerNode is ok
            if (commitRequest.getPartitionPerNode() != PartitionManager.partitionsPerNode()) {
                throw new IOException("Commit aborted, detected a cluster topology change.");
            }
            // then we can commit
            vTable.commit();
            // commit was successful
            sendCommitSuccessfulResponse(masterNodeId, commitRequest);
        } catch (Exception e) {
            // vTable is never null here, because the only caller checks it before calling, so its
            // full name can go into the message.
            String message = "An error occurred for table " + vTable.getFullName() + " during COMMIT operation: " + e.getMessage();
            LOGGER.error(message, e);
            sendCommitErrorResponse(masterNodeId, commitRequest, message);
            return;
        } finally {
            // Runs after success, after an error reply and after the return in the catch block, so
            // the cache for this table is always dropped once a commit was attempted.
            SelectCacheHelper.instance().invalidateCache(vTable);
        }
    }

    private static void sendCommitSuccessfulResponse(int masterNodeId, CommitRequest commitRequest) {
        CommitSuccessfulResponse response = CommitSuccessfulResponse
                .newBuilder()
                .setRequestUniqueId(commitRequest.getRequestUniqueId())
                .build();
        // Replies to the master that sent the request, using the request's own unique id.
        NetworkService.instance().sendToNode(masterNodeId, response);
    }

    private static void sendCommitErrorResponse(int masterNodeId, CommitRequest commitRequest, String errorMessage) {
        CommitErrorResponse response = CommitErrorResponse
                .newBuilder()
                .setRequestUniqueId(commitRequest.getRequestUniqueId())
                .setErrorMessage(errorMessage)
                .build();
        NetworkService.instance().sendToNode(masterNodeId, response);
    }
}
