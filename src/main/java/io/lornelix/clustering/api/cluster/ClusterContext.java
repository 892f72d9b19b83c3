/*
 * Shared context for the cluster logic, bundling configuration, network interface, server status
 * and node settings with mutable per-node state: the current topology, set as an initialization id
 * plus node addresses in one call, a pending re-initialization request, and the start times of the
 * waiting phases, each written by a setter and read back by its matching getter.
 */
package io.lornelix.clustering.api.cluster;

import io.lornelix.clustering.api.common.NodeConfiguration;

import java.util.List;

public interface ClusterContext {

    ClusterConfiguration configuration();

    ClusterNetworkInterface networkInterface();

    ServerClusterStatus serverClusterStatus();

    NodeConfiguration nodeConfiguration();

    void setCurrentClusterTopology(String initializationId, List<String> nodeAddresses);

    String currentInitializationId();

    List<String> currentNodesConfiguration();

    void setStartWaitingForNodesTime(long startTime);

    long startWaitingForNodesTime();

    void setReInitializeRequest(ReInitializeRequest reInitializeRequest);

    ReInitializeRequest reInitializeRequest();

    void setStartSuspendAndWaitInit(long currentTimeMillis);

    long startSuspendAndWaitInit();

    void setStartServeAndWaitInit(long currentTimeMillis);

    long startServeAndWaitInit();

}
