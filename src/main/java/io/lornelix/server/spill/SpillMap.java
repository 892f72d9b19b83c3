package io.lornelix.server.spill;

import io.lornelix.server.spill.jcscache.JCSCompositeCache;
import io.lornelix.server.spill.jcscache.JCSManager;
import io.lornelix.server.spill.metrics.CacheMetrics;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.jcs.auxiliary.AuxiliaryCache;
import org.apache.commons.jcs.engine.behavior.ICacheElement;

/**
 * A map kept in memory up to a byte size, the rest spilled to disk through JCS. Keys and values
 * must be serializable to be spilled.
 */
public class SpillMap<K, V> {

    /**
     * Tells the byte size of the entries, by which the memory part is bounded.
     */
    public interface SizeEvaluator<K, V> {

        long getValueSize(K key, V value);

        long getKeySize(K key);
    }

    private final JCSCompositeCache<K, V> cache;
    private final SizeEvaluator<K, V> sizes;
    private final String name;

    SpillMap(String name, JCSCompositeCache<K, V> cache, SizeEvaluator<K, V> sizes) {
        this.name = name;
        this.cache = cache;
        this.sizes = sizes;
    }

    private ICacheElement<K, V> element(K key, V value) {
        return JCSManager.element(cache, key, value, sizes.getKeySize(key) + sizes.getValueSize(key, value));
    }

    /**
     * Stores the value unless the key has one already; returns the value already stored, or null.
     */
    public V putIfAbsent(K key, V value) {
        try {
            return cache.updateIfAbsent(element(key, value), false);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void put(K key, V value) {
        try {
            cache.update(element(key, value));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public V get(K key) {
        ICacheElement<K, V> element = cache.get(key);
        return element == null ? null : element.getVal();
    }

    public boolean remove(K key) {
        return cache.remove(key);
    }

    public int size() {
        return cache.size();
    }

    /**
     * Walks the entries of a snapshot of the keys; an entry removed meanwhile is skipped.
     */
    public <E> Iterable<E> entries(EntryFactory<K, V, E> factory) {
        List<K> keys = new ArrayList<>(cache.getKeySet(false));
        return () -> new Iterator<E>() {
            private int next = 0;
            private E current = advance();

            private E advance() {
                while (next < keys.size()) {
                    K key = keys.get(next++);
                    V value = get(key);
                    if (value != null) {
                        return factory.create(key, value);
                    }
                }
                return null;
            }

            @Override
            public boolean hasNext() {
                return current != null;
            }

            @Override
            public E next() {
                if (current == null) {
                    throw new NoSuchElementException();
                }
                E result = current;
                current = advance();
                return result;
            }
        };
    }

    public interface EntryFactory<K, V, E> {
        E create(K key, V value);
    }

    public long memoryUsage() {
        return cache.memoryUsage();
    }

    public long diskUsage() {
        return cache.diskUsage();
    }

    public long sizeOfElementOnDisk() {
        return cache.sizeOfElementOnDisk();
    }

    public long numberOfEvictionOnDisk() {
        return cache.numberOfEvictionOnDisk();
    }

    public boolean canSpillToDisk() {
        return cache.hasDiskCache();
    }

    public CacheMetrics getMetrics() {
        CacheMetrics metrics = new CacheMetrics(name);
        metrics.add(cache.getMemoryCache().getStatistics());
        for (AuxiliaryCache<K, V> aux : cache.getAuxCaches()) {
            metrics.add(aux.getStatistics());
        }
        return metrics;
    }

    /**
     * Drops every entry, with the disk files.
     */
    public void clear() {
        JCSManager.dispose(cache);
    }
}
