/*
 * Stands for the NULL literal and holds no state. Each evaluation and cast returns the shared null
 * constant of the kind asked for from Constants. In source it is written back as NULL.
 */
package io.lornelix.tree;

import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;

import java.time.Instant;

/**
 * The NULL literal: every evaluation gives the null value of its type.
 */
public class ValNull extends Constant {

    @Override
    public SQL.Type getType() {
        // Reported as STRING; numeric callers still get NULL_LONG or NULL_DOUBLE from the eval
        // methods.
        return SQL.Type.STRING;
    }

    @Override
    public long evalLong(Line line) {
        return Constants.NULL_LONG;
    }

    @Override
    public double evalDouble(Line line) {
        return Constants.NULL_DOUBLE;
    }

    @Override
    public Str evalStr(Line line) {
        return Constants.NULL_STR;
    }

    @Override
    public Instant evalTimestamp(Line line) {
        // The same shared null instant that Values puts in an unset column.
        return Constants.NULL_INSTANT;
    }

    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        sb.append("NULL");
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public Str castToString() {
        return Constants.NULL_STR;
    }

    @Override
    public long castToLong() {
        return Constants.NULL_LONG;
    }

    @Override
    public double castToDouble() {
        return Constants.NULL_DOUBLE;
    }

    @Override
    public Instant castToInstant(boolean isDateTime) {
        return Constants.NULL_INSTANT;
    }

    @Override
    public boolean castToBoolean() {
        // NULL counts as false as a condition, as does ValInstant's cast of a null instant.
        return false;
    }
}
