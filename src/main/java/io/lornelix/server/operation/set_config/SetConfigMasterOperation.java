/*
 * Handles SET key=value on the master. It builds one SetConfigRequest holding the key and value
 * and sends it to every node. It then blocks until each node has answered or sending has failed.
 * Errors reported by nodes are attached to the request with the id of the node that sent them.
 */
package io.lornelix.server.operation.set_config;

import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.SetConfigRequest;
import io.lornelix.server.net.message.SetConfigResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;
import java.util.Map;

/**
 * Master side of SET key=value: every node changes the value of the dynamic option.
 */
public class SetConfigMasterOperation {

    public static void execute(Request request) throws Exception {
        Map.Entry<String, String> entry = request.getSql().getEntryToSet();
        // With no parsed key=value, the statement fails before anything is sent to the nodes.
        if (entry == null) {
            throw new IOException("Option to set not available");
        }
        performSetConfig(request);
    }

    private static void performSetConfig(Request request) throws IOException {
        QueryInfo info = request.getInfos();
        Map.Entry<String, String> entry = request.getSql().getEntryToSet();
        SetConfigRequest setConfigRequest = SetConfigRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setKey(entry.getKey())
                .setValue(entry.getValue())
                .build();
        // The returned count is the number of tasks the request must see finished, and it is
        // registered before waiting so that no answer can be counted before it.
        int taskCount = NetworkService.instance().sendToAllNodes(setConfigRequest,
                ChannelFutureUtils.doOnError(() -> onSendError(request)));
        info.addSubmittedTask(taskCount);
        request.waitFinished();
    }

    @RequestNetMessageHandler
    public static void onSetConfigResponse(int nodeId, Request request, SetConfigResponse response) {
        // A node's error is recorded, but that node is still counted as finished, so one failing
        // node does not stall the request.
        if (response.hasErrorMessage()) {
            RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        }
        RequestIdentifier.finish(request, nodeId);
    }

    private static void onSendError(Request request) {
        // A failed send ends the whole request at once instead of leaving it waiting for an answer
        // that will not come.
        request.setError("Cannot send SET request to node-server");
        request.finish();
    }
}
