package io.lornelix.tree.func.delegation;

import io.lornelix.tree.SQL;

/**
 * RANK() OVER (...): the rank of the row in its partition, with gaps after ties.
 */
public class RankTree extends WindowFunctionTree {

    @Override
    public String getName() {
        return "rank";
    }

    @Override
    public SQL.Type getType() {
        return SQL.Type.LONG;
    }
}
