/*
 * Returns Math.atan2 with the first argument as y and the second as x, an angle in radians.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

public class Atan2 extends MathTree {
	@Override
	public double evalDouble(Line line) {
		double y = ops[0].evalDouble(line);
		double x = ops[1].evalDouble(line);
		return Math.atan2(y, x);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
