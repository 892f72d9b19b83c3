/*
 * Counters of one query, filled by its cores while it runs.
 */
package io.lornelix.server.query;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Figures of a query on this node, sent to the master when it ends.
 */
class QueryMetrics {

    /**
     * Atomic, because several cores increment it at once; the volatile fields below are simply
     * set, and the last write wins.
     */
    private final AtomicLong readLinesFromBuckets = new AtomicLong();
    private volatile long nbEvictions;
    private volatile long memoryUsage;
    private volatile long diskUsage;
    private final AtomicLong freezeDuration = new AtomicLong();
    /**
     * Only ever set to true, by any core that meets a swapped index.
     */
    private volatile boolean bigIndex;

    AtomicLong getReadLinesFromBuckets() {
        return readLinesFromBuckets;
    }

    void incrementBucketLines() {
        readLinesFromBuckets.incrementAndGet();
    }

    long getNbEvictions() {
        return nbEvictions;
    }

    void setNbEvictions(long nbEvictions) {
        this.nbEvictions = nbEvictions;
    }

    long getMemoryUsage() {
        return memoryUsage;
    }

    void setMemoryUsage(long memoryUsage) {
        this.memoryUsage = memoryUsage;
    }

    long getDiskUsage() {
        return diskUsage;
    }

    void setDiskUsage(long diskUsage) {
        this.diskUsage = diskUsage;
    }

    long getFreezeDuration() {
        return freezeDuration.get();
    }

    boolean useBigIndex() {
        return bigIndex;
    }

    void setUseBigIndex() {
        this.bigIndex = true;
    }

    @Override
    public String toString() {
        return "lines read from buckets=" + readLinesFromBuckets.get() + ", memory=" + memoryUsage + ", evictions="
               + nbEvictions + ", disk=" + diskUsage + ", freeze=" + freezeDuration.get() + " ms, big index=" + bigIndex;
    }
}
