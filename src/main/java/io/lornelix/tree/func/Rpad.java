/*
 * Right padding: left() returning false makes Pad append the fill after the string.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

public class Rpad extends Pad {
	@Override
	protected boolean left() {
		return false;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
