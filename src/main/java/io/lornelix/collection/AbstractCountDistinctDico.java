package io.lornelix.collection;

/**
 * Dictionary of a count distinct column: each word also has a global id, the same on every node,
 * given by the primary master (-1 while unknown).
 */
public interface AbstractCountDistinctDico extends AbstractDico {

  int getGlobalId(int id);

  void setGlobalId(int id, int gid);

  /** On the primary master: adds the word and returns its global id, its id there. */
  int addGlobal(Object word);

  /** Adds the word with the global id that the primary master gave it. */
  void addGlobal(Object word, int globalId);
}
