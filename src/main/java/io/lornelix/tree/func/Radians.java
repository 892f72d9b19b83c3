/*
 * Converts the single argument from degrees to radians; 90 gives about 1.5708, and NaN stays NaN.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

public class Radians extends MathTree {
	@Override
	public double evalDouble(Line line) {
		double number = ops[0].evalDouble(line);
		return Math.toRadians(number);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
