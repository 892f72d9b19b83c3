package io.lornelix.metric;

import io.lornelix.conf.ConfLimitOptions;

import java.util.Optional;

import org.apache.commons.io.FileUtils;

/**
 * Memory counter of one part of a query. Each update is added to the total of the query (all the
 * counters of its unique id) and to the total of all the queries, and checked against
 * result.max_size.mb and global.result.max_size.mb.
 */
public class QueryResultSize {

    private final QueryIdentifier identifier;
    private final GlobalResultSize global;
    private long size;
    private GlobalResultSize.QueryUsage usage;

    QueryResultSize(QueryIdentifier identifier, GlobalResultSize global) {
        this.identifier = identifier;
        this.global = global;
    }

    public QueryIdentifier getIdentifier() {
        return identifier;
    }

    /** The current size of this counter, in bytes. */
    public synchronized long get() {
        return size;
    }

    /** Sets the size of this counter and checks the limits. */
    public synchronized Optional<SizeLimitError> updateAndCheck(long newSize) {
        if (newSize != size) {
            usage = global.update(this, usage, size, newSize);
            size = newSize;
        }
        return check();
    }

    /** Adds delta to the size of this counter and checks the limits. */
    public synchronized Optional<SizeLimitError> addAndCheck(long delta) {
        return updateAndCheck(size + delta);
    }

    private Optional<SizeLimitError> check() {
        long queryTotal = usage == null ? size : usage.getTotal();
        long limit = ConfLimitOptions.RESULT_MAX.getLong();
        if (limit > 0 && queryTotal > limit) {
            return Optional.of(new SizeLimitError("Query " + identifier.getUniqueId() + " uses "
                    + FileUtils.byteCountToDisplaySize(queryTotal) + ", more than the limit of "
                    + FileUtils.byteCountToDisplaySize(limit) + " (" + ConfLimitOptions.RESULT_MAX.getKey() + ")"));
        }
        return global.check();
    }

    /** The largest total that the query of this counter reached. */
    public synchronized long getAllMaximum() {
        return usage == null ? size : usage.getMaximum();
    }

    /** Releases the memory counted for the whole query (every counter of its unique id). */
    public synchronized void cleanAll() {
        global.release(identifier.getUniqueId());
        size = 0;
    }
}
