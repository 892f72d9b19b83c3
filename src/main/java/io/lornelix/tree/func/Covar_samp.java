package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

/**
 * covar_samp(y, x): the sample covariance of the pairs.
 */
public class Covar_samp extends StatAggregate {
	@Override
	public void visit(ConverterVisitor visitor) {
		if (!visitWindow(visitor)) {
			visitor.visit(this);
		}
	}
}
