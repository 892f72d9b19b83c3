/*
 * Encodes each number or temporal word as a fixed-width big-endian key so that the generic
 * dictionary can store, hash and look it up, and decodes keys back to long, double or text. add
 * and getId both go through encode, so a word and its lookup share one key. Keys sit back to back
 * in buf, so word id starts at byte id times width. Nulls and NaN become null sentinels before
 * encoding, and the getters map them back.
 */
package io.lornelix.collection;

import io.lornelix.ConvertUtils;
import io.lornelix.Dictionary;
import io.lornelix.util.TimestampParser;

import java.time.Instant;
import java.time.LocalDateTime;

/**
 * Dictionary of numbers or temporals (types INT, LONG, FLOAT, DOUBLE, TIMESTAMP, DATE), each
 * word held in a fixed number of bytes, big-endian: 4 for INT and FLOAT, else 8. Temporals are
 * epoch milliseconds. Nulls are the null sentinels of Constants.
 */
public class NumberDico extends GenericDico {

  private final Dictionary.Type type;
  private final int width;

  public NumberDico(Dictionary.Type type) {
    this.type = type;
    this.width = widthOf(type);
    init(MIN_CAPACITY, true);
  }

  private static final int MIN_CAPACITY = 16;

  private static int widthOf(Dictionary.Type type) {
    switch (type) {
      case INT:
      case INT_CD:
      case FLOAT:
        return 4;
      default:
        return 8;
    }
  }

  private boolean isInt() {
    return type == Dictionary.Type.INT || type == Dictionary.Type.INT_CD;
  }

  private boolean isLong() {
    return type == Dictionary.Type.LONG || type == Dictionary.Type.LONG_CD;
  }

  private boolean isFloating() {
    return type == Dictionary.Type.FLOAT || type == Dictionary.Type.DOUBLE || type == Dictionary.Type.DOUBLE_CD;
  }

  private boolean isDate() {
    return type == Dictionary.Type.DATE || type == Dictionary.Type.DATE_CD;
  }

  @Override
  public Dictionary.Type getType() {
    return type;
  }

  // = Encoding ==================================================================================

  private byte[] encode(Object word) {
    long bits;
    if (isFloating()) {
      double d = toDouble(word);
      // A FLOAT word is narrowed to float and stored as 4 bytes of float bits; DOUBLE and
      // DOUBLE_CD use 8 bytes of double bits.
      bits = width == 4 ? Float.floatToIntBits((float) d) : Double.doubleToLongBits(d);
    } else if (isInt() || isLong()) {
      long l = toLong(word);
      // For INT the long null sentinel becomes NULL_INT, and any other value is truncated to int.
      bits = isInt() ? (Constants.isNullValue(l) ? Constants.NULL_INT : (int) l) : l;
    } else {
      bits = toMillis(word);
    }
    byte[] key = new byte[width];
    // Fills from the last byte, shifting 8 bits each time, so the most significant byte comes
    // first: INT 258 gives 00 00 01 02.
    for (int i = width - 1; i >= 0; i--) {
      key[i] = (byte) bits;
      bits >>= 8;
    }
    return key;
  }

  private long readBits(int id) {
    long start = (long) id * width;
    long bits = 0;
    for (int i = 0; i < width; i++) {
      bits = (bits << 8) | (buf.getByte(start + i) & 0xFF);
    }
    // The cast sign-extends 4-byte keys: bytes FF FF FF FE read back as -2, not 4294967294.
    return width == 4 ? (int) bits : bits;
  }

  private static long toLong(Object word) {
    if (word instanceof Number) {
      // longValue would turn NaN into 0, so NaN maps to the null sentinel instead.
      if ((word instanceof Double || word instanceof Float) && Double.isNaN(((Number) word).doubleValue())) {
        return Constants.NULL_LONG;
      }
      return ((Number) word).longValue();
    }
    if (word instanceof Boolean) {
      return (Boolean) word ? 1L : 0L;
    }
    if (word instanceof Instant) {
      return Constants.isNullValue((Instant) word) ? Constants.NULL_LONG : ((Instant) word).toEpochMilli();
    }
    if (Constants.isNullValue(word)) {
      return Constants.NULL_LONG;
    }
    String text = word.toString().trim();
    try {
      return Long.parseLong(text);
    } catch (NumberFormatException e) {
      // Text that is not a plain long goes through double and is truncated, so "3.7" gives 3; text
      // that is not a number throws NumberFormatException.
      double d = Double.parseDouble(text);
      return Double.isNaN(d) ? Constants.NULL_LONG : (long) d;
    }
  }

  private static double toDouble(Object word) {
    if (word instanceof Number) {
      Number n = (Number) word;
      // A Long equal to the long null sentinel maps to the double null sentinel, not to its
      // numeric value.
      return n instanceof Long && Constants.isNullValue(n.longValue()) ? Constants.NULL_DOUBLE : n.doubleValue();
    }
    if (Constants.isNullValue(word)) {
      return Constants.NULL_DOUBLE;
    }
    return Double.parseDouble(word.toString().trim());
  }

  private long toMillis(Object word) {
    if (word instanceof Instant) {
      return Constants.isNullValue((Instant) word) ? Constants.NULL_LONG : ((Instant) word).toEpochMilli();
    }
    if (word instanceof Number) {
      return ((Number) word).longValue();
    }
    if (word instanceof LocalDateTime) {
      // Read in DEFAULT_ZONE, the zone that getStr uses to format it back.
      return ((LocalDateTime) word).atZone(Constants.DEFAULT_ZONE).toInstant().toEpochMilli();
    }
    if (Constants.isNullValue(word)) {
      return Constants.NULL_LONG;
    }
    Instant t = isDate() ? TimestampParser.turnToDate(word.toString().trim())
        : TimestampParser.turnToInstant(word.toString());
    return Constants.isNullValue(t) ? Constants.NULL_LONG : t.toEpochMilli();
  }

  // = Dictionary ================================================================================

  @Override
  public int add(Object word) {
    return doAdd(encode(word));
  }

  @Override
  public Integer getId(Object word) {
    return doGetId(encode(word));
  }

  private void checkId(int id) {
    // Bounds come from the word count, so an id past it fails even if buf holds bytes there.
    if (id < 0 || id >= numberOfElts.get()) {
      throw new ArrayIndexOutOfBoundsException(
          String.format("Get word %d, out of the %d words of dictionary %s", id, numberOfElts.get(), name));
    }
  }

  @Override
  public long getLong(int id) {
    checkId(id);
    long bits = readBits(id);
    if (isFloating()) {
      double d = width == 4 ? Float.intBitsToFloat((int) bits) : Double.longBitsToDouble(bits);
      return Double.isNaN(d) ? Constants.NULL_LONG : (long) d;
    }
    // readBits sign-extends NULL_INT, so it has to be widened to the long sentinel explicitly.
    if (isInt() && bits == Constants.NULL_INT) {
      return Constants.NULL_LONG;
    }
    return bits;
  }

  @Override
  public double getDouble(int id) {
    checkId(id);
    long bits = readBits(id);
    if (isFloating()) {
      return width == 4 ? Float.intBitsToFloat((int) bits) : Double.longBitsToDouble(bits);
    }
    // Goes through getLong so that the INT null is widened before the null check.
    long l = getLong(id);
    return Constants.isNullValue(l) ? Constants.NULL_DOUBLE : l;
  }

  @Override
  public Str getStr(int id) {
    checkId(id);
    if (isFloating()) {
      double d = getDouble(id);
      if (Double.isNaN(d)) {
        return Constants.NULL_STR;
      }
      // FLOAT words print as float, so 0.1f shows as 0.1 rather than the longer double digits.
      return new Str(width == 4 ? Float.toString((float) d) : Double.toString(d));
    }
    long l = getLong(id);
    if (Constants.isNullValue(l)) {
      return Constants.NULL_STR;
    }
    if (isInt() || isLong()) {
      return new Str(Long.toString(l));
    }
    Instant t = ConvertUtils.convertTimestamp(l);
    if (isDate()) {
      return new Str(TimestampParser.formatDate(t));
    }
    LocalDateTime lt = LocalDateTime.ofInstant(t, Constants.DEFAULT_ZONE);
    // Milliseconds are written only when the time has a non-zero nano part.
    return new Str(lt.getNano() == 0 ? TimestampParser.DATETIME_FMT.format(lt)
        : TimestampParser.DATETIME_WITH_MILLIS_FMT.format(lt));
  }

  // = Fixed width keys ==========================================================================

  @Override
  public long addBuf(byte[] key) {
    long start = buf.size;
    buf.add(key);
    return start;
  }

  @Override
  public int hashCode(long keyStart) {
    int result = 1;
    for (int i = 0; i < width; i++) {
      // Hashes exactly width bytes from keyStart, since keys carry no length.
      result = 31 * result + buf.getByte(keyStart + i);
    }
    return result;
  }

  @Override
  public void copy(AbstractDico aDico) {
    // A raw copy only when both dictionaries share the key width and the floating or integer
    // encoding; otherwise each word is added again from its text and encoded anew.
    if (aDico instanceof NumberDico && ((NumberDico) aDico).width == width
        && ((NumberDico) aDico).isFloating() == isFloating()) {
      super.copy(aDico);
    } else {
      CountDistinctIds.copyWords(this, aDico);
    }
  }

  @Override
  public AbstractDico doCopy() {
    NumberDico result = new NumberDico(type);
    result.copy(this);
    return result;
  }
}
