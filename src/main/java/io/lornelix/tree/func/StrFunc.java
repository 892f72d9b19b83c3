package io.lornelix.tree.func;

import io.lornelix.collection.Str;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

/**
 * A function whose value is a string; compute gives null for the null value.
 */
public abstract class StrFunc extends FuncTree {
	@Override
	public SQL.Type getType() {
		return SQL.Type.STRING;
	}

	@Override
	public Str evalStr(Line line) {
		return Funcs.toStr(compute(line));
	}

	protected abstract String compute(Line line);

	/** Operand i as a String, null when it is null. */
	protected String arg(int i, Line line) {
		return Funcs.string(ops, i, line);
	}
}
