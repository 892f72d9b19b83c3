package io.lornelix.tree.func;

import io.lornelix.Field;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

/**
 * isnull(x), also x IS NULL: 1 when x is null, else 0; never null.
 */
public class Isnull extends FuncTree {
	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

	/** A predicate, typed as OpBool is. */
	@Override
	public Field.Type getFieldType() {
		return Field.Type.INT;
	}

	@Override
	public long evalLong(Line line) {
		return Funcs.isNull(ops[0], line) ? 1 : 0;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
