/*
 * Implements the strict greater-than node of the expression tree, picking a long, double, string
 * or timestamp comparison and returning 1 for true and 0 for false as a long.
 */
package io.lornelix.tree;

import java.time.Instant;
import java.util.List;

/**
 * Test if the first operator is strictly superior to the second.
 */
public class BoolSup extends OpBool {

    @Override
    protected long doEvalTimestamp(Instant l1, Instant l2) {
        // Only whole epoch seconds are compared, so instants at 10.2 s and 10.9 s give 0 here.
        return l1.getEpochSecond() > l2.getEpochSecond() ? 1L : 0L;
    }

    @Override
    public long doEvalLong(Line line) {
        switch (type) {
            case LONG:
                return handleNullLong(line, (a, b) -> a > b ? 1L : 0L);
            case DOUBLE:
                return handleNullDouble(line, (a, b) -> a > b ? 1L : 0L);
            default:
                // Any type other than LONG or DOUBLE uses string ordering, e.g. "b" against "a"
                // gives 1.
                return handleNullStr(line, (a, b) -> a.compareTo(b) > 0 ? 1L : 0L);
        }
    }

    @Override
    public String getName() {
        return ">";
    }

    @Override
    public void getExpressionsOrRef(List<Tree> vleft) {
        vleft.add(this);
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
