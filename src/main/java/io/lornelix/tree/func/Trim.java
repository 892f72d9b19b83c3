package io.lornelix.tree.func;

import io.lornelix.tree.Line;

/**
 * trim(x): x without its leading and trailing spaces. The parser also gives ltrim and rtrim here.
 */
public class Trim extends StrFunc {
	@Override
	protected String compute(Line line) {
		String s = arg(0, line);
		if (s == null) {
			return null;
		}
		int start = 0;
		int end = s.length();
		while (start < end && s.charAt(start) == ' ') {
			start++;
		}
		while (end > start && s.charAt(end - 1) == ' ') {
			end--;
		}
		return s.substring(start, end);
	}
}
