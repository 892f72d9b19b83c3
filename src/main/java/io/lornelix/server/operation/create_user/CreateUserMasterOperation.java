/*
 * Sends the user's name and password to all nodes so each adds the user, then blocks until every
 * node has answered. All nodes reply with one response type; an error message field in it marks
 * the node's failure, which is recorded before the reply is counted for that node. A send failure
 * sets an error and finishes the whole request.
 */
package io.lornelix.server.operation.create_user;

import io.lornelix.admin.HiveAuthProvider;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.CreateUserRequest;
import io.lornelix.server.net.message.CreateUserResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;

/**
 * Master side of CREATE USER: every node adds the user to its user store.
 */
public class CreateUserMasterOperation {

    public static void execute(Request request) throws Exception {
        if (request.getSql().getCreateUser() == null) {
            throw new IOException("User to create not available");
        }
        performCreateUser(request);
    }

    private static void performCreateUser(Request request) throws IOException {
        QueryInfo info = request.getInfos();
        HiveAuthProvider.User user = request.getSql().getCreateUser();
        CreateUserRequest createUserRequest = CreateUserRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setUserName(user.getName())
                .setPassword(user.getPassword() == null ? "" : user.getPassword())
                .build();
        int taskCount = NetworkService.instance().sendToAllNodes(createUserRequest,
                ChannelFutureUtils.doOnError(() -> onSendError(request)));
        info.addSubmittedTask(taskCount);
        request.waitFinished();
    }

    @RequestNetMessageHandler
    public static void onCreateUserResponse(int nodeId, Request request, CreateUserResponse response) {
        // The reply is counted through RequestIdentifier.finish whether or not it carries an
        // error.
        if (response.hasErrorMessage()) {
            RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        }
        RequestIdentifier.finish(request, nodeId);
    }

    private static void onSendError(Request request) {
        request.setError("Cannot send CREATE USER request to node-server");
        request.finish();
    }
}
