package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ClusterContext;
import io.lornelix.clustering.api.cluster.ClusterManager;
import io.lornelix.clustering.api.cluster.ClusterState;
import io.lornelix.clustering.api.cluster.ClusterStateName;
import io.lornelix.clustering.api.node.NodeStateName;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The primary polls node statuses until every configured node reports READY_TO_MIGRATE for the
 * current initialization id. If all report ERROR, it falls back to suspendAndWaitInit.
 */
public class WaitNodesReadyToMigrateClusterState implements ClusterState {

    private static final Logger LOGGER = LogManager.getLogger(WaitNodesReadyToMigrateClusterState.class);


    @Override
    public ClusterStateName clusterState() {
        return ClusterStateName.WAIT_NODES_READY_TO_MIGRATE;
    }

    @Override
    public void onEnter(ClusterManager manager, ClusterContext context) {
        testMoveToMigrateCluster(manager, context);
    }

    /**
     * The ready check runs before the error check. If no reported node is in the current
     * configuration, the error check sees an empty stream and returns true, so the cluster is
     * re-initialized.
     */
    private static void testMoveToMigrateCluster(ClusterManager manager, ClusterContext context) {
        if (!ClusterStateHelper.isLocalNodePrimary(context)) {
            LOGGER.info("Node is no more primary, stop cluster management");
            manager.moveToState(ClusterStates.idle());
            return;
        }
        // nodes are ready to migrate
        if (areNodesReadyToMigrate(context)) {
            LOGGER.info("All nodes are ready to migrate, cluster can start migration");
            manager.moveToState(ClusterStates.migrate());
            return;
        }
        // all nodes seems to be in errors, re-init the cluster
        if (areAllNodesInError(context)) {
            LOGGER.info("All nodes are in error, re-init cluster");
            manager.moveToState(ClusterStates.suspendAndWaitInit());
            return;
        }
        // not ready yet, but not error -> wait and recheck later
        LOGGER.debug("Some nodes are not ready to migrate yet, retry later");
        manager.schedule(
                () -> testMoveToMigrateCluster(manager, context),
                context.configuration().iterationStepMs(),
                TimeUnit.MILLISECONDS);
    }

    /**
     * Only nodes listed in the current configuration are checked. A status carrying another
     * initialization id fails the match, so stale reports keep the cluster waiting. Configured
     * nodes absent from allNodeStatus also keep the cluster waiting.
     */
    private static boolean areNodesReadyToMigrate(ClusterContext context) {
        String currentInitializationId = context.currentInitializationId();
        List<String> lastNodesConfiguration = context.currentNodesConfiguration();
        return lastNodesConfiguration.stream()
                .allMatch(address -> context.serverClusterStatus().allNodeStatus().stream()
                        .anyMatch(nodeStatus -> Objects.equals(address, nodeStatus.nodeAddress())
                                && NodeStateName.READY_TO_MIGRATE == nodeStatus.nodeState()
                                && Objects.equals(currentInitializationId, nodeStatus.initializationId())));
    }

    /**
     * Every configured node must be in ERROR with the current id. A mix of ERROR and other states
     * does not trigger a re-init, and polling continues.
     */
    private static boolean areAllNodesInError(ClusterContext context) {
        String currentInitializationId = context.currentInitializationId();
        List<String> lastNodesConfiguration = context.currentNodesConfiguration();
        return context.serverClusterStatus().allNodeStatus().stream()
                .filter(nodeStatus -> lastNodesConfiguration.contains(nodeStatus.nodeAddress()))
                .allMatch(nodeStatus -> NodeStateName.ERROR == nodeStatus.nodeState()
                        && Objects.equals(currentInitializationId, nodeStatus.initializationId()));
    }

    @Override
    public void onExit(ClusterManager manager, ClusterContext context) {
        // nothing to do
    }

    /**
     * Requests are ignored here, so a re-init cannot interrupt the wait for migration.
     */
    @Override
    public void handleReInitCluster(ClusterManager manager, ClusterContext context, boolean reloadWarehouse) {
        LOGGER.info("Re-init requested but the cluster is waiting for nodes to be ready to migrate, ignore request");
    }
}
