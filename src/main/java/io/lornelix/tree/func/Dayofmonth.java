/*
 * Inherits Day's part; overriding visit lets converters dispatch on Dayofmonth.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

/**
 * Same function as Day.
 */
public class Dayofmonth extends Day {
	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
