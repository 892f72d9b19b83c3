package io.lornelix.server.spill.jcscache;

import io.lornelix.conf.ConfSpillOptions;
import io.lornelix.server.spill.metrics.CacheMetrics;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.jcs.engine.behavior.ICacheElement;
import org.apache.commons.jcs.engine.memory.lru.LRUMemoryCache;
import org.apache.commons.jcs.engine.memory.util.MemoryElementDescriptor;
import org.apache.commons.jcs.engine.stats.StatElement;
import org.apache.commons.jcs.engine.stats.behavior.IStatElement;
import org.apache.commons.jcs.engine.stats.behavior.IStats;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * LRU memory cache that keeps track of the byte size of its elements
 * and spools to disk once the maximum size is reached.
 */
public class JCSMemoryCache<K, V>
	extends LRUMemoryCache<K, V>
{
	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger(JCSManager.class);
	/** The minimum time to stay on memory for spilling */
	private static final long MIN_TIME = ConfSpillOptions.SPILL_MIN_TIME.getLong();
	/** Spill count */
	protected AtomicLong evictedCnt = new AtomicLong( 0 );
	/** Cache size */
	private long cacheSize = 0;
	/** Tells if we need to spill for LRU */
	private boolean needSpill = false;


	/** Constructor for the JCSMemoryCache object */
	public JCSMemoryCache()
	{
		super();
	}
	
	public long getCacheSize()
	{
		return cacheSize;
	}


	public boolean exist( K key )
	{
		return map.containsKey( key );
	}


	/**
	 * Adds the provided cache entry to the front of the list.
	 * 
	 * @param ce
	 * @return
	 */
	@Override
	protected MemoryElementDescriptor<K, V> addFirst( ICacheElement<K, V> ce )
	{
		MemoryElementDescriptor<K, V> me = new TimedElementDescriptor<K, V>( ce );
		list.addFirst( me );

		return me;
	}

	/**
	 * Puts the element, counting its size. The final update of the JCS base class does not count
	 * sizes, so every put of this project goes through here.
	 */
	public void put( ICacheElement<K,V> ce ) throws IOException
	{
		lock.lock();

		try
		{
			MemoryElementDescriptor<K, V> newNode = adjustListForUpdate(ce);
			
			// The new size is added before the replaced entry's size is taken off, so a replace
			// changes the total by the difference: old 100 bytes, new 150, gives +150 then -100,
			// net +50. Only JCSCacheElement entries are accepted here; other element types fail
			// the cast.
			cacheSize += ((JCSCacheElement<K,V>)ce).getSize();

			// this should be synchronized if we were not using a ConcurrentHashMap
			K key = newNode.ce.getKey();
			MemoryElementDescriptor<K, V> oldNode = map.put( key, newNode );

			JCSCacheElement<K,V> previous = (oldNode != null) ? (JCSCacheElement<K,V>) oldNode.ce : null;
			// The replaced node is unlinked so the list holds one node per key and its size is not
			// counted twice.
			if ( previous != null && key.equals( previous.getKey() ) )
			{
				list.remove( oldNode );
				cacheSize -= previous.getSize();
			}
		}
		finally
		{
			lock.unlock();
		}

		// Runs after the lock is released; spoolIfNeeded takes the lock itself.
		spoolIfNeeded();

		return;
	}
	
	/*
	 * Update but return the stored element if it exists
	 */
	public ICacheElement<K,V> updateCacheElementIfAbsent( ICacheElement<K,V> ce ) throws IOException
	{
		lock.lock();

		try
		{
			// Don't update with same value...
			ICacheElement<K,V> elt = get( ce.getKey() );
			if ( elt != null )
			{
				return elt;
			}
			
			MemoryElementDescriptor<K, V> newNode = adjustListForUpdate(ce);
			// The timestamp starts the MIN_TIME wait from insertion; update() leaves the timestamp
			// as adjustListForUpdate set it.
			((TimedElementDescriptor<K, V>) newNode).setTimestamp(System.currentTimeMillis());
			
			cacheSize += ((JCSCacheElement<K,V>)ce).getSize();

			// this should be synchronized if we were not using a ConcurrentHashMap
			K key = newNode.ce.getKey();
			MemoryElementDescriptor<K, V> oldNode = map.put( key, newNode );

			JCSCacheElement<K,V> previous = (oldNode != null) ? (JCSCacheElement<K,V>) oldNode.ce : null;
			if ( previous != null && key.equals( previous.getKey() ) )
			{
				list.remove( oldNode );
				cacheSize -= previous.getSize();
			}
		}
		finally
		{
			lock.unlock();
		}

		spoolIfNeeded();

		// Null means the element was new and is now stored.
		return null;
	}
	
	/*
	 * Update and return null only if new, else keep stored entry
	 */
	public V updateIfAbsent( ICacheElement<K,V> ce ) throws IOException
	{
		ICacheElement<K,V> elt = updateCacheElementIfAbsent(ce);
		
		return elt == null ? null : elt.getVal();
	}


	/**
	 * Removes the entry, taking its size off the byte count.
	 */
	@Override
	public boolean remove( K key ) throws IOException
	{
		lock.lock();
		try
		{
			MemoryElementDescriptor<K, V> me = map.get( key );
			boolean removed = super.remove( key );
			if ( removed && me != null )
			{
				cacheSize -= ((JCSCacheElement<K,V>) me.ce).getSize();
			}
			return removed;
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Removes every entry; the byte count starts again from 0.
	 */
	@Override
	public void removeAll() throws IOException
	{
		lock.lock();
		try
		{
			super.removeAll();
			cacheSize = 0;
		}
		finally
		{
			lock.unlock();
		}
	}

	protected void spoolIfNeeded() throws Error
	{
        JCSCompositeCacheAttributes attributes = (JCSCompositeCacheAttributes) getCacheAttributes();
        // An unlocked fast path: a size equal to the maximum does not spill. Once over it, the
        // loop below spools until the size is strictly below the maximum. For example, with a
        // maximum of 1000, a size of 1200 and 100-byte entries, it spools three entries and stops
        // at 900.
        if ( cacheSize <= attributes.getMaximumSize() )
        {
            return;
        }

        lock.lock();
        try
        {
        	// Never reset here, so from the first spill on, get() also moves hit entries to the
        	// front of the list.
        	needSpill = true;
        	while( cacheSize >= attributes.getMaximumSize() )
        	{
	            JCSCacheElement<K, V> lastElement = (JCSCacheElement<K, V>) spoolLastElement();
	            // Null when the list is empty or the tail is younger than MIN_TIME; the cache can
	            // then stay above its maximum until a later put.
	            if ( lastElement == null )
	            {
	            	// Nothing to spool for cache.
	                return;
	            }
	            evictedCnt.incrementAndGet();
	            
	            cacheSize -= lastElement.getSize();
        	}
        }
        finally
        {
            lock.unlock();
        }
	}
	
	/**
	 * Tells if we can spill: the element must have stayed in memory
	 * at least MIN_TIME.
	 * 
	 * @return
	 */
	private boolean canSpool( MemoryElementDescriptor<K, V> v, long now )
	{
		// Only the tail is ever tested, so a tail younger than MIN_TIME milliseconds blocks
		// spooling even when older entries sit ahead of it.
		if ( now < ((TimedElementDescriptor<K, V>) v).getTimestamp() + MIN_TIME )
		{
			return false;
		}
		return true;
	}
	

	@Override
	protected ICacheElement<K,V> spoolLastElement() throws Error
	{
		ICacheElement<K,V> toSpool = null;
		long now = System.currentTimeMillis();
		
		MemoryElementDescriptor<K, V> last = list.getLast();
        if ( last == null )
        {
            return null;
        }
        if (!canSpool(last, now) )
        {
        	return null;
        }
		toSpool = last.ce;
		if ( toSpool != null )
		{
			getCompositeCache().spoolToDisk( toSpool );
			// The spool does not remove the entry from the map by itself
			map.remove( toSpool.getKey() );
		}
		// The node is unlinked even when it holds no element, so the loop still makes progress.
		list.remove( last );
		return toSpool;
	}
	
	public Set<K> getKeySet()
	{
		return map.keySet();
	}
	
	
    @Override
	public IStats getStatistics()
    {
    	IStats stats = super.getStatistics();
    	stats.setTypeName( CacheMetrics.Type.MEMORY.name() );
        List<IStatElement<?>> elems = stats.getStatElements();

        elems.add( new StatElement<>("Spool Count", evictedCnt.get()) );
        elems.add( new StatElement<String>("Byte size", FileUtils.byteCountToDisplaySize(cacheSize)) );
        elems.add( new StatElement<Long>("Memory usage", cacheSize) );
        
        return stats;
    }

    @Override
    protected void adjustListForGet( MemoryElementDescriptor<K, V> me )
    {
    	// Before any spill the list keeps insertion order, and hits do not reorder it.
    	if ( needSpill )
    	{
    		super.adjustListForGet(me);
    	}
    }

	public long numberOfEvictionOnDisk()
	{
		return evictedCnt.get();
	}

	/** List node that remembers when its element came into memory. */
	static class TimedElementDescriptor<K, V> extends MemoryElementDescriptor<K, V>
	{
		private static final long serialVersionUID = 1L;
		private long timestamp = System.currentTimeMillis();

		TimedElementDescriptor( ICacheElement<K, V> ce )
		{
			super( ce );
		}

		long getTimestamp()
		{
			return timestamp;
		}

		void setTimestamp( long timestamp )
		{
			this.timestamp = timestamp;
		}
	}
}
