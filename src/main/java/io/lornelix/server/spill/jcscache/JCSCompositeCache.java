package io.lornelix.server.spill.jcscache;

import io.lornelix.exec.Executor;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.jcs.auxiliary.AuxiliaryCache;
import org.apache.commons.jcs.engine.CacheStatus;
import org.apache.commons.jcs.engine.behavior.ICacheElement;
import org.apache.commons.jcs.engine.behavior.ICacheType;
import org.apache.commons.jcs.engine.behavior.ICompositeCacheAttributes;
import org.apache.commons.jcs.engine.behavior.IElementAttributes;
import org.apache.commons.jcs.engine.control.CompositeCache;
import org.apache.commons.jcs.engine.memory.behavior.IMemoryCache;
import org.apache.commons.jcs.engine.stats.behavior.IStatElement;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps writes in memory only and reads through memory, then the auxiliary caches. At most one
 * thread at a time reads a given key from the auxiliaries.
 */
public class JCSCompositeCache<K, V> extends CompositeCache<K, V> {

    private static final Logger LOGGER = LogManager.getLogger(JCSManager.class);

    static final String USAGE_MEMORY_KEY = "Memory usage";
    private static final String MEMORY_NB_ELEMENTS_KEY = "Map Size";
    private static final String DISK_NB_ELEMENTS_KEY = "Key Map Size";
    private static final String USAGE_DISK_KEY = "Data File Length";


    /** Keys currently being loaded from the auxiliary caches */
    private Set<K> retrievingAux = ConcurrentHashMap.newKeySet();

    public JCSCompositeCache(ICompositeCacheAttributes cattr, IElementAttributes attr) {
        super(cattr, attr);
    }

    public boolean hasDiskCache() {
        return getDiskCache().isPresent();
    }

    public int getAllCacheSize() {
        return super.getKeySet().size();
    }

    /**
     * Number of elements reachable from this cache.
     * <p>
     * If the disk cache is present, this will call super.getKeySet() which will
     * return the union of the key of the memory cache and of the disk cache.
     * <p>
     * If there's no disk cache, this will return the number of element in memory
     * cache.
     * 
     * @return the number of elements reachable for this cache.
     */
    public int size() {
        Optional<JCSIndexedDiskCache<K, V>> diskCache = getDiskCache();
        // The union of keys is built only when the disk holds something in its index or purgatory.
        // Otherwise the memory count is enough.
        if (diskCache.isPresent() && diskCache.get().size() != 0) {
            return getAllCacheSize();
        } else {
            return getMemoryCache().getSize();
        }
    }

    /**
     * Return a union of keys in memory cache and disk cache if it's present.
     */
    @Override
    public Set<K> getKeySet(boolean localOnly) {
        Optional<JCSIndexedDiskCache<K, V>> diskCache = getDiskCache();
        // Same rule as size(): an empty or absent disk cache means only memory keys are returned.
        if (diskCache.isPresent() && diskCache.get().size() != 0) {
            return super.getKeySet(localOnly);
        } else {
            return getMemoryCache().getKeySet();
        }
    }

    /**
     * Gets the item from the cache without copying it into memory. This
     * implementation does not invoke getNoCopy() in the
     * memory cache but actually this is realized by passing a
     * <code>false</code> value to the internal get.
     */
    protected ICacheElement<K, V> getNoCopy(K key) {
        // Not local only, and the element is not promoted into memory.
        return get(key, false, false);
    }

    /**
     * Gets the object for the key specified, either from this cache or from an auxilliary. Returns
     * null if it's not found.
     * <p>
     *
     * @param key the cache key for the object to get
     * @param localOnly boolean
     * @return the object for the key requested, or null if the object is not found
     */
    protected ICacheElement<K, V> get(K key, boolean localOnly) {
        // The usual path promotes elements found in an auxiliary into memory.
        return get(key, localOnly, true);
    }

    /**
     * Checks memory first and stops there when localOnly is set. The disk, including its
     * purgatory, is asked only if present and alive.
     */
    public boolean exist(JCSMemoryCache<K, V> mem, K key, boolean localOnly) {
        boolean exists = mem.exist(key);
        if (exists) {
            return true;
        } else if (localOnly) {
            return false;
        } else {
            Optional<JCSIndexedDiskCache<K, V>> optionalDiskCache = getDiskCache();
            if (optionalDiskCache.isPresent()) {
                JCSIndexedDiskCache<K, V> cache = optionalDiskCache.get();
                if (cache.getStatus() == CacheStatus.ALIVE)
                    return cache.exists(key);
            }

            // Value is not in memory and disk is not present or not alive
            return false;
        }
    }

    private boolean startLoading(K key) {
        return retrievingAux.add(key);
    }

    private void endLoading(K key) {
        retrievingAux.remove(key);
    }

    private ICacheElement<K, V> get(K key, boolean localOnly, boolean copyToMemory) {

        ICacheElement<K, V> element = null;
        boolean found = false;

        try {
            // First look in memory cache
            element = getMemoryCache().get(key);

            if (element != null) {
                found = true;
            } else {
                // Now, since nothing is found in the memory cache, go to the
                // auxiliary caches.
                if (!startLoading(key)) {
                    // Another thread is loading this key: wait and retry
                    Executor.pause(5);
                    // Only the thread that added the key to retrievingAux reads the auxiliaries.
                    // Others wait 5 and retry from the memory lookup, where the key may now be if
                    // the loader copied it in.
                    return get(key, localOnly, copyToMemory);
                }
                // The finally removes the key even if an auxiliary throws something other than
                // IOException. A key left in retrievingAux would make every later miss on it retry
                // forever.
                try {
                    for (AuxiliaryCache<K, V> aux : getAuxCaches()) {
                        if (aux != null) {
                            ICacheType.CacheType cacheType = aux.getCacheType();
                            // With localOnly, only disk-type auxiliaries are read and every other
                            // type is skipped.
                            if (localOnly && cacheType != ICacheType.CacheType.DISK_CACHE) {
                                continue;
                            }

                            // An IOException from one auxiliary is logged and the next auxiliary
                            // is tried.
                            try {
                                element = aux.get(key);
                            } catch (IOException e) {
                                LOGGER.error("Error getting from aux", e);
                            }

                            if (element != null) {

                                // When copyToMemory is false, as for getNoCopy, the element is
                                // returned without being placed in memory.
                                if (copyToMemory) {
                                    // Item found in one of the auxiliary caches.
                                    ICacheElement<K, V> tmp = copyAuxiliaryRetrievedItemToMemory(element);

                                    if (LOGGER.isDebugEnabled()) {
                                        if (tmp != null) {
                                            JCSHistory.getInstance().addSwap(element.getKey(), element.getVal(), 0);
                                        } else {
                                            JCSHistory.getInstance().addCopy(element.getKey(), element.getVal(), 0);
                                        }
                                    }
                                    // If the copy returns null, the element read from the
                                    // auxiliary is returned as is.
                                    element = (tmp != null) ? tmp : element;
                                }

                                found = true;
                                break;
                            }
                        }
                    }
                } finally {
                    endLoading(key);
                }
            }
        } catch (IOException e) {
            LOGGER.error("Problem encountered getting element.", e);
        }

        // A waiting caller returns the retry's result directly, so each miss is counted once, by
        // the final attempt.
        return element;
    }

    /**
     * Puts the element into the memory cache only.
     *
     * @param cacheElement
     * @param localOnly
     * @throws IOException
     */
    protected void update(ICacheElement<K, V> cacheElement, boolean localOnly) throws IOException {
        // localOnly is ignored, and nothing is written to the auxiliaries here.
        setUpdateCount(getUpdateCount() + 1);
        if (getMemoryCache() instanceof JCSMemoryCache) {
            ((JCSMemoryCache<K, V>) getMemoryCache()).put(cacheElement);
        } else {
            getMemoryCache().update(cacheElement);
        }
    }

    /**
     * @param cacheElement
     * @param localOnly
     * @return The previous value in the map of the key.
     * @throws IOException
     */
    public V updateIfAbsent(ICacheElement<K, V> cacheElement, boolean localOnly) throws IOException {
        setUpdateCount(getUpdateCount() + 1);

        // Only the JCSMemoryCache path also looks on disk. The generic path checks memory alone.
        if (getMemoryCache() instanceof JCSMemoryCache) {
            return updateIfAbsent((JCSMemoryCache<K, V>) getMemoryCache(), cacheElement, localOnly);
        }
        ICacheElement<K, V> elt = getMemoryCache().get(cacheElement.getKey());
        if (elt != null) {
            return elt.getVal();
        } else {
            getMemoryCache().update(cacheElement);
            return null;
        }
    }

    private V updateIfAbsent(JCSMemoryCache<K, V> mem, ICacheElement<K, V> cacheElement, boolean localOnly) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            JCSHistory.getInstance().addGet(cacheElement.getKey());
        }
        // If exist reports the key but get returns null, the element is inserted below.
        if (exist(mem, cacheElement.getKey(), localOnly)) {
            ICacheElement<K, V> tmp = get(cacheElement.getKey());
            if (tmp != null) {
                return tmp.getVal();
            }
        }
        if (LOGGER.isDebugEnabled()) {
            JCSHistory.getInstance().addUpdate(cacheElement.getKey());
        }
        return mem.updateIfAbsent(cacheElement);
    }

    /**
     * Puts an element read from the disk back in memory, unless memory got one for its key
     * meanwhile: that one is returned, to be used instead. Null: the element read is in memory.
     */
    private ICacheElement<K, V> copyAuxiliaryRetrievedItemToMemory(ICacheElement<K, V> element) throws IOException {
        if (getMemoryCache() instanceof JCSMemoryCache) {
            return ((JCSMemoryCache<K, V>) getMemoryCache()).updateCacheElementIfAbsent(element);
        }
        getMemoryCache().update(element);
        return null;
    }

    /**
     * Spools through the disk cache's purgatory, which bounds the elements waiting for the disk.
     */
    @Override
    public void spoolToDisk(ICacheElement<K, V> element) {
        Optional<JCSIndexedDiskCache<K, V>> diskCache = getDiskCache();
        if (diskCache.isPresent()) {
            try {
                diskCache.get().spool(element);
            } catch (IOException e) {
                throw new IllegalStateException("Unable to spool on disk: " + e.getMessage(), e);
            }
        } else {
            super.spoolToDisk(element);
        }
    }

    public long numberOfEvictionOnDisk() {
        if (getMemoryCache() instanceof JCSMemoryCache) {
            return ((JCSMemoryCache) getMemoryCache()).numberOfEvictionOnDisk();
        }
        return 0;
    }

    /**
     * Return an estimation of memory usage.
     * <p>
     * Uses the size computed by the JCSMemoryCache if available, otherwise the
     * memory usage statistic of the memory cache (0 if not available).
     * 
     * @return memory usage.
     */
    public long memoryUsage() {
        IMemoryCache<K, V> memoryCache = getMemoryCache();
        if (memoryCache instanceof JCSMemoryCache) {
            return ((JCSMemoryCache) memoryCache).getCacheSize();
        }
        // Falls back to the memory cache statistic, which is 0 when absent.
        return getMemoryProperty(USAGE_MEMORY_KEY);
    }

    /**
     * Return the disk usage from JCS
     * 
     * @return disk usage
     */
    public long diskUsage() {
        return getDiskProperty(USAGE_DISK_KEY);
    }

    /**
     * Return an estimation of the size of the elements on disk.
     * <p>
     * The memory usage is scaled by the proportion between the number of
     * elements on disk and in memory : {@code nbDisk * memoryUsage / nbMemory}
     * <p>
     * If there is no disk cache or no element in memory (nbMemory == 0) we return 0.
     * 
     * @return the estimated size of the elements on disk.
     */
    public long sizeOfElementOnDisk() {
        Optional<JCSIndexedDiskCache<K, V>> diskCache = getDiskCache();
        if (!diskCache.isPresent()) {
            return 0;
        }
        long nbElementsInMemory = getMemoryProperty(MEMORY_NB_ELEMENTS_KEY);
        if (nbElementsInMemory == 0) {
            return 0;
        }
        long nbElementsInDisk = getDiskProperty(DISK_NB_ELEMENTS_KEY);
        // Assumes elements on disk average the same size as those in memory. With 200 in memory
        // using 1,000,000 and 50 on disk: 50 * 1,000,000 / 200 = 250,000. The zero check above
        // prevents division by zero.
        return nbElementsInDisk * memoryUsage() / nbElementsInMemory;
    }

    private long getMemoryProperty(String property) {
        IMemoryCache<K, V> memoryCache = getMemoryCache();
        for (IStatElement<?> elem : memoryCache.getStatistics().getStatElements()) {
            if (property.equals(elem.getName())) {
                long value = ((Number) elem.getData()).longValue();
                // A missing or negative statistic reads as 0.
                return value > 0 ? value : 0;
            }
        }
        return 0;
    }

    private long getDiskProperty(String property) {
        Optional<JCSIndexedDiskCache<K, V>> diskCache = getDiskCache();
        if (!diskCache.isPresent()) {
            return 0;
        }
        for (IStatElement<?> elem : diskCache.get().getStatistics().getStatElements()) {
            if (property.equals(elem.getName())) {
                long value = ((Number) elem.getData()).longValue();
                return value > 0 ? value : 0;
            }
        }
        return 0;
    }

    /**
     * Uses the first JCSIndexedDiskCache among the auxiliaries and ignores any others.
     */
    private Optional<JCSIndexedDiskCache<K, V>> getDiskCache() {
        for (AuxiliaryCache<K, V> aux : getAuxCaches()) {
            if (aux instanceof JCSIndexedDiskCache) {
                return Optional.of((JCSIndexedDiskCache) aux);
            }
        }
        return Optional.empty();
    }

}
