/*
 * Immutable snapshot of a primary check: which node was primary, whether it was alive, and when.
 * Without an explicit time it takes System.nanoTime, which is only meaningful as a difference
 * against another nanoTime reading in the same JVM; a null address reads back as an empty
 * Optional.
 */
package io.lornelix.clustering.api.common;

import java.util.Optional;

public class PrimaryStatus {

    private final PrimaryNodeAddress primaryNodeAddress;

    private final boolean alive;

    private final long time;

    public PrimaryStatus(PrimaryNodeAddress primaryNodeAddress, boolean alive, long time) {
        this.primaryNodeAddress = primaryNodeAddress;
        this.alive = alive;
        this.time = time;
    }

    public PrimaryStatus(PrimaryNodeAddress primaryNodeAddress, boolean alive) {
        this(primaryNodeAddress, alive, System.nanoTime());
    }

    public Optional<PrimaryNodeAddress> primaryNodeAddress() {
        return Optional.ofNullable(primaryNodeAddress);
    }

    public boolean isAlive() {
        return alive;
    }

    public long time() {
        return time;
    }

}
