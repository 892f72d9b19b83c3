package io.lornelix.server.spill;

import io.lornelix.collection.ArrayByte;
import io.lornelix.tree.Results;

/**
 * Grouped lines of a result, one per dimension key.
 */
public class ResultLines extends AbstractResultLines<LineEntry> {

    private static final SpillMap.SizeEvaluator<ArrayByte, Results> SIZES = new SpillMap.SizeEvaluator<ArrayByte, Results>() {
        @Override
        public long getValueSize(ArrayByte key, Results value) {
            return value.getEstimatedSizeInMemory();
        }

        @Override
        public long getKeySize(ArrayByte key) {
            return key.getMemorySize();
        }
    };

    private final boolean parallel;
    private final SpillMap<ArrayByte, Results> map;

    /**
     * @param parallel true when several threads insert at once without a lock of their own
     */
    public ResultLines(boolean parallel) {
        this(parallel, false);
    }

    public ResultLines(boolean parallel, boolean forbidSpill) {
        this.parallel = parallel;
        this.map = SpillMapFactory.create("result-lines", SIZES, forbidSpill);
    }

    @Override
    protected SpillMap<?, ?> map() {
        return map;
    }

    public boolean isParallel() {
        return parallel;
    }

    /**
     * Returns the results already stored for the key, or null when these were stored.
     */
    public Results putIfAbsent(ArrayByte key, Results value) {
        return map.putIfAbsent(key, value);
    }

    public void put(ArrayByte key, Results value) {
        map.put(key, value);
    }

    public void remove(ArrayByte key) {
        map.remove(key);
    }

    @Override
    public Iterable<LineEntry> getLines() {
        return map.entries(LineEntry::new);
    }
}
