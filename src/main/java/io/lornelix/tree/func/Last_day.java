package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

import java.time.ZonedDateTime;

/**
 * The day number of the last day of the month (28 to 31), as the converters send it.
 */
public class Last_day extends DatePart {
	@Override
	protected long part(ZonedDateTime t) {
		return t.toLocalDate().lengthOfMonth();
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
