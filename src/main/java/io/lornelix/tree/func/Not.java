package io.lornelix.tree.func;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

/**
 * NOT x, also x IS NOT NULL and x NOT IN (...), which parse as NOT around the test: 1 when x is
 * false (0), 0 when it is true; null when x is null.
 */
public class Not extends FuncTree {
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
		long v = ops[0].evalLong(line);
		if (Constants.isNullValue(v)) {
			return Long.MIN_VALUE;
		}
		return v == 0 ? 1 : 0;
	}
}
