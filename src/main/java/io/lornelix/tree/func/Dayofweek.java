package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

import java.time.ZonedDateTime;

/**
 * The day of the week, 1 for Sunday to 7 for Saturday.
 */
public class Dayofweek extends DatePart {
	@Override
	protected long part(ZonedDateTime t) {
		return t.getDayOfWeek().getValue() % 7 + 1;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
