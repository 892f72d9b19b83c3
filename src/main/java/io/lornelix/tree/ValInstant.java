/*
 * Wraps a fixed Instant with a flag that chooses between timestamp and date. The constructor
 * formats its text once, and evaluations and casts are then answered from either the instant or
 * that text. A null-valued instant, as judged by Constants.isNullValue, gives the null text, the
 * null numbers and a bare NULL in source. The numeric forms are epoch milliseconds.
 */
package io.lornelix.tree;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.util.TimestampParser;

import java.time.Instant;
import java.util.Objects;

/**
 * A timestamp or date constant. Its string form is yyyy-MM-dd HH:mm:ss, or yyyy-MM-dd for a date.
 */
public class ValInstant extends Constant {
    private final Instant instant;
    private final boolean isDateTime;
    /**
     * Built once in the constructor, so evalStr and castToString return the same object on each
     * call.
     */
    private final Str str;

    public ValInstant(Instant instant, boolean isDateTime) {
        this.instant = instant;
        this.isDateTime = isDateTime;
        // The null check comes first so the formatters never receive the null instant.
        if (Constants.isNullValue(instant)) {
            str = Constants.NULL_STR;
        } else {
            str = new Str(isDateTime ? TimestampParser.formatDateTime(instant) : TimestampParser.formatDate(instant));
        }
    }

    @Override
    public SQL.Type getType() {
        // Reported as STRING, while getFieldType carries TIMESTAMP or DATE from isDateTime.
        return SQL.Type.STRING;
    }

    @Override
    public Field.Type getFieldType() {
        return isDateTime ? Field.Type.TIMESTAMP : Field.Type.DATE;
    }

    @Override
    public long evalLong(Line line) {
        return castToLong();
    }

    @Override
    public double evalDouble(Line line) {
        return castToDouble();
    }

    @Override
    public Str evalStr(Line line) {
        return str;
    }

    @Override
    public Instant evalTimestamp(Line line) {
        return instant;
    }

    /** Written CAST('...' AS TIMESTAMP), which parses back into the same constant. */
    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        // The null instant is written as the NULL keyword rather than as a cast of the null text.
        if (Constants.isNullValue(instant)) {
            sb.append("NULL");
            return;
        }
        // The type name comes from getFieldType; with isDateTime false the output reads
        // CAST('<str>' AS DATE).
        sb.append("CAST('").append(str).append("' AS ").append(getFieldType().name()).append(')');
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ValInstant)) {
            return false;
        }
        ValInstant v = (ValInstant) o;
        // isDateTime is compared too, so a date and a timestamp at the same instant are not equal;
        // hashCode hashes the same two fields.
        return isDateTime == v.isDateTime && Objects.equals(instant, v.instant);
    }

    @Override
    public int hashCode() {
        return Objects.hash(instant, isDateTime);
    }

    @Override
    public Str castToString() {
        return str;
    }

    @Override
    public long castToLong() {
        // Epoch milliseconds, or NULL_LONG when the instant is the null value.
        return Constants.isNullValue(instant) ? Constants.NULL_LONG : instant.toEpochMilli();
    }

    @Override
    public double castToDouble() {
        return Constants.isNullValue(instant) ? Constants.NULL_DOUBLE : instant.toEpochMilli();
    }

    @Override
    public Instant castToInstant(boolean isDateTime) {
        // The isDateTime argument is ignored; the stored instant is returned unchanged.
        return instant;
    }

    @Override
    public boolean castToBoolean() {
        // True exactly when the instant is not the null value.
        return !Constants.isNullValue(instant);
    }
}
