/*
 * Base of the binary arithmetic nodes: subclasses give only the operator name and the long and
 * double apply methods, while this class picks the evaluation type, checks both operands for null
 * and writes the parenthesised source. evalLong and evalDouble forward to each other, and getType
 * decides which of them does the work, so they never loop.
 */
package io.lornelix.tree;

import io.lornelix.collection.Constants;

/**
 * Arithmetic operator. It works on longs when both operands are longs, else on doubles; a null
 * operand gives null.
 */
public abstract class Arith extends OpTree {

    protected abstract long apply(long a, long b);

    protected abstract double apply(double a, double b);

    @Override
    public SQL.Type getType() {
        if (type != null) {
            return type;
        }
        // A missing operand or one non-LONG side makes the expression DOUBLE: 2 + 3 is LONG, 2 +
        // 1.5 is DOUBLE; a set type field wins over both.
        if (op1 != null && op2 != null && op1.getType() == SQL.Type.LONG && op2.getType() == SQL.Type.LONG) {
            return SQL.Type.LONG;
        }
        return SQL.Type.DOUBLE;
    }

    @Override
    public long evalLong(Line line) {
        if (getType() != SQL.Type.LONG) {
            double d = evalDouble(line);
            // The cast cuts the double toward zero, so 7.9 gives 7 and -7.9 gives -7.
            return Constants.isNullValue(d) ? Constants.NULL_LONG : (long) d;
        }
        long a = op1.evalLong(line);
        if (Constants.isNullValue(a)) {
            return Constants.NULL_LONG;
        }
        // op2 is evaluated only once op1 is known not to be null.
        long b = op2.evalLong(line);
        if (Constants.isNullValue(b)) {
            return Constants.NULL_LONG;
        }
        return apply(a, b);
    }

    @Override
    public double evalDouble(Line line) {
        if (getType() == SQL.Type.LONG) {
            long l = evalLong(line);
            return Constants.isNullValue(l) ? Constants.NULL_DOUBLE : l;
        }
        double a = op1.evalDouble(line);
        if (Constants.isNullValue(a)) {
            return Constants.NULL_DOUBLE;
        }
        double b = op2.evalDouble(line);
        if (Constants.isNullValue(b)) {
            return Constants.NULL_DOUBLE;
        }
        return apply(a, b);
    }

    /** Writes (op1+op2). */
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
}
