package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.func.delegation.WindowFunctionTree;

import java.util.List;

/**
 * A statistical aggregate (variance, covariance, correlation, percentile) of Hive. Only the
 * external database of the table computes it, so a query using it is delegated. With an OVER
 * clause it is written as a window function.
 */
public abstract class StatAggregate extends WindowFunctionTree {
	private boolean over;

	@Override
	public SQL.Type getType() {
		return SQL.Type.DOUBLE;
	}

	@Override
	public boolean isAggregate() {
		return true;
	}

	@Override
	public void setPartitionByColumns(List<Tree> partitionByColumns) {
		super.setPartitionByColumns(partitionByColumns);
		over = true;
	}

	@Override
	public void setOrderBy(List<Tree> orderByColumns, boolean[] orderByDirection) {
		super.setOrderBy(orderByColumns, orderByDirection);
		over = true;
	}

	@Override
	public void getSource(StringBuilder sb, SourceGeneration generation) {
		if (over) {
			super.getSource(sb, generation);
			return;
		}
		sb.append(getName()).append('(');
		for (int n = 0; n < ops.length; n++) {
			if (n > 0) {
				sb.append(',');
			}
			ops[n].getSource(sb, generation);
		}
		sb.append(')');
	}

	/** Visits as a window function when there is an OVER clause; false when there is none. */
	protected boolean visitWindow(ConverterVisitor visitor) {
		if (over) {
			visitor.visit((WindowFunctionTree) this);
		}
		return over;
	}
}
