/*
 * Names the schema that is current for the session whose id the line's SQL carries.
 */
package io.lornelix.tree.func;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

/**
 * The current schema of the session that runs the query.
 */
public class Current_database extends StrFunc {
	@Override
	protected String compute(Line line) {
		// No line or SQL means no session id to look up, so the result is null.
		if (line == null || line.getSql() == null) {
			return null;
		}
		Schema schema = Schemas.getCurrentSchemaForSession(line.getSql().getHiveSessionId());
		return schema == null ? null : schema.getName();
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
