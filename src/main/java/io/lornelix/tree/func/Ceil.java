/*
 * Rounds the argument up to a whole number and reports LONG; NaN, the double null marker, maps to
 * Long.MIN_VALUE.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

public class Ceil extends FuncTree {
	@Override
	public long evalLong(Line line) {
		double number = ops[0].evalDouble(line);
		if (Constants.isNullValue(number)) {
			return Long.MIN_VALUE;
		}
		return (long) Math.ceil(number);
	}

	@Override
	public double evalDouble(Line line) {
		// The double result is the widened long, so 2.1 gives 3.0 and a null input gives
		// Long.MIN_VALUE as a double.
		return this.evalLong(line);
	}

	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
