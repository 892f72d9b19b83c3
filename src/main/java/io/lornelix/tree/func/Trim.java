package io.lornelix.tree.func;

import io.lornelix.tree.Line;

/**
 * trim(x): x without its leading and trailing spaces. ltrim and rtrim take off only one side.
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
		while (leading() && start < end && s.charAt(start) == ' ') {
			start++;
		}
		while (trailing() && end > start && s.charAt(end - 1) == ' ') {
			end--;
		}
		return s.substring(start, end);
	}

	/** True to take off the leading spaces. */
	protected boolean leading() {
		return true;
	}

	/** True to take off the trailing spaces. */
	protected boolean trailing() {
		return true;
	}
}
