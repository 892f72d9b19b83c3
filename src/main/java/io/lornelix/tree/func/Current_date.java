package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

/**
 * The date on which the query was parsed, the same on every line.
 */
public class Current_date extends DateResult {
	private final ZonedDateTime today = Instant.now().atZone(Constants.DEFAULT_ZONE).truncatedTo(ChronoUnit.DAYS);

	@Override
	protected ZonedDateTime compute(Line line) {
		return today;
	}

	/** The SQL keyword, without parentheses. */
	@Override
	public void getSource(StringBuilder sb, SourceGeneration generation) {
		sb.append("current_date");
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
