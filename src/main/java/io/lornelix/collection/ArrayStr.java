/*
 * Growable array of byte[] rows with an explicit size counter that grows the same way as
 * ArrayPooledByteArray. getMemorySize either measures everything through Memory or takes a
 * caller-supplied total for the rows.
 */
package io.lornelix.collection;

import io.lornelix.memory.Memory;
import io.lornelix.memory.Sizable;


import java.util.Arrays;

public class ArrayStr implements Sizable {

  public byte[][] get;
  public int size;

  public ArrayStr init(int bufsize) {
    if (bufsize > 0) {
      get = new byte[bufsize][];
    }
    return this;
  }

  public void clear() {
    if (get != null) {
      // Drops the row references but keeps the outer array allocated.
      // ArrayPooledByteArray.clear also nulls references.
      Arrays.fill(get, null);
    }
    size = 0;
  }

  public static void clear(ArrayStr[] array) {
    for (ArrayStr elt : array) {
      if (elt != null) {
        elt.clear();
      }
    }
  }

  public void add(byte[] val) {
    if (get == null) {
      get = new byte[0][];
    }

    if (get.length == 0) {
      get = new byte[1][];
    }

    // Growth copies all old slots into an array sized by ArrayByte.getCapacity, so existing rows
    // keep their indexes.
    if (size >= get.length) {
      int newSize = ArrayByte.getCapacity(size, 8);
      byte[][] ndata = new byte[newSize][];
      System.arraycopy(get, 0, ndata, 0, get.length);
      get = ndata;
    }
    get[size++] = val;
  }

  @Override
  public ArrayStr clone() {
    ArrayStr c = new ArrayStr();
    if (get != null) {
      // The clone shares the row arrays with the original; only the outer array is copied.
      c.get = get.clone();
    }
    c.size = size;
    return c;
  }

  @Override
  public long getMemorySize() {
    // It depends of the state of sub-arrays
    return Memory.getStructSize(this) + Memory.getSize(get);
  }

  public long getMemorySize(long aggregateStrSize) {
    // It depends of the state of sub-arrays
    return Memory.getStructSize(this) + (get != null ? ((long) 4 * 4 + get.length * 4) : 0L)
        + aggregateStrSize;
  }
}
