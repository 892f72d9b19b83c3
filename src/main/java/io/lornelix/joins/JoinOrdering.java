package io.lornelix.joins;

import io.lornelix.tree.Join;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Orders the joins of a query so that a join whose key reads another joined table comes after
 * that join.
 */
public class JoinOrdering {

    /**
     * A join, its position among the joins of the query and the join its key depends on (-1 for
     * none).
     */
    public static class TableJoin {
        private final Join join;
        private final int index;
        private final int joinId;

        TableJoin(Join join, int index, int joinId) {
            this.join = join;
            this.index = index;
            this.joinId = joinId;
        }

        public Join getJoin() {
            return join;
        }

        public int getIndex() {
            return index;
        }

        public int getJoinId() {
            return joinId;
        }
    }

    private final Join[] joins;

    public JoinOrdering(Join[] joins) {
        this.joins = joins;
    }

    static int dependency(Join join) {
        return join.getLeft() != null ? join.getLeft().getJoinIdentifier() : -1;
    }

    /**
     * Keeps the order of the query where it can.
     *
     * @return the ordered joins, or empty when a join depends on itself, on an unknown join or on
     *         a cycle.
     */
    public Optional<List<TableJoin>> order() {
        int n = joins.length;
        boolean[] done = new boolean[n];
        List<TableJoin> res = new ArrayList<>(n);
        while (res.size() < n) {
            boolean progress = false;
            for (int i = 0; i < n; i++) {
                if (done[i]) {
                    continue;
                }
                int dep = dependency(joins[i]);
                if (dep >= n || dep == i) {
                    return Optional.empty();
                }
                if (dep < 0 || done[dep]) {
                    done[i] = true;
                    res.add(new TableJoin(joins[i], i, dep));
                    progress = true;
                }
            }
            if (!progress) {
                return Optional.empty();
            }
        }
        return Optional.of(res);
    }
}
