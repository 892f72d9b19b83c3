package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

/**
 * locate(substr, str[, pos]): the 1-based position of the first substr in str at or after pos
 * (default 1), 0 when absent or when pos is below 1.
 */
public class Locate extends FuncTree {
	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

	@Override
	public long evalLong(Line line) {
		String sub = Funcs.string(ops, 0, line);
		String str = Funcs.string(ops, 1, line);
		if (sub == null || str == null) {
			return Long.MIN_VALUE;
		}
		long pos = 1;
		if (ops.length > 2 && ops[2] != null) {
			pos = ops[2].evalLong(line);
			if (Constants.isNullValue(pos)) {
				return Long.MIN_VALUE;
			}
		}
		if (pos < 1 || pos > str.length() + 1) {
			return 0;
		}
		return str.indexOf(sub, (int) pos - 1) + 1;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
