/*
 * Positive modulo whose type follows its operands. Each evaluation calls the other when the type
 * is not its own, so the LONG and DOUBLE paths stay separate.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

/**
 * Positive modulo ((a % b) + b) % b, LONG for two LONG operands and DOUBLE otherwise. A zero
 * divisor gives null.
 */
public class Pmod extends FuncTree {
	@Override
	public SQL.Type getType() {
		return ops[0].getType() == SQL.Type.LONG && ops[1].getType() == SQL.Type.LONG ? SQL.Type.LONG : SQL.Type.DOUBLE;
	}

	@Override
	public long evalLong(Line line) {
		if (getType() != SQL.Type.LONG) {
			double d = evalDouble(line);
			return Double.isNaN(d) ? Long.MIN_VALUE : (long) d;
		}
		long a = ops[0].evalLong(line);
		long b = ops[1].evalLong(line);
		// A zero divisor would make % throw ArithmeticException, so it becomes null, like a null
		// operand.
		if (Constants.isNullValue(a) || Constants.isNullValue(b) || b == 0) {
			return Long.MIN_VALUE;
		}
		// Adding b moves a negative remainder into range: a = -7, b = 3 gives -1, then 2, then 2 %
		// 3 = 2. With a negative b, the result takes b's sign: 7 and -3 give -2.
		return ((a % b) + b) % b;
	}

	@Override
	public double evalDouble(Line line) {
		if (getType() == SQL.Type.LONG) {
			long l = evalLong(line);
			return Constants.isNullValue(l) ? Double.NaN : l;
		}
		double a = ops[0].evalDouble(line);
		double b = ops[1].evalDouble(line);
		// Double % by zero would already give NaN; the check returns the null value directly.
		if (b == 0) {
			return Double.NaN;
		}
		return ((a % b) + b) % b;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
