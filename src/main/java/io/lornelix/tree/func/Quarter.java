/*
 * Gives the quarter, 1 to 4: (month + 2) / 3 maps months 1 to 3 to 1 and months 10 to 12 to 4.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

import java.time.ZonedDateTime;

public class Quarter extends DatePart {
	@Override
	protected long part(ZonedDateTime t) {
		return (t.getMonthValue() + 2) / 3;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
