/*
 * Evaluates AND over the long truth values of its operands, where any value other than 0 and the
 * null long counts as true.
 */
package io.lornelix.tree;

import io.lornelix.collection.Constants;

import java.time.Instant;

/**
 * op1 AND op2 in three-valued logic: false wins over null, null over true.
 */
public class BoolAnd extends OpBool {

    @Override
    public String getName() {
        return "AND";
    }

    @Override
    public long evalLong(Line line) {
        long a = op1.evalLong(line);
        // A false op1 returns at once and op2 is not evaluated.
        if (a == 0) {
            return 0;
        }
        long b = op2.evalLong(line);
        if (b == 0) {
            return 0;
        }
        // Reached only when neither side is 0: null AND true gives null, true AND 5 gives 1.
        return Constants.isNullValue(a) || Constants.isNullValue(b) ? Constants.NULL_LONG : 1;
    }

    @Override
    protected long doEvalLong(Line line) {
        return evalLong(line);
    }

    @Override
    protected long doEvalTimestamp(Instant l1, Instant l2) {
        throw new UnsupportedOperationException("Not to be used.");
    }

    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        sb.append('(');
        op1.getSource(sb, generation);
        sb.append(' ').append(getName()).append(' ');
        op2.getSource(sb, generation);
        sb.append(')');
    }
}
