package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

/**
 * x IS NULL, the same function as Isnull.
 */
public class Is_null extends Isnull {
	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
