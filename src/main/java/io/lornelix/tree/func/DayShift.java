package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.tree.Line;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

/**
 * date_add and date_sub (date, n): the date n days after, or before, date.
 */
public abstract class DayShift extends DateResult {
	/** 1 to add the days, -1 to take them away. */
	protected abstract int sign();

	@Override
	protected ZonedDateTime compute(Line line) {
		ZonedDateTime t = Funcs.zoned(ops[0], line);
		long days = ops[1].evalLong(line);
		if (t == null || Constants.isNullValue(days)) {
			return null;
		}
		return t.truncatedTo(ChronoUnit.DAYS).plusDays(sign() * days);
	}
}
