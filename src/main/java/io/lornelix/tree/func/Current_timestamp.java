package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

/**
 * The time at which the query was parsed, the same on every line.
 */
public class Current_timestamp extends DateResult {
	private final ZonedDateTime now = Instant.now().truncatedTo(ChronoUnit.SECONDS).atZone(Constants.DEFAULT_ZONE);

	@Override
	protected boolean dateOnly() {
		return false;
	}

	@Override
	protected ZonedDateTime compute(Line line) {
		return now;
	}

	/** The SQL keyword, without parentheses. */
	@Override
	public void getSource(StringBuilder sb, SourceGeneration generation) {
		sb.append("current_timestamp");
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
