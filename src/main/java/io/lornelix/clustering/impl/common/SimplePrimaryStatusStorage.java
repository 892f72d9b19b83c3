/*
 * Remembers the most recent primary status and, separately, the most recent one that was alive.
 * Both start as an alive status with no address.
 */
package io.lornelix.clustering.impl.common;

import io.lornelix.clustering.api.common.PrimaryStatus;
import io.lornelix.clustering.api.common.PrimaryStatusStorage;

public class SimplePrimaryStatusStorage implements PrimaryStatusStorage {

    private volatile PrimaryStatus lastPrimaryStatus = new PrimaryStatus(null, true);
    private volatile PrimaryStatus lastSuccessfulPrimaryStatus = new PrimaryStatus(null, true);

    @Override
    public void updatePrimaryStatus(PrimaryStatus primaryStatus) {
        lastPrimaryStatus = primaryStatus;
        // Example: alive A followed by dead A leaves the last status as dead A and the last
        // successful status as alive A.
        if (primaryStatus.isAlive()) {
            lastSuccessfulPrimaryStatus = primaryStatus;
        }
    }

    @Override
    public PrimaryStatus lastPrimaryStatus() {
        return lastPrimaryStatus;
    }

    @Override
    public PrimaryStatus lastSuccessfulPrimaryStatus() {
        return lastSuccessfulPrimaryStatus;
    }
}
