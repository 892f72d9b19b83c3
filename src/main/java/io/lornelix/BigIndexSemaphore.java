package io.lornelix;

import io.lornelix.conf.ConfStorageOptions;

import java.util.concurrent.Semaphore;

/**
 * Bounds how many partitions of a big index are in memory at once: a partition is unswapped only
 * while it holds a slot.
 */
public class BigIndexSemaphore {

    private final Semaphore slots = new Semaphore(Math.max(1, ConfStorageOptions.BIG_INDEX_MAX_ACTIVE_PARTITIONS.getInt()), true);

    public void acquireBigIndexSlot() {
        slots.acquireUninterruptibly();
    }

    public void releaseBigIndexSlot() {
        slots.release();
    }

    /**
     * Takes a slot for an insert of the given request.
     */
    public void acquireBigIndexSlot(int requestId) {
        acquireBigIndexSlot();
    }

    public void releaseBigIndexSlot(int requestId) {
        releaseBigIndexSlot();
    }
}
