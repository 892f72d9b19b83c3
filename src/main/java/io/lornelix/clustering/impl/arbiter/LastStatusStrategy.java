/*
 * Judges the primary by the most recent stored status, successful or not, but only when that
 * status is about the node currently configured as primary.
 */
package io.lornelix.clustering.impl.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterContext;
import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.api.common.PrimaryStatus;

enum LastStatusStrategy implements PrimaryCheckStrategy {

    INSTANCE;

    @Override
    public boolean isPrimaryAlive(ArbiterContext arbiterContext) {
        NodeConfiguration nodeConfiguration = arbiterContext.nodeConfiguration();
        PrimaryStatus primaryStatus = nodeConfiguration.primaryStatusStorage()
                                                       .lastPrimaryStatus();

        // Both sides are Optionals, so a status with no address matches only when no primary is
        // configured, and the reverse.
        if (nodeConfiguration.primaryNodeAddress()
                             .equals(primaryStatus.primaryNodeAddress())) {
            return primaryStatus.isAlive();
        } else {
            // last status belongs to another primary, consider the current one alive
            return true;
        }
    }

}
