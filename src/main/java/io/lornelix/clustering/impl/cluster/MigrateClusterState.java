/*
 * Second step after initialization, run only on the primary. On entry it sends a migrate message
 * to every address in the current topology, using the initialization id that the initialize state
 * stored in the context. It then moves on to waiting for nodes to be ready to serve. A node that
 * is no longer primary sends nothing and drops to idle.
 */
package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ClusterContext;
import io.lornelix.clustering.api.cluster.ClusterManager;
import io.lornelix.clustering.api.cluster.ClusterState;
import io.lornelix.clustering.api.cluster.ClusterStateName;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MigrateClusterState implements ClusterState {

    private static final Logger LOGGER = LogManager.getLogger(MigrateClusterState.class);

    @Override
    public ClusterStateName clusterState() {
        return ClusterStateName.MIGRATE;
    }

    @Override
    public void onEnter(final ClusterManager manager, final ClusterContext context) {
        if (!ClusterStateHelper.isLocalNodePrimary(context)) {
            LOGGER.info("Node is no more primary, stop cluster management");
            manager.moveToState(ClusterStates.idle());
        } else {
            sendMigrateCluster(context);
            manager.moveToState(ClusterStates.waitNodesReadyToServe());
        }
    }

    /**
     * Reads the topology from the context instead of rebuilding it, so the migrate message reaches
     * exactly the nodes that received init, under the same id.
     */
    private static void sendMigrateCluster(ClusterContext context) {
        final String initializationId = context.currentInitializationId();
        final List<String> nodeAddresses = context.currentNodesConfiguration();
        context.networkInterface().sendMigrateCluster(nodeAddresses, initializationId);
    }

    @Override
    public void onExit(ClusterManager manager, ClusterContext context) {
        // Nothing to do
    }

    /**
     * Migration is underway; the request is logged and not recorded, so it has no effect later.
     */
    @Override
    public void handleReInitCluster(final ClusterManager manager,
                                    final ClusterContext context,
                                    final boolean reloadWarehouse) {
        LOGGER.info("Re-init requested but the cluster is already migrating, ignore request");
    }
}
