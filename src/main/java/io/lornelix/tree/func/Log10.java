/*
 * Base-10 logarithm; compute turns zero and negative operands into NaN, which MathUnary treats as
 * null.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

public class Log10 extends MathUnary {
	@Override
	protected double compute(double x) {
		return x <= 0 ? Double.NaN : Math.log10(x);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
