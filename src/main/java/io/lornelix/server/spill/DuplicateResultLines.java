/*
 * Stores each line under the next value of a counter, so lines with equal dimension keys never
 * overwrite each other and keep their order. getLines walks the counter values from zero up to the
 * counter's value when it is called, fetching each line from the spill map.
 */
package io.lornelix.server.spill;

import io.lornelix.collection.ArrayByte;
import io.lornelix.tree.Results;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Lines of a result that may share a dimension key (ordered, not grouped), kept in arrival order.
 */
public class DuplicateResultLines extends AbstractResultLines<LineEntry> {

    private static final SpillMap.SizeEvaluator<Long, LineEntry> SIZES = new SpillMap.SizeEvaluator<Long, LineEntry>() {
        @Override
        public long getValueSize(Long key, LineEntry value) {
            return value.getKey().getMemorySize() + value.getValue().getEstimatedSizeInMemory();
        }

        @Override
        public long getKeySize(Long key) {
            return Long.BYTES;
        }
    };

    private final AtomicLong sequence = new AtomicLong();
    private final SpillMap<Long, LineEntry> map = SpillMapFactory.create("duplicate-result-lines", SIZES, false);

    @Override
    protected SpillMap<?, ?> map() {
        return map;
    }

    public void put(ArrayByte key, Results value) {
        map.put(sequence.getAndIncrement(), new LineEntry(key, value));
    }

    @Override
    public Iterable<LineEntry> getLines() {
        // Lines put after getLines is called are not part of the walk, because end is fixed at the
        // call.
        final long end = sequence.get();
        return () -> new Iterator<LineEntry>() {
            private long next = 0;
            // The first line is fetched when the iterator is built, so hasNext only checks for
            // null.
            private LineEntry current = advance();

            private LineEntry advance() {
                while (next < end) {
                    LineEntry entry = map.get(next++);
                    // A null entry, for example one removed or cleared, is skipped and not handed
                    // out.
                    if (entry != null) {
                        return entry;
                    }
                }
                return null;
            }

            @Override
            public boolean hasNext() {
                return current != null;
            }

            @Override
            public LineEntry next() {
                if (current == null) {
                    throw new NoSuchElementException();
                }
                LineEntry result = current;
                current = advance();
                return result;
            }
        };
    }
}
