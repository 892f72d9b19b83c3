package io.lornelix.tree;

import io.lornelix.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * The where clause of a statement, split: the terms (AND) that the keys of the index can
 * answer (getDimensions, tested on each index row), and the others, which read measures
 * (getColumns, tested on each bucket line); the terms on joined columns (getJoins) are tested on
 * each combination of joined rows.
 */
public class SQLWhere {
    private Tree tree;
    private Tree dimensions;
    private Tree columns;
    private Tree joins;

    public Tree getTree() {
        return tree;
    }

    public Tree getDimensions() {
        return dimensions;
    }

    public Tree getColumns() {
        return columns;
    }

    public Tree getJoins() {
        return joins;
    }

    public void getReferences(List<RefTree> refs) {
        if (tree != null) {
            tree.getReferences(refs, refs);
        }
    }

    /**
     * Sets the where clause; whereAnds are its AND terms.
     */
    public void parseWhere(Tree where, List<Tree> whereAnds, SQL sql) {
        this.tree = where;
        List<Tree> dims = new ArrayList<>();
        List<Tree> cols = new ArrayList<>();
        List<Tree> onJoins = new ArrayList<>();
        if (whereAnds != null) {
            for (Tree t : whereAnds) {
                if (isOnJoins(t)) {
                    onJoins.add(t);
                } else if (isOnDimensions(t, sql)) {
                    dims.add(t);
                } else {
                    cols.add(t);
                }
            }
        }
        dimensions = and(dims);
        columns = and(cols);
        joins = and(onJoins);
    }

    private static boolean isOnJoins(Tree t) {
        List<RefTree> refs = new ArrayList<>();
        t.getReferences(refs, refs);
        return refs.stream().anyMatch(ref -> ref.getJoinIdentifier() >= 0);
    }

    private static boolean isOnDimensions(Tree t, SQL sql) {
        if (sql.table == null) {
            return true;
        }
        List<RefTree> refs = new ArrayList<>();
        t.getDimReferencesOrRef(sql.table, refs, refs);
        for (RefTree ref : refs) {
            if (ref.getJoinIdentifier() >= 0 || ref.field == null) {
                continue;
            }
            Field f = sql.table.getField(ref);
            if (f == null ? !ref.field.isDim : !f.isDim) {
                return false;
            }
        }
        return true;
    }

    private static Tree and(List<Tree> list) {
        if (list.isEmpty()) {
            return null;
        }
        if (list.size() == 1) {
            return list.get(0);
        }
        BoolAnds ands = new BoolAnds();
        ands.setOps(list);
        return ands;
    }
}
