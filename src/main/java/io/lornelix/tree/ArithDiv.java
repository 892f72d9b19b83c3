package io.lornelix.tree;

import io.lornelix.collection.Constants;

/**
 * Division, always on doubles; a zero divisor gives null. AVG(x) is parsed into
 * CAST(SUM(x) AS DOUBLE) / COUNT(x), flagged as an average.
 */
public class ArithDiv extends Arith {
    private boolean average;

    public ArithDiv() {
    }

    public ArithDiv(Tree op1, Tree op2, boolean average) {
        this.op1 = op1;
        this.op2 = op2;
        this.average = average;
    }

    public boolean isAverage() {
        return average;
    }

    /** An average is an aggregate; another division is not, whatever its operands (HiveConverter sends an aggregate division as AVG). */
    @Override
    public boolean isAggregate() {
        return average;
    }

    @Override
    public String getName() {
        return "/";
    }

    @Override
    public SQL.Type getType() {
        return type != null ? type : SQL.Type.DOUBLE;
    }

    @Override
    protected long apply(long a, long b) {
        return b == 0 ? Constants.NULL_LONG : a / b;
    }

    @Override
    protected double apply(double a, double b) {
        return b == 0 ? Constants.NULL_DOUBLE : a / b;
    }

    /** An average is written AVG(x). */
    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        if (average && op2 instanceof AggregateOp && ((AggregateOp) op2).op1 != null) {
            sb.append("AVG(");
            ((AggregateOp) op2).op1.getSource(sb, generation);
            sb.append(')');
            return;
        }
        super.getSource(sb, generation);
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
