/*
 * Holds one numeric literal of an expression tree and answers every evaluation and cast from that
 * stored value, ignoring the row passed in. The SQL type is fixed at construction. setNumber
 * rebuilds the cached text form, so evalStr, castToString and getSource all print the same string.
 * Long.MIN_VALUE and NaN act as null markers and are printed as the shared null string when
 * Constants.isNullValue recognises them.
 */
package io.lornelix.tree;

import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;

import java.time.Instant;
import java.util.Objects;

/**
 * ValNum represents a numeric constant (@Constant) in SQL
 */
public class ValNum extends Constant {
    public static final long NULL_LONG = Long.MIN_VALUE;
    public static final double NULL_DOUBLE = Double.NaN;
    public static final ValNum ONE = new ValNum(1);
    Number number;
    private final SQL.Type type;
    private Str str;

    public ValNum(Number n) {
        // Only an Integer argument yields LONG; a Long such as 5L becomes DOUBLE and is later
        // printed as "5.0".
        this.type = (n instanceof Integer ? SQL.Type.LONG : SQL.Type.DOUBLE);
        setNumber(n);
    }

    public ValNum(Number n, SQL.Type type) {
        this.type = type;
        setNumber(n);
    }

    public Number getNumber() {
        return number;
    }

    public boolean isBoolean() {
        return false;
    }

    /**
     * Relies on type already being set, because the cached text depends on it; under LONG a Double
     * 2.7 is truncated by longValue and cached as "2".
     */
    public void setNumber(Number number) {
    	this.number = number;
    	if (type == SQL.Type.LONG) {
    		long l = number.longValue();
    		str = Constants.isNullValue(l) ? Constants.NULL_STR : new Str(Long.toString(l));
    	} else {
    		double d = number.doubleValue();
    		str = Constants.isNullValue(d) ? Constants.NULL_STR : new Str(Double.toString(d));
    	}
    }

    @Override
    public SQL.Type getType() {
        return type;
    }

    @Override
    public long evalLong(Line line) {
        return number.longValue();
    }

    @Override
    public double evalDouble(Line line) {
        return number.doubleValue();
    }

    @Override
    public Str evalStr(Line line) {
        return str;
    }

    @Override
    public Instant evalTimestamp(Line line) {
        return castToInstant(true);
    }

    @Override
    public void getSource(StringBuilder sb, Tree.SourceGeneration generation) {
        sb.append(str);
    }
    
    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ValNum valNum = (ValNum) o;

        // Compares only the boxed numbers, so Integer 1 and Long 1 are not equal, and the declared
        // type plays no part.
        return number.equals(valNum.number);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(number);
    }

    @Override
    public Str castToString() {
        return str;
    }

    @Override
    public long castToLong() {
        return number.longValue();
    }

    @Override
    public double castToDouble() {
        return number.doubleValue();
    }

    @Override
    public Instant castToInstant(boolean isDateTime) {
        // Reads the value as milliseconds since the epoch, so 1000 gives the epoch plus one
        // second; the isDateTime flag is not used.
        return Instant.ofEpochMilli(number.longValue());
    }

    @Override
    public boolean castToBoolean() {
        return number.longValue() != 0;
    }
}
