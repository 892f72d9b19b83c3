/*
 * Left padding: left() returning true makes Pad put the fill before the string.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

public class Lpad extends Pad {
	@Override
	protected boolean left() {
		return true;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
