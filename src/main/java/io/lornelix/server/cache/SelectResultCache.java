package io.lornelix.server.cache;

import io.lornelix.server.Request;

import java.util.List;
import java.util.Optional;

/**
 * Cache of SELECT results, invalidated by the writes on the tables they read.
 */
public interface SelectResultCache {

    boolean isActivated();

    boolean canFit(Request request);

    Optional<List<Object[]>> getCacheResult(Request request);

    void putResult(Request request, List<Object[]> rows);

    void setMaximumWeightInMb(int maximumWeightInMb);

    void invalidateAll();

    void invalidateRelatedTo(String tableFullName);
}
