package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

/**
 * to_date(x): the date part of a timestamp or date string.
 */
public class To_date extends DateResult {
	@Override
	protected ZonedDateTime compute(Line line) {
		ZonedDateTime t = Funcs.zoned(ops[0], line);
		return t == null ? null : t.truncatedTo(ChronoUnit.DAYS);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
