/*
 * Base for binary operator nodes in an expression tree that yield a long result and report SQL
 * LONG and field INT types. evalLong checks, once per node, whether the operands form a date
 * comparison. If they do, both operands are evaluated as instants and the instants go to
 * doEvalTimestamp. Otherwise subclasses evaluate the operands in doEvalLong, typically through the
 * handleNull helpers and a lambda. getSource prints the node as a parenthesized infix expression.
 */
package io.lornelix.tree;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;

import java.time.Instant;

public abstract class OpBool extends OpTree {

    /**
     * Cache for isDateComparison, where null means not yet computed; it is never reset, so operand
     * types must be settled before the first evaluation.
     */
    private Boolean isDateComparaison = null;

    @Override
    public SQL.Type getType() {
        return SQL.Type.LONG;
    }

    @Override
    public Field.Type getFieldType() {
        return Field.Type.INT;
    }

    // Cached: true when one operand is a date/timestamp and the other is a date/timestamp or a constant
    protected boolean isDateComparison() {

        if (isDateComparaison != null) {
            return isDateComparaison;
        }

        boolean op1date = op1.getFieldType() == Field.Type.DATE || op1.getFieldType() == Field.Type.TIMESTAMP;
        boolean op2date = op2.getFieldType() == Field.Type.DATE || op2.getFieldType() == Field.Type.TIMESTAMP;

        // For example, a TIMESTAMP column against a constant gives true, while a non-constant INT
        // operand against a DATE gives false.
        if (op1date && (op2date || op2.isConstant())) {
            isDateComparaison = true;
            return isDateComparaison;
        }

        // Same test with the operands swapped, so a constant on the left also qualifies.
        if (op2date && (op1date || op1.isConstant())) {
            isDateComparaison = true;
            return isDateComparaison;
        }
        isDateComparaison = false;
        return isDateComparaison;

    }

    @Override
    public long evalLong(Line line) {
        if (isDateComparison()) {
            Instant l1 = op1.evalTimestamp(line);
            Instant l2 = op2.evalTimestamp(line);
            // Both sides null go to the overridable doNullEquals hook, exactly one null side
            // yields 0, and only two non-null instants reach doEvalTimestamp.
            if (Constants.isNullValue(l2) && Constants.isNullValue(l1)) {
                return doNullEquals();
            } else if (!Constants.isNullValue(l2) && !Constants.isNullValue(l1)) {
                return doEvalTimestamp(l1, l2);
            } else {
                return 0;
            }
        } else {
            return doEvalLong(line);
        }
    }

    /**
     * Default result for a null-versus-null date comparison; subclasses may override it.
     */
    public long doNullEquals() {
        return 0;
    }

    protected abstract long doEvalLong(Line line);

    protected abstract long doEvalTimestamp(Instant l1, Instant l2);

    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        sb.append('(');
        if (op1 != null) {
            op1.getSource(sb, generation);
        }
        sb.append(getName());
        if (op2 != null) {
            op2.getSource(sb, generation);
        }
        sb.append(')');
    }


    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }

    // The handleNull* helpers return Long.MIN_VALUE (null marker) if either operand is null
    protected long handleNullLong(Line line, LongOperatorInterface func) {
        // op2 is not evaluated when op1 is already null.
        long first = op1.evalLong(line);
        if (Constants.isNullValue(first)) {
            return Long.MIN_VALUE;
        }
        long second = op2.evalLong(line);
        if (Constants.isNullValue(second)) {
            return Long.MIN_VALUE;
        }
        return func.apply(first, second);
    }

    protected long handleNullDouble(Line line, DoubleOperatorInterface func) {
        double first = op1.evalDouble(line);
        if (Constants.isNullValue(first)) {
            return Long.MIN_VALUE;
        }
        double second = op2.evalDouble(line);
        if (Constants.isNullValue(second)) {
            return Long.MIN_VALUE;
        }
        return func.apply(first, second);
    }

    protected long handleNullStr(Line line, StrOperatorInterface func) {
        Str first = op1.evalStr(line);
        if (Constants.isNullValue(first)) {
            return Long.MIN_VALUE;
        }
        Str second = op2.evalStr(line);
        if (Constants.isNullValue(second)) {
            return Long.MIN_VALUE;
        }
        return func.apply(first, second);
    }

    /**
     * Each of these three interfaces turns two non-null operand values into the node's long
     * result.
     */
    @FunctionalInterface
    interface DoubleOperatorInterface {
        long apply(double first, double second);
    }

    @FunctionalInterface
    interface LongOperatorInterface {
        long apply(long first, long second);
    }

    @FunctionalInterface
    interface StrOperatorInterface {
        long apply(Str first, Str second);
    }

}
