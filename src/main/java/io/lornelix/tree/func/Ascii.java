/*
 * Returns the first byte of the argument's text as a number, Long.MIN_VALUE for a null string and
 * 0 for an empty one.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

/**
 * Ascii value of the first character of a string
 */
public class Ascii extends FuncTree {
	@Override
	public long evalLong(Line line) {
		Str str = ops[0].evalStr(line);
		if (Constants.isNullValue(str))
			return Long.MIN_VALUE;
		if (str.length() == 0) {
			return 0;
		} else {
			return str.byteAt(0);
		}
	}

	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}
}
