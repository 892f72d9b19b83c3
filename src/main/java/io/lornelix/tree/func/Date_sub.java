/*
 * DayShift with sign -1, so date_sub(date, n) gives the date n days earlier.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

public class Date_sub extends DayShift {
	@Override
	protected int sign() {
		return -1;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
