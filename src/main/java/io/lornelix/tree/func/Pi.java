/*
 * Returns the constant pi whatever the row or arguments.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.Line;

public class Pi extends MathTree {
	@Override
	public double evalDouble(Line line) {
		return Math.PI;
	}
}
