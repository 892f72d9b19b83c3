/*
 * Holds the sentinel values that stand for null in each primitive column type, along with the
 * default locale and the UTC zone. isNullValue decides by type: Java null, the NullValue
 * singleton, the minimum value of an integer type, NaN, Instant.MIN, or a NULL string.
 * getNativeNull picks the sentinel for a Field from its declared type.
 */
package io.lornelix.collection;

import io.lornelix.Field;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Locale;

public class Constants {

  /**
   * Captured once when the class loads, so later changes to the JVM default locale are not seen
   * here.
   */
  public static final Locale DEFAULT_LOCALE = Locale.getDefault();
  public static final ZoneId DEFAULT_ZONE = ZoneId.of("UTC");
  public static final ZoneOffset DEFAULT_ZONE_OFFSET = ZoneOffset.UTC;

  public static final Object NULL_VALUE = NullValue.INSTANCE;
  /**
   * This Java literal is the two characters backslash and N.
   */
  public static final String LEGACY_CR = "\\N";

  public static final String EMPTY_STRING = "";
  public static final String NULL_STRING = "NULL";
  public static final Str NULL_STR = new Str(NULL_STRING);
  public static final byte[] NULL_BYTES = NULL_STRING.getBytes(StandardCharsets.UTF_8);
  public static final byte NULL_BYTE = Byte.MIN_VALUE;
  public static final short NULL_SHORT = Short.MIN_VALUE;
  public static final int NULL_INT = Integer.MIN_VALUE;
  public static final long NULL_LONG = Long.MIN_VALUE;
  public static final double NULL_DOUBLE = Double.NaN;
  public static final float NULL_FLOAT = Float.NaN;
  public static final Instant NULL_INSTANT = Instant.MIN;

  public static final Double DOUBLE_ZERO = 0.0;
  public static final Double DOUBLE_ONE = 1.0;
  public static final Double DOUBLE_NAN = Double.NaN;

  private Constants() {
  }

  public static boolean isNullValue(Object s) {
    // Checks for Java null and identity with the NULL_VALUE singleton first, then dispatches on
    // the boxed type; a value of any other type is never treated as null.
    if (s == null || s == Constants.NULL_VALUE) {
      return true;
    } else if (s instanceof Byte) {
      return Constants.NULL_BYTE == (Byte) s;
    } else if (s instanceof Short) {
      return Constants.NULL_SHORT == (Short) s;
    } else if (s instanceof Integer) {
      return Constants.NULL_INT == (Integer) s;
    } else if (s instanceof Long) {
      return Constants.NULL_LONG == (Long) s;
    } else if (s instanceof Float) {
      // There is no float overload, so the float widens to double and the test becomes a NaN
      // check.
      return Constants.isNullValue((float) (Float) s);
    } else if (s instanceof Double) {
      return Constants.isNullValue((double) (Double) s);
    } else if (s instanceof Str) {
      return Constants.isNullValue((Str) s);
    } else if (s instanceof String) {
      return Constants.isNullValue((String) s);
    } else if (s instanceof Instant) {
      return Constants.isNullValue((Instant) s);
    }
    return false;
  }

  public static boolean isNullValue(Instant v) {
    return NULL_INSTANT.equals(v);
  }

  public static boolean isNullValue(int v) {
    return Constants.NULL_INT == v;
  }

  public static boolean isNullValue(long v) {
    return Constants.NULL_LONG == v;
  }

  public static boolean isNullValue(double v) {
    return Double.isNaN(v);
  }

  public static boolean isNullValue(Str s) {
    // Compares content as well, so any Str equal to "NULL" counts, not only the NULL_STR instance.
    return s == null || s == Constants.NULL_STR || s.equals(Constants.NULL_STR);
  }

  public static boolean isNullValue(String s) {
    // The identity check is a shortcut; nullString also accepts "\N" and "NULL" in any letter
    // case, such as "null".
    return s == null || s == Constants.NULL_STRING || nullString(s);
  }

  private static boolean nullString(String s) {
    return LEGACY_CR.equals(s)
        || s.equalsIgnoreCase(NULL_STRING);
  }

  public static Object getNativeNull(Field f) {
    switch (f.getType()) {
      case TINYINT:
      // BOOLEAN shares the TINYINT byte sentinel.
      case BOOLEAN:
        return Constants.NULL_BYTE;
      case SMALLINT:
        return Constants.NULL_SHORT;
      case INT:
        return Constants.NULL_INT;
      case FLOAT:
        return Constants.NULL_FLOAT;
      case BIGINT:
        return Constants.NULL_LONG;
      case DOUBLE:
        return Constants.NULL_DOUBLE;
      case STRING:
      case TIMESTAMP:
      case DATE:
      default:
        // Types without a numeric sentinel, including timestamps and dates, fall back to the
        // "NULL" string.
        return Constants.NULL_STRING;
    }
  }

  @SuppressWarnings("serial")
  private static final class NullValue implements Serializable {

    private static final NullValue INSTANCE = new NullValue();

    /**
     * Deserialization returns the shared INSTANCE, so identity checks against NULL_VALUE still
     * hold for values read back from a stream.
     */
    private Object readResolve() throws ObjectStreamException {
      // Instead of the object we're on,
      // return the class variable INSTANCE.
      return INSTANCE;
    }

    /**
     * String representation of NullValue.INSTANCE.
     */
    @Override
    public String toString() {
      return "NULL";
    }

    private static final long serialVersionUID = -7417911350959360988L;
  }
}
