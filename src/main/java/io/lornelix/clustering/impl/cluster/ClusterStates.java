/*
 * Keeps one instance of each cluster state and returns that same instance on every call, so every
 * cluster manager in the JVM shares them. State objects therefore must not hold per-cluster data.
 */
package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ClusterState;

/**
 * The cluster states are shared singletons; their data lives in the ClusterContext.
 */
public class ClusterStates {

    /**
     * Created once when ClusterStates is initialized. Idle is the state that
     * SimpleClusterManager.run enters first.
     */
    private static final ClusterState IDLE = new IdleClusterState();
    private static final ClusterState SUSPEND_AND_WAIT_INIT = new SuspendAndWaitInitClusterState();
    private static final ClusterState SERVE_AND_WAIT_INIT = new ServeAndWaitInitClusterState();
    private static final ClusterState INITIALIZE_CLUSTER = new InitializeClusterClusterState();
    private static final ClusterState WAIT_NODES_READY_TO_MIGRATE = new WaitNodesReadyToMigrateClusterState();
    private static final ClusterState MIGRATE = new MigrateClusterState();
    private static final ClusterState WAIT_NODES_READY_TO_SERVE = new WaitNodesReadyToServeClusterState();
    private static final ClusterState RUNNING = new RunningClusterState();

    public static ClusterState idle() {
        return IDLE;
    }

    public static ClusterState suspendAndWaitInit() {
        return SUSPEND_AND_WAIT_INIT;
    }

    public static ClusterState serveAndWaitInit() {
        return SERVE_AND_WAIT_INIT;
    }

    public static ClusterState initializeCluster() {
        return INITIALIZE_CLUSTER;
    }

    public static ClusterState waitNodesReadyToMigrate() {
        return WAIT_NODES_READY_TO_MIGRATE;
    }

    public static ClusterState migrate() {
        return MIGRATE;
    }

    public static ClusterState waitNodesReadyToServe() {
        return WAIT_NODES_READY_TO_SERVE;
    }

    public static ClusterState running() {
        return RUNNING;
    }
}
