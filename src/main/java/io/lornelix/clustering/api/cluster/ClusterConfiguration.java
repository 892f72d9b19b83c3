package io.lornelix.clustering.api.cluster;

public interface ClusterConfiguration {

    long iterationStepMs();

    /**
     * Time the primary waits, once a (re-)initialization is needed, before it initializes the
     * cluster.
     */
    long reInitializeDelaySec();
}
