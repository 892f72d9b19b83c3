package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

import java.time.Instant;
import java.time.ZonedDateTime;

/**
 * from_unixtime(seconds[, pattern]): the timestamp that many seconds after 1970-01-01 00:00:00,
 * written as yyyy-MM-dd HH:mm:ss or with the pattern.
 */
public class From_unixtime extends DateResult {
	@Override
	protected boolean dateOnly() {
		return false;
	}

	@Override
	protected int patternOperand() {
		return 1;
	}

	@Override
	protected ZonedDateTime compute(Line line) {
		long seconds = ops[0].evalLong(line);
		return Constants.isNullValue(seconds) ? null : Instant.ofEpochSecond(seconds).atZone(Constants.DEFAULT_ZONE);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
