/*
 * Coordinates a COMMIT of one table across all nodes. Before taking any lock it rejects a request
 * that has no table, and it rejects a table whose load is too big unless the FORCE modifier is
 * given. Under write protection it checks index state, broadcasts a CommitRequest that includes
 * the current partitions-per-node count so each node can detect a topology change, and waits for
 * every reached node to reply. Replies and send failures are handled the same way as for ALTER
 * DDL.
 */
package io.lornelix.server.operation.commit;

import io.lornelix.i18n.I18n;
import io.lornelix.server.PartitionManager;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.CommitErrorResponse;
import io.lornelix.server.net.message.CommitRequest;
import io.lornelix.server.net.message.CommitSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.server.operation.index_state.IndexStateMasterOperation;
import io.lornelix.tree.SQL;

import java.io.IOException;

public class CommitMasterOperation {

    public static void execute(Request request) throws Exception {
        // This check fails before any lock is taken or any message is sent.
        if (request.getSql().getVTable() == null) {
            throw new IOException("Table to commit not available");
        }

        // FORCE is the only way past the size guard. A table whose isLoadTooBig is true and whose
        // modifier is FORCE proceeds; with any other modifier it fails with the localized
        // commit.fail.index-too-big message.
        if (request.getSql().getVTable().isLoadTooBig()
                && request.getSql().getModifier() != SQL.OperationModifier.FORCE) {
             throw new IOException(I18n.getCaption("commit.fail.index-too-big"));
        }

        RequestLockHelper.executeWriteProtected(request, () -> performCommit(request), false);
    }

    private static void performCommit(Request request) throws IOException {
        final QueryInfo info = request.getInfos();
        final SQL sql = request.getSql();

        // Check if indexes are in correct mode before commit
        IndexStateMasterOperation.checkIndexes(request, sql.getVTable());

        // Create and send CommitRequest to all nodes
        CommitRequest commitRequest = CommitRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setUser(sql.getUser())
                .setSessionId(sql.getHiveSessionId())
                .setStatement(request.getStatement())
                .setPartitionPerNode(PartitionManager.partitionsPerNode())
                .build();
        // If a send fails, onSendError finishes the whole request, so waitFinished does not wait
        // for a node that was never reached.
        int taskCount = NetworkService.instance().sendToAllNodes(commitRequest, ChannelFutureUtils.doOnError(() -> onSendError(request)));
        // Adds one submitted task for each node the request reached.
        info.addSubmittedTask(taskCount);

        // Wait request handling ends
        request.waitFinished();
    }

    @RequestNetMessageHandler
    public static void onCommitSuccessfulResponse(int nodeId, Request request, CommitSuccessfulResponse response) {
        // A success reply only closes out this node's part of the request.
        RequestIdentifier.finish(request, nodeId);
    }

    @RequestNetMessageHandler
    public static void onCommitErrorResponse(int nodeId, Request request, CommitErrorResponse response) {
        // The node's error is attached with its id before finishing, so the waiting thread sees
        // which node failed.
        RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        RequestIdentifier.finish(request, nodeId);
    }

    private static void onSendError(Request request) {
        // Finishing the whole request ends the wait in performCommit even though other nodes may
        // still reply.
        request.setError("Cannot send COMMIT request to node-server");
        request.finish();
    }
}
