/*
 * Declares the dictionary contract: words are mapped to int ids through add and getId and read
 * back by id as Str, long, double or Instant. The whole dictionary can also be saved, loaded,
 * copied and sized.
 */
package io.lornelix.collection;

import io.lornelix.ConvertUtils;
import io.lornelix.Dictionary;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Instant;

/**
 * Abstract dictionary. Not specialized for double, String or Str.
 */
public interface AbstractDico extends Cloneable {

  String getName();

  void setName(String name);

  void clear();

  void init();

  int size();

  int add(Object word);

  Str getStr(int id);

  long getLong(int id);

  double getDouble(int id);

  default Instant getTimestamp(int id) {
    // The NULL_LONG sentinel Long.MIN_VALUE maps to Constants.NULL_INSTANT instead of being
    // converted.
    long l = getLong(id);
    if (l == Long.MIN_VALUE) {
      return Constants.NULL_INSTANT;
    }
    return ConvertUtils.convertTimestamp(l);
  }

  Integer getId(Object word);

  long getMemorySize();

  long getTotalElementCount();

  void save(DataOutputStream out) throws IOException;

  AbstractDico load(DataInputStream in) throws IOException;

  AbstractDico doCopy();

  void copy(AbstractDico aDico);

  boolean isModified();

  default Dictionary.Type getType(){
    // Implementations that do not override this report BYTE.
    return Dictionary.Type.BYTE;
  }

}
