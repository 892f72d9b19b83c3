package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

import java.util.concurrent.ThreadLocalRandom;

/**
 * A uniform number in [0, 1), new on every line. rand(seed) draws from one sequence seeded by the
 * first value of the seed operand, so a query gets the same numbers each time.
 */
public class Rand extends MathTree {
	private transient volatile java.util.Random seeded;

	@Override
	public boolean isConstant() {
		return false;
	}

	@Override
	public double evalDouble(Line line) {
		if (ops == null || ops.length == 0) {
			return ThreadLocalRandom.current().nextDouble();
		}
		java.util.Random r = seeded;
		if (r == null) {
			synchronized (this) {
				if (seeded == null) {
					seeded = new java.util.Random(ops[0].evalLong(line));
				}
				r = seeded;
			}
		}
		return r.nextDouble();
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
