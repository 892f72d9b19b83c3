/*
 * Keeps rows in a spill map keyed by arrival position, with total as the next free position and
 * next as the read cursor. fetchResults consumes rows from the cursor and removes them from the
 * map, while forEachResult and getResultsForCache read from the cursor without moving it. Every
 * method that touches the map synchronizes on the instance, and a null map counts as no rows.
 */
package io.lornelix.server.result;

import io.lornelix.server.spill.SpillMap;
import io.lornelix.server.spill.SpillMapFactory;
import io.lornelix.server.spill.metrics.CacheMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Rows kept in a spill map by their position: in memory up to the spill size, beyond on disk.
 */
class SpillListRequestResultOutput implements RequestResultOutput {

    private static final SpillMap.SizeEvaluator<Integer, Object[]> SIZES = new SpillMap.SizeEvaluator<Integer, Object[]>() {
        @Override
        public long getValueSize(Integer key, Object[] value) {
            return RowSizes.size(value);
        }

        @Override
        public long getKeySize(Integer key) {
            return 16L;
        }
    };

    private SpillMap<Integer, Object[]> rows;
    private int total;
    private int next;
    private long weight;

    @Override
    public synchronized void acceptResult(Object[] line) {
        // The map is created on the first row, so an output that gets no rows never creates a
        // cache.
        if (rows == null) {
            rows = SpillMapFactory.create("result-output", SIZES, false);
        }
        rows.put(total++, line);
        // Weight counts every accepted row and is never lowered by fetch or clear.
        weight += RowSizes.size(line);
    }

    @Override
    public synchronized void acceptResults(List<Object[]> lines) {
        lines.forEach(this::acceptResult);
    }

    @Override
    public synchronized List<Object[]> fetchResults(int max) {
        // Capacity is capped at 1024, so a max such as Integer.MAX_VALUE allocates nothing large
        // up front; a negative max gives an empty page.
        List<Object[]> page = new ArrayList<>(Math.min(Math.max(max, 0), 1024));
        while (rows != null && page.size() < max && next < total) {
            int position = next++;
            Object[] row = rows.get(position);
            // Removing each position after reading hands the row out once and frees its memory or
            // disk entry; a missing row is skipped, but the cursor still moves past it.
            rows.remove(position);
            if (row != null) {
                page.add(row);
            }
        }
        return page;
    }

    @Override
    public synchronized List<Object[]> fetchAllResultsAndClear() {
        List<Object[]> all = fetchResults(Integer.MAX_VALUE);
        // Clearing after the fetch drops the emptied map and leaves next equal to total.
        clear();
        return all;
    }

    @Override
    public synchronized List<Object[]> getResultsForCache() {
        List<Object[]> all = new ArrayList<>(total - next);
        forEachResult(all::add);
        return all;
    }

    @Override
    public synchronized void forEachResult(Consumer<Object[]> consumer) {
        for (int i = next; rows != null && i < total; i++) {
            Object[] row = rows.get(i);
            if (row != null) {
                consumer.accept(row);
            }
        }
    }

    @Override
    public synchronized int numberOfResults() {
        // Rows already fetched are still counted here.
        return total;
    }

    @Override
    public synchronized long memoryUsage() {
        return rows == null ? 0L : rows.memoryUsage();
    }

    @Override
    public synchronized long diskUsage() {
        return rows == null ? 0L : rows.diskUsage();
    }

    @Override
    public synchronized long sizeOfElementOnDisk() {
        return rows == null ? 0L : rows.sizeOfElementOnDisk();
    }

    @Override
    public synchronized long numberOfEvictionOnDisk() {
        return rows == null ? 0L : rows.numberOfEvictionOnDisk();
    }

    @Override
    public synchronized long totalWeight() {
        return weight;
    }

    @Override
    public boolean isDiskBacked() {
        return false;
    }

    @Override
    public synchronized Optional<CacheMetrics> getCacheMetrics() {
        return rows == null ? Optional.empty() : Optional.of(rows.getMetrics());
    }

    @Override
    public synchronized void clear() {
        if (rows != null) {
            rows.clear();
            rows = null;
        }
        // Setting next to total marks every row as consumed; a later acceptResult creates a fresh
        // map and keeps numbering from total.
        next = total;
    }
}
