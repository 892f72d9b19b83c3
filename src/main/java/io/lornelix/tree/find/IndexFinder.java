package io.lornelix.tree.find;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.Parser;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.parsers.HAggregatesData;
import io.lornelix.tree.parsers.ParseJoin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Chooses the index that answers a query: one that holds every column the query reads on its
 * table (as keys, or as stored values when it keeps its lines) and can give every aggregate (its
 * own aggregates, or computed from its columns). Among them, an index that needs no stored lines
 * is preferred, then the one with the fewest keys. A pre-join index is taken only when it covers
 * the joins of the query.
 */
public class IndexFinder {
    private static final int MISSING = 0;
    private static final int DIMENSION = 1;
    private static final int VALUE = 2;

    private final List<RefTree> vrefLeft;
    private final List<RefTree> vrefRight;
    private final List<RefTree> vrefWhere;
    private final ParseJoin joinParser;
    private final Map<String, HAggregatesData> haggregates = new LinkedHashMap<>();
    private boolean needStore;

    public IndexFinder(Parser owner, List<RefTree> vref) {
        this(owner, vref, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), null);
    }

    public IndexFinder(Parser owner, List<RefTree> vrefLeft, List<RefTree> vrefRight, List<RefTree> vrefWhere, List<RefTree> vrefJoinLeft,
            ParseJoin joinParser) {
        this.vrefLeft = vrefLeft;
        this.vrefRight = vrefRight;
        this.vrefWhere = vrefWhere;
        this.joinParser = joinParser;
    }

    /** The aggregates of the query, filled while the select is parsed. */
    public Map<String, HAggregatesData> getHAggregates() {
        return haggregates;
    }

    /** True when the chosen index must read its stored lines. */
    public boolean needStore() {
        return needStore;
    }

    /**
     * The best index of tables for the query, null when none can answer it.
     */
    public Table find(List<Table> tables, Set<RefTree> vrefSelect) {
        Table best = null;
        boolean bestStore = false;
        long bestCount = Long.MAX_VALUE;
        List<RefTree> refs = new ArrayList<>(vrefLeft);
        refs.addAll(vrefWhere);
        refs.addAll(vrefSelect);
        for (Table t : tables) {
            if (t == null || t.isOnError() || t.hasFailureReason()) {
                continue;
            }
            boolean prejoin = !t.getJoins().isEmpty();
            if (prejoin && (joinParser == null || !joinParser.matchJoin(t, vrefRight))) {
                continue;
            }
            int need = need(t, refs, prejoin);
            if (need == MISSING) {
                continue;
            }
            boolean store = need == VALUE;
            long count = t.getCount();
            if (best == null || (bestStore && !store) || (bestStore == store && count < bestCount)) {
                best = t;
                bestStore = store;
                bestCount = count;
            }
        }
        needStore = bestStore;
        if (best != null && !best.getJoins().isEmpty() && joinParser != null) {
            joinParser.setPreJoinIndex(best);
        }
        if (best != null && bestStore) {
            // every aggregate, even one the index holds, is computed on the lines: its columns are read with them
            for (HAggregatesData h : haggregates.values()) {
                List<RefTree> aggRefs = new ArrayList<>();
                h.getOps().get(0).forceGetReferences(aggRefs, null);
                vrefSelect.addAll(aggRefs);
            }
        }
        return best;
    }

    /** MISSING when t cannot answer, VALUE when it needs its stored lines, else DIMENSION. */
    private int need(Table t, Collection<RefTree> refs, boolean prejoin) {
        int need = DIMENSION;
        for (RefTree ref : refs) {
            if (ref.getJoinIdentifier() >= 0 && !prejoin) {
                continue;
            }
            int a = available(t, ref);
            if (a == MISSING) {
                return MISSING;
            }
            need = Math.max(need, a);
        }
        for (HAggregatesData h : haggregates.values()) {
            AggregateOp op = h.getOps().get(0);
            if ((t.haggs != null && t.haggs.containsKey(h.getSource())) || op.op1 == null) {
                continue;
            }
            List<RefTree> aggRefs = new ArrayList<>();
            op.forceGetReferences(aggRefs, aggRefs);
            for (RefTree ref : aggRefs) {
                if (ref.getJoinIdentifier() >= 0 && !prejoin) {
                    continue;
                }
                int a = available(t, ref);
                if (a == MISSING) {
                    return MISSING;
                }
                need = Math.max(need, a);
            }
        }
        return need;
    }

    private static int available(Table t, RefTree ref) {
        if (ref.field == null) {
            return MISSING;
        }
        Field f = t.getField(ref);
        if (f != null) {
            if (f.isDim) {
                return DIMENSION;
            }
            return t.isNeedStore() ? VALUE : MISSING;
        }
        if (ref.field.calcTree == null) {
            return MISSING;
        }
        List<RefTree> refs = new ArrayList<>();
        ref.field.calcTree.forceGetReferences(refs, refs);
        int need = DIMENSION;
        for (RefTree r : refs) {
            if (r == ref) {
                return MISSING;
            }
            int a = available(t, r);
            if (a == MISSING) {
                return MISSING;
            }
            need = Math.max(need, a);
        }
        return need;
    }
}
