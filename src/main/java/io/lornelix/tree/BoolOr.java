/*
 * Evaluates OR over the long truth values of its operands, where any value other than 0 and the
 * null long counts as true.
 */
package io.lornelix.tree;

import io.lornelix.collection.Constants;

import java.time.Instant;

/**
 * op1 OR op2 in three-valued logic: true wins over null, null over false.
 */
public class BoolOr extends OpBool {

    @Override
    public String getName() {
        return "OR";
    }

    @Override
    public long evalLong(Line line) {
        long a = op1.evalLong(line);
        // A true op1 returns 1 at once and op2 is not evaluated.
        if (a != 0 && !Constants.isNullValue(a)) {
            return 1;
        }
        long b = op2.evalLong(line);
        if (b != 0 && !Constants.isNullValue(b)) {
            return 1;
        }
        // Both sides are false or null here: null OR false gives null, false OR false gives 0.
        return Constants.isNullValue(a) || Constants.isNullValue(b) ? Constants.NULL_LONG : 0;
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
