/*
 * Stores words in one byte buffer and gives each a consecutive int id through an HMap built with
 * this dictionary as its key source, whose equals(byte[], long) compares a word against bytes in
 * the buffer. In variable-size mode, list starts as [0] and gains one end offset per word, so word
 * id spans list[id] up to list[id+1]. doAdd and doGetId go through a read-write lock, and modified
 * tracks changes since the last save or load.
 */
package io.lornelix.collection;

import io.lornelix.file.IO;
import io.lornelix.memory.Memory;
import io.lornelix.memory.Sizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Base dictionary backed by a byte buffer and a hash map.
 */
public abstract class GenericDico implements HMap.Key, Sizable, AbstractDico {

  private final ReadWriteLock lock = new ReentrantReadWriteLock();

  protected ArrayLong list;
  protected BigArrayByte buf;

  protected HMap map;

  /**
   * Starts true, so a new dictionary counts as unsaved; save and load reset it.
   */
  protected final AtomicBoolean modified = new AtomicBoolean(true);
  protected final AtomicInteger numberOfElts = new AtomicInteger(0);

  /**
   * When present, holds one global id per local id; doAdd puts -1 there until setGlobalId fills it
   * in.
   */
  protected ArrayInt listGlobal;

  protected String name;

  /**
   * Constructor whose map does not resize.
   *
   * @param size minimum size before an hash resize
   */
  protected GenericDico(final int size) {
    init(size, false);
  }

  /** Creates an uninitialized dictionary. */
  protected GenericDico() {
  }

  /**
   * Dico Constructor.
   *
   * @param size minimum size before an hash resize
   * @param allowResize allow resize
   */
  protected GenericDico(final int size, boolean allowResize) {
    init(size, allowResize);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(final String name) {
    this.name = name;
  }

  public boolean shouldAddZero() {
    return false;
  }

  public boolean variableSize() {
    return false;
  }

  @Override
  public int size() {
    return numberOfElts.get();
  }

  public BigArrayByte getBuffer() {
    return buf;
  }

  public HMap getMap() {
    return map;
  }

  @Override
  public void init() {
    init(16, true);
  }

  public void init(final int size, boolean allowResize) {
    // Only variable-size dictionaries keep an offset list; fixed-size ones rely on numberOfElts
    // alone.
    if (variableSize()) {
      list = new ArrayLong().init(32);
    }
    initListWithFirstIndexValue();
    numberOfElts.set(0);
    buf = new BigArrayByte().init(1024);

    this.map = new HMap(this, size, allowResize);

    setAsModified();
  }

  @Override
  public void clear() {
    buf.clear();
    numberOfElts.set(0);
    if (list != null) {
      list.clear();
    }
    initListWithFirstIndexValue();
    map.clear();
    setAsModified();
    if (listGlobal != null) {
      listGlobal.clear();
    }
  }

  @Override
  public void copy(AbstractDico aDico) {
    // The source must be a GenericDico, otherwise the cast throws ClassCastException.
    GenericDico dico = (GenericDico) aDico;

    // Copy the list
    if (dico.list != null) {
      list = dico.list.clone();
    }
    buf = dico.buf.clone();
    this.map = dico.map.copy(this);
    numberOfElts.set(dico.numberOfElts.get());

    setAsModified();
  }

  @Override
  public void save(DataOutputStream out) throws IOException {
    lock.readLock().lock();
    try {
      // Writes the count section in one of three forms: a null ArrayLong when empty, the offset
      // list when variable-size, or the plain count otherwise. load reads the sections in this
      // same order, so the two must change together.
      if (numberOfElts.get() == 0) {
        IO.save(out, (ArrayLong) null);
      } else if (variableSize()) {
        IO.save(out, list, list.size - 1);
      } else {
        out.writeInt(numberOfElts.get());
      }
      if (listGlobal != null) {
        IO.save(out, listGlobal);
      }
      IO.save(out, buf);
      map.save(out);

      setAsNotModified();
    } finally {
      lock.readLock().unlock();
    }
  }

  @Override
  public GenericDico load(DataInputStream in) throws IOException {
    if (variableSize()) {
      list = IO.load(in, (ArrayLong) null, 1);
    } else {
      numberOfElts.set(in.readInt());
    }
    // listGlobal is read only when this instance already has one, so a stream written with global
    // ids must be loaded into an instance that also has them.
    if (listGlobal != null) {
      listGlobal = IO.load(in, (ArrayInt) null);
    }
    buf = IO.load(in);
    this.map.load(in);

    setAsNotModified();

    // Sets the final end offset to the loaded buffer's size and derives the word count from the
    // list; for example, a three-entry list gives two words. An empty buffer resets list[0] to 0
    // and the count to 0.
    if (list != null) {
      if (buf.size == 0) {
        list.get[0] = 0;
        numberOfElts.set(0);
      } else {
        list.get[list.size - 1] = buf.size;
        numberOfElts.set(list.size - 1);
      }
    }
    return this;
  }

  @Override
  public int addBufLimitInt(byte[] key) {
    throw new UnsupportedOperationException("Use instead .addBuf(...)");
  }

  @Override
  public long getMemorySize() {
    long lsize = list != null ? Memory.getSize(list) : 0L;
    long lgsize = listGlobal != null ? Memory.getSize(listGlobal) : 0L;
    return (Memory.getStructSize(this)
        + lsize
        + Memory.getSize(buf)
        + Memory.getSize(map)
        + lgsize);
  }

  @Override
  public long getTotalElementCount() {
    return size();
  }

  @Override
  public boolean isModified() {
    return modified.get();
  }


  @Override
  public byte getBufferData(long index) {
    return buf.getByte(index);
  }

  public boolean allowResize() {
    return map.allowResize();
  }

  public int getCapacity() {
    return map.getCapacity();
  }

  // = Protected section =========================================================================


  private void setAsModified() {
    modified.set(true);
  }

  protected void setAsNotModified() {
    modified.set(false);
  }

  private void initListWithFirstIndexValue() {
    if (list == null) {
      return;
    }
    list.add(0L);
  }

  protected int doAdd(byte[] word) {

    // Fast path: an existing word is returned under the shared read lock. The read lock is
    // released before the write lock is taken, because a ReentrantReadWriteLock cannot upgrade one
    // to the other.
    lock.readLock().lock();
    try {
      Integer id = map.get(word);
      if (id != null) {
        return id;
      }
    } finally {
      lock.readLock().unlock();
    }

    lock.writeLock().lock();

    try {
      // Looks the word up again, because another thread may have added it between the two locks.
      Integer id = map.get(word);
      if (id != null) {
        return id;
      }

      int nextId = numberOfElts.get() + 1;
      // In variable-size mode, ids come from the list length minus the leading 0; in fixed-size
      // mode, the id equals the current count.
      int idValue = (list != null ? list.size - 1 : nextId - 1);
      long idx = map.put(word, idValue);
      if (list != null) {
        // If we have a constant 0 suffix, we increment because we skip the current idx
        long pos = shouldAddZero() ? idx + word.length + 1 : idx + word.length;
        list.add(pos);
      }

      if (listGlobal != null) {
        listGlobal.add(-1);
      }

      numberOfElts.incrementAndGet();
      setAsModified();

      return idValue;
    } finally {
      lock.writeLock().unlock();
    }
  }

  protected Integer doGetId(byte[] word) {

    lock.readLock().lock();

    try {
      return map.get(word);
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * @param key      left to compare
   * @param keyStart right begin offset to compare
   * @return true only if equals correctly
   */
  @Override
  public boolean equals(byte[] key, long keyStart) {
    // The last key byte must lie inside the buffer, and only the key bytes are compared. For
    // example, with buffer "abc", the key "bc" at offset 1 matches.
    if (keyStart + key.length - 1 >= buf.size) {
      return false;
    }
    int n = 0;
    while (n < key.length && key[n] == buf.getByte(keyStart + n)) {
      n++;
    }
    return n == key.length;
  }

  public void setGlobalId(int id, int gid) {
    // Needs listGlobal to exist and id to be below its size.
    listGlobal.get[id] = gid;
  }

  public int getGlobalId(int id) {
    return listGlobal.get[id];
  }

  public ArrayInt getGlobalIds() {
    return listGlobal;
  }


}
