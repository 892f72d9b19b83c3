/*
 * Appends byte arrays into a segmented fastutil big array so the data can pass the int range, and
 * reads single bytes back by long index. add grows the storage through ensureCapacity before
 * copying, so size stays within BigArrays.length(get). clear only resets size and keeps the
 * segments for reuse.
 */
package io.lornelix.collection;

import io.lornelix.memory.Memory;
import io.lornelix.memory.Sizable;

import it.unimi.dsi.fastutil.BigArrays;
import it.unimi.dsi.fastutil.bytes.ByteBigArrays;

/**
 * Growable byte array past 2 GB: a fastutil big array (segments of BigArrays.SEGMENT_SIZE, the
 * last one possibly shorter) whose first size bytes are the data.
 */
public class BigArrayByte implements Sizable, Cloneable {

  public byte[][] get = ByteBigArrays.EMPTY_BIG_ARRAY;
  public long size;

  public BigArrayByte() {
  }

  public BigArrayByte(long size, byte[][] get) {
    this.size = size;
    this.get = get;
  }

  public BigArrayByte init(int bufsize) {
    get = ByteBigArrays.newBigArray(Math.max(0, bufsize));
    size = 0;
    return this;
  }

  public void clear() {
    size = 0;
  }

  private void ensureCapacity(long capacity) {
    if (capacity > BigArrays.length(get)) {
      // grow copies only the first size bytes into the larger big array; the rest is spare room.
      get = BigArrays.grow(get, capacity, size);
    }
  }

  public void add(byte[] bytes) {
    ensureCapacity(size + bytes.length);
    BigArrays.copyToBig(bytes, 0, get, size, bytes.length);
    size += bytes.length;
  }

  public byte getByte(long index) {
    return BigArrays.get(get, index);
  }

  @Override
  public BigArrayByte clone() {
    // BigArrays.copy gives the clone its own segments, so later adds to either object don't show
    // in the other.
    return new BigArrayByte(size, BigArrays.copy(get));
  }

  @Override
  public long getMemorySize() {
    return Memory.getStructSize(this) + Memory.getSize(get);
  }
}
