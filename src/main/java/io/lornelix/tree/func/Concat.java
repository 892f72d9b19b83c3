package io.lornelix.tree.func;

import io.lornelix.ConvertUtils;
import io.lornelix.collection.Constants;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

/**
 * The operands joined; null when any of them is null.
 */
public class Concat extends StrFunc {
	/**
	 * Power BI sends an addition of two numbers as a concat: two numeric operands are added, and
	 * the converters send them as a + b.
	 */
	public boolean checkPowerBIbug() {
		return ops.length == 2 && ops[0].getType() != SQL.Type.STRING && ops[1].getType() != SQL.Type.STRING;
	}

	@Override
	public SQL.Type getType() {
		if (!checkPowerBIbug()) {
			return SQL.Type.STRING;
		}
		return ops[0].getType() == SQL.Type.LONG && ops[1].getType() == SQL.Type.LONG ? SQL.Type.LONG : SQL.Type.DOUBLE;
	}

	@Override
	public long evalLong(Line line) {
		if (getType() != SQL.Type.LONG) {
			return super.evalLong(line);
		}
		long a = ops[0].evalLong(line);
		long b = ops[1].evalLong(line);
		return Constants.isNullValue(a) || Constants.isNullValue(b) ? Long.MIN_VALUE : a + b;
	}

	@Override
	public double evalDouble(Line line) {
		if (!checkPowerBIbug()) {
			return super.evalDouble(line);
		}
		return ops[0].evalDouble(line) + ops[1].evalDouble(line);
	}

	@Override
	protected String compute(Line line) {
		if (checkPowerBIbug()) {
			if (getType() == SQL.Type.LONG) {
				long v = evalLong(line);
				return Constants.isNullValue(v) ? null : Long.toString(v);
			}
			double d = evalDouble(line);
			return Double.isNaN(d) ? null : ConvertUtils.doubleToStr(d).toString();
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ops.length; i++) {
			String s = arg(i, line);
			if (s == null) {
				return null;
			}
			sb.append(s);
		}
		return sb.toString();
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
