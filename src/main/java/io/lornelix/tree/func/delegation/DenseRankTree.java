package io.lornelix.tree.func.delegation;

import io.lornelix.tree.SQL;

/**
 * DENSE_RANK() OVER (...): the rank of the row in its partition, without gaps.
 */
public class DenseRankTree extends WindowFunctionTree {

    @Override
    public String getName() {
        return "dense_rank";
    }

    @Override
    public SQL.Type getType() {
        return SQL.Type.LONG;
    }
}
