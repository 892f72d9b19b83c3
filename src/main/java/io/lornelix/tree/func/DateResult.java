package io.lornelix.tree.func;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.FuncDate;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.util.TimestampParser;

import java.time.Instant;
import java.time.ZonedDateTime;

/**
 * A function whose value is a date (yyyy-MM-dd) or a timestamp (yyyy-MM-dd HH:mm:ss), or that
 * value written with the pattern that pattern gives; null when compute gives null.
 */
public abstract class DateResult extends FuncDate {
	/** The value on this line, in the default zone, or null. */
	protected abstract ZonedDateTime compute(Line line);

	/** True when the value is a date, without time of day. */
	protected boolean dateOnly() {
		return true;
	}

	/** Index of the operand that holds an output pattern, or -1. */
	protected int patternOperand() {
		return -1;
	}

	private boolean hasPattern() {
		int i = patternOperand();
		return i >= 0 && i < ops.length;
	}

	@Override
	public SQL.Type getType() {
		return SQL.Type.STRING;
	}

	@Override
	public Field.Type getFieldType() {
		if (hasPattern()) {
			return Field.Type.STRING;
		}
		return dateOnly() ? Field.Type.DATE : Field.Type.TIMESTAMP;
	}

	@Override
	public Str evalStr(Line line) {
		ZonedDateTime t = compute(line);
		if (t == null) {
			return Constants.NULL_STR;
		}
		if (hasPattern()) {
			String pattern = Funcs.string(ops, patternOperand(), line);
			return pattern == null ? Constants.NULL_STR : new Str(Funcs.formatter(pattern).format(t));
		}
		return new Str((dateOnly() ? TimestampParser.DATE_FMT : TimestampParser.DATETIME_FMT).format(t));
	}

	@Override
	public Instant evalTimestamp(Line line) {
		ZonedDateTime t = compute(line);
		return t == null ? Constants.NULL_INSTANT : t.toInstant();
	}
}
