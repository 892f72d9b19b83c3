/*
 * Mutable context shared by all cluster states of one manager: the collaborators given at
 * construction, plus the state that survives transitions. That state is the current topology
 * (initialization id and ordered addresses), the pending re-init request, and start timestamps for
 * the waiting states. A state writes values here for a later state to read, such as the topology
 * set during initialization and read by the migrate and running states. The collaborator fields
 * are fixed after construction; the rest are plain fields with simple getters and setters.
 */
package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ClusterConfiguration;
import io.lornelix.clustering.api.cluster.ClusterContext;
import io.lornelix.clustering.api.cluster.ClusterNetworkInterface;
import io.lornelix.clustering.api.cluster.ReInitializeRequest;
import io.lornelix.clustering.api.cluster.ServerClusterStatus;
import io.lornelix.clustering.api.common.NodeConfiguration;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class SimpleClusterContext implements ClusterContext {

    private final ClusterConfiguration clusterConfiguration;
    private final ClusterNetworkInterface networkInterface;
    private final ServerClusterStatus serverClusterStatus;
    private final NodeConfiguration nodeConfiguration;

    /**
     * Starts as a fresh random UUID and is replaced whenever a topology is set, so it is never
     * null before the first initialization.
     */
    private String currentInitializationId = UUID.randomUUID().toString();

    /**
     * Empty until the first initialization, so a health check before then finds no missing or
     * disconnected topology nodes.
     */
    private List<String> currentNodesConfiguration = Collections.emptyList();

    private long startWaitingForNodesTime = 0;

    /**
     * Set to RE_INIT or RE_INIT_AND_RELOAD_WAREHOUSE by the running state and reset to NOTHING on
     * each entry into it.
     */
    private ReInitializeRequest reInitializeRequest = ReInitializeRequest.NOTHING;

    private long startSuspendAndWaitInit = 0;

    /**
     * Holds a System.nanoTime value written on entry to serve-and-wait-init; 0 means it was never
     * set.
     */
    private long startServeAndWaitInit = 0;

    public SimpleClusterContext(final ClusterConfiguration clusterConfiguration,
                                final ClusterNetworkInterface networkInterface,
                                final ServerClusterStatus serverClusterStatus,
                                final NodeConfiguration nodeConfiguration) {
        this.clusterConfiguration = clusterConfiguration;
        this.networkInterface = networkInterface;
        this.serverClusterStatus = serverClusterStatus;
        this.nodeConfiguration = nodeConfiguration;
    }

    @Override
    public ClusterConfiguration configuration() {
        return clusterConfiguration;
    }

    @Override
    public ClusterNetworkInterface networkInterface() {
        return networkInterface;
    }

    @Override
    public ServerClusterStatus serverClusterStatus() {
        return serverClusterStatus;
    }

    @Override
    public NodeConfiguration nodeConfiguration() {
        return nodeConfiguration;
    }

    /**
     * The id and list are set together so they always describe the same generation. The list is
     * stored as given, not copied, so later changes by the caller would show through.
     */
    @Override
    public void setCurrentClusterTopology(final String initializationId, final List<String> nodesConfiguration) {
        currentInitializationId = initializationId;
        currentNodesConfiguration = nodesConfiguration;
    }

    @Override
    public String currentInitializationId() {
        return currentInitializationId;
    }

    @Override
    public List<String> currentNodesConfiguration() {
        return currentNodesConfiguration;
    }

    @Override
    public void setStartWaitingForNodesTime(final long startWaitingForNodesTime) {
        this.startWaitingForNodesTime = startWaitingForNodesTime;
    }

    @Override
    public long startWaitingForNodesTime() {
        return startWaitingForNodesTime;
    }

    @Override
    public void setReInitializeRequest(final ReInitializeRequest reInitializeRequest) {
        this.reInitializeRequest = reInitializeRequest;
    }

    @Override
    public ReInitializeRequest reInitializeRequest() {
        return reInitializeRequest;
    }

    @Override
    public void setStartSuspendAndWaitInit(final long nanoTime) {
        startSuspendAndWaitInit = nanoTime;
    }

    @Override
    public long startSuspendAndWaitInit() {
        return startSuspendAndWaitInit;
    }

    @Override
    public void setStartServeAndWaitInit(final long nanoTime) {
        startServeAndWaitInit = nanoTime;
    }

    @Override
    public long startServeAndWaitInit() {
        return startServeAndWaitInit;
    }

}
