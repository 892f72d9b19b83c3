package io.lornelix.tree;

import io.lornelix.Index;
import io.lornelix.joins.JoinComputer;

/**
 * The row that trees are evaluated on. A query sets the index and moves pkey, the offset of the
 * current key in key (the keys of the index), and fills values with the measures of the current
 * bucket line; results holds the aggregates of the current group; joins the joined rows. An
 * insert sets insertKeys (by dimension id) and insertValues (by column id) instead.
 */
public class Line {
    public byte[] key;
    public int pkey;
    public Values values;
    public Results results;
    public JoinIndex[] joins;
    /** The joins of a select line, set up at its first row (server/query/JoinLine). */
    public JoinComputer joinComputer;
    public Object[] insertKeys;
    public Object[] insertValues;
    private SQL sql;
    private Index index;

    public Line() {
    }

    public Line(SQL sql) {
        this.sql = sql;
    }

    public Line(SQL sql, Index index) {
        this.sql = sql;
        setIndex(index);
    }

    public SQL getSql() {
        return sql;
    }

    public Index getIndex() {
        return index;
    }

    /** Sets the index and takes its keys. */
    public void setIndex(Index index) {
        this.index = index;
        this.key = index != null ? index.getKeys() : null;
    }

    public int getDimensionSize(int dimId) {
        return index.getDimensionSize(dimId);
    }

    /**
     * The current row of one join of the query, at the same position as the join in SQL.joins.
     */
    public static class JoinIndex {
        private final Join join;
        private Index index;
        public byte[] key;
        public int pkey = -1;

        public JoinIndex(Join join) {
            this.join = join;
        }

        public Join getJoin() {
            return join;
        }

        public Index getIndex() {
            return index;
        }

        public void setIndex(Index index) {
            this.index = index;
            this.key = index != null ? index.getKeys() : null;
        }

        /** No joined row: the columns of the join read as null. */
        public void resetIndex() {
            index = null;
            key = null;
            pkey = -1;
        }

        public int getDimensionSize(int dimId) {
            return index.getDimensionSize(dimId);
        }
    }
}
