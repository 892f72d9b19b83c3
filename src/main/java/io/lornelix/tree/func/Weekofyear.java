package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

import java.time.ZonedDateTime;
import java.time.temporal.IsoFields;

/**
 * The ISO week: weeks start on Monday and week 1 holds the year's first Thursday.
 */
public class Weekofyear extends DatePart {
	@Override
	protected long part(ZonedDateTime t) {
		return t.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
