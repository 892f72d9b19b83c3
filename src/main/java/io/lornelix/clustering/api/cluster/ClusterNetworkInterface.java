/*
 * Carries the primary's orders to nodes, each tagged with the initialization id; sendInitNode
 * addresses one node with its id and the full address list, the others a whole list.
 */
package io.lornelix.clustering.api.cluster;

import java.util.List;

public interface ClusterNetworkInterface {

    void sendInitNode(String nodeAddress, String initializationId, int nodeId, List<String> nodeAddresses, boolean reloadWarehouse);

    void sendMigrateCluster(List<String> nodeAddresses, String initializationId);

    void sendOpenCluster(List<String> nodeAddresses, String initializationId);

    void sendSuspendCluster(List<String> nodeAddresses, String initializationId);
}
