package io.lornelix.server.spill.jcscache;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.jcs.auxiliary.AuxiliaryCache;
import org.apache.commons.jcs.auxiliary.disk.indexed.IndexedDiskCacheAttributes;
import org.apache.commons.jcs.engine.ElementAttributes;
import org.apache.commons.jcs.engine.behavior.ICompositeCacheAttributes;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the caches of the spill maps: an LRU memory cache of bounded byte size, spooling to an
 * indexed disk cache when a disk path is given.
 */
public final class JCSManager {

    private static final Logger LOGGER = LogManager.getLogger(JCSManager.class);
    private static final AtomicLong COUNTER = new AtomicLong();

    private JCSManager() {
    }

    /**
     * @param name           prefix of the cache name, made unique here
     * @param maxMemoryBytes memory size above which elements go to disk
     * @param diskPath       directory of the disk files, or null for a memory only cache
     * @param purgatorySize  elements that may wait for the disk at once
     * @param maxDiskKeys    elements the disk index holds
     */
    public static <K, V> JCSCompositeCache<K, V> createCache(String name, long maxMemoryBytes, File diskPath,
                                                             int purgatorySize, int maxDiskKeys) {
        String cacheName = name + "-" + COUNTER.incrementAndGet();
        JCSCompositeCacheAttributes attributes = new JCSCompositeCacheAttributes();
        attributes.setCacheName(cacheName);
        attributes.setMemoryCacheName(JCSMemoryCache.class.getName());
        // spooling is by bytes (JCSMemoryCache), never by element count
        attributes.setMaxObjects(Integer.MAX_VALUE);
        attributes.setUseMemoryShrinker(false);
        attributes.setDiskUsagePattern(ICompositeCacheAttributes.DiskUsagePattern.SWAP);
        attributes.setMaximumSize(diskPath == null ? Long.MAX_VALUE : maxMemoryBytes);

        ElementAttributes elementAttributes = new ElementAttributes();
        elementAttributes.setIsEternal(true);
        elementAttributes.setIsSpool(diskPath != null);

        JCSCompositeCache<K, V> cache = new JCSCompositeCache<>(attributes, elementAttributes);
        if (diskPath != null) {
            if (!diskPath.isDirectory() && !diskPath.mkdirs()) {
                LOGGER.warn("Unable to create spill directory " + diskPath);
            }
            IndexedDiskCacheAttributes diskAttributes = new IndexedDiskCacheAttributes();
            diskAttributes.setCacheName(cacheName);
            diskAttributes.setDiskPath(diskPath);
            diskAttributes.setMaxPurgatorySize(Math.max(1, purgatorySize));
            diskAttributes.setMaxKeySize(Math.max(1, maxDiskKeys));
            diskAttributes.setOptimizeOnShutdown(false);
            diskAttributes.setClearDiskOnStartup(true);
            JCSIndexedDiskCache<K, V> diskCache = new JCSIndexedDiskCache<>(diskAttributes);
            diskCache.initPurgatory();
            @SuppressWarnings("unchecked")
            AuxiliaryCache<K, V>[] auxiliaries = new AuxiliaryCache[]{diskCache};
            cache.setAuxCaches(auxiliaries);
        }
        return cache;
    }

    public static <K, V> JCSCacheElement<K, V> element(JCSCompositeCache<K, V> cache, K key, V value, long size) {
        return new JCSCacheElement<>(cache.getCacheName(), key, value, cache.getElementAttributes().copy(), size);
    }

    /**
     * Drops the cache: its memory, and its disk files at once.
     */
    public static void dispose(JCSCompositeCache<?, ?> cache) {
        for (AuxiliaryCache<?, ?> aux : cache.getAuxCaches()) {
            if (aux instanceof JCSIndexedDiskCache) {
                try {
                    ((JCSIndexedDiskCache<?, ?>) aux).disposeNow();
                } catch (IOException | RuntimeException e) {
                    LOGGER.warn("Unable to dispose spill files of " + cache.getCacheName(), e);
                }
            }
        }
        try {
            cache.getMemoryCache().removeAll();
        } catch (IOException e) {
            LOGGER.warn("Unable to clear " + cache.getCacheName(), e);
        }
    }
}
