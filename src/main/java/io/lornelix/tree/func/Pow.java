/*
 * Raises the first operand to the power of the second, giving null when either operand is null.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

public class Pow extends MathTree {
	@Override
	public double evalDouble(Line line) {
		double a = ops[0].evalDouble(line);
		double p = ops[1].evalDouble(line);
		// Checked here because Math.pow(NaN, 0) is 1.
		if (Double.isNaN(a) || Double.isNaN(p)) {
			return Double.NaN;
		}
		// Math.pow can still give NaN, for example with base -8 and power 0.5, and that reads as
		// null.
		return Math.pow(a, p);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
