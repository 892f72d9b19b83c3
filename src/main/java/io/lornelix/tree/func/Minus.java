/*
 * Negates one operand, keeping LONG for a LONG operand and DOUBLE otherwise. Each evaluation
 * handles only its own type and calls the other for the rest, so the two never call each other
 * back and forth.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

/**
 * Unary minus: -x, LONG for a LONG operand and DOUBLE otherwise.
 */
public class Minus extends FuncTree {
	@Override
	public SQL.Type getType() {
		return ops[0].getType() == SQL.Type.LONG ? SQL.Type.LONG : SQL.Type.DOUBLE;
	}

	@Override
	public long evalLong(Line line) {
		if (getType() != SQL.Type.LONG) {
			double d = evalDouble(line);
			// NaN is the double null and maps to Long.MIN_VALUE; other values truncate toward
			// zero, so -2.7 gives -2.
			return Double.isNaN(d) ? Long.MIN_VALUE : (long) d;
		}
		long v = ops[0].evalLong(line);
		// Long.MIN_VALUE is the long null, so it passes through as null instead of being negated.
		return Constants.isNullValue(v) ? Long.MIN_VALUE : -v;
	}

	@Override
	public double evalDouble(Line line) {
		if (getType() == SQL.Type.LONG) {
			long l = evalLong(line);
			return Constants.isNullValue(l) ? Double.NaN : l;
		}
		return -ops[0].evalDouble(line);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
