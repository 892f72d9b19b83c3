/*
 * Represents a null constant that carries a target field type. Every evaluation and every castTo
 * method returns the null marker of its kind: NULL_STR, Long.MIN_VALUE, NaN, NULL_INSTANT, or
 * false for boolean. Only getFieldType, getType, the generated source and visiting depend on the
 * stored type.
 */
package io.lornelix.tree;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;

import java.time.Instant;

/**
 * This is the representation of a null value, casted to a given type. Its source is generated
 * as CAST(NULL AS type) and it is visited as a cast of a null value.
 */
public class CastedValNull extends Constant {
    /**
     * Never affects the evaluated values, only the reported types and the generated source.
     */
    private final Field.Type type;

    public CastedValNull(Field.Type type) {
        this.type = type;
    }

    @Override
    public Field.Type getFieldType() {
        return type;
    }

    @Override
    public SQL.Type getType() {
        return SQL.getType(type);
    }

    @Override
    public Str evalStr(Line line) {
        return Constants.NULL_STR;
    }

    @Override
    public long evalLong(Line line) {
        // Long results have no null object, so Long.MIN_VALUE is returned as the null marker.
        return Long.MIN_VALUE;
    }

    @Override
    public double evalDouble(Line line) {
        return Double.NaN;
    }

    @Override
    public Instant evalTimestamp(Line line) {
        return Constants.NULL_INSTANT;
    }

    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        sb.append("CAST(NULL AS ");
        // Uses the enum constant name, e.g. type DATE produces CAST(NULL AS DATE).
        sb.append(type.name());
        sb.append(')');
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        // Each visit builds a fresh OpCast over a new ValNull, so the visitor sees a cast node
        // rather than this constant.
        visitor.visit(new OpCast(new ValNull(), type, false));
    }
    
    @Override
    public Str castToString() {
        return Constants.NULL_STR;
    }

    @Override
    public long castToLong() {
        return Long.MIN_VALUE;
    }

    @Override
    public double castToDouble() {
        return Double.NaN;
    }

    @Override
    public Instant castToInstant(boolean isDateTime) {
        return Constants.NULL_INSTANT;
    }

    @Override
    public boolean castToBoolean() {
        // A null cast to boolean yields false.
        return false;
    }
}
