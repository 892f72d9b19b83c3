/*
 * Computes the arc tangent, in radians, of the single argument; a NaN input, including the double
 * null marker, gives NaN.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

public class Atan extends MathTree {
	@Override
	public double evalDouble(Line line) {
		double number = ops[0].evalDouble(line);
		double res = Math.atan(number);
		return Double.isNaN(res) ? Double.NaN : res;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
