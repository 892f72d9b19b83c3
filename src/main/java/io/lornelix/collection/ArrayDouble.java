/*
 * Callers read and write the public fields get and size directly. Adding values or setting the
 * size grows get and moves size up; clear, init and resizeAndCompact move size down; compact trims
 * get to size and hands it back.
 */
package io.lornelix.collection;

import io.lornelix.memory.Memory;
import io.lornelix.memory.Sizable;

import java.util.Arrays;

/** Growable array of double: the first size slots of get are the values. */
public class ArrayDouble implements Sizable, Cloneable {

  public double[] get;
  public int size;

  /**
   * A bufsize of zero or less keeps the current buffer, which may be null, and only resets size.
   */
  public ArrayDouble init(int bufsize) {
    if (bufsize > 0) {
      get = new double[bufsize];
    }
    size = 0;
    return this;
  }

  public void clear() {
    size = 0;
  }

  public static void clear(ArrayDouble[] array) {
    if (array == null) {
      return;
    }
    for (ArrayDouble elt : array) {
      if (elt != null) {
        elt.clear();
      }
    }
  }

  /** Sets the number of values, growing the storage when needed. */
  public void setSize(int size) {
    // Slots between the old and the new size keep what get held: zeros in grown room, or values
    // left there by clear.
    ensureCapacity(size);
    this.size = size;
  }

  public void set(int position, double val) {
    get[position] = val;
  }

  public void add(double val) {
    // With a null buffer and size 0, this asks ensureCapacity for one slot, so exactly one is
    // allocated.
    if (get == null || size >= get.length) {
      ensureCapacity(size + 1);
    }
    get[size++] = val;
  }

  public void ensureCapacity(int minCapacity) {
    if (get == null) {
      get = new double[Math.max(1, minCapacity)];
    } else if (minCapacity > get.length) {
      get = Arrays.copyOf(get, ArrayByte.getCapacity(minCapacity, 8));
    }
  }

  /**
   * Only shrinks. A larger newSize returns false and changes nothing. For example, size 5 with
   * capacity 16 and newSize 3 leaves size 3 and capacity 3.
   */
  public boolean resizeAndCompact(int newSize) {
    if (newSize > size) {
      return false;
    }
    size = newSize;
    compact();
    return true;
  }

  /** Trims the storage to size and returns it. */
  public double[] compact() {
    if (get == null) {
      get = new double[0];
    } else if (get.length != size) {
      get = Arrays.copyOf(get, size);
    }
    return get;
  }

  public void shiftLeft(int from, int to, int size) {
    System.arraycopy(get, from, get, to, size);
  }

  @Override
  public ArrayDouble clone() {
    ArrayDouble c = new ArrayDouble();
    if (get != null) {
      c.get = get.clone();
    }
    c.size = size;
    return c;
  }

  @Override
  public long getMemorySize() {
    return Memory.getStructSize(this) + Memory.getSize(get);
  }
}
