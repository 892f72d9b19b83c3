/*
 * Handles the state in which the primary node suspends the cluster and then waits a configured
 * delay before starting a fresh initialization. On entry it sends a suspend message to the
 * configured nodes and stamps the start time in the shared context. It then checks again every
 * iterationStepMs on the manager's scheduler until the delay has passed. If the local node stops
 * being primary at entry or at any check, it moves to idle instead.
 */
package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ClusterContext;
import io.lornelix.clustering.api.cluster.ClusterManager;
import io.lornelix.clustering.api.cluster.ClusterState;
import io.lornelix.clustering.api.cluster.ClusterStateName;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SuspendAndWaitInitClusterState implements ClusterState {

    private static final Logger LOGGER = LogManager.getLogger(SuspendAndWaitInitClusterState.class);


    @Override
    public ClusterStateName clusterState() {
        return ClusterStateName.SUSPEND_AND_WAIT_INIT;
    }

    @Override
    public void onEnter(ClusterManager manager, ClusterContext context) {
        LOGGER.info("Suspend & re-initialize needed");
        // Checked before any message is sent, so a node that is no longer primary never suspends
        // the cluster.
        if (!ClusterStateHelper.isLocalNodePrimary(context)) {
            LOGGER.info("Node is no more primary, stop cluster management");
            manager.moveToState(ClusterStates.idle());
            return;
        }
        sendSuspendCluster(context);
        // Must be stored before the first check below, which measures elapsed time from this
        // stamp. The stamp is taken after the suspend is sent.
        context.setStartSuspendAndWaitInit(System.nanoTime());
        testMoveToInitializeCluster(manager, context);
    }

    private static void sendSuspendCluster(ClusterContext context) {
        String initializationId = context.currentInitializationId();
        List<String> nodeAddresses = context.currentNodesConfiguration();
        context.networkInterface().sendSuspendCluster(nodeAddresses, initializationId);
    }

    private static void testMoveToInitializeCluster(ClusterManager manager, ClusterContext context) {
        if (!ClusterStateHelper.isLocalNodePrimary(context)) {
            LOGGER.info("Node is no more primary, stop cluster management");
            manager.moveToState(ClusterStates.idle());
            return;
        }
        // The move happens on the first check after the delay, so it can come up to one
        // iterationStepMs late.
        if (hasWaitBeforeInitTimeElapsed(context)) {
            LOGGER.info("Re-init delay reached, start cluster initialization");
            manager.moveToState(ClusterStates.initializeCluster());
            return;
        }
        LOGGER.debug("Re-init delay not reached, retry later");
        manager.schedule(
                () -> testMoveToInitializeCluster(manager, context),
                context.configuration().iterationStepMs(),
                TimeUnit.MILLISECONDS);
    }

    private static boolean hasWaitBeforeInitTimeElapsed(ClusterContext context) {
        long reInitializeDelaySec = context.configuration().reInitializeDelaySec();
        long elapsedTimeNano = System.nanoTime() - context.startSuspendAndWaitInit();
        // Elapsed time is cut down to whole seconds. With a 5 s delay, 4.9 s gives 4 and keeps
        // waiting, while 5.0 s gives 5 and passes. A delay of 0 passes on the first check.
        return TimeUnit.NANOSECONDS.toSeconds(elapsedTimeNano) >= reInitializeDelaySec;
    }

    @Override
    public void onExit(ClusterManager manager, ClusterContext context) {
        // nothing to do
    }

    @Override
    public void handleReInitCluster(ClusterManager manager, ClusterContext context, boolean reloadWarehouse) {
        // Only logs. The state and its pending check are left as they are, and reloadWarehouse is
        // not used.
        LOGGER.info("Re-init requested but a re-init is already schedule");
    }
}
