/*
 * Sends the CREATE VIEW statement, user and session to all nodes, each of which parses it and
 * creates the view, then blocks until every node has answered. Each success or error reply is
 * counted per node through RequestIdentifier.finish, and an error reply records the node's message
 * first. A send failure sets an error and finishes the whole request. Unlike CREATE TABLE, nothing
 * runs after the nodes answer and no write-protected step wraps the send.
 */
package io.lornelix.server.operation.create_view;

import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.CreateViewErrorResponse;
import io.lornelix.server.net.message.CreateViewRequest;
import io.lornelix.server.net.message.CreateViewSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;

/**
 * Master side of CREATE VIEW: every node parses the statement and creates the view.
 */
public class CreateViewMasterOperation {

    public static void execute(Request request) throws Exception {
        // getView is checked only for presence; the message carries the raw statement, not the
        // view.
        if (request.getSql().getView() == null) {
            throw new IOException("View to create not available");
        }
        performCreateView(request);
    }

    private static void performCreateView(Request request) throws IOException {
        QueryInfo info = request.getInfos();
        CreateViewRequest createViewRequest = CreateViewRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setUser(request.getSql().getUser())
                .setSessionId(request.getSql().getHiveSessionId())
                .setStatement(request.getStatement())
                .build();
        int taskCount = NetworkService.instance().sendToAllNodes(createViewRequest,
                ChannelFutureUtils.doOnError(() -> onSendError(request)));
        // The count of nodes sent to, one reply expected from each.
        info.addSubmittedTask(taskCount);
        request.waitFinished();
    }

    @RequestNetMessageHandler
    public static void onCreateViewSuccessfulResponse(int nodeId, Request request, CreateViewSuccessfulResponse response) {
        RequestIdentifier.finish(request, nodeId);
    }

    @RequestNetMessageHandler
    public static void onCreateViewErrorResponse(int nodeId, Request request, CreateViewErrorResponse response) {
        RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        RequestIdentifier.finish(request, nodeId);
    }

    private static void onSendError(Request request) {
        request.setError("Cannot send CREATE VIEW request to node-server");
        request.finish();
    }
}
