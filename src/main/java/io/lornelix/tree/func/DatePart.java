package io.lornelix.tree.func;

import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

import java.time.ZonedDateTime;

/**
 * A number read from a date, timestamp or date string, taken in the default zone; null when the
 * operand is null or not a date.
 */
public abstract class DatePart extends FuncTree {
	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

	@Override
	public long evalLong(Line line) {
		ZonedDateTime t = Funcs.zoned(ops[0], line);
		return t == null ? Long.MIN_VALUE : part(t);
	}

	protected abstract long part(ZonedDateTime t);
}
