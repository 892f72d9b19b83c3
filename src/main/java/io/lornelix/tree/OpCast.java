/*
 * Evaluates CAST(op1 AS castType) for one row of a Line, with one method per result kind. Each
 * method picks a path from the target type and from the type of op1, and several lean on each
 * other: evalDouble uses evalLong for non-floating targets, and temporal targets in evalLong and
 * evalStr go through evalTimestamp. The null sentinels of Constants pass through every path
 * unchanged. Constant operands never reach these methods, because createCast folds them.
 */
package io.lornelix.tree;

import io.lornelix.ConvertUtils;
import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.util.TimestampParser;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * CAST(op1 AS type). An implicit cast is one the parser added: it is not written out in the SQL
 * sent to other databases.
 */
public class OpCast extends OpTree {
    private final Field.Type castType;
    private final boolean implicit;

    /**
     * Setting type from castType makes the inherited OpTree logic report the target type rather
     * than the type of op1.
     */
    public OpCast(Tree op, Field.Type castType, boolean implicit) {
        this.op1 = op;
        this.castType = castType;
        this.implicit = implicit;
        this.type = SQL.getType(castType);
    }

    /**
     * The cast of t; a constant is folded into a constant of the target type.
     */
    public static Tree createCast(Tree t, Field.Type type, boolean implicit) {
        if (t instanceof Constant) {
            return Constant.cast((Constant) t, type);
        }
        return new OpCast(t, type, implicit);
    }

    /** A boolean expression as a number (1, 0), for databases that cannot add up booleans. */
    public static OpCast toBoolean(Tree t) {
        return new OpCast(t, Field.Type.INT, false);
    }

    /** The type cast from. */
    public Field.Type getFieldTypeIn() {
        return op1.getFieldType();
    }

    public boolean isImplicit() {
        return implicit;
    }

    @Override
    public String getName() {
        return "CAST";
    }

    @Override
    public SQL.Type getType() {
        return SQL.getType(castType);
    }

    @Override
    public Field.Type getFieldType() {
        return castType;
    }

    /**
     * Tested on the field type, because SQL.getType does not tell a date from other values.
     */
    private boolean fromTemporal() {
        Field.Type ft = op1.getFieldType();
        return ft == Field.Type.TIMESTAMP || ft == Field.Type.DATE;
    }

    /**
     * Narrows with a Java cast, so values wrap rather than clamp: 300 to TINYINT gives (byte) 300
     * = 44. For BOOLEAN, any nonzero value becomes 1. The null sentinel is returned before
     * narrowing, so it keeps its value.
     */
    private static long limit(long l, Field.Type t) {
        if (Constants.isNullValue(l)) {
            return l;
        }
        switch (t) {
            case TINYINT:
                return (byte) l;
            case SMALLINT:
                return (short) l;
            case INT:
                return (int) l;
            case BOOLEAN:
                return l != 0 ? 1 : 0;
            default:
                return l;
        }
    }

    @Override
    public long evalLong(Line line) {
        switch (castType) {
            case TIMESTAMP:
            case DATE: {
                Instant t = evalTimestamp(line);
                return Constants.isNullValue(t) ? Constants.NULL_LONG : t.toEpochMilli();
            }
            case FLOAT:
            case DOUBLE: {
                double d = evalDouble(line);
                return Constants.isNullValue(d) ? Constants.NULL_LONG : (long) d;
            }
            case STRING:
                return parseLong(evalStr(line));
            default:
                break;
        }
        long l;
        if (op1.getType() == SQL.Type.LONG) {
            l = op1.evalLong(line);
        } else if (op1.getType() == SQL.Type.DOUBLE) {
            double d = op1.evalDouble(line);
            l = Constants.isNullValue(d) ? Constants.NULL_LONG : (long) d;
        } else if (fromTemporal()) {
            Instant t = op1.evalTimestamp(line);
            l = Constants.isNullValue(t) ? Constants.NULL_LONG : t.toEpochMilli();
        } else {
            l = parseLong(op1.evalStr(line));
        }
        return limit(l, castType);
    }

    @Override
    public double evalDouble(Line line) {
        // Non-floating targets go through evalLong so that narrowing applies: CAST(3.7 AS INT)
        // read as a double is 3.0, not 3.7.
        if (castType != Field.Type.DOUBLE && castType != Field.Type.FLOAT) {
            long l = evalLong(line);
            return Constants.isNullValue(l) ? Constants.NULL_DOUBLE : l;
        }
        double d;
        // Text is parsed, but a temporal operand is read with evalDouble even when its SQL type is
        // STRING.
        if (op1.getType() == SQL.Type.STRING && !fromTemporal()) {
            d = parseDouble(op1.evalStr(line));
        } else {
            d = op1.evalDouble(line);
        }
        // A FLOAT target rounds to float precision, while the null sentinel keeps its double
        // value.
        return castType == Field.Type.FLOAT && !Constants.isNullValue(d) ? (float) d : d;
    }

    @Override
    public Str evalStr(Line line) {
        // Dates and timestamps are formatted by TimestampParser, DATE without a time part.
        switch (castType) {
            case TIMESTAMP:
            case DATE: {
                Instant t = evalTimestamp(line);
                if (Constants.isNullValue(t)) {
                    return Constants.NULL_STR;
                }
                return new Str(castType == Field.Type.DATE ? TimestampParser.formatDate(t) : TimestampParser.formatDateTime(t));
            }
            case STRING:
                // A boolean operand is written as the words "true" or "false", not as 1 or 0.
                if (op1.getFieldType() == Field.Type.BOOLEAN) {
                    long l = op1.evalLong(line);
                    return Constants.isNullValue(l) ? Constants.NULL_STR : new Str(l != 0 ? "true" : "false");
                }
                return op1.evalStr(line);
            case FLOAT:
            case DOUBLE:
                return ConvertUtils.doubleToStr(evalDouble(line));
            default:
                return ConvertUtils.longToStr(evalLong(line));
        }
    }

    @Override
    public Instant evalTimestamp(Line line) {
        Instant t;
        if (fromTemporal()) {
            t = op1.evalTimestamp(line);
        } else if (op1.getType() == SQL.Type.STRING) {
            Str s = op1.evalStr(line);
            if (Constants.isNullValue(s)) {
                return Constants.NULL_INSTANT;
            }
            // Text that does not parse as a timestamp gives null rather than an exception.
            try {
                t = TimestampParser.turnToInstant(s.toString());
            } catch (Exception e) {
                return Constants.NULL_INSTANT;
            }
        } else {
            t = ConvertUtils.convertTimestamp(op1.evalLong(line));
        }
        // A DATE target drops the time of day by truncating the value to whole days.
        if (castType == Field.Type.DATE && !Constants.isNullValue(t)) {
            t = TimestampParser.truncatedTo(t, ChronoUnit.DAYS);
        }
        return t;
    }

    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        // Writes the enum name of the target type, even for an implicit cast.
        sb.append("CAST(");
        op1.getSource(sb, generation);
        sb.append(" AS ").append(castType.name()).append(')');
    }

    @Override
    public void implicitCast() {
        op1.implicitCast();
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
