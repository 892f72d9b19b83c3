/*
 * Answers a master's status request with a snapshot of this node. The handler reads the clustering
 * state, the last known primary status, the cluster's critical error and the schema loading
 * progress. It packs them into one NodeStatus and sends it back to the requesting node. The reply
 * carries the request's unique id so the master can match it.
 */
package io.lornelix.server.operation.node_status;

import io.lornelix.Schemas;
import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.api.common.PrimaryStatus;
import io.lornelix.clustering.api.node.NodeStateName;
import io.lornelix.server.Cluster;
import io.lornelix.server.clustering.ClusteringService;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.NodeStatusRequest;
import io.lornelix.server.net.message.NodeStatusResponse;

/**
 * Node side of the status: the node's clustering state, whether it still reaches the primary,
 * and how far its warehouse has loaded.
 */
public class NodeStatusNodeOperation {

    @NetMessageHandler
    public static void executeNodeStatus(int masterNodeId, NodeStatusRequest request) {
        ClusteringService clustering = ClusteringService.instance();
        NodeConfiguration configuration = clustering.nodeConfiguration();
        // Serving is derived from this state: it is true only when the state is SERVE.
        NodeStateName state = clustering.nodeManager().currentState().nodeState();
        // May be null when no primary status has been recorded yet, which reads as not attached.
        PrimaryStatus primaryStatus = configuration.primaryStatusStorage().lastPrimaryStatus();
        String criticalError = Cluster.getInstance().getStatus().getCriticalError();
        // Element 0 is the progress so far and element 1 is the total, sent as current and total
        // progression.
        long[] progression = Schemas.initializationProgress();
        // Protobuf setters reject null, so a null address or error message is sent as an empty
        // string.
        NodeStatusResponse.NodeStatus status = NodeStatusResponse.NodeStatus.newBuilder()
                .setNodeAddress(configuration.nodeAddress() == null ? "" : configuration.nodeAddress())
                .setNodeId(configuration.nodeId())
                .setNodeState(state.name())
                .setServing(NodeStateName.SERVE == state)
                .setAttached(primaryStatus != null && primaryStatus.isAlive())
                .setCurrentProgression(progression[0])
                .setTotalProgression(progression[1])
                .setErrorMessage(criticalError == null ? "" : criticalError)
                .setPrimary(Cluster.getInstance().getHost().isPrimaryMaster())
                .setInitialized(Schemas.isInitialized())
                .build();
        // Echoing the request id lets the master's collector file this reply under the right call.
        NetworkService.instance().sendToNode(masterNodeId, NodeStatusResponse.newBuilder()
                .setRequestUniqueId(request.getRequestUniqueId())
                .setNodeStatus(status)
                .build());
    }
}
