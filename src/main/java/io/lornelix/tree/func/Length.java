/*
 * Counts the Java chars of the argument's text after converting it to a String, with
 * Long.MIN_VALUE for a null string and 0 for an empty one.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

public class Length extends FuncTree {
	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

	@Override
	public long evalLong(Line line) {
		Str str = ops[0].evalStr(line);
		if (Constants.isNullValue(str))
			return Long.MIN_VALUE;
		return str.toString().length();
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
