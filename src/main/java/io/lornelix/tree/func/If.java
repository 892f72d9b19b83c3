package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;
import io.lornelix.tree.Tree;

/**
 * if(cond, a, b), also CASE WHEN cond THEN a ELSE b END: a when cond is true (not null and not 0),
 * else b; null when b is absent.
 */
public class If extends Choice {
	@Override
	protected int firstValue() {
		return 1;
	}

	@Override
	protected Tree choose(Line line) {
		long cond = ops[0].evalLong(line);
		if (!Constants.isNullValue(cond) && cond != 0) {
			return ops[1];
		}
		return ops.length > 2 ? ops[2] : null;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
