package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

/**
 * nvl(a, b): a unless it is null, else b.
 */
public class Nvl extends Coalesce {
	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
