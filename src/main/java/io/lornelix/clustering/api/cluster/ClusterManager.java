package io.lornelix.clustering.api.cluster;

import java.util.concurrent.TimeUnit;

/**
 * Runs the cluster states on every node; only the primary node leaves the idle state and drives
 * the initialization of the cluster. All its work runs on one scheduler thread.
 */
public interface ClusterManager {

    void run();

    ClusterState currentState();

    void moveToState(ClusterState state);

    /**
     * Runs the task later, unless the manager has moved to another state meanwhile.
     */
    void schedule(Runnable task, long delay, TimeUnit unit);

    void handleReInitCluster(boolean reloadWarehouse);
}
