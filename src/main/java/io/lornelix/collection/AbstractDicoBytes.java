package io.lornelix.collection;

import io.lornelix.util.TimestampParser;

import java.nio.charset.StandardCharsets;
import java.time.Instant;

/**
 * Dictionary of words kept as UTF-8 bytes. Any value is added through its text; numbers and
 * temporals are read back by parsing the text, "NULL" reading as the null of each type.
 */
public interface AbstractDicoBytes extends AbstractDico {

  int addBytes(byte[] word);

  Integer getId(byte[] word);

  static byte[] toBytes(Object word) {
    if (word instanceof byte[]) {
      return (byte[]) word;
    }
    if (word instanceof Str) {
      return ((Str) word).getBytes();
    }
    if (word == null || word == Constants.NULL_VALUE) {
      return Constants.NULL_BYTES;
    }
    return word.toString().getBytes(StandardCharsets.UTF_8);
  }

  @Override
  default int add(Object word) {
    return addBytes(toBytes(word));
  }

  @Override
  default Integer getId(Object word) {
    return getId(toBytes(word));
  }

  @Override
  default long getLong(int id) {
    Str s = getStr(id);
    if (Constants.isNullValue(s)) {
      return Constants.NULL_LONG;
    }
    String text = s.toString().trim();
    try {
      return Long.parseLong(text);
    } catch (NumberFormatException e) {
      try {
        return (long) Double.parseDouble(text);
      } catch (NumberFormatException e2) {
        return Constants.NULL_LONG;
      }
    }
  }

  @Override
  default double getDouble(int id) {
    Str s = getStr(id);
    if (Constants.isNullValue(s)) {
      return Constants.NULL_DOUBLE;
    }
    try {
      return Double.parseDouble(s.toString().trim());
    } catch (NumberFormatException e) {
      return Constants.NULL_DOUBLE;
    }
  }

  /** Temporals kept as text (the legacy layout) are parsed back. */
  @Override
  default Instant getTimestamp(int id) {
    Str s = getStr(id);
    if (Constants.isNullValue(s)) {
      return Constants.NULL_INSTANT;
    }
    return TimestampParser.turnToInstant(s.toString());
  }
}
