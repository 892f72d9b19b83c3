package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

/**
 * percentile(x, p): the exact p-th percentile (0 &lt;= p &lt;= 1) of an integer column.
 */
public class Percentile extends StatAggregate {
	@Override
	public void visit(ConverterVisitor visitor) {
		if (!visitWindow(visitor)) {
			visitor.visit(this);
		}
	}
}
