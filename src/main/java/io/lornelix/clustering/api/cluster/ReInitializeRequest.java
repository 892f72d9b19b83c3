/*
 * Says whether a re-initialization is pending and whether it also reloads the warehouse.
 */
package io.lornelix.clustering.api.cluster;

public enum ReInitializeRequest {
    NOTHING,
    RE_INIT,
    RE_INIT_AND_RELOAD_WAREHOUSE
}
