package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

/**
 * datediff(end, start): the number of days from start to end, times of day left out.
 */
public class Datediff extends FuncTree {
	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

	@Override
	public long evalLong(Line line) {
		ZonedDateTime end = Funcs.zoned(ops[0], line);
		ZonedDateTime start = Funcs.zoned(ops[1], line);
		if (end == null || start == null) {
			return Long.MIN_VALUE;
		}
		return ChronoUnit.DAYS.between(start.toLocalDate(), end.toLocalDate());
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
