package io.lornelix.tree.func;

import io.lornelix.tree.Line;

/**
 * A function of one number: a null operand gives null, and so does an operand outside the domain
 * (compute gives NaN there).
 */
public abstract class MathUnary extends MathTree {
	@Override
	public double evalDouble(Line line) {
		double x = ops[0].evalDouble(line);
		if (Double.isNaN(x)) {
			return Double.NaN;
		}
		return compute(x);
	}

	protected abstract double compute(double x);
}
