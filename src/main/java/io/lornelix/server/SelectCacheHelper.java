/*
 * Process-wide singleton around a Guava-backed select result cache whose size comes from
 * configuration. getCachedResultOrExecute serves a cache hit directly; on a miss it runs the
 * fallback executor and may then store the rows. An invalidation counter is sampled before
 * execution and compared again when the result is stored, so rows computed while a write
 * invalidated the cache are dropped. Invalidation and storing both synchronize on the cache
 * object, so the comparison and the put cannot interleave with an invalidation.
 */
package io.lornelix.server;

import io.lornelix.VTable;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.server.cache.GuavaSelectResultCache;
import io.lornelix.server.cache.SelectResultCache;
import io.lornelix.server.events.QueryInfo;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SelectCacheHelper {

    private static final Logger LOGGER = LogManager.getLogger(SelectCacheHelper.class);
    private final static SelectCacheHelper INSTANCE = new SelectCacheHelper();

    private final SelectResultCache selectCache;
    /**
     * Acts as a version number: it is incremented on each invalidation and compared against the
     * value sampled before a query ran.
     */
    private final AtomicInteger selectCacheInvalidationCount;

    private SelectCacheHelper() {
        // The cache capacity is CACHE_MB expressed in megabytes.
        this.selectCache = new GuavaSelectResultCache(ConfOtherOptions.CACHE_MB.getMegabyte());
        this.selectCacheInvalidationCount = new AtomicInteger();
    }

    public static SelectCacheHelper instance() {
        return INSTANCE;
    }

    private boolean isActivated() {
        return this.selectCache.isActivated();
    }

    private boolean canFit(Request request) {
        return this.selectCache.canFit(request);
    }

    public Optional<List<Object[]>> getCacheResult(Request request) {
        return this.selectCache.getCacheResult(request);
    }

    public void setMaximumWeightInMb(final int maximumWeight) {
        this.selectCache.setMaximumWeightInMb(maximumWeight);
    }

    public void invalidateAll() {
        this.selectCache.invalidateAll();
    }

    public int getSelectCacheInvalidationCount() {
        return this.selectCacheInvalidationCount.get();
    }

    public void resetSelectCacheInvalidationCount() {
        this.selectCacheInvalidationCount.set(0);
    }

    /**
     * Results are stored only when the cache is active, no invalidation happened since the counter
     * was sampled, the query ran at least CACHE_MIN_EXEC ms, the rows are non-null and the request
     * has no error.
     */
    private void pushResultInCache(Request request, long start, int dismissalCount, List<Object[]> rowList) {
        if (!this.selectCache.isActivated()) {
            LOGGER.debug("Cache is disabled");
            return;
        }
        long time = System.currentTimeMillis() - start;
        synchronized (this.selectCache) {
            // With 4 sampled before execution and a write that raised the counter to 5 during it,
            // the counts differ and the rows are discarded.
            if (dismissalCount != this.selectCacheInvalidationCount.get()) {
                LOGGER.debug("A write operation occurred, which invalidates the result of: " + request);
            } else if (isFastQuery(time)) {
                LOGGER.debug("Fast query kept out of cache: " + request);
            } else if ((null != rowList) && !request.hasError()) {
                LOGGER.debug("Slow query result put in cache: " + request);
                this.selectCache.putResult(request, rowList);
            } else {
                LOGGER.info("Slow query result but null result: " + request);
            }
        }
    }

    /**
     * Check if a query is considered fast
     * 
     * @param timeMS of the query
     * @return true if a query is considered fast, false if not
     */
    private static boolean isFastQuery(long timeMS) {
        return timeMS < ConfOtherOptions.CACHE_MIN_EXEC.getInt();
    }

    /**
     * Invalidate the result cache related to a table.
     * 
     * @param table is the table on which a write operations occurs
     */
    public void invalidateCache(VTable table) {
        // A null table is a no-op and does not advance the counter.
        if (table == null) {
            return;
        }
        synchronized (this.selectCache) {
            // The counter is raised inside the same monitor that pushResultInCache holds during
            // its check and put, so a result sampled before this point can never be stored
            // afterwards.
            this.selectCacheInvalidationCount.incrementAndGet();
            this.selectCache.invalidateRelatedTo(table.getFullName());
        }
    }

    public void invalidateAllCache() {
        synchronized (this.selectCache) {
            this.selectCacheInvalidationCount.incrementAndGet();
            this.selectCache.invalidateAll();
        }
    }

    public void getCachedResultOrExecute(Request request, RequestExecutor fallbackRequestExecutor) throws Exception {
        Optional<List<Object[]>> cachedResult = getCacheResult(request);
        if (cachedResult.isPresent()) {
            // On a hit the executor is not called; the request gets the cached rows and is flagged
            // as cached in its QueryInfo.
            LOGGER.debug("Cache-hit for {}", request);
            QueryInfo queryInfo = request.getInfos();
            queryInfo.setCached(true);
            request.setResults(cachedResult.get());
        } else {
            LOGGER.debug("Cache-miss for {}", request);
            long start = System.currentTimeMillis();
            // The counter is sampled before execution so that any invalidation during the run is
            // detected when the result is stored.
            final int dismissalCount = getSelectCacheInvalidationCount();
            fallbackRequestExecutor.executeSelect(request);

            // Cache the result when it fits and the query is not delegated to another source
            if (isActivated()
                    && request.getInfos().isRunning()
                    && !request.getInfos().isDelegated()
                    && canFit(request)) {
                // Rows are read back from the request after execution and are cached only if the
                // query is still running and was not delegated.
                List<Object[]> rowList = request.getResultsForCache();
                pushResultInCache(request, start, dismissalCount, rowList);
            }
        }
    }

    /**
     * Callback that runs the select on a cache miss; an exception from it propagates out of
     * getCachedResultOrExecute and nothing is cached.
     */
    @FunctionalInterface
    public interface RequestExecutor {
        void executeSelect(Request request) throws Exception;
    }

}
