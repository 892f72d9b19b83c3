package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;

/**
 * add_months(date, n[, pattern]): the date n months later. The last day of a month gives the last
 * day of the new month, and a day the new month lacks gives its last day. A third operand is the
 * output pattern.
 */
public class Add_months extends DateResult {
	@Override
	protected int patternOperand() {
		return 2;
	}

	@Override
	protected ZonedDateTime compute(Line line) {
		ZonedDateTime t = Funcs.zoned(ops[0], line);
		long months = ops[1].evalLong(line);
		if (t == null || Constants.isNullValue(months)) {
			return null;
		}
		t = t.truncatedTo(ChronoUnit.DAYS);
		ZonedDateTime res = t.plusMonths(months);
		if (t.getDayOfMonth() == t.toLocalDate().lengthOfMonth()) {
			res = res.with(TemporalAdjusters.lastDayOfMonth());
		}
		return res;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
