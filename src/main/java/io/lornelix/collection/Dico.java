package io.lornelix.collection;

import it.unimi.dsi.fastutil.bytes.ByteBigArrays;

/** Dictionary of words. */
public class Dico extends GenericDico implements AbstractDicoBytes {

  private static final String ENCODED_SLASH = "%2F";
  private static final String DECODED_SLASH = "/";
  private static final String ENCODED_BACKSLASH = "%5C";
  private static final String DECODED_BACKSLASH = "\\\\";
  protected static final int MIN_SIZE = 16;

  public static String encodeDicoName(String diconame) {
    // replaceAll takes regular expressions. Each slash becomes %2F and each backslash %5C, so
    // "a/b\c" becomes "a%2Fb%5Cc".
    return diconame.replaceAll("/", ENCODED_SLASH).replaceAll("\\\\", ENCODED_BACKSLASH);
  }

  public static String decodeDicoName(String diconame) {
    // In a replaceAll replacement a backslash escapes the next character, so DECODED_BACKSLASH
    // yields a single backslash. Names already containing %2F or %5C do not round-trip.
    return diconame.replaceAll(ENCODED_SLASH, DECODED_SLASH).replaceAll(ENCODED_BACKSLASH, DECODED_BACKSLASH);
  }

  // Used to add constant 0 as suffix
  // Cached to avoid new allocation
  private static final byte[] SUFFIX_0 = new byte[] {0};


  /**
   * Dico constructor whose map does not resize.
   *
   * @param size minimum size before an hash resize
   */
  private Dico(int size) {
    super(size);
  }

  /**
   * Dico Constructor.
   *
   * @param size minimum size before an hash resize
   * @param allowResize allow resize
   */
  protected Dico(int size, boolean allowResize) {
    super(size, allowResize);
  }

  /**
   * Factory of Dico.
   *
   * @return result
   */
  public static AbstractDico newDico() {
    return new Dico(MIN_SIZE, true);
  }

  /**
   * Factory of Dico.
   *
   * @param size       dico size
   * @param allowResize allow resize
   * @return result
   */
  public static AbstractDico newDico(final int size, final boolean allowResize) {
    return new Dico(size, allowResize);
  }

  @Override
  public long addBuf(byte[] key) {
    // Each word is stored followed by one zero byte, and its start offset is returned. With
    // buf.size 10, adding "abc" returns 10 and the buffer grows to 14.
    long sizeBuf = buf.size;
    buf.add(key);
    buf.add(SUFFIX_0);
    return sizeBuf;
  }

  @Override
  public boolean shouldAddZero() {
    return true;
  }

  @Override
  public boolean variableSize() {
    return true;
  }

  @Override
  public int addBytes(byte[] word) {
    return super.doAdd(word);
  }

  @Override
  public Str getStr(final int id) {
    final int listSize = numberOfElts.get();
    if (listSize == 0) {
      throw new ArrayIndexOutOfBoundsException(
          String.format("Get word %d. Dictionary %s is empty.", id, name));
    }
    if (id >= listSize) {
      throw new ArrayIndexOutOfBoundsException(
          String.format(
              "Get word %d, is bigger than maxId %d for dictionary %s", id, listSize, name));
    }
    // The trailing zero byte is excluded: offsets 10 and 14 give length 3.
    long length = list.get[id + 1] - list.get[id] - 1;
    if (length >= Integer.MAX_VALUE) {
      throw new IllegalStateException(
              String.format("We can not hold a string of length %d for dictionary %s", length, name));
    }
    int lengthAsInt = (int) length;
    // When the word lies inside the first buffer segment, the Str views that segment without
    // copying. Otherwise the bytes are copied across segments.
    if (list.get[id] + lengthAsInt < buf.get[0].length) { // Optimisation using cached buffer
      return new Str(buf.get[0], (int) list.get[id], lengthAsInt);
    }
    final byte[] destArray = new byte[lengthAsInt];
    ByteBigArrays.copyFromBig(buf.get, list.get[id], destArray, 0, lengthAsInt);
    return new Str(destArray);

  }

  @Override
  public Integer getId(byte[] word) {
    return super.doGetId(word);
  }


  @Override
  public AbstractDico doCopy() {
    // Built with a non-resizing map; copy then replaces the map with a copy of the source's map.
    Dico result = new Dico(MIN_SIZE);

    result.copy(this);

    return result;
  }

  /**
   * @param key      left to compare
   * @param keyStart right begin offset to compare
   * @return true only if equals correctly
   */
  @Override
  public boolean equals(final byte[] key, final long keyStart) {
    // A match needs a zero byte right after the key, so a stored word that only starts with key
    // does not match.
    if (keyStart + key.length >= buf.size) {
      return false;
    }
    int n = 0;
    while (n < key.length && buf.getByte(keyStart + n) != 0 && key[n] == buf.getByte(keyStart + n)) {
      n++;
    }
    return n == key.length && buf.getByte(keyStart + n) == 0;
  }

}
