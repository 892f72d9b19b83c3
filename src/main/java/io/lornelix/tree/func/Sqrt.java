/*
 * Square root; negative operands become NaN, which reads as null, before Math.sqrt runs.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

public class Sqrt extends MathUnary {
	@Override
	protected double compute(double x) {
		return x < 0 ? Double.NaN : Math.sqrt(x);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
