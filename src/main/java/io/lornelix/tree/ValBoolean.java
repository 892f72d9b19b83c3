/*
 * Holds a fixed boolean and answers every evaluation and cast from it. The constant presents two
 * faces. As a value it is a number: the type is LONG, the numbers are 1 or 0, and the text is "1"
 * or "0". In SQL source it is written TRUE or FALSE. getFieldType still reports BOOLEAN for
 * callers that need the declared kind.
 */
package io.lornelix.tree;

import io.lornelix.Field;
import io.lornelix.collection.Str;

import java.time.Instant;

/**
 * TRUE or FALSE. It evaluates as the number 1 or 0, which is also its string form.
 */
public class ValBoolean extends Constant {
    /**
     * Shared instances, so castToString and evalStr return one of these two objects and never
     * allocate.
     */
    private static final Str ONE = new Str("1");
    private static final Str ZERO = new Str("0");
    private final boolean value;

    public ValBoolean(boolean value) {
        this.value = value;
    }

    /** The SQL boolean literal. */
    public String toBooleanString() {
        return value ? "TRUE" : "FALSE";
    }

    @Override
    public SQL.Type getType() {
        // Reported as LONG so expressions treat it as a number, while getFieldType below keeps
        // BOOLEAN.
        return SQL.Type.LONG;
    }

    @Override
    public Field.Type getFieldType() {
        return Field.Type.BOOLEAN;
    }

    @Override
    public long evalLong(Line line) {
        return value ? 1 : 0;
    }

    @Override
    public double evalDouble(Line line) {
        return value ? 1 : 0;
    }

    @Override
    public Str evalStr(Line line) {
        // Same text as castToString: "1" or "0", not the TRUE/FALSE that getSource writes.
        return castToString();
    }

    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        sb.append(toBooleanString());
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests only on the wrapped value, and hashCode uses that value too, so the two
        // stay consistent.
        return o instanceof ValBoolean && ((ValBoolean) o).value == value;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(value);
    }

    @Override
    public Str castToString() {
        return value ? ONE : ZERO;
    }

    @Override
    public long castToLong() {
        return value ? 1 : 0;
    }

    @Override
    public double castToDouble() {
        return value ? 1 : 0;
    }

    @Override
    public Instant castToInstant(boolean isDateTime) {
        // True becomes one millisecond after the epoch; false becomes the epoch itself.
        return Instant.ofEpochMilli(castToLong());
    }

    @Override
    public boolean castToBoolean() {
        return value;
    }
}
