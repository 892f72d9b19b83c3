package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

/**
 * concat_ws(sep, a, b, ...): the non-null operands joined by sep; null when sep is null.
 */
public class Concat_ws extends StrFunc {
	@Override
	protected String compute(Line line) {
		String sep = arg(0, line);
		if (sep == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (int i = 1; i < ops.length; i++) {
			String s = arg(i, line);
			if (s == null) {
				continue;
			}
			if (!first) {
				sb.append(sep);
			}
			sb.append(s);
			first = false;
		}
		return sb.toString();
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
