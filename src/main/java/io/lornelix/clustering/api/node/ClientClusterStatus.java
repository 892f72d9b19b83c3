package io.lornelix.clustering.api.node;

/**
 * The node side of the cluster status: publishes the node's status to the primary.
 */
public interface ClientClusterStatus {

    void publishNodeStatus(NodeStatus nodeStatus);
}
