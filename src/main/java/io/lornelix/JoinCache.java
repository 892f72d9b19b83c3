package io.lornelix;

import io.lornelix.collection.Constants;
import io.lornelix.tree.Line;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The rows of an index by join key, for each key expression used to join this index: a key gives
 * the (partition slot, row) pairs holding it. Filled on first use, cleared when the index
 * changes.
 */
public class JoinCache {

    /** A cache not used for that long may be discarded to free memory. */
    static final long DISCARD_DELAY_MS = 60_000L;

    private final Map<String, Map<Object, Table.JoinRow>> caches = new ConcurrentHashMap<>();
    private volatile long lastAccess = System.currentTimeMillis();

    /**
     * Fills the cache of the expression, unless already filled: the expression is evaluated on
     * every row of every partition.
     */
    public void fillCache(Tree exp, SQL.Type type, Index[] indexes, Line line) throws IOException {
        lastAccess = System.currentTimeMillis();
        String source = exp.getSource();
        if (caches.containsKey(source)) {
            return;
        }
        // References marked as reading a joined table read it through line.joins: every join slot
        // of the evaluation line points at the row of this index.
        List<RefTree> refs = new ArrayList<>();
        exp.getReferences(refs, refs);
        int joinSlots = 0;
        for (RefTree ref : refs) {
            joinSlots = Math.max(joinSlots, ref.getJoinIdentifier() + 1);
        }
        Map<Object, Table.JoinRow> map = new HashMap<>();
        for (int slot = 0; slot < indexes.length; slot++) {
            Index index = indexes[slot];
            index.readLock();
            try {
                Line l = new Line(line != null ? line.getSql() : null, index);
                if (joinSlots > 0) {
                    l.joins = new Line.JoinIndex[joinSlots];
                    for (int n = 0; n < joinSlots; n++) {
                        l.joins[n] = new Line.JoinIndex(null);
                        l.joins[n].setIndex(index);
                    }
                }
                for (int irow = 0; irow < index.size_vrows; irow++) {
                    l.pkey = index.getIndexKeyPosition(irow);
                    if (l.joins != null) {
                        for (Line.JoinIndex ji : l.joins) {
                            ji.pkey = l.pkey;
                        }
                    }
                    Object key = exp.evalObject(l, type);
                    if (Constants.isNullValue(key)) {
                        continue;
                    }
                    Table.JoinRow jrow = map.computeIfAbsent(key, k -> new Table.JoinRow());
                    jrow.add(slot);
                    jrow.add(irow);
                }
            } finally {
                index.readUnlock();
            }
        }
        caches.put(source, map);
    }

    /**
     * @return the rows by key for the expression source, empty when not filled.
     */
    public Map<Object, Table.JoinRow> get(String source) {
        lastAccess = System.currentTimeMillis();
        Map<Object, Table.JoinRow> map = caches.get(source);
        return map != null ? map : Collections.emptyMap();
    }

    /**
     * Called once a join is done with the cache.
     */
    public void release() {
        lastAccess = System.currentTimeMillis();
    }

    /**
     * Frees the cache, with checkLastAccess only when it was not used lately.
     *
     * @return true if something was freed.
     */
    public boolean discard(boolean checkLastAccess) {
        if (caches.isEmpty()) {
            return false;
        }
        if (checkLastAccess && System.currentTimeMillis() - lastAccess < DISCARD_DELAY_MS) {
            return false;
        }
        caches.clear();
        return true;
    }

    public void clear() {
        caches.clear();
    }
}
