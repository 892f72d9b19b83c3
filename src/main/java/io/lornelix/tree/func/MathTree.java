package io.lornelix.tree.func;

import io.lornelix.Field;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.SQL;

/**
 * Mathematical function on doubles: subclasses give evalDouble, the other evaluations convert it.
 */
public abstract class MathTree extends FuncTree {

    @Override
    public SQL.Type getType() {
        return SQL.Type.DOUBLE;
    }

    @Override
    public Field.Type getFieldType() {
        return Field.Type.DOUBLE;
    }
}
