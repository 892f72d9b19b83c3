package io.lornelix.tree.func;

import io.lornelix.tree.Line;

import java.util.Locale;

/**
 * upper(x), also ucase: x in upper case.
 */
public class Upper extends StrFunc {
	@Override
	protected String compute(Line line) {
		String s = arg(0, line);
		return s == null ? null : s.toUpperCase(Locale.ROOT);
	}
}
