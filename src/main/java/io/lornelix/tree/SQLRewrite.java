package io.lornelix.tree;

import io.lornelix.collection.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Simplifies a parsed select: the terms of the where clause that are constant and true (1 = 1,
 * TRUE...) are removed, so that they are not tested on every row.
 */
public class SQLRewrite {
    private final SQL sql;
    private final List<Tree> kept = new ArrayList<>();
    private int removed;

    public SQLRewrite(SQL sql) {
        this.sql = sql;
        Tree where = sql.error == null && sql.operation == SQL.Operation.SELECT ? sql.getWhere().getTree() : null;
        if (where != null) {
            for (Tree t : Parser.getWhereAnd(where)) {
                if (isTrue(t)) {
                    removed++;
                } else {
                    kept.add(t);
                }
            }
        }
    }

    private static boolean isTrue(Tree t) {
        if (!t.isConstant() || !t.isCachable()) {
            return false;
        }
        try {
            long v = t.evalLong(null);
            return v != 0 && !Constants.isNullValue(v);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** True when there is something to rewrite. */
    public boolean isValid() {
        return removed > 0;
    }

    public void apply() {
        Tree where;
        if (kept.isEmpty()) {
            where = null;
        } else if (kept.size() == 1) {
            where = kept.get(0);
        } else {
            BoolAnds ands = new BoolAnds();
            ands.setOps(new ArrayList<>(kept));
            where = ands;
        }
        sql.getWhere().parseWhere(where, where == null ? null : new ArrayList<>(kept), sql);
    }
}
