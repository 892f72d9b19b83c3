package io.lornelix;

import io.lornelix.collection.DicoFileName;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which dictionaries were already merged into which, during one merge of a table's
 * dictionaries: the partitions of an index share them and must not add them twice.
 */
public class DictionariesMergingContext {

    private final Set<String> merged = new HashSet<>();

    private static String key(DicoFileName from, DicoFileName to) {
        return from + "->" + to;
    }

    public synchronized boolean isMerged(DicoFileName from, DicoFileName to) {
        return merged.contains(key(from, to));
    }

    public synchronized void addAsMerged(DicoFileName from, DicoFileName to) {
        merged.add(key(from, to));
    }
}
