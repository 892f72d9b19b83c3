/*
 * Supplies the node-status time-to-live in milliseconds, read from the network options on every
 * call rather than cached.
 */
package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ServerClusterStatusConfiguration;
import io.lornelix.conf.ConfNetworkOptions;

public class DefaultServerClusterStatusConfiguration implements ServerClusterStatusConfiguration {

    @Override
    public long nodeStatusTtlMs() {
        return ConfNetworkOptions.CLUSTERING_NODE_STATUS_TTL_MS.getLong();
    }
}
