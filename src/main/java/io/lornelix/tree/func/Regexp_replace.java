package io.lornelix.tree.func;

import io.lornelix.admin.AnalyserFunctionCostHint;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

import java.util.regex.Pattern;

/**
 * regexp_replace(str, regex, replacement): every match replaced; $n in the replacement names a
 * group.
 */
public class Regexp_replace extends StrFunc {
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
		String rep = arg(2, line);
		Pattern p = pattern;
		if (p == null) {
			String regex = arg(1, line);
			if (regex == null) {
				return null;
			}
			p = Pattern.compile(regex);
		}
		if (s == null || rep == null) {
			return null;
		}
		return p.matcher(s).replaceAll(rep);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
