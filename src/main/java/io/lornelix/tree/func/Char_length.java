package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

/**
 * The number of characters of a string: unlike Length, a supplementary character counts as 1.
 */
public class Char_length extends Length {
	@Override
	public long evalLong(Line line) {
		Str str = ops[0].evalStr(line);
		if (Constants.isNullValue(str))
			return Long.MIN_VALUE;
		String s = str.toString();
		return s.codePointCount(0, s.length());
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
