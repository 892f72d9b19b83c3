package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.tree.Line;

/**
 * lpad and rpad (str, len, pad): str padded with pad up to len characters, or cut to len. Null for
 * an empty pad or a negative len.
 */
public abstract class Pad extends StrFunc {
	@Override
	protected String compute(Line line) {
		String s = arg(0, line);
		long len = ops[1].evalLong(line);
		String pad = arg(2, line);
		if (s == null || pad == null || Constants.isNullValue(len) || pad.isEmpty() || len < 0) {
			return null;
		}
		if (len <= s.length()) {
			return s.substring(0, (int) len);
		}
		String fill = fill(pad, (int) len - s.length());
		return left() ? fill + s : s + fill;
	}

	/** True to pad on the left. */
	protected abstract boolean left();

	private static String fill(String pad, int n) {
		StringBuilder sb = new StringBuilder(n);
		while (sb.length() < n) {
			sb.append(pad, 0, Math.min(pad.length(), n - sb.length()));
		}
		return sb.toString();
	}
}
