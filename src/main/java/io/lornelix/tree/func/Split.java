package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

/**
 * split(str, regex[, idx]): the piece at the 0-based idx (default 0) of str split around the
 * matches of regex; null when there is no such piece. The converters index the array the same way.
 */
public class Split extends StrFunc {
	@Override
	protected String compute(Line line) {
		String s = arg(0, line);
		String regex = arg(1, line);
		long idx = 0;
		if (ops.length > 2) {
			idx = ops[2].evalLong(line);
		}
		if (s == null || regex == null || Constants.isNullValue(idx)) {
			return null;
		}
		String[] parts = s.split(regex, -1);
		return idx >= 0 && idx < parts.length ? parts[(int) idx] : null;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
