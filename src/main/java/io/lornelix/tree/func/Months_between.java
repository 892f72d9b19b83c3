package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

import java.time.ZonedDateTime;

/**
 * months_between(d1, d2): positive when d1 is later. Whole when both fall on the same day of the
 * month or both on the last day of their month; otherwise the rest counts in 31-day months,
 * time of day included. Rounded to 8 decimals.
 */
public class Months_between extends MathTree {
	private static final double SECONDS_PER_MONTH = 31 * 24 * 3600;

	@Override
	public double evalDouble(Line line) {
		ZonedDateTime d1 = Funcs.zoned(ops[0], line);
		ZonedDateTime d2 = Funcs.zoned(ops[1], line);
		if (d1 == null || d2 == null) {
			return Double.NaN;
		}
		int months = (d1.getYear() - d2.getYear()) * 12 + d1.getMonthValue() - d2.getMonthValue();
		int day1 = d1.getDayOfMonth();
		int day2 = d2.getDayOfMonth();
		if (day1 == day2 || (day1 == d1.toLocalDate().lengthOfMonth() && day2 == d2.toLocalDate().lengthOfMonth())) {
			return months;
		}
		long seconds1 = (day1 - 1) * 86400L + d1.toLocalTime().toSecondOfDay();
		long seconds2 = (day2 - 1) * 86400L + d2.toLocalTime().toSecondOfDay();
		double res = months + (seconds1 - seconds2) / SECONDS_PER_MONTH;
		return Math.round(res * 1e8) / 1e8;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
