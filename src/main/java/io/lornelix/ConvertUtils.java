package io.lornelix;

import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;

import java.time.Instant;

/**
 * Conversions between the widths of numbers that keep the null sentinels of Constants (the
 * smallest value of each width), and from the text of numbers.
 */
public final class ConvertUtils {

    private ConvertUtils() {}

    public static long byteToLong(byte b) {
        return b == Constants.NULL_BYTE ? Constants.NULL_LONG : b;
    }

    public static byte longToByte(long l) {
        return l == Constants.NULL_LONG ? Constants.NULL_BYTE : (byte) l;
    }

    public static long shortToLong(short s) {
        return s == Constants.NULL_SHORT ? Constants.NULL_LONG : s;
    }

    public static short longToShort(long l) {
        return l == Constants.NULL_LONG ? Constants.NULL_SHORT : (short) l;
    }

    public static long intToLong(int i) {
        return i == Constants.NULL_INT ? Constants.NULL_LONG : i;
    }

    public static int longToInt(long l) {
        return l == Constants.NULL_LONG ? Constants.NULL_INT : (int) l;
    }

    /** Epoch milliseconds as an instant; the null long gives the null instant. */
    public static Instant convertTimestamp(long millis) {
        return millis == Constants.NULL_LONG ? Constants.NULL_INSTANT : Instant.ofEpochMilli(millis);
    }

    public static Str longToStr(long l) {
        return Constants.isNullValue(l) ? Constants.NULL_STR : new Str(Long.toString(l));
    }

    public static Str doubleToStr(double d) {
        return Constants.isNullValue(d) ? Constants.NULL_STR : new Str(Double.toString(d));
    }

    /** The decimal integer written in buf from start up to a zero byte or the end; null long if none. */
    public static long byteArrayToLong(byte[] buf, int start) {
        int end = start;
        while (end < buf.length && buf[end] != 0) {
            end++;
        }
        Long l = byteArrayToLongObject(buf, start, end - start);
        return l == null ? Constants.NULL_LONG : l;
    }

    /** The decimal integer written in the length bytes from start, or null when it is no number or the null long. */
    public static Long byteArrayToLongObject(byte[] buf, int start, int length) {
        int p = start;
        int end = start + length;
        boolean negative = false;
        if (p < end && (buf[p] == '-' || buf[p] == '+')) {
            negative = buf[p] == '-';
            p++;
        }
        if (p == end) {
            return null;
        }
        long value = 0;
        for (; p < end; p++) {
            int digit = buf[p] - '0';
            if (digit < 0 || digit > 9) {
                return null;
            }
            value = value * 10 - digit;
        }
        return value == Constants.NULL_LONG ? null : negative ? value : -value;
    }
}
