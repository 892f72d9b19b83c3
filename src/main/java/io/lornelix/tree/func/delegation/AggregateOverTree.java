/*
 * Window aggregate whose name is normalized from the given text and decides its result type.
 */
package io.lornelix.tree.func.delegation;

import io.lornelix.Field;
import io.lornelix.tree.SQL;

/**
 * An aggregate over a window: SUM(x) OVER (...), COUNT(*) OVER (...)...
 */
public class AggregateOverTree extends WindowFunctionTree {
    private final String aggregateName;

    public AggregateOverTree(String aggregateName) {
        // The name is trimmed and lower-cased, then everything from the first parenthesis is cut,
        // so "SUM(x)" becomes "sum"; a parenthesis at index 0 keeps the whole text.
        String name = aggregateName.trim().toLowerCase();
        int p = name.indexOf('(');
        this.aggregateName = p > 0 ? name.substring(0, p) : name;
    }

    @Override
    public String getName() {
        return aggregateName;
    }

    @Override
    public SQL.Type getType() {
        if ("count".equals(aggregateName)) {
            return SQL.Type.LONG;
        }
        // avg gives DOUBLE, and so does a missing operand; other aggregates such as sum take the
        // operand's type.
        if ("avg".equals(aggregateName) || ops.length == 0 || ops[0] == null) {
            return SQL.Type.DOUBLE;
        }
        return ops[0].getType();
    }

    @Override
    public Field.Type getFieldType() {
        // min and max keep the operand's field type; other aggregates use the inherited one.
        if ("min".equals(aggregateName) || "max".equals(aggregateName)) {
            return ops.length > 0 && ops[0] != null ? ops[0].getFieldType() : super.getFieldType();
        }
        return super.getFieldType();
    }
}
