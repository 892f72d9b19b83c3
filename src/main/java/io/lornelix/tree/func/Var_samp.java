/*
 * Sample variance, passed to converters as a window function when an OVER clause was set.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

/**
 * var_samp(x): the sample variance.
 */
public class Var_samp extends StatAggregate {
	@Override
	public void visit(ConverterVisitor visitor) {
		if (!visitWindow(visitor)) {
			visitor.visit(this);
		}
	}
}
