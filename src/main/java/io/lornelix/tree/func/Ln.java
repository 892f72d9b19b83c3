/*
 * Natural logarithm: compute returns NaN, read as null, for zero and negative operands.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

public class Ln extends MathUnary {
	@Override
	protected double compute(double x) {
		return x <= 0 ? Double.NaN : Math.log(x);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
