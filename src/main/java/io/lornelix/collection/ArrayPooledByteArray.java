/*
 * Growable array of PooledByteArray references with an explicit size counter; slots at index size
 * and beyond are spare capacity. Callers may read and write the public get array directly, add
 * grows it, compact trims it to size, and getMemorySize sums the struct, four bytes per slot and
 * each live element's own size.
 */
package io.lornelix.collection;

import io.lornelix.memory.Memory;
import io.lornelix.memory.Sizable;

public class ArrayPooledByteArray implements Sizable {

  public static final long ARRAY_POOLED_BYTE_ARRAY_SIZE =
      Memory.getStructSize(new ArrayPooledByteArray());

  public PooledByteArray[] get;
  public int size;

  public ArrayPooledByteArray init(int bufsize) {
    if (bufsize > 0) {
      get = new PooledByteArray[bufsize];
    }
    return this;
  }

  public void clear() {
    if (get != null) {
      // Only the first size slots are nulled; spare slots beyond them are left as they are.
      for (int i = 0; i < size; i++) {
        get[i] = null;
      }
    }
    size = 0;
  }

  public static void clear(ArrayPooledByteArray[] array) {
    for (ArrayPooledByteArray elt : array) {
      if (elt != null) {
        elt.clear();
      }
    }
  }

  public void setSize(int size) {
    this.size = size;
  }

  public void set(int position, PooledByteArray val){
    get[position] = val;
  }

  public void add(PooledByteArray val) {
    if (get == null) {
      get = new PooledByteArray[0];
    }

    // A null or zero-length array becomes a single slot, so the first add needs no growth and the
    // second add grows through ArrayByte.getCapacity.
    if (get.length == 0) {
      get = new PooledByteArray[1];
    }

    if (size >= get.length) {
      int newSize = ArrayByte.getCapacity(size, 8);
      PooledByteArray[] ndata = new PooledByteArray[newSize];
      System.arraycopy(get, 0, ndata, 0, get.length);
      get = ndata;
    }
    get[size++] = val;
  }

  /**
   * Only shrinks: a newSize above size returns false and changes nothing. For example, size 5 with
   * resizeAndCompact(3) keeps slots 0 to 2 in a 3-slot array.
   */
  public boolean resizeAndCompact(int newSize) {
    if (newSize > size) {
      return false;
    }
    size = newSize;
    compact();
    return true;
  }

  public PooledByteArray[] compact() {

    if (get == null) {
      return new PooledByteArray[0];
    }

    if (size == get.length) {
      return get;
    }

    PooledByteArray[] ndata = new PooledByteArray[size];
    System.arraycopy(get, 0, ndata, 0, size);
    get = ndata;

    return get;
  }

  public void shiftLeft(int from, int to, int size) {
    // Copies in ascending order, so overlapping ranges keep their data when to is below from.
    for (int i = 0; i < size; i++) {
      get[to + i] = get[from + i];
    }
  }

  @Override
  public ArrayPooledByteArray clone() {
    ArrayPooledByteArray c = new ArrayPooledByteArray();
    if (get != null) {
      // The outer array is cloned, but its PooledByteArray elements are shared with the original.
      c.get = get.clone();
    }
    c.size = size;
    return c;
  }


  @Override
  public long getMemorySize() {
    return getMemorySize((byte) 0);
  }

  public void resetMemorySize() {
    getMemorySize((byte) -1);
  }


  public long getMemorySize(byte gen) {

    long result = ARRAY_POOLED_BYTE_ARRAY_SIZE;

    if( get != null ) {
      result += get.length * 4L;
      for( int i = 0; i < size; i++ ) {
        if( get[i] != null ) {
          result += get[i].getMemorySize(gen);
        }
      }
    }

    return result;

  }

}
