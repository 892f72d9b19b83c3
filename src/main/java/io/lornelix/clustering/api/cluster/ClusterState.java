/*
 * One step of the cluster manager; it names itself by ClusterStateName and reacts to
 * re-initialization requests.
 */
package io.lornelix.clustering.api.cluster;

public interface ClusterState {

    ClusterStateName clusterState();

    void onEnter(ClusterManager manager, ClusterContext context);

    void onExit(ClusterManager manager, ClusterContext context);

    void handleReInitCluster(ClusterManager manager, ClusterContext context, boolean reloadWarehouse);
}
