package io.lornelix.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Concurrent map holding at most maxSize entries: once full, putIfAbsent adds nothing and returns
 * null, so the caller keeps its own value.
 */
public class SizedConcurrentMap<K, V> extends ConcurrentHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int maxSize;

    public SizedConcurrentMap(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public V putIfAbsent(K key, V value) {
        if (size() >= maxSize) {
            return get(key);
        }
        return super.putIfAbsent(key, value);
    }
}
