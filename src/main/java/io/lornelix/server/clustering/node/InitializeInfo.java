package io.lornelix.server.clustering.node;

import java.util.List;

/**
 * One initialization of the node by the primary.
 */
record InitializeInfo(List<String> nodeAddresses, String initializationId, int nodeId, boolean reloadWarehouse) {
}
