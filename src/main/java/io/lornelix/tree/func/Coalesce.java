package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;
import io.lornelix.tree.Tree;

/**
 * coalesce(a, b, ...): the first operand that is not null.
 */
public class Coalesce extends Choice {
	@Override
	protected Tree choose(Line line) {
		for (Tree t : ops) {
			if (!Funcs.isNull(t, line)) {
				return t;
			}
		}
		return null;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
