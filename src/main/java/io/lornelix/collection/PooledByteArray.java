package io.lornelix.collection;

import io.lornelix.memory.Memory;
import io.lornelix.tree.ValStr;

import java.io.Serializable;

/**
 * A simple class holding on to a pointer pointing to a byte [] buffer.
 */
public class PooledByteArray implements Serializable {

  // Use to replace the null value with a byte array
  public static final PooledByteArray NULL = new PooledByteArray(ValStr.NULL.buf);

  /**
   * Computed once, on an instance with a null buffer, so it excludes the byte array.
   */
  public static final long POOLED_BYTE_ARRAY_SIZE = Memory.getStructSize(new PooledByteArray(null));

  // The buffer held. By default, it is not cloned nor copied.
  private final byte[] data;

  // The generation id of the buffer. We have one generation number per buffer.
  private volatile byte genNumber;


  /**
   * If we clone, it means that we will copy the first length bytes into the this.data
   */
  public PooledByteArray(byte[] buf, int length, boolean clone) {
    // Copies when asked to or when buf is longer or shorter than length, so data.length always
    // equals the logical length. A null buf without clone stays null.
    if (clone || (buf != null && buf.length != length)) {
      this.data = new byte[length];
      System.arraycopy(buf, 0, this.data, 0, length);
    }
    else {
      this.data = buf;
    }
    // -1 means not yet counted in any generation.
    genNumber = (byte) -1;
  }

  private PooledByteArray(byte[] buf) {
    this(buf, buf == null ? 0 : buf.length, false);
  }

  public byte[] getBytes() { return this.data; }

  /**
   * Returns the memory size the first time this buffer is seen in the given
   * generation, and 0 afterwards.
   *
   * @param currentGen the current generation, -1 resets the generation of this buffer
   */
  public long getMemorySize(byte currentGen) {
    if (currentGen == (byte) -1) { // Just reinitialize the genNumber
      // -1 is reserved for reset, so generation numbers must never be -1 when counting.
      genNumber = (byte) -1; return 0;
    }
    if (this == NULL) {
      return 0;
    }
    // If the genNumber have been already seen, then we don't count it in the
    // size
    if (this.genNumber != currentGen) {
      // Reporting the size only on the first call per generation keeps a buffer referenced many
      // times from being counted more than once.
      this.genNumber = currentGen;
      // Example: a 10-byte buffer gives POOLED_BYTE_ARRAY_SIZE + 26.
      return POOLED_BYTE_ARRAY_SIZE + 16L + (data != null ? data.length : 0);
    }
    else {
      return 0;
    }
  }

  public long getMemorySize() {
    return POOLED_BYTE_ARRAY_SIZE + 16L + (this.data != null ? data.length : 0);
  }

  public int length() {
    return data == null ? 0 : data.length;
  }
}
