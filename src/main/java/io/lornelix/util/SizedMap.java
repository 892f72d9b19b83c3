package io.lornelix.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** Map keeping at most maxSize entries: adding one more drops the oldest one. */
public class SizedMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int maxSize;

    public SizedMap(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
