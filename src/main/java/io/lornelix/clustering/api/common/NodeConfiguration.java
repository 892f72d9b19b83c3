/*
 * Per-node settings and state: its own address and check interval, the cluster layout set in one
 * call by setClusterConfiguration, the current primary's address and the storage holding primary
 * statuses.
 */
package io.lornelix.clustering.api.common;

import java.util.List;
import java.util.Optional;

public interface NodeConfiguration {

    void setConfiguration(String configurationKey, String configurationValue);

    String nodeAddress();

    long iterationStepMs();

    void setClusterConfiguration(String initializationId, int nodeId, List<String> nodeAddresses, boolean reloadWarehouse);

    String initializationId();

    int nodeId();

    List<String> nodeAddresses();

    boolean reloadWarehouse();

    void setPrimaryNodeAddress(String primaryNodeAddress);

    Optional<PrimaryNodeAddress> primaryNodeAddress();

    PrimaryStatusStorage primaryStatusStorage();
}
