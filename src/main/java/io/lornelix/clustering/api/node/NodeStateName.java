package io.lornelix.clustering.api.node;

/**
 * The states of a node, in the order a node goes through them: it waits for its configuration,
 * bootstraps, then waits for the primary to initialize it; it initializes, connects to the other
 * nodes and loads the warehouse, is ready to migrate, migrates, is ready to serve, then serves.
 */
public enum NodeStateName {
    WAIT_FOR_CONFIGURATION,
    BOOTSTRAP,
    WAIT_FOR_INIT,
    INITIALIZE,
    CONNECT_TO_NODES,
    LOAD,
    READY_TO_MIGRATE,
    MIGRATE,
    READY_TO_SERVE,
    SERVE,
    ERROR
}
