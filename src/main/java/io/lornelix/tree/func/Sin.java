/*
 * Sine of the operand in radians; infinite operands give NaN, read as null.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

public class Sin extends MathUnary {
	@Override
	protected double compute(double x) {
		return Math.sin(x);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
