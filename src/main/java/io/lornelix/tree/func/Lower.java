package io.lornelix.tree.func;

import io.lornelix.tree.Line;

import java.util.Locale;

/**
 * lower(x), also lcase: x in lower case.
 */
public class Lower extends StrFunc {
	@Override
	protected String compute(Line line) {
		String s = arg(0, line);
		return s == null ? null : s.toLowerCase(Locale.ROOT);
	}
}
