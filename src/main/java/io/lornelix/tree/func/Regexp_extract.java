package io.lornelix.tree.func;

import io.lornelix.admin.AnalyserFunctionCostHint;
import io.lornelix.collection.Constants;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * regexp_extract(str, regex[, idx]): group idx (default 1) of the first match, an empty string
 * when nothing matches. An idx outside the groups of the pattern is an error.
 */
public class Regexp_extract extends StrFunc {
	private Pattern pattern;

	/** Sets the constant pattern, compiled once instead of on every line. */
	public void setPattern(String regex) {
		pattern = Pattern.compile(regex);
	}

	@Override
	public AnalyserFunctionCostHint getFunctionCostHint() {
		return AnalyserFunctionCostHint.COSTLY;
	}

	@Override
	protected String compute(Line line) {
		String s = arg(0, line);
		Pattern p = pattern;
		if (p == null) {
			String regex = arg(1, line);
			if (regex == null) {
				return null;
			}
			p = Pattern.compile(regex);
		}
		long idx = 1;
		if (ops.length > 2) {
			idx = ops[2].evalLong(line);
			if (Constants.isNullValue(idx)) {
				return null;
			}
		}
		if (s == null) {
			return null;
		}
		Matcher m = p.matcher(s);
		if (idx < 0 || idx > m.groupCount()) {
			throw new IllegalArgumentException("Regex group count is " + m.groupCount() + ", but the specified group index is " + idx);
		}
		if (!m.find()) {
			return "";
		}
		String g = m.group((int) idx);
		return g == null ? "" : g;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
