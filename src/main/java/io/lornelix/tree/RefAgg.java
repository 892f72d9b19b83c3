package io.lornelix.tree;

import io.lornelix.VTable;
import io.lornelix.Field;

/**
 * Reference parsed in an index definition (create): the column of an aggregate or of a
 * calculated field of the index.
 */
public class RefAgg extends RefTree {

    public RefAgg(VTable vtable, TableAlias alias, Field field) {
        super(vtable, alias, field);
    }

    @Override
    public void visit(TreeVisitor visitor) {
        visitor.visit(this);
    }
}
