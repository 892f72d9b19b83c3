/*
 * Polls, as the primary node, until every configured node reports it is ready to serve for the
 * current initialization, then moves the cluster to running. Each check reads the initialization
 * id, node list and reported statuses from the shared context. If all reported configured nodes
 * are in error, it moves to suspend-and-re-initialize. Otherwise it schedules itself again after
 * iterationStepMs. Losing primary status at any check moves to idle.
 */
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

public class WaitNodesReadyToServeClusterState implements ClusterState {

    private static final Logger LOGGER = LogManager.getLogger(WaitNodesReadyToServeClusterState.class);


    @Override
    public ClusterStateName clusterState() {
        return ClusterStateName.WAIT_NODES_READY_TO_SERVE;
    }

    @Override
    public void onEnter(ClusterManager manager, ClusterContext context) {
        testMoveToRunningCluster(manager, context);
    }

    /**
     * Readiness is tested before errors. With no matching node status, the error check is true on
     * an empty stream and the cluster is re-initialized.
     */
    private static void testMoveToRunningCluster(ClusterManager manager, ClusterContext context) {
        // Checked again on every scheduled retry, since primary status can change while waiting.
        if (!ClusterStateHelper.isLocalNodePrimary(context)) {
            LOGGER.info("Node is no more primary, stop cluster management");
            manager.moveToState(ClusterStates.idle());
            return;
        }
        // nodes are ready, cluster is running
        if (areNodesReady(context)) {
            LOGGER.info("All nodes are ready to serve, cluster can open");
            manager.moveToState(ClusterStates.running());
            return;
        }
        // all nodes seems to be in errors, re-init the cluster
        if (areAllNodesInError(context)) {
            LOGGER.info("All nodes are in error, re-init cluster");
            manager.moveToState(ClusterStates.suspendAndWaitInit());
            return;
        }
        // not ready yet, but not error -> wait and recheck later
        LOGGER.debug("Some nodes are not ready yet to serve, retry later");
        // Each retry reads the node statuses from the same context again. No retry is scheduled
        // after any of the moves above.
        manager.schedule(
                () -> testMoveToRunningCluster(manager, context),
                context.configuration().iterationStepMs(),
                TimeUnit.MILLISECONDS);
    }

    private static boolean areNodesReady(ClusterContext context) {
        String currentInitializationId = context.currentInitializationId();
        List<String> lastNodesConfiguration = context.currentNodesConfiguration();
        // A configured address counts only when some status matches that address, is
        // READY_TO_SERVE and carries the current initialization id. Example: with nodes [a, b], a
        // is ready under the current id and b is ready under an older id, so b fails and the check
        // is false. An empty node list makes allMatch true.
        return lastNodesConfiguration.stream()
                .allMatch(address -> context.serverClusterStatus().allNodeStatus().stream()
                        .anyMatch(nodeStatus -> Objects.equals(address, nodeStatus.nodeAddress())
                                && NodeStateName.READY_TO_SERVE == nodeStatus.nodeState()
                                && Objects.equals(currentInitializationId, nodeStatus.initializationId())));
    }

    private static boolean areAllNodesInError(ClusterContext context) {
        String currentInitializationId = context.currentInitializationId();
        List<String> lastNodesConfiguration = context.currentNodesConfiguration();
        // Statuses for addresses outside the configuration are dropped first. A single configured
        // status that is not ERROR, or is ERROR under an older id, makes this false, and the state
        // keeps waiting.
        return context.serverClusterStatus().allNodeStatus().stream()
                .filter(nodeStatus -> lastNodesConfiguration.contains(nodeStatus.nodeAddress()))
                .allMatch(nodeStatus -> NodeStateName.ERROR == nodeStatus.nodeState()
                        && Objects.equals(currentInitializationId, nodeStatus.initializationId()));
    }

    @Override
    public void onExit(ClusterManager manager, ClusterContext context) {
        // nothing to do
    }

    @Override
    public void handleReInitCluster(ClusterManager manager, ClusterContext context, boolean reloadWarehouse) {
        // Only logs. reloadWarehouse is ignored and polling goes on.
        LOGGER.info("Re-init requested but the cluster is waiting for nodes to be ready, ignore request");

    }
}
