package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

/**
 * substring(str, pos[, len]) with a 1-based pos; a negative pos counts from the end and 0 starts
 * at the first character. The third operand may be absent or null (SUBSTR with two arguments).
 */
public class Substring extends StrFunc {
	@Override
	protected String compute(Line line) {
		String s = arg(0, line);
		long pos = ops[1].evalLong(line);
		if (s == null || Constants.isNullValue(pos)) {
			return null;
		}
		long len = Integer.MAX_VALUE;
		if (ops.length > 2 && ops[2] != null) {
			len = ops[2].evalLong(line);
			if (Constants.isNullValue(len)) {
				return null;
			}
		}
		int n = s.length();
		if (len <= 0 || Math.abs(pos) > n) {
			return "";
		}
		int start = pos > 0 ? (int) pos - 1 : (pos < 0 ? n + (int) pos : 0);
		int end = (int) Math.min(n, start + len);
		return s.substring(start, end);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
