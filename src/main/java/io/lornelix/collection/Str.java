package io.lornelix.collection;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8 string held as a view on a byte buffer: the bytes buf[start .. start + length()). The
 * buffer is shared, not copied. Ordering compares the bytes as unsigned values.
 */
public final class Str implements Comparable<Str>, Serializable {

  private static final long serialVersionUID = 1L;

  public final byte[] buf;
  public final int start;
  private final int length;
  private transient String string;
  private transient int hash;

  public Str(String s) {
    this(s.getBytes(StandardCharsets.UTF_8));
    this.string = s;
  }

  public Str(byte[] buf) {
    this(buf, 0, buf.length);
  }

  public Str(byte[] buf, int start, int length) {
    this.buf = buf;
    this.start = start;
    this.length = length;
  }

  /** The zero-terminated bytes from start (or up to the end of buf). */
  public Str(byte[] buf, int start) {
    this(buf, start, zeroTerminatedLength(buf, start));
  }

  private static int zeroTerminatedLength(byte[] buf, int start) {
    int end = start;
    while (end < buf.length && buf[end] != 0) {
      end++;
    }
    return end - start;
  }

  public int length() {
    return length;
  }

  public byte byteAt(int i) {
    return buf[start + i];
  }

  /** The bytes of the string: the buffer itself when the view covers it whole, else a copy. */
  public byte[] getBytes() {
    if (start == 0 && length == buf.length) {
      return buf;
    }
    byte[] res = new byte[length];
    System.arraycopy(buf, start, res, 0, length);
    return res;
  }

  @Override
  public String toString() {
    String s = string;
    if (s == null) {
      s = new String(buf, start, length, StandardCharsets.UTF_8);
      string = s;
    }
    return s;
  }

  @Override
  public int hashCode() {
    int h = hash;
    if (h == 0 && length > 0) {
      h = 1;
      for (int i = start, end = start + length; i < end; i++) {
        h = 31 * h + buf[i];
      }
      hash = h;
    }
    return h;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Str)) {
      return false;
    }
    Str s = (Str) o;
    if (s.length != length) {
      return false;
    }
    for (int i = 0; i < length; i++) {
      if (buf[start + i] != s.buf[s.start + i]) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int compareTo(Str o) {
    return compareTo(buf, start, length, o.buf, o.start, o.length);
  }

  /** Compares two byte ranges as unsigned bytes; a prefix sorts first. */
  public static int compareTo(byte[] a, int aStart, int aLength, byte[] b, int bStart, int bLength) {
    int n = Math.min(aLength, bLength);
    for (int i = 0; i < n; i++) {
      int x = a[aStart + i] & 0xFF;
      int y = b[bStart + i] & 0xFF;
      if (x != y) {
        return x - y;
      }
    }
    return aLength - bLength;
  }
}
