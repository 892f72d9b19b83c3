/*
 * Collects a status snapshot from the cluster's nodes. retrieveNodesStatus opens a ReplyCollector,
 * sends every node a NodeStatusRequest tagged with the collector's id, and waits up to TIMEOUT_MS
 * for replies. Each reply reaches onNodeStatusResponse, which turns it into a NodeStatusInfo
 * stamped with the local receive time and passes it to the collector under the same request id.
 * The collected entries are sorted by node id, and an IOException from the wait yields an empty
 * list instead of an error.
 */
package io.lornelix.server.operation.node_status;

import io.lornelix.clustering.api.node.NodeStateName;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.NodeStatusRequest;
import io.lornelix.server.net.message.NodeStatusResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.server.operation.common.ReplyCollector;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Asks every node for its state, for the monitor.
 */
public class NodeStatusMasterOperation {

    private static final Logger LOGGER = LogManager.getLogger(NodeStatusMasterOperation.class);

    private static final long TIMEOUT_MS = 5_000L;

    /**
     * The nodes that answered in time, by node id.
     */
    public static List<NodeStatusInfo> retrieveNodesStatus() {
        ReplyCollector<NodeStatusInfo> collector = ReplyCollector.open();
        // The collector's id goes into the request so that each node echoes it back and replies
        // can be matched to this call.
        NodeStatusRequest request = NodeStatusRequest.newBuilder().setRequestUniqueId(collector.id()).build();
        // A node the request cannot be sent to is reported to the collector through missed.
        collector.expect(NetworkService.instance().sendToAllNodes(request, ChannelFutureUtils.doOnError(collector::missed)));
        try {
            return collector.await(TIMEOUT_MS, false).stream()
                    .sorted(Comparator.comparingInt(NodeStatusInfo::nodeId))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            LOGGER.warn("Unable to retrieve the status of the nodes", e);
            return Collections.emptyList();
        }
    }

    @NetMessageHandler
    public static void onNodeStatusResponse(int nodeId, NodeStatusResponse response) {
        NodeStatusResponse.NodeStatus status = response.getNodeStatus();
        NodeStatusInfo info = new NodeStatusInfo(status.getNodeAddress(), status.getNodeId(), toState(status.getNodeState()),
                status.getServing(), status.getAttached(), status.getCurrentProgression(), status.getTotalProgression(),
                status.getErrorMessage(), status.getPrimary(), status.getInitialized(), System.currentTimeMillis());
        // Routed by the echoed request id, so a reply for a collector that is no longer open does
        // not mix into another call.
        ReplyCollector.reply(response.getRequestUniqueId(), info);
    }

    private static NodeStateName toState(String name) {
        try {
            // A state name this side does not know becomes ERROR instead of throwing out of the
            // message handler.
            return NodeStateName.valueOf(name);
        } catch (IllegalArgumentException e) {
            return NodeStateName.ERROR;
        }
    }
}
