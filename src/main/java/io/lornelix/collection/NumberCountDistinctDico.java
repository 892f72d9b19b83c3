/*
 * Number or temporal dictionary of a count distinct column that also keeps a global id per word in
 * listGlobal. Adds and global id updates are synchronized on the dictionary, as CountDistinctIds
 * expects.
 */
package io.lornelix.collection;

import io.lornelix.Dictionary;

/** Dictionary of numbers or temporals of a count distinct column (types *_CD). */
public class NumberCountDistinctDico extends NumberDico implements AbstractCountDistinctDico {

  public NumberCountDistinctDico(Dictionary.Type type) {
    super(type);
  }

  @Override
  public void init(int size, boolean allowResize) {
    super.init(size, allowResize);
    listGlobal = new ArrayInt();
  }

  @Override
  public synchronized int add(Object word) {
    return super.add(word);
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
    super.copy(aDico);
    // Runs after super.copy, which copies raw or rebuilds through text, so the ids line up with
    // the words that were copied; a source without listGlobal gives -1 per word.
    CountDistinctIds.copyGlobalIds(this, aDico);
  }

  @Override
  public AbstractDico doCopy() {
    NumberCountDistinctDico result = new NumberCountDistinctDico(getType());
    result.copy(this);
    return result;
  }
}
