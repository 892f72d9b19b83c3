package io.lornelix.server.spill.jcscache;

import io.lornelix.server.spill.metrics.CacheMetrics;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.jcs.auxiliary.disk.PurgatoryElement;
import org.apache.commons.jcs.auxiliary.disk.indexed.IndexedDiskCache;
import org.apache.commons.jcs.auxiliary.disk.indexed.IndexedDiskCacheAttributes;
import org.apache.commons.jcs.engine.CacheInfo;
import org.apache.commons.jcs.engine.behavior.ICacheElement;
import org.apache.commons.jcs.engine.behavior.ICacheListener;
import org.apache.commons.jcs.engine.behavior.IElementSerializer;
import org.apache.commons.jcs.engine.stats.behavior.IStats;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extended version to inspect more easily the possible issues.
 * 
 */
public class JCSIndexedDiskCache<K, V> extends IndexedDiskCache<K, V> {

	private static final Logger LOGGER = LogManager.getLogger(JCSIndexedDiskCache.class);
	/** Bounds the number of elements waiting in purgatory */
	private Semaphore sem;

	/**
	 * Save the number of elements added to purgatory. It's only incremented.
	 * Only used for debug logging.
	 */
	private final AtomicInteger addPurgatory = new AtomicInteger(0);
	/**
	 * Save the number of element removed from purgatory. It's only incremented.
	 * Only used for debug logging.
	 */
	private final AtomicInteger remPurgatory = new AtomicInteger(0);

	protected Map<K, AtomicInteger> purgatoryCount;

	/** Keys written on disk: the JCS base class keeps its own key map private. */
	protected final Set<K> diskKeys = ConcurrentHashMap.newKeySet();

	public JCSIndexedDiskCache(IndexedDiskCacheAttributes cacheAttributes) {
		this(cacheAttributes, null);
	}

	public JCSIndexedDiskCache(IndexedDiskCacheAttributes cattr, IElementSerializer elementSerializer) {
		super(cattr, elementSerializer);
		// Replaces the inherited event queue with one driven by JCSCacheListener.
		cacheEventQueue = new JCSCacheEventQueue<>(new JCSCacheListener(), CacheInfo.listenerId,
				getCacheName());
		((JCSCacheEventQueue) cacheEventQueue).create();
	}

	protected void initPurgatory() {
		removeAllLock.writeLock().lock();

		try {
			int size = ((IndexedDiskCacheAttributes) getAuxiliaryCacheAttributes()).getMaxPurgatorySize();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Initialize purgatory with " + size + " for " + this.getCacheName());
			}
			// Permits equal the maximum purgatory size. addToPurgatory blocks once all permits are
			// taken, holding writers back until spooling releases them. The semaphore is not fair.
			sem = new Semaphore(size, false);
			purgatory = new ConcurrentHashMap<>();
			purgatoryCount = new ConcurrentHashMap<>();
		} finally {
			removeAllLock.writeLock().unlock();
		}
	}

	/**
	 * All the keys in purgatory and on disk.
	 * 
	 * @return set of keys in purgatory and on disk.
	 */
	public Set<K> getKeySet() throws IOException {
		// A set, so a key both in purgatory and on disk appears once.
		HashSet<K> keys = new HashSet<>();
		storageLock.readLock().lock();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Getting keys, still " + purgatory.size() + " element in purgatory");
		}
		try {
			purgatory.values().stream().map(pe -> pe.getKey()).forEach(k -> keys.add(k));
			keys.addAll(diskKeys);
		} finally {
			storageLock.readLock().unlock();
		}
		return keys;
	}

	/**
	 * Sum of purgatory and index sizes. A key present in both is counted twice.
	 */
	public int size() {
		int size = 0;
		if (purgatory != null) {
			size += purgatory.size();
		}
		size += diskKeys.size();
		return size;
	}

	@Deprecated
	@Override
	public int getSize() {
		return super.getSize();
	}

	public boolean exists(K key) {
		// first look on disk
		boolean exist = diskKeys.contains(key);
		if (exist) {
			return true;
		}
		// then look on purgatory
		return purgatory.containsKey(key);
	}

	protected void addToPurgatory(PurgatoryElement<K, V> pe) {
		// blocks until a permit is released when an element leaves purgatory
		if (LOGGER.isDebugEnabled()) {
			int count = addPurgatory.incrementAndGet();
			if (count % 100 == 0 && count > 0) {
				LOGGER.info("Add to purgatory " + sem.availablePermits() + " for " + getCacheName() + " ("+count+")");
			}
		}
		// Takes one permit per add, even for a key already in purgatory. Each removeFromPurgatory
		// call releases one.
		sem.acquireUninterruptibly();
		// purgatoryCount counts the pending puts per key. The purgatory entry is dropped only when
		// the count reaches zero, so an earlier spool cannot remove a newer put.
		AtomicInteger i = purgatoryCount.computeIfAbsent(pe.getKey(), k -> new AtomicInteger(0));
		if (LOGGER.isDebugEnabled() && i.get() == 0) {
			// First time
			JCSHistory.getInstance().addToPurgatory(pe.getKey(), pe);
		}
		i.incrementAndGet();
		purgatoryCount.put(pe.getKey(), i);
		PurgatoryElement prev = purgatory.put(pe.getKey(), pe);
		if (prev != null) {
			// The replaced element of the same key is marked not spoolable, so only the latest one
			// is written.
			prev.setSpoolable(false);
		}
	}

	/**
	 * Puts the element in purgatory, waiting while purgatory is full, and queues its write.
	 */
	void spool(ICacheElement<K, V> element) throws IOException {
		PurgatoryElement<K, V> pe = new PurgatoryElement<>(element);
		pe.setSpoolable(true);
		addToPurgatory(pe);
		cacheEventQueue.addPutEvent(pe);
	}

	protected PurgatoryElement<K, V> getFromPurgatory(K key) {
		return purgatory.get(key);
	}

	protected boolean existsInPurgatory(K key) {
		return purgatory.containsKey(key);
	}

	/**
	 * We remove the element from purgatory after it is successfully placed on disk.
	 */
	protected void removeFromPurgatory(PurgatoryElement<K, V> elt) {
		if (LOGGER.isDebugEnabled()) {
			int count = remPurgatory.incrementAndGet();
			if (count % 100 == 0 && count > 0) {
				LOGGER.info("Remove from purgatory " + sem.availablePermits() + " for " + getCacheName() + " ("+count+")");
			}
		}
		sem.release();
		AtomicInteger i = purgatoryCount.getOrDefault(elt.getKey(), new AtomicInteger(0));
		int v = i.decrementAndGet();
		if (v == 0) {
			// Removes the entry only if it is still this element. A newer element for the key
			// stays until its own spool.
			purgatory.computeIfPresent(elt.getKey(), (key, existingElement) -> {
				if (elt.equals(existingElement)) {
					if (LOGGER.isDebugEnabled()) {
						JCSHistory.getInstance().removeToPurgatory(key, elt);
					}
					existingElement.setSpoolable(false);
					return null; // Remove the entry from the map
				} else {
					return existingElement;
				}
			});
		}
	}

	protected void removeFromPurgatory(K key) {
		if (LOGGER.isDebugEnabled()) {
			int count = remPurgatory.incrementAndGet();
			if (count % 100 == 0 && count > 0) {
				LOGGER.info("Remove from purgatory " + sem.availablePermits() + " for " + getCacheName() + " ("+count+")");
			}
		}
		sem.release();
		AtomicInteger i = purgatoryCount.getOrDefault(key, new AtomicInteger(0));
		int v = i.decrementAndGet();
		if (v == 0) {
			PurgatoryElement prev = purgatory.remove(key);
			if (LOGGER.isDebugEnabled()) {
				JCSHistory.getInstance().removeToPurgatory(key, "NULL");
			}

			if (prev != null) {
				prev.setSpoolable(false);
			}
		}
	}

	protected void stuckInPurgatory(K key) {
		sem.release();
	}

	protected void readFromDisk(ICacheElement elt, long size) {
		if (LOGGER.isDebugEnabled()) {
			JCSHistory.getInstance().addRead(elt.getKey(), elt.getVal(), size);
		}
	}

	protected void saveOnDisk(ICacheElement elt, long size) {
		if (LOGGER.isDebugEnabled()) {
			JCSHistory.getInstance().addSave(elt.getKey(), size);
		}
	}

	/**
	 * Close the data and key files, mark the disk cache as not alive, then delete
	 * the files.
	 */
	public void processDispose() {
		if (!alive) {
			return;
		}

		// The JCS base class closes the files; they are deleted after.
		super.processDispose();
		alive = false;
		diskKeys.clear();
		File directory = ((IndexedDiskCacheAttributes) getAuxiliaryCacheAttributes()).getDiskPath();
		if (!new File(directory, getCacheName() + ".data").delete() | !new File(directory, getCacheName() + ".key").delete()) {
			LOGGER.debug(logCacheName + "Spill files already gone in dispose");
		}
	}

	public void disposeNow() throws IOException {
		cacheEventQueue.destroy();
		processDispose();
	}

	/**
	 * @return statistics about the cache
	 */
	@Override
	public IStats getStatistics() {
		IStats stats = super.getStatistics();
		stats.setTypeName(CacheMetrics.Type.DISK.name());

		return stats;
	}

	/**
	 * Internal queue listener.
	 * 
	 */
	protected class JCSCacheListener implements ICacheListener<K, V> {

		/** identifies the listener of the source of the event */
		private long listenerId = 0;

		/**
		 * @return long listener id
		 * @throws IOException
		 */
		public long getListenerId() throws IOException {
			return listenerId;
		}

		public void setListenerId(long id) throws IOException {
			listenerId = id;
		}

		/**
		 * Handles a Put: writes the element on disk, and removes it from
		 * purgatory if it came from there.
		 * 
		 * @param element
		 * @throws IOException
		 */
		public void handlePut(ICacheElement<K, V> element) throws IOException {
			// When the cache is dead, the element only leaves purgatory so that its permit is
			// returned.
			if (!alive) {
				removeFromPurgatory(element.getKey());
			} else {
				if (element instanceof PurgatoryElement) {
					PurgatoryElement<K, V> pe = (PurgatoryElement<K, V>) element;

					// The removeAll read lock keeps initPurgatory, which takes the write side,
					// from replacing purgatory during this write.
					synchronized (pe.getCacheElement()) {
						removeAllLock.readLock().lock();
						try {
							// If the element has already been removed, don't spool
							if (!existsInPurgatory(pe.getKey())) {
								return;
							}

							element = pe.getCacheElement();
							// An element that was superseded is not written, but it still leaves
							// purgatory below and returns its permit.
							if (pe.isSpoolable()) {
								doUpdate(element);
								diskKeys.add(element.getKey());
							}
						} catch (Exception exc) {
							LOGGER.error("Fail to put on disk element '" + element.getVal().getClass().getName() + "' ",
									exc);
							stuckInPurgatory(element.getKey());
							return;
						} finally {
							removeAllLock.readLock().unlock();
						}
						removeFromPurgatory(pe);
					}
				} else {
					// no need to remove, it was never added to purgatory
					doUpdate(element);
					diskKeys.add(element.getKey());
				}
			}
		}

		public void handleRemove(String cacheName, K key) throws IOException {
			if (alive) {
				doRemove(key);
				diskKeys.remove(key);
			}
		}

		/**
		 * Remove all keys from disk.
		 *
		 * @throws IOException
		 * @see org.apache.commons.jcs.engine.behavior.ICacheListener#handleRemoveAll(java.lang.String)
		 */
		public void handleRemoveAll(String cacheName) throws IOException {
			if (alive) {
				doRemoveAll();
				diskKeys.clear();
			}
		}

		/**
		 * Shut down the disk cache if it is alive.
		 *
		 * @throws IOException
		 */
		public void handleDispose(String cacheName) throws IOException {
			if (alive) {
				doDispose();
			}
		}
	}

}
