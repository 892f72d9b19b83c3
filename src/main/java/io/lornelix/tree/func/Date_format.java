package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

import java.time.ZonedDateTime;

/**
 * date_format(date, pattern): the date written with a Java date pattern, such as 'yyyy-MM'.
 */
public class Date_format extends StrFunc {
	@Override
	protected String compute(Line line) {
		ZonedDateTime t = Funcs.zoned(ops[0], line);
		String pattern = arg(1, line);
		if (t == null || pattern == null) {
			return null;
		}
		return Funcs.formatter(pattern).format(t);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
