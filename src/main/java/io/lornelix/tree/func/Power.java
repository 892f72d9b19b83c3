/*
 * Reuses Pow's evaluation but visits converters as a Power node.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

/**
 * Same function as Pow.
 */
public class Power extends Pow {
	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
