/*
 * Sample standard deviation, passed to converters as a window function when an OVER clause was
 * set.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

/**
 * stddev_samp(x): the sample standard deviation.
 */
public class Stddev_samp extends StatAggregate {
	@Override
	public void visit(ConverterVisitor visitor) {
		if (!visitWindow(visitor)) {
			visitor.visit(this);
		}
	}
}
