/*
 * Runs an ALTER DDL statement across the cluster from the coordinating side. Under
 * RequestLockHelper's write protection it broadcasts one AlterDdlRequest carrying the request's
 * unique id, user, session and statement text, then blocks in waitFinished. Each node's reply
 * comes back through one of the two annotated handlers, and each handler marks that node done
 * through RequestIdentifier.finish. A failed send does not wait for per-node replies: it records
 * an error and finishes the whole request.
 */
package io.lornelix.server.operation.alter_ddl;

import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.AlterDdlErrorResponse;
import io.lornelix.server.net.message.AlterDdlRequest;
import io.lornelix.server.net.message.AlterDdlSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.tree.SQL;

import java.io.IOException;

public class AlterDdlMasterOperation {

    public static void execute(Request request) throws Exception {
        // The broadcast and the wait for replies both run inside the write-protected call, so that
        // protection lasts until the request is finished.
        RequestLockHelper.executeWriteProtected(request, () -> performAlterDdl(request), false);
    }

    private static void performAlterDdl(Request request) throws IOException {
        final QueryInfo info = request.getInfos();
        final SQL sql = request.getSql();

        // Create and send AlterDdlRequest to all nodes
        AlterDdlRequest alterDdlRequest =
                AlterDdlRequest.newBuilder()
                        .setRequestUniqueId(info.getUniqueId())
                        .setUser(sql.getUser())
                        .setSessionId(sql.getHiveSessionId())
                        .setStatement(request.getStatement()).build();
        // sendToAllNodes returns how many nodes the request went out to. The doOnError callback
        // runs for a send that fails.
        int taskCount = NetworkService.instance().sendToAllNodes(alterDdlRequest,
                ChannelFutureUtils.doOnError(() -> onSendError(request)));
        // Each reached node counts as one submitted task, and a reply handler later closes it out.
        info.addSubmittedTask(taskCount);

        // Wait request handling ends
        request.waitFinished();
    }

    @RequestNetMessageHandler
    public static void onAlterDdlSuccessfulResponse(int nodeId, Request request, AlterDdlSuccessfulResponse response) {
        // The response carries nothing that is read here. It only marks this node as done for the
        // request.
        RequestIdentifier.finish(request, nodeId);
    }

    @RequestNetMessageHandler
    public static void onAlterDdlErrorResponse(int nodeId, Request request, AlterDdlErrorResponse response) {
        // The node's message is recorded before the node is marked finished, so the error is
        // already in place when the waiting thread resumes.
        RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        RequestIdentifier.finish(request, nodeId);
    }

    private static void onSendError(Request request) {
        // The whole request is finished rather than one node, because a node that never got the
        // message will never reply.
        request.setError("Cannot send ALTER DDL request to node-server");
        request.finish();
    }
}
