package io.lornelix.server.spill.jcscache;

import org.apache.commons.jcs.engine.CacheElement;
import org.apache.commons.jcs.engine.behavior.IElementAttributes;

/**
 * A cache element that knows its size in bytes, so the memory cache spools by bytes.
 */
public class JCSCacheElement<K, V> extends CacheElement<K, V> {

    private static final long serialVersionUID = 1L;

    private final long size;

    public JCSCacheElement(String cacheName, K key, V value, IElementAttributes attributes, long size) {
        super(cacheName, key, value, attributes);
        this.size = size;
    }

    public long getSize() {
        return size;
    }
}
