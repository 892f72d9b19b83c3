package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

/**
 * corr(y, x): the Pearson correlation coefficient of the pairs.
 */
public class Corr extends StatAggregate {
	@Override
	public void visit(ConverterVisitor visitor) {
		if (!visitWindow(visitor)) {
			visitor.visit(this);
		}
	}
}
