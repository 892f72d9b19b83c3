/*
 * Reuses Rand's evaluation and seeding but visits converters as a Random node.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

/**
 * Same function as Rand.
 */
public class Random extends Rand {
	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
