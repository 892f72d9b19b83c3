package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

/**
 * instr(str, substr): the 1-based position of the first substr in str, 0 when absent.
 */
public class Instr extends FuncTree {
	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

	@Override
	public long evalLong(Line line) {
		String str = Funcs.string(ops, 0, line);
		String sub = Funcs.string(ops, 1, line);
		if (str == null || sub == null) {
			return Long.MIN_VALUE;
		}
		return str.indexOf(sub) + 1;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
