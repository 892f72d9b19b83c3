/*
 * Names the cluster states, as reported by ClusterState.clusterState.
 */
package io.lornelix.clustering.api.cluster;

public enum ClusterStateName {
    IDLE,
    SUSPEND_AND_WAIT_INIT,
    SERVE_AND_WAIT_INIT,
    INITIALIZE_CLUSTER,
    WAIT_NODES_READY_TO_MIGRATE,
    MIGRATE,
    WAIT_NODES_READY_TO_SERVE,
    RUNNING
}
