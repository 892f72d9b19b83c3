/*
 * Rounds the first argument with Math.round, whose halves go toward positive infinity. It rounds
 * to a whole number, or to the number of decimal places given by the optional second argument, and
 * reports DOUBLE.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

public class Round extends FuncTree {
	@Override
	public SQL.Type getType() {
		return SQL.Type.DOUBLE;
	}

	@Override
	public long evalLong(Line line) {
		return (long) this.evalDouble(line);
	}

	@Override
  public double evalDouble(Line line)
  {
    double val = ops[0].evalDouble(line);
    if (Constants.isNullValue(val)) {
      return val;
    }

    if (ops.length == 1)
      return Math.round(val);

    double precision = Math.pow(10, ops[1].evalLong(line));

    // Scales by a power of ten: with 2 places, 3.14159 times 100 rounds to 314, and dividing gives
    // 3.14.
    return Math.round(val * precision) / precision;
  }

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
