/*
 * Converts a date, or a string read with a pattern, to epoch seconds, with Long.MIN_VALUE as the
 * null value. The operand count picks the path: none returns the instant captured when the node
 * was built, one converts through Funcs.zoned, and two parse with the formatter that
 * Funcs.formatter gives for the pattern.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;

/**
 * unix_timestamp([date[, pattern]]): seconds since 1970-01-01 00:00:00 of the date, read with the
 * pattern when one is given (null when it does not match); with no operand, the time the query
 * was parsed.
 */
public class Unix_timestamp extends FuncTree {
	/**
	 * Captured once, when the node is built, so every line of a query sees the same value.
	 */
	private final long now = Instant.now().getEpochSecond();

	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

	@Override
	public long evalLong(Line line) {
		if (ops == null || ops.length == 0) {
			return now;
		}
		if (ops.length == 1) {
			ZonedDateTime t = Funcs.zoned(ops[0], line);
			return t == null ? Long.MIN_VALUE : t.toEpochSecond();
		}
		String s = Funcs.string(ops, 0, line);
		String pattern = Funcs.string(ops, 1, line);
		if (s == null || pattern == null) {
			return Long.MIN_VALUE;
		}
		try {
			TemporalAccessor ta = Funcs.formatter(pattern).parse(s);
			LocalDate date = ta.query(TemporalQueries.localDate());
			LocalTime time = ta.query(TemporalQueries.localTime());
			// A missing date defaults to 1970-01-01 and a missing time to midnight, so pattern
			// HH:mm reading 01:30 gives 5400 when Constants.DEFAULT_ZONE is UTC; the result is
			// always taken in that zone.
			return (date == null ? LocalDate.EPOCH : date).atTime(time == null ? LocalTime.MIDNIGHT : time)
					.atZone(Constants.DEFAULT_ZONE).toEpochSecond();
		} catch (DateTimeParseException e) {
			// A string that does not match the pattern yields null instead of an exception.
			return Long.MIN_VALUE;
		}
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
