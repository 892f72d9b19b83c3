package io.lornelix.tree.find;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.Tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether an index holds what an expression, a field or an aggregate needs.
 */
public final class IndexChecker {

    private IndexChecker() {
    }

    /** True when the index holds every column the tree reads (a calculated one through its calculation). */
    public static boolean canUseTree(Tree tree, Table table) {
        if (tree == null) {
            return true;
        }
        List<RefTree> refs = new ArrayList<>();
        tree.forceGetReferences(refs, refs);
        for (RefTree ref : refs) {
            if (ref.field == null) {
                return false;
            }
            if (table.getField(ref) == null && !canUseCalculation(ref.field, table)) {
                return false;
            }
        }
        return true;
    }

    public static boolean canUseField(Field f, Table table) {
        return table.getField(f) != null || canUseCalculation(f, table);
    }

    private static boolean canUseCalculation(Field f, Table table) {
        return f.calcTree != null && canUseTree(f.calcTree, table);
    }

    /**
     * True when the index has the aggregate, or can compute it: COUNT(*) from its counts, or the
     * expression from its dimensions or stored values.
     */
    public static boolean canUseAggregate(AggregateOp op, Table table) {
        if (table.haggs != null && table.haggs.containsKey(op.getSource(table.getVTable().getName(), false, false))) {
            return true;
        }
        if (op.op1 == null) {
            return true;
        }
        List<RefTree> refs = new ArrayList<>();
        op.forceGetReferences(refs, refs);
        for (RefTree ref : refs) {
            Field f = ref.field == null ? null : table.getField(ref);
            if (f == null) {
                if (ref.field == null || !canUseCalculation(ref.field, table)) {
                    return false;
                }
            } else if (!f.isDim && !table.isNeedStore()) {
                return false;
            }
        }
        return true;
    }
}
