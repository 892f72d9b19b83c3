/*
 * Broadcasts DROP USER to every node and blocks the calling request until the nodes have answered
 * or a send fails. Replies arrive through onDropUserResponse, which records a node's error message
 * and marks that node finished.
 */
package io.lornelix.server.operation.drop_user;

import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.DropUserRequest;
import io.lornelix.server.net.message.DropUserResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;

/**
 * Master side of DROP USER: every node removes the user from its user store.
 */
public class DropUserMasterOperation {

    public static void execute(Request request) throws Exception {
        // The user name is read from the statement's create-user part; when that part is absent
        // nothing is sent and the request fails.
        if (request.getSql().getCreateUser() == null) {
            throw new IOException("User to drop not available");
        }
        performDropUser(request);
    }

    private static void performDropUser(Request request) throws IOException {
        QueryInfo info = request.getInfos();
        DropUserRequest dropUserRequest = DropUserRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setUserName(request.getSql().getCreateUser().getName())
                .build();
        int taskCount = NetworkService.instance().sendToAllNodes(dropUserRequest,
                ChannelFutureUtils.doOnError(() -> onSendError(request)));
        // The request waits for as many replies as sendToAllNodes reports messages sent.
        info.addSubmittedTask(taskCount);
        request.waitFinished();
    }

    @RequestNetMessageHandler
    public static void onDropUserResponse(int nodeId, Request request, DropUserResponse response) {
        if (response.hasErrorMessage()) {
            RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        }
        RequestIdentifier.finish(request, nodeId);
    }

    /**
     * A failed send ends the whole request with an error rather than leaving it waiting for a
     * reply that will not come.
     */
    private static void onSendError(Request request) {
        request.setError("Cannot send DROP USER request to node-server");
        request.finish();
    }
}
