package io.lornelix.tree;

import io.lornelix.ConvertUtils;
import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.util.TimestampParser;

import java.time.Instant;
import java.util.Arrays;

/**
 * The measures of the current line, by column id. Each column is kept in the array of its type:
 * longs for integers and booleans, doubles for FLOAT and DOUBLE, instants for TIMESTAMP and
 * DATE, strings for STRING. A column not set reads as null.
 */
public class Values {
    private final long[] longs;
    private final double[] doubles;
    private final Str[] strs;
    private final Instant[] instants;

    public Values(int size) {
        longs = new long[size];
        doubles = new double[size];
        strs = new Str[size];
        instants = new Instant[size];
        clear();
    }

    public int size() {
        return longs.length;
    }

    /** Every column back to null. */
    public void clear() {
        Arrays.fill(longs, Constants.NULL_LONG);
        Arrays.fill(doubles, Constants.NULL_DOUBLE);
        Arrays.fill(strs, Constants.NULL_STR);
        Arrays.fill(instants, Constants.NULL_INSTANT);
    }

    public void setLong(int col, long value) {
        longs[col] = value;
    }

    public void setDouble(int col, double value) {
        doubles[col] = value;
    }

    public void setStr(int col, Str value) {
        strs[col] = value == null ? Constants.NULL_STR : value;
    }

    public void setInstant(int col, Instant value) {
        instants[col] = value == null ? Constants.NULL_INSTANT : value;
    }

    public long getLong(int col) {
        return longs[col];
    }

    public double getDouble(int col) {
        return doubles[col];
    }

    public Instant getInstant(int col) {
        return instants[col];
    }

    /** The column as text, read from the array of its type. */
    public Str getStr(int col, Field.Type type) {
        switch (type) {
            case FLOAT:
            case DOUBLE:
                return ConvertUtils.doubleToStr(doubles[col]);
            case TIMESTAMP:
                return Constants.isNullValue(instants[col]) ? Constants.NULL_STR : new Str(TimestampParser.formatDateTime(instants[col]));
            case DATE:
                return Constants.isNullValue(instants[col]) ? Constants.NULL_STR : new Str(TimestampParser.formatDate(instants[col]));
            case STRING:
                return strs[col];
            default:
                return ConvertUtils.longToStr(longs[col]);
        }
    }
}
