/*
 * Cosine in radians, supplied to MathUnary through compute; unlike Acos and Asin it has no range
 * check.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

public class Cos extends MathUnary {
	@Override
	protected double compute(double x) {
		return Math.cos(x);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
