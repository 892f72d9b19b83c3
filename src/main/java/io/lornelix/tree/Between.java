/*
 * Evaluates a three-operand range test as 1, 0 or the null long, choosing one of four comparison
 * paths: epoch seconds for dates, else long, double or Str as getComparisonType decides. evalLong
 * tries the date path first and hands every other case to doEvalLong; on each path all three
 * operands are evaluated before any null check.
 */
package io.lornelix.tree;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;

import java.time.Instant;

/**
 * op1 BETWEEN op2 AND op3, bounds included; a null operand gives null. Dates compare by whole
 * seconds, like the other comparisons.
 */
public class Between extends OpBool {

    @Override
    public String getName() {
        return "BETWEEN";
    }

    private static boolean isDate(Tree t) {
        Field.Type ft = t.getFieldType();
        return ft == Field.Type.DATE || ft == Field.Type.TIMESTAMP;
    }

    @Override
    public long evalLong(Line line) {
        // A constant left side takes its kind from the lower bound, so a string literal tested
        // against a date column still compares as dates.
        if (isDate(op1) || (op1.isConstant() && isDate(op2))) {
            Instant v = op1.evalTimestamp(line);
            Instant lo = op2.evalTimestamp(line);
            Instant hi = op3.evalTimestamp(line);
            if (Constants.isNullValue(v) || Constants.isNullValue(lo) || Constants.isNullValue(hi)) {
                return Constants.NULL_LONG;
            }
            long s = v.getEpochSecond();
            // Sub-second parts are dropped: with bounds at whole seconds 10 and 20, an instant at
            // 20.7 s has second 20 and counts as inside.
            return s >= lo.getEpochSecond() && s <= hi.getEpochSecond() ? 1 : 0;
        }
        return doEvalLong(line);
    }

    @Override
    protected long doEvalLong(Line line) {
        switch (getComparisonType()) {
            case LONG: {
                long v = op1.evalLong(line);
                long lo = op2.evalLong(line);
                long hi = op3.evalLong(line);
                if (Constants.isNullValue(v) || Constants.isNullValue(lo) || Constants.isNullValue(hi)) {
                    return Constants.NULL_LONG;
                }
                return v >= lo && v <= hi ? 1 : 0;
            }
            case DOUBLE: {
                double v = op1.evalDouble(line);
                double lo = op2.evalDouble(line);
                double hi = op3.evalDouble(line);
                if (Constants.isNullValue(v) || Constants.isNullValue(lo) || Constants.isNullValue(hi)) {
                    return Constants.NULL_LONG;
                }
                return v >= lo && v <= hi ? 1 : 0;
            }
            // Every type other than LONG and DOUBLE compares as Str, by Str.compareTo against both
            // bounds.
            default: {
                Str v = op1.evalStr(line);
                Str lo = op2.evalStr(line);
                Str hi = op3.evalStr(line);
                if (Constants.isNullValue(v) || Constants.isNullValue(lo) || Constants.isNullValue(hi)) {
                    return Constants.NULL_LONG;
                }
                return v.compareTo(lo) >= 0 && v.compareTo(hi) <= 0 ? 1 : 0;
            }
        }
    }

    private SQL.Type getComparisonType() {
        // A LONG value with a DOUBLE bound compares as doubles: 5 BETWEEN 1 AND 7.5 tests 5.0 <=
        // 7.5 and gives 1; a set type field replaces op1's type before this check.
        SQL.Type t = type != null ? type : op1.getType();
        if (t == SQL.Type.LONG && (op2.getType() == SQL.Type.DOUBLE || op3.getType() == SQL.Type.DOUBLE)) {
            return SQL.Type.DOUBLE;
        }
        return t;
    }

    @Override
    protected long doEvalTimestamp(Instant l1, Instant l2) {
        // evalLong handles dates itself; this hook throws if called.
        throw new UnsupportedOperationException("Not to be used.");
    }

    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        sb.append('(');
        op1.getSource(sb, generation);
        sb.append(" BETWEEN ");
        op2.getSource(sb, generation);
        sb.append(" AND ");
        op3.getSource(sb, generation);
        sb.append(')');
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
