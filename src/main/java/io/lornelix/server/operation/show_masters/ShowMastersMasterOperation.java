/*
 * Collects SHOW MASTERS on the master. It sends one request to every node and stores each node's
 * name-to-monitor-port entries in a shared sorted map. When all nodes have answered, it emits one
 * row per entry.
 */
package io.lornelix.server.operation.show_masters;

import io.lornelix.server.Request;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.ShowMastersRequest;
import io.lornelix.server.net.message.ShowMastersResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * SHOW MASTERS: the nodes that run a master, with the port of their monitor, one row each.
 */
public class ShowMastersMasterOperation {

    private static final String MASTERS = "io.lornelix.server.operation.show_masters.Masters";

    public static void execute(Request request) throws IOException {
        QueryInfo info = request.getInfos();
        // The TreeMap keeps the rows sorted by node name. A name sent by two nodes keeps the port
        // that arrived last.
        Map<String, Integer> masters = new TreeMap<>();
        // The map is attached before sending, so the response handler can find it.
        request.setAttribute(MASTERS, masters);
        try {
            ShowMastersRequest showMastersRequest = ShowMastersRequest.newBuilder()
                    .setRequestUniqueId(info.getUniqueId())
                    .build();
            int taskCount = NetworkService.instance().sendToAllNodes(showMastersRequest,
                    ChannelFutureUtils.doOnError(() -> onSendError(request)));
            info.addSubmittedTask(taskCount);
            request.waitFinished();
        } finally {
            // It is detached even on failure, and answers that arrive later are ignored.
            request.removeAttribute(MASTERS);
        }
        // The lock is taken in case a late handler still holds the map.
        synchronized (masters) {
            masters.forEach((host, port) -> request.appendResults(new Object[]{host, port}));
        }
    }

    @RequestNetMessageHandler
    public static void onShowMastersResponse(int nodeId, Request request, ShowMastersResponse response) {
        request.<Map<String, Integer>>getAttribute(MASTERS).ifPresent(masters -> {
            synchronized (masters) {
                masters.putAll(response.getMonitorPortsMap());
            }
        });
        // Every answer finishes its node, including the empty answers from nodes that run no
        // master.
        RequestIdentifier.finish(request, nodeId);
    }

    private static void onSendError(Request request) {
        request.setError("Cannot send SHOW MASTERS request to node-server");
        request.finish();
    }
}
