/*
 * Keeps the local node's settings in memory: its own address, the primary's address, the fixed
 * poll step, and the cluster layout. The layout is the initialization id, node id, node list and
 * reload flag, all set in one call. Fields are volatile so that values written by one thread are
 * visible to readers on other threads. Setting the node configuration also records the primary as
 * alive in the shared status storage.
 */
package io.lornelix.clustering.impl.common;

import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.api.common.PrimaryNodeAddress;
import io.lornelix.clustering.api.common.PrimaryStatus;
import io.lornelix.clustering.api.common.PrimaryStatusStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class SimpleNodeConfiguration implements NodeConfiguration {

    private final PrimaryStatusStorage primaryStatusStorage;
    private final long iterationStepMs;


    private volatile List<String> nodeAddresses = Collections.emptyList();
    private volatile String initializationId = null;
    /**
     * Stays at -1, with a null initialization id and an empty node list, until
     * setClusterConfiguration is called.
     */
    private volatile int nodeId = -1;
    private volatile boolean reloadWarehouse = false;
    private volatile String nodeAddress;
    private volatile PrimaryNodeAddress primaryNodeAddress;

    public SimpleNodeConfiguration(
            PrimaryStatusStorage primaryStatusStorage,
            long iterationStepMs) {
        this.primaryStatusStorage = primaryStatusStorage;
        this.iterationStepMs = iterationStepMs;
    }

    @Override
    public void setConfiguration(String nodeAddress, String primaryNodeAddress) {
        this.nodeAddress = nodeAddress;
        this.primaryNodeAddress = new PrimaryNodeAddress(primaryNodeAddress);
        // Marks the newly given primary as alive, so it also becomes the storage's last successful
        // status.
        primaryStatusStorage.updatePrimaryStatus(new PrimaryStatus(this.primaryNodeAddress, true));
    }

    @Override
    public String nodeAddress() {
        return nodeAddress;
    }

    @Override
    public long iterationStepMs() {
        return iterationStepMs;
    }

    @Override
    public void setClusterConfiguration(
            String initializationId,
            int nodeId,
            List<String> nodeAddresses,
            boolean reloadWarehouse) {
        this.initializationId = initializationId;
        this.nodeId = nodeId;
        // Copied so that later changes to the caller's list do not alter the stored layout.
        this.nodeAddresses = new ArrayList<>(nodeAddresses);
        this.reloadWarehouse = reloadWarehouse;
    }

    @Override
    public String initializationId() {
        return initializationId;
    }

    @Override
    public int nodeId() {
        return nodeId;
    }

    @Override
    public List<String> nodeAddresses() {
        return nodeAddresses;
    }

    @Override
    public boolean reloadWarehouse() {
        return reloadWarehouse;
    }

    @Override
    public void setPrimaryNodeAddress(String primaryNodeAddress) {
        // Null clears the address, so primaryNodeAddress() returns an empty Optional. Unlike
        // setConfiguration, this does not touch the status storage.
        this.primaryNodeAddress = null == primaryNodeAddress ? null : new PrimaryNodeAddress(primaryNodeAddress);
    }

    @Override
    public Optional<PrimaryNodeAddress> primaryNodeAddress() {
        return Optional.ofNullable(primaryNodeAddress);
    }

    @Override
    public PrimaryStatusStorage primaryStatusStorage() {
        return primaryStatusStorage;
    }
}
