/*
 * Implements the greater-or-equal node of the expression tree, picking a long, double, string or
 * timestamp comparison and returning 1 or 0 as a long. It can be built empty or directly from its
 * two operand trees.
 */
package io.lornelix.tree;

import java.time.Instant;
import java.util.List;

/**
 * Test if the first operator is superior or equal to the second.
 */
public class BoolSupEqual extends OpBool {

    public BoolSupEqual() {
    }
    
    /**
     * op1 is the side tested to be at least op2.
     */
    public BoolSupEqual(Tree op1, Tree op2) {
        this.op1 = op1;
        this.op2 = op2;
    }

    @Override
    protected long doEvalTimestamp(Instant l1, Instant l2) {
        // Fractions of a second are dropped, so 10.2 s and 10.9 s count as equal and give 1
        // whichever side is larger.
        return l1.getEpochSecond() >= l2.getEpochSecond() ? 1L : 0L;
    }
    
    @Override
    public long doEvalLong(Line line) {
        switch (type) {
            case LONG:
                return handleNullLong(line, (a, b) -> a >= b ? 1L : 0L);
            case DOUBLE:
                return handleNullDouble(line, (a, b) -> a >= b ? 1L : 0L);
            default:
                // Equal strings give compareTo 0 and so yield 1.
                return handleNullStr(line, (a, b) -> a.compareTo(b) >= 0L ? 1L : 0L);
        }
    }

    @Override
    public String getName() {
        return ">=";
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
