/*
 * Rounds the argument down to a whole number and reports LONG; -1.5 gives -2, and NaN, the double
 * null marker, gives Long.MIN_VALUE.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

public class Floor extends FuncTree {
	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

	@Override
	public long evalLong(Line line) {
		double val = ops[0].evalDouble(line);
		if (Constants.isNullValue(val))
			return Long.MIN_VALUE;
		return (long) Math.floor(val);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
