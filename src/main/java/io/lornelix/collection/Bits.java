package io.lornelix.collection;

import java.util.Arrays;

import org.roaringbitmap.RoaringBitmap;

/**
 * Small sets of non-negative ints (the global ids of a count distinct row) held in a short[]:
 * two shorts for the count, then two shorts (high and low half) per value, sorted, possibly
 * followed by spare room. Operations may return a new array: always keep the returned one.
 */
public final class Bits {

  private static final int HEADER = 2;

  private Bits() {
  }

  public static short[] create() {
    return new short[HEADER];
  }

  /** The set of the bitmap's values; compact leaves no spare room. */
  public static short[] create(RoaringBitmap bitmap, boolean compact) {
    int n = bitmap.getCardinality();
    short[] bits = new short[HEADER + 2 * n + (compact ? 0 : 2)];
    int i = 0;
    for (int v : bitmap) {
      set(bits, i++, v);
    }
    setCount(bits, n);
    return bits;
  }

  public static int count(short[] bits) {
    return ((bits[0] & 0xFFFF) << 16) | (bits[1] & 0xFFFF);
  }

  private static void setCount(short[] bits, int n) {
    bits[0] = (short) (n >>> 16);
    bits[1] = (short) n;
  }

  public static int get(short[] bits, int i) {
    int p = HEADER + 2 * i;
    return ((bits[p] & 0xFFFF) << 16) | (bits[p + 1] & 0xFFFF);
  }

  private static void set(short[] bits, int i, int v) {
    int p = HEADER + 2 * i;
    bits[p] = (short) (v >>> 16);
    bits[p + 1] = (short) v;
  }

  /** Adds id to the set, growing it when needed; the set returned may be a new array. */
  public static short[] addBit(short[] bits, int id) {
    if (bits == null) {
      bits = create();
    }
    int n = count(bits);
    int low = 0;
    int high = n - 1;
    while (low <= high) {
      int mid = (low + high) >>> 1;
      int v = get(bits, mid);
      if (v < id) {
        low = mid + 1;
      } else if (v > id) {
        high = mid - 1;
      } else {
        return bits;
      }
    }
    if (HEADER + 2 * (n + 1) > bits.length) {
      bits = Arrays.copyOf(bits, HEADER + 2 * Math.max(n + 1, n + (n >> 1)));
    }
    int p = HEADER + 2 * low;
    System.arraycopy(bits, p, bits, p + 2, 2 * (n - low));
    set(bits, low, id);
    setCount(bits, n + 1);
    return bits;
  }

  /** The set ready to be kept: with compact, without spare room. */
  public static short[] commit(short[] bits, boolean compact) {
    if (bits == null) {
      return create();
    }
    int length = HEADER + 2 * count(bits);
    return compact && bits.length != length ? Arrays.copyOf(bits, length) : bits;
  }

  public static RoaringBitmap toRoaringBitmap(short[] bits) {
    RoaringBitmap bitmap = new RoaringBitmap();
    if (bits != null) {
      int n = count(bits);
      for (int i = 0; i < n; i++) {
        bitmap.add(get(bits, i));
      }
    }
    return bitmap;
  }
}
