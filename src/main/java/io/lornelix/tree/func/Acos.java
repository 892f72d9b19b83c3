/*
 * Arc cosine in radians, supplied to MathUnary through compute; an operand whose magnitude is
 * above 1 gives NaN.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

public class Acos extends MathUnary {
	@Override
	protected double compute(double x) {
		return Math.abs(x) > 1 ? Double.NaN : Math.acos(x);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
