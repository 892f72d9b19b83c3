package io.lornelix.server.result;

import io.lornelix.server.spill.metrics.CacheMetrics;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * The rows of a request's result, where the front end fetches them from page by page.
 */
public interface RequestResultOutput extends ResultSink {

    void acceptResults(List<Object[]> lines) throws IOException;

    /**
     * The next rows, at most max; each row is handed out once. Empty at the end.
     */
    List<Object[]> fetchResults(int max);

    List<Object[]> fetchAllResultsAndClear();

    /**
     * Every row, without consuming them.
     */
    List<Object[]> getResultsForCache();

    /**
     * Hands every row, without consuming them, to the consumer.
     */
    void forEachResult(Consumer<Object[]> consumer);

    int numberOfResults();

    long memoryUsage();

    long diskUsage();

    long sizeOfElementOnDisk();

    long numberOfEvictionOnDisk();

    /**
     * Estimated size of all the rows, in memory or not.
     */
    long totalWeight();

    boolean isDiskBacked();

    Optional<CacheMetrics> getCacheMetrics();

    void clear();
}
