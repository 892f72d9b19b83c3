package io.lornelix.collection;

import io.lornelix.memory.Memory;
import io.lornelix.memory.Sizable;

import java.io.Serializable;
import java.util.Arrays;

/** Growable array of byte: the first size slots of get are the values. */
public class ArrayByte implements Sizable, Cloneable, Serializable {

  private static final long serialVersionUID = 1L;

  public byte[] get;
  public int size;

  /**
   * A bufsize of zero or less leaves get null. In that case add allocates the array on first use.
   */
  public ArrayByte init(int bufsize) {
    if (bufsize > 0) {
      get = new byte[bufsize];
    }
    size = 0;
    return this;
  }

  public void clear() {
    size = 0;
  }

  public static void clear(ArrayByte[] array) {
    if (array == null) {
      return;
    }
    for (ArrayByte elt : array) {
      if (elt != null) {
        elt.clear();
      }
    }
  }

  /** Sets the number of values, growing the storage when needed. */
  public void setSize(int size) {
    ensureCapacity(size);
    this.size = size;
  }

  public void set(int position, byte val) {
    get[position] = val;
  }

  public void add(byte val) {
    if (get == null || size >= get.length) {
      ensureCapacity(size + 1);
    }
    get[size++] = val;
  }

  public void ensureCapacity(int minCapacity) {
    if (get == null) {
      get = new byte[Math.max(1, minCapacity)];
    } else if (minCapacity > get.length) {
      get = Arrays.copyOf(get, getCapacity(minCapacity, 8));
    }
  }

  /**
   * Growth policy shared by the growable arrays: doubles small arrays, adds half beyond 1M slots,
   * never below minimum and never past the largest array length.
   */
  public static int getCapacity(int size, int minimum) {
    long capa = size < (1 << 20) ? (long) size << 1 : size + ((long) size >> 1);
    return (int) Math.min(Integer.MAX_VALUE - 8, Math.max(capa, Math.max(minimum, size + 1L)));
  }

  /** Makes room for n more bytes after size (size itself is left as it is). */
  public void alloc(int n) {
    ensureCapacity(size + n);
  }

  public void add(byte[] val) {
    add(val, 0, val.length);
  }

  public void add(byte[] val, int offset, int length) {
    ensureCapacity(size + length);
    System.arraycopy(val, offset, get, size, length);
    size += length;
  }

  /**
   * This can only shrink. A larger newSize returns false and leaves size and storage untouched.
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
  public byte[] compact() {
    if (get == null) {
      get = new byte[0];
    } else if (get.length != size) {
      get = Arrays.copyOf(get, size);
    }
    return get;
  }

  /** Copies front to back, so overlapping ranges are handled only when to is not greater than from. */
  public void shiftLeft(int from, int to, int size) {
    System.arraycopy(get, from, get, to, size);
  }

  @Override
  public ArrayByte clone() {
    ArrayByte c = new ArrayByte();
    if (get != null) {
      c.get = get.clone();
    }
    c.size = size;
    return c;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ArrayByte)) {
      return false;
    }
    ArrayByte a = (ArrayByte) o;
    return size == a.size && (size == 0 || Arrays.equals(get, 0, size, a.get, 0, size));
  }

  @Override
  public int hashCode() {
    int h = 1;
    for (int i = 0; i < size; i++) {
      h = 31 * h + get[i];
    }
    return h;
  }

  @Override
  public long getMemorySize() {
    return Memory.getStructSize(this) + Memory.getSize(get);
  }
}
