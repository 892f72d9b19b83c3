/*
 * DatePart giving the hour of the day, 0 to 23, in the default zone.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

import java.time.ZonedDateTime;

public class Hour extends DatePart {
	@Override
	protected long part(ZonedDateTime t) {
		return t.getHour();
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
