package io.lornelix.tree.func.delegation;

import io.lornelix.tree.SQL;

/**
 * ROW_NUMBER() OVER (...): the position of the row in its partition.
 */
public class RowNumberTree extends WindowFunctionTree {

    @Override
    public String getName() {
        return "row_number";
    }

    @Override
    public SQL.Type getType() {
        return SQL.Type.LONG;
    }
}
