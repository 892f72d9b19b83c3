package io.lornelix.collection;

import com.google.common.annotations.VisibleForTesting;

import io.lornelix.file.IO;
import io.lornelix.memory.Memory;
import io.lornelix.memory.Sizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A HashMap that will only compute the hash once, because it is going to be stored as
 * key inside the same object. The keys of this hashMap is byte [] which is also very useful
 * to associate a label to an int in a single object. The reason for having byte as the
 * key is because our string storage will be bytes.
 *
 */
public class HMap implements Sizable {

  /**
   * 65536 slots. Loading a map saved without the header uses this capacity, and at or above
   * it the resize threshold switches from 2 to 128 elements per slot.
   */
  public static final int MINIMAL_CAPACITY = 1 << 16; // 64k

  // The key of the hashmap
  public static interface Key {
    // Compares the given key with the bytes stored at keyStart
    boolean equals(byte[] key, long keyStart);

    int addBufLimitInt(byte[] key);

    default long addBuf(byte[] key) {
      return addBufLimitInt(key);
    }

    byte getBufferData(long pos);

    /**
     * Hashes the zero-terminated bytes stored from keyStart. Its quality decides
     * how many collisions end up in the same slot.
     */
    default int hashCode(long keyStart) {
      // Used by resize, which has only the stored bytes. A key put before a resize is found
      // afterwards only if this gives the same value as hashCode(byte[]) on that key. Example:
      // bytes {1,2} give 31*(31*1+1)+2 = 994.
      int result = 1;
      long idx = keyStart;
      byte tmp;
      while ((tmp = getBufferData(idx)) != (byte) 0) {
        result = 31 * result + tmp;
        idx++;
      }
      return result;
    }
  }

  // Contains the index of the keyStart in the key Buf
  // The main benefit of this initialization trick is that we
  // avoid the use of a next pointer.
  private ArrayLong[] keys;
  private ArrayInt[] values;
  private final Key okey;

  /**
   * capacity - 1 with capacity a power of two, so hash & mask always falls in [0, capacity).
   * Example: capacity 8, hash 994 gives slot 2.
   */
  int mask;
  private long mapSize;
  private boolean allowResize;
  private long eltCount;

  /**
   * Constructor of a HMap
   *
   * @param okey  The object that is used to return hashCode/Equals properties
   * @param capa  The size of the bucket. It is advantageous to limit the number of resize.
   *              If possible, it should be the approximate real size of the HMap you need.
   */
  public HMap(Key okey, int capa, boolean allowResize) {
    // The capacity should always be a power of two
    if (Integer.bitCount(capa) != 1) {
      // Rejects 0 and non-powers such as 6, because slot selection relies on the mask.
      throw new IllegalArgumentException("The capacity of a HMap should be a power of 2");
    }
    this.initKeysAndValues(capa, allowResize);

    this.okey = okey;
  }

  /**
   * Create a default HMap which is not resizable.
   */
  public HMap(Key okey, int capa) {
    this(okey, capa, false);
  }

  /**
   * Init keys, values and compute memory size.
   */
  private void initKeysAndValues(int capa, boolean allowResize) {
    this.keys = new ArrayLong[capa];
    this.values = new ArrayInt[capa];
    // Make the binary mask that will match our retrieved hashcode
    this.mask = capa - 1;
    this.mapSize = Memory.getSize(keys) + Memory.getSize(values);
    this.allowResize = allowResize;
  }

  /**
   * Constructor without the arrays, used by copy.
   */
  private HMap(Key okey) {
    this.okey = okey;
  }

  /**
   * Empty the HMap
   */
  public void clear() {
    for (ArrayLong key : keys) { if (key != null) { key.clear(); } }
    for (ArrayInt key : values) { if (key != null) { key.clear(); } }
    this.mapSize = Memory.getSize(keys) + Memory.getSize(values);
  }

  /**
   * Get the slot index of the key.
   */
  int getIndex(byte[] key) {
    // Take only the part that makes sense, not everything
    int partialCode = (this.hashCode(key)) & this.mask;
    // The mask is non-negative, so a negative hash still gives a valid slot.
    return partialCode;
  }

  /**
   * @return null if the key is not present in the map
   */
  public Integer get(byte[] key) {
    int index = getIndex(key);
    ArrayLong keyLine = keys[index];
    if (keyLine == null) {
      return null;
    }
    // Each slot holds two parallel lists: keys[i].get[n] pairs with values[i].get[n].
    for (int n = 0; n < keyLine.size; n++) {
      if (okey.equals(key, keyLine.get[n])) {
        return values[index].get[n];
      }
    }
    return null;
  }

  /**
   * Add a pair (String, Integer) in the hashMap.
   *
   * @return -1 if the value is already there, the position of
   * the data in the main byte [] buffer else.
   */
  public long put(byte[] key, int irow) {
    int index = getIndex(key);
    ArrayLong keyLine = keys[index];
    if (keyLine == null) {
      keys[index] = keyLine = new ArrayLong();
      values[index] = new ArrayInt();
    }
    else {
      for (int n = 0; n < keyLine.size; n++) {
        if (okey.equals(key, keyLine.get[n])) {
          values[index].get[n] = irow;
          // An existing key only has its value replaced. No bytes are appended and the count is
          // unchanged.
          return -1;
        }
      }
      // The memory size is removed from the global count
      mapSize -= keyLine.getMemorySize();
      // Both sizes are subtracted before add, which may grow the lists, and the new sizes are
      // added back afterwards.
      mapSize -= values[index].getMemorySize();
    }

    // Bytes are copied into the key buffer only for keys not already present.
    long keyStart = okey.addBuf(key);
    keyLine.add(keyStart);
    values[index].add(irow);
    // The memory size is added to the global count
    mapSize += keyLine.getMemorySize();
    mapSize += values[index].getMemorySize();

    eltCount++;
    // Checked after the count is incremented, so the element that crosses the threshold triggers
    // the resize.
    if (shouldResize()) {
      resize();
    }
    return keyStart;
  }

  /**
   * Hash of the whole byte array.
   */
  public int hashCode(byte[] key) {
    int result = 1;
    for (byte element : key) {
      result = 31 * result + element;
    }
    return result;
  }


  /**
   * Save the HMap.
   */
  public void save(DataOutputStream out) throws IOException {
    // -1 marks the header of a map that resizes, -2 of one that does not. A slot count is never
    // negative, so load can tell the header from a map saved without it by the first int.
    out.writeInt(allowResize ? -1 : -2);
    out.writeInt(this.getCapacity());
    // Now, count how many rows do we have
    int nb = 0;
    for (ArrayLong key : keys) {
      if (key != null) {
        nb++;
      }
    }
    out.writeInt(nb);
    for (int n = 0; n < keys.length; n++) {
      ArrayLong key = keys[n];
      if (key != null) {
        // The slot index is stored so load puts each list back in the same slot. That holds only
        // under the same capacity and mask.
        out.writeInt(n);
        IO.save(out, key);
        IO.save(out, values[n]);
      }
    }
  }

  /**
   * Load the HMap.
   */
  public void load(DataInputStream in) throws IOException {
    int nb = in.readInt();
    if (nb < 0) {
      int capacity = in.readInt();
      this.initKeysAndValues(capacity, nb == -1);
      nb = in.readInt();
    }
    else {
      // Without a header, every saved slot index must fit MINIMAL_CAPACITY.
      this.initKeysAndValues(MINIMAL_CAPACITY, false);
    }
    this.eltCount = 0;
    for (int n = 0; n < nb; n++) {
      int pos = in.readInt();
      keys[pos] = IO.load(in, (ArrayLong) null);
      values[pos] = IO.load(in, (ArrayInt) null);
      this.eltCount += keys[pos].size;
    }

    // Recomputed from the loaded arrays rather than stored in the stream.
    this.mapSize = Memory.getSize(keys) + Memory.getSize(values);
    this.mask = this.keys.length - 1;
  }

  /**
   * @return Return an approximate memory size.
   */
  @Override
  public long getMemorySize() {
    // mapSize is maintained incrementally by put and clear.
    return Memory.getStructSize(this) + mapSize;
  }

  /**
   * Better recompute the memory size in tests to make sure we don't have
   * errors in the getMemorySize function.
   */
  @VisibleForTesting
  public long getRecomputeMemorySize() {
    return Memory.getStructSize(this) + Memory.getSize(this.keys) + Memory.getSize(this.values);
  }

  public int getCapacity() {
    return keys.length;
  }

  public boolean allowResize() {
    return allowResize;
  }

  /**
   * Do a soft copy of the current object into another HMap.
   */
  protected HMap copy(Key key) {
    // New arrays and cloned slot lists, so changing the copy's slots leaves this map's lists
    // unchanged. The key buffer is whatever the given Key holds.
    HMap result = new HMap(key);

    result.mask = this.mask;

    result.keys = new ArrayLong[this.keys.length];
    for (int i = 0; i < this.keys.length; i++) {
      result.keys[i] = this.keys[i] == null ? null : this.keys[i].clone();
    }

    result.mapSize = this.mapSize;

    result.values = new ArrayInt[this.values.length];
    for (int i = 0; i < this.values.length; i++) {
      result.values[i] = this.values[i] == null ? null : this.values[i].clone();
    }

    result.eltCount = this.eltCount;
    result.allowResize = this.allowResize;
    return result;
  }

  boolean shouldResize() {
    if (!allowResize) {
      return false; // We don't want to resize
    }
    int capacity = getCapacity();
    if (capacity < MINIMAL_CAPACITY) {
      // Example: capacity 1024 resizes on the 2049th element.
      return eltCount > (capacity << 1); // Resize once there are more than 2 elements per slot
    }
    else {
      // Example: 65536 << 7 = 8,388,608 elements before doubling.
      long tmp = ((long) capacity << 7);
      if (tmp == 0) { return false; }
      return eltCount > tmp;
    }
  }

  /**
   * Double the size of the current HMap.
   */
  void resize() {
    // Newcapa
    long longnewCapacity = (long) keys.length << 1;
    if (longnewCapacity > Integer.MAX_VALUE) {
      // Doubling would overflow an int array length, so the map stops growing and slots keep
      // filling.
      return;
    }
    int newCapacity = (int) longnewCapacity;
    int newMask = newCapacity - 1;
    ArrayLong[] newKeys = new ArrayLong[newCapacity];
    ArrayInt[] newValues = new ArrayInt[newCapacity];
    for (int i = 0; i < keys.length; i++) {
      if (keys[i] != null) {
        for (int j = 0; j < keys[i].size; j++) {
          long keyStart = keys[i].get[j];
          int newHashCode = okey.hashCode(keyStart) & newMask;
          if (newKeys[newHashCode] == null) {
            newKeys[newHashCode] = new ArrayLong();
          }
          if (newValues[newHashCode] == null) {
            newValues[newHashCode] = new ArrayInt();
          }
          newKeys[newHashCode].add(keyStart);
          // Appending in the same j order keeps the key and value lists paired.
          newValues[newHashCode].add(values[i].get[j]);
        }
      }
    }
    this.keys = newKeys;
    this.values = newValues;
    this.mask = newMask;
    this.mapSize = Memory.getSize(keys) + Memory.getSize(values);
  }
}
