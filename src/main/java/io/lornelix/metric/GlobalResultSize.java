package io.lornelix.metric;

import io.lornelix.conf.ConfLimitOptions;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Memory counted for all the running queries, checked against global.result.max_size.mb. */
public class GlobalResultSize {

    private static final Logger LOGGER = LogManager.getLogger(GlobalResultSize.class);

    /** Memory of one query: the sum of its counters and the largest sum seen. */
    static final class QueryUsage {
        private long total;
        private long maximum;
        private boolean released;

        synchronized long getTotal() {
            return total;
        }

        synchronized long getMaximum() {
            return maximum;
        }
    }

    private final Map<Integer, QueryUsage> queries = new ConcurrentHashMap<>();
    private long total;

    /**
     * Counts the new size of the counter; returns the usage of its query (made on the first
     * update, and again after the query was released).
     */
    QueryUsage update(QueryResultSize counter, QueryUsage usage, long oldSize, long newSize) {
        QueryUsage u = usage;
        long delta = newSize - oldSize;
        if (u == null || u.released) {
            u = queries.computeIfAbsent(counter.getIdentifier().getUniqueId(), id -> new QueryUsage());
            delta = newSize;
        }
        synchronized (u) {
            if (u.released) {
                return u;
            }
            u.total += delta;
            u.maximum = Math.max(u.maximum, u.total);
        }
        synchronized (this) {
            total += delta;
        }
        return u;
    }

    void release(int uniqueId) {
        QueryUsage u = queries.remove(uniqueId);
        if (u != null) {
            long t;
            synchronized (u) {
                u.released = true;
                t = u.total;
            }
            synchronized (this) {
                total -= t;
            }
        }
    }

    public synchronized long getTotal() {
        return total;
    }

    /** An error when the running queries hold more than the global limit. */
    public Optional<SizeLimitError> check() {
        long limit = ConfLimitOptions.GLOBAL_RESULT_MAX.getLong();
        long t = getTotal();
        if (limit > 0 && t > limit) {
            return Optional.of(new SizeLimitError("Running queries use " + FileUtils.byteCountToDisplaySize(t)
                    + ", more than the limit of " + FileUtils.byteCountToDisplaySize(limit)
                    + " (" + ConfLimitOptions.GLOBAL_RESULT_MAX.getKey() + ")"));
        }
        return Optional.empty();
    }

    public void logState() {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Results memory: " + FileUtils.byteCountToDisplaySize(getTotal()) + " used by "
                    + queries.size() + " queries.");
        }
    }

    /** Forgets every query. */
    public void clean() {
        for (Integer id : queries.keySet()) {
            release(id);
        }
        synchronized (this) {
            total = 0;
        }
    }
}
