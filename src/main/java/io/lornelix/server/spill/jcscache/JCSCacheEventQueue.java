/*
 * Counts each event JCS queues in pending and adds it to a FIFO queue. A daemon thread started by
 * create takes events one at a time and runs them, so disk writes happen in spooling order.
 * isEmpty reports pending == 0, so it stays false while an event is still running. destroy stops
 * the loop, drops the queued events and interrupts the thread.
 */
package io.lornelix.server.spill.jcscache;

import io.lornelix.util.NamedThreadFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.jcs.engine.AbstractCacheEventQueue;
import org.apache.commons.jcs.engine.behavior.ICacheListener;
import org.apache.commons.jcs.engine.stats.StatElement;
import org.apache.commons.jcs.engine.stats.Stats;
import org.apache.commons.jcs.engine.stats.behavior.IStatElement;
import org.apache.commons.jcs.engine.stats.behavior.IStats;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Event queue of a disk cache with its own thread, started by create(): the puts reach the disk
 * in the order they were spooled.
 */
public class JCSCacheEventQueue<K, V> extends AbstractCacheEventQueue<K, V> {

    private static final Logger LOGGER = LogManager.getLogger(JCSCacheEventQueue.class);
    private static final NamedThreadFactory THREADS = new NamedThreadFactory("SpillDiskWriter");

    private final BlockingQueue<AbstractCacheEvent> queue = new LinkedBlockingQueue<>();
    private Thread processor;
    /** Events spooled and not yet written, counting the one being written. */
    private final AtomicInteger pending = new AtomicInteger();

    public JCSCacheEventQueue(ICacheListener<K, V> listener, long listenerId, String cacheName) {
        initialize(listener, listenerId, cacheName, 3, 100, null);
    }

    @Override
    public void initialize(ICacheListener<K, V> listener, long listenerId, String cacheName, int maxFailure,
                           int waitBeforeRetry, String threadPoolName) {
        // Only sets fields and starts no thread; events queue up until create() is called.
        this.listener = listener;
        this.listenerId = listenerId;
        this.cacheName = cacheName;
        this.maxFailure = maxFailure;
        this.waitBeforeRetry = waitBeforeRetry;
    }

    /**
     * Starts the thread that hands the events to the listener.
     */
    public synchronized void create() {
        // A second create does nothing; after destroy clears processor, create starts a new
        // thread.
        if (processor != null) {
            return;
        }
        setAlive(true);
        processor = THREADS.newThread(this::process);
        // As a daemon, the writer thread does not keep the JVM running.
        processor.setDaemon(true);
        processor.start();
    }

    private void process() {
        // The loop keeps taking events while any remain queued, even after alive is set false.
        while (isAlive() || !queue.isEmpty()) {
            try {
                // take blocks until an event arrives; an interrupt from destroy ends the thread
                // here.
                AbstractCacheEvent event = queue.take();
                try {
                    event.run();
                } finally {
                    // Decrementing in finally counts a failed event as done, so isEmpty cannot
                    // stay false forever.
                    pending.decrementAndGet();
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                // A failing event is logged and the loop goes on to the next one.
                LOGGER.error("Spill event failed for " + cacheName, e);
            }
        }
    }

    @Override
    protected void put(AbstractCacheEvent event) {
        // Counting before adding keeps isEmpty from seeing zero while an event is queued.
        pending.incrementAndGet();
        queue.add(event);
    }

    @Override
    public QueueType getQueueType() {
        return QueueType.SINGLE;
    }

    @Override
    public synchronized void destroy() {
        setAlive(false);
        // Dropped events leave pending: with one running and four queued, five becomes one, and
        // the running event's finally brings it to zero.
        pending.addAndGet(-queue.drainTo(new ArrayList<>()));
        if (processor != null) {
            processor.interrupt();
            processor = null;
        }
    }

    @Override
    public int size() {
        // Counts only waiting events, not the one running, unlike isEmpty.
        return queue.size();
    }

    @Override
    public boolean isEmpty() {
        return pending.get() == 0;
    }

    @Override
    public IStats getStatistics() {
        Stats stats = new Stats();
        stats.setTypeName("Spill Event Queue");
        List<IStatElement<?>> elements = new ArrayList<>();
        elements.add(new StatElement<>("Size", queue.size()));
        stats.setStatElements(elements);
        return stats;
    }
}
