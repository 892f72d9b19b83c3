package io.lornelix.clustering.api.node;

import java.util.List;

/**
 * Runs the states of this node, following the orders of the primary.
 */
public interface NodeManager {

    void run();

    NodeState currentState();

    NodeStatus nodeStatus();

    void handleInitNode(String initializationId, int nodeId, List<String> nodeAddresses, boolean reloadWarehouse);

    void handleMigrateCluster(String initializationId);

    void handleOpenCluster(String initializationId);

    void handleSuspendCluster(String initializationId);
}
