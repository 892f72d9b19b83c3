package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

/**
 * percentile_approx(x, p[, accuracy]): an approximate p-th percentile of a numeric column.
 */
public class Percentile_approx extends StatAggregate {
	@Override
	public void visit(ConverterVisitor visitor) {
		if (!visitWindow(visitor)) {
			visitor.visit(this);
		}
	}
}
