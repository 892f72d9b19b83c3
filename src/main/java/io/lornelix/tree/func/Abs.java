package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

/**
 * Typed DOUBLE, as the converters cast the delegated ABS; a LONG operand keeps its exact value
 * through evalLong.
 */
public class Abs extends MathUnary {
	@Override
	protected double compute(double x) {
		return Math.abs(x);
	}

	@Override
	public long evalLong(Line line) {
		if (ops[0].getType() != SQL.Type.LONG) {
			double d = evalDouble(line);
			return Double.isNaN(d) ? Long.MIN_VALUE : (long) d;
		}
		long v = ops[0].evalLong(line);
		return Constants.isNullValue(v) ? Long.MIN_VALUE : Math.abs(v);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
