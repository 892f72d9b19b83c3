/*
 * Population standard deviation, passed to converters as a window function when an OVER clause was
 * set.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

/**
 * stddev_pop(x): the population standard deviation.
 */
public class Stddev_pop extends StatAggregate {
	@Override
	public void visit(ConverterVisitor visitor) {
		if (!visitWindow(visitor)) {
			visitor.visit(this);
		}
	}
}
