/*
 * Delay state entered when a node asks for initialization while the cluster is serving. On entry
 * it records the start time, then polls every iteration step. Once the configured re-init delay
 * has passed since entry, it moves to cluster initialization. Every poll first checks that the
 * local node is still primary and drops to idle if not. Further re-init requests are only logged.
 */
package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ClusterContext;
import io.lornelix.clustering.api.cluster.ClusterManager;
import io.lornelix.clustering.api.cluster.ClusterState;
import io.lornelix.clustering.api.cluster.ClusterStateName;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServeAndWaitInitClusterState implements ClusterState {

    private static final Logger LOGGER = LogManager.getLogger(ServeAndWaitInitClusterState.class);

    @Override
    public ClusterStateName clusterState() {
        return ClusterStateName.SERVE_AND_WAIT_INIT;
    }

    @Override
    public void onEnter(final ClusterManager manager, final ClusterContext context) {
        LOGGER.info("Re-initialize needed, will initialize soon");
        if (!ClusterStateHelper.isLocalNodePrimary(context)) {
            LOGGER.info("Node is no more primary, stop cluster management");
            manager.moveToState(ClusterStates.idle());
        } else {
            // Take note start time
            context.setStartServeAndWaitInit(System.nanoTime());
            testMoveToInitializeCluster(manager, context);
        }
    }

    private static void testMoveToInitializeCluster(final ClusterManager manager, final ClusterContext context) {
        if (!ClusterStateHelper.isLocalNodePrimary(context)) {
            LOGGER.info("Node is no more primary, stop cluster management");
            manager.moveToState(ClusterStates.idle());
        } else if (hasWaitBeforeInitTimeElapsed(context)) {
            LOGGER.info("Re-init delay reached, start cluster initialization");
            manager.moveToState(ClusterStates.initializeCluster());
        } else {
            LOGGER.debug("Re-init delay not reached, retry later");
            manager.schedule(() -> testMoveToInitializeCluster(manager, context),
                    context.configuration().iterationStepMs(), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The elapsed time is truncated to whole seconds before comparing. With a 5 s delay, 4.9 s
     * elapsed gives 4, so the check waits for the next poll. A delay of 0 passes on the first
     * check.
     */
    private static boolean hasWaitBeforeInitTimeElapsed(final ClusterContext context) {
        final long reInitializeDelaySec = context.configuration().reInitializeDelaySec();
        final long elapsedTimeNano = System.nanoTime() - context.startServeAndWaitInit();
        return TimeUnit.NANOSECONDS.toSeconds(elapsedTimeNano) >= reInitializeDelaySec;
    }

    @Override
    public void onExit(ClusterManager manager, ClusterContext context) {
        // Nothing to do
    }

    /**
     * The flag of this request, including any warehouse reload, is not stored and so is lost.
     */
    @Override
    public void handleReInitCluster(final ClusterManager manager,
                                    final ClusterContext context,
                                    final boolean reloadWarehouse) {
        LOGGER.info("Re-init requested but a re-init is already schedule");
    }
}
