package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

/**
 * The user that runs the query.
 */
public class Current_user extends StrFunc {
	@Override
	protected String compute(Line line) {
		if (line == null || line.getSql() == null) {
			return null;
		}
		return line.getSql().getUser();
	}

	/** The SQL keyword, without parentheses. */
	@Override
	public void getSource(StringBuilder sb, SourceGeneration generation) {
		sb.append("current_user");
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
