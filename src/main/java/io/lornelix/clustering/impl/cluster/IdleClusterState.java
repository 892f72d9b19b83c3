/*
 * Waiting state for a node that does not manage the cluster. On entry it checks whether the local
 * node is now the primary. If it is, control passes to the suspend-and-wait-init state, which
 * starts cluster management. Otherwise the same check is rescheduled after one iteration step, so
 * the state polls until it becomes primary. Re-init requests are logged and dropped.
 */
package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ClusterContext;
import io.lornelix.clustering.api.cluster.ClusterManager;
import io.lornelix.clustering.api.cluster.ClusterState;
import io.lornelix.clustering.api.cluster.ClusterStateName;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IdleClusterState implements ClusterState {

    private static final Logger LOGGER = LogManager.getLogger(IdleClusterState.class);

    @Override
    public ClusterStateName clusterState() {
        return ClusterStateName.IDLE;
    }

    @Override
    public void onEnter(final ClusterManager manager, final ClusterContext context) {
        checkIsNoMoreIdle(manager, context);
    }

    /**
     * Reschedules itself rather than looping, so the cluster manager's scheduler sets the polling
     * rhythm and no thread blocks here.
     */
    private static void checkIsNoMoreIdle(final ClusterManager manager, final ClusterContext context) {
        if (ClusterStateHelper.isLocalNodePrimary(context)) {
            LOGGER.info("Node become primary, start cluster management");
            manager.moveToState(ClusterStates.suspendAndWaitInit());
        } else {
            LOGGER.debug("Another node is primary, retry later");
            manager.schedule(() -> checkIsNoMoreIdle(manager, context),
                    context.configuration().iterationStepMs(), TimeUnit.MILLISECONDS);

        }
    }

    @Override
    public void onExit(ClusterManager manager, ClusterContext context) {
        // Nothing to do
    }

    /**
     * The reloadWarehouse flag is ignored: the request is not recorded in the context, so it is
     * lost, not deferred.
     */
    @Override
    public void handleReInitCluster(final ClusterManager manager,
                                    final ClusterContext context,
                                    final boolean reloadWarehouse) {
        LOGGER.info("Re-init requested but the cluster manager is idle, ignore request");
    }
}
