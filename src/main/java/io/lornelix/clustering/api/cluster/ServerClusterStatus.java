package io.lornelix.clustering.api.cluster;

import io.lornelix.clustering.api.common.NodeStatusUpdate;
import io.lornelix.clustering.api.node.NodeStatus;

import java.util.Collection;

/**
 * The statuses that the nodes publish to the primary.
 */
public interface ServerClusterStatus {

    Collection<NodeStatus> allNodeStatus();

    void handleUpdateNodeStatus(NodeStatusUpdate nodeStatusUpdate);
}
