package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

/**
 * covar_pop(y, x): the population covariance of the pairs.
 */
public class Covar_pop extends StatAggregate {
	@Override
	public void visit(ConverterVisitor visitor) {
		if (!visitWindow(visitor)) {
			visitor.visit(this);
		}
	}
}
