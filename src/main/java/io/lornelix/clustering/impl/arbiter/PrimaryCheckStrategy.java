/*
 * Decides from the arbiter context whether the current primary counts as alive.
 */
package io.lornelix.clustering.impl.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterContext;

@FunctionalInterface
public interface PrimaryCheckStrategy {
    boolean isPrimaryAlive(ArbiterContext arbiterContext);
}
