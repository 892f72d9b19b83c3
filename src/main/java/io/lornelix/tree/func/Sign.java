/*
 * Sign of the operand: -1.0, 0.0 or 1.0, and Math.signum keeps -0.0 as -0.0.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

public class Sign extends MathUnary {
	@Override
	protected double compute(double x) {
		return Math.signum(x);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
