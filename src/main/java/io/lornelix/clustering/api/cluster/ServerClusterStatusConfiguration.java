/*
 * Supplies the time-to-live, in milliseconds, for node statuses.
 */
package io.lornelix.clustering.api.cluster;

public interface ServerClusterStatusConfiguration {

    long nodeStatusTtlMs();
}
