package io.lornelix.server.spill;

import io.lornelix.server.spill.metrics.CacheMetrics;

/**
 * Lines of a result held in a spill map.
 *
 * @param <T> the type of the lines handed out
 */
public abstract class AbstractResultLines<T> {

    protected abstract SpillMap<?, ?> map();

    public abstract Iterable<T> getLines();

    public int size() {
        return map().size();
    }

    public long memoryUsage() {
        return map().memoryUsage();
    }

    public long diskUsage() {
        return map().diskUsage();
    }

    public long sizeOfElementOnDisk() {
        return map().sizeOfElementOnDisk();
    }

    public long numberOfEvictionOnDisk() {
        return map().numberOfEvictionOnDisk();
    }

    public boolean canSpillToDisk() {
        return map().canSpillToDisk();
    }

    public CacheMetrics getMetrics() {
        return map().getMetrics();
    }

    public void clear() {
        map().clear();
    }
}
