/*
 * DatePart giving the day of the month, 1 to 31, in the default zone.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

import java.time.ZonedDateTime;

public class Day extends DatePart {
	@Override
	protected long part(ZonedDateTime t) {
		return t.getDayOfMonth();
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
