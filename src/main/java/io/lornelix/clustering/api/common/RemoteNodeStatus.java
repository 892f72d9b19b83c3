package io.lornelix.clustering.api.common;

/**
 * Whether a node reaches another one.
 */
public enum RemoteNodeStatus {
    CONNECTED,
    NOT_CONNECTED
}
