package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

/**
 * x IS NOT NULL, the same function as Isnotnull.
 */
public class Is_not_null extends Isnotnull {
	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
