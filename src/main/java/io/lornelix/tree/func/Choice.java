package io.lornelix.tree.func;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValNull;

import java.time.Instant;

/**
 * A function whose value is that of one of its operands, picked on each line; no pick gives null.
 * The type is the common type of the operands it may pick from (from firstValue on).
 */
public abstract class Choice extends FuncTree {
	/** The operand whose value is the result on this line, or null. */
	protected abstract Tree choose(Line line);

	/** Index of the first operand that can be picked. */
	protected int firstValue() {
		return 0;
	}

	@Override
	public SQL.Type getType() {
		return Funcs.commonType(ops, firstValue());
	}

	@Override
	public Field.Type getFieldType() {
		// Keeps DATE and TIMESTAMP when every operand that may be picked has that type.
		Field.Type res = null;
		for (int i = firstValue(); i < ops.length; i++) {
			if (ops[i] == null || ops[i] instanceof ValNull) {
				continue;
			}
			Field.Type type = ops[i].getFieldType();
			if (res != null && res != type) {
				return super.getFieldType();
			}
			res = type;
		}
		return res == null ? super.getFieldType() : res;
	}

	@Override
	public long evalLong(Line line) {
		Tree t = choose(line);
		return t == null ? Long.MIN_VALUE : t.evalLong(line);
	}

	@Override
	public double evalDouble(Line line) {
		Tree t = choose(line);
		return t == null ? Double.NaN : t.evalDouble(line);
	}

	@Override
	public Str evalStr(Line line) {
		Tree t = choose(line);
		return t == null ? Constants.NULL_STR : t.evalStr(line);
	}

	@Override
	public Instant evalTimestamp(Line line) {
		Tree t = choose(line);
		return t == null ? Constants.NULL_INSTANT : t.evalTimestamp(line);
	}
}
