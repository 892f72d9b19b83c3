/*
 * Inherits Ceil's evaluation; overriding visit lets converters dispatch on Ceiling itself.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

/**
 * Same function as Ceil.
 */
public class Ceiling extends Ceil {
	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
