package io.lornelix.collection;

/**
 * The global ids of a count distinct dictionary, kept in its listGlobal (one per word, -1 while
 * unknown). Callers hold the dictionary's monitor, as its adds do.
 */
final class CountDistinctIds {

  private CountDistinctIds() {
  }

  static int addGlobal(GenericDico dico, Object word) {
    int id = dico.add(word);
    int gid = dico.listGlobal.get[id];
    if (gid < 0) {
      gid = id;
      dico.listGlobal.get[id] = gid;
    }
    return gid;
  }

  /** Copies the words of a dictionary of another layout through their text. */
  static void copyWords(GenericDico dico, AbstractDico source) {
    dico.init();
    for (int i = 0; i < source.size(); i++) {
      dico.add(source.getStr(i));
    }
  }

  /** After a raw copy of source: its global ids when it has some, else -1 for each word. */
  static void copyGlobalIds(GenericDico dico, AbstractDico source) {
    ArrayInt ids = source instanceof GenericDico ? ((GenericDico) source).listGlobal : null;
    if (ids != null) {
      dico.listGlobal = ids.clone();
    } else {
      dico.listGlobal = new ArrayInt().init(Math.max(1, dico.size()));
      for (int i = 0; i < dico.size(); i++) {
        dico.listGlobal.add(-1);
      }
    }
  }
}
