/*
 * Converts the single argument from radians to degrees; 1 gives about 57.3, and NaN stays NaN.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

public class Degrees extends MathTree {
	@Override
	public double evalDouble(Line line) {
		double number = ops[0].evalDouble(line);
		return Math.toDegrees(number);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
