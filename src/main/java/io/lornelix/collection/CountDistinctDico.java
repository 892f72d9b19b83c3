/*
 * Byte dictionary of a count distinct column that also keeps a global id per word in listGlobal.
 * Adds and global id updates are synchronized on the dictionary, which CountDistinctIds relies on.
 * init gives a fresh listGlobal. copy first copies the words, raw when the source is a Dico and
 * otherwise through their text, and then the global ids.
 */
package io.lornelix.collection;

import io.lornelix.Dictionary;

/** Dictionary of words of a count distinct column (type BYTE_CD). */
public class CountDistinctDico extends Dico implements AbstractCountDistinctDico {

  public CountDistinctDico() {
    super(MIN_SIZE, true);
  }

  @Override
  public void init(int size, boolean allowResize) {
    super.init(size, allowResize);
    listGlobal = new ArrayInt();
  }

  @Override
  public synchronized int addBytes(byte[] word) {
    return super.addBytes(word);
  }

  @Override
  public synchronized void setGlobalId(int id, int gid) {
    super.setGlobalId(id, gid);
  }

  @Override
  public synchronized int addGlobal(Object word) {
    return CountDistinctIds.addGlobal(this, word);
  }

  @Override
  public synchronized void addGlobal(Object word, int globalId) {
    setGlobalId(add(word), globalId);
  }

  @Override
  public synchronized void copy(AbstractDico aDico) {
    if (aDico instanceof Dico) {
      super.copy(aDico);
    } else {
      CountDistinctIds.copyWords(this, aDico);
    }
    // Runs after the words are copied, so a source without ids gets one -1 per copied word.
    CountDistinctIds.copyGlobalIds(this, aDico);
  }

  @Override
  public AbstractDico doCopy() {
    CountDistinctDico result = new CountDistinctDico();
    result.copy(this);
    return result;
  }

  @Override
  public Dictionary.Type getType() {
    return Dictionary.Type.BYTE_CD;
  }
}
