package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

/**
 * log(base, x); with one operand, the natural logarithm. Null when x &lt;= 0, base &lt;= 0 or
 * base = 1.
 */
public class Log extends MathTree {
	@Override
	public double evalDouble(Line line) {
		if (ops.length == 1) {
			double x = ops[0].evalDouble(line);
			return x > 0 ? Math.log(x) : Double.NaN;
		}
		double base = ops[0].evalDouble(line);
		double x = ops[1].evalDouble(line);
		if (!(base > 0) || base == 1 || !(x > 0)) {
			return Double.NaN;
		}
		return Math.log(x) / Math.log(base);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
