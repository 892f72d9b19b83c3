package io.lornelix.server;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Counts the time spent inserting and sending rows during loads, for the periodic monitor log.
 */
public final class MonitorLoading {

    private static final Logger LOGGER = LogManager.getLogger(MonitorLoading.class);
    private static final MonitorLoading INSTANCE = new MonitorLoading();

    private final AtomicLong inserts = new AtomicLong();
    private final AtomicLong insertNanos = new AtomicLong();
    private final AtomicLong sends = new AtomicLong();
    private final AtomicLong sendNanos = new AtomicLong();
    private final AtomicLong sendWriteNanos = new AtomicLong();

    private MonitorLoading() {
    }

    public static MonitorLoading getInstance() {
        return INSTANCE;
    }

    public void addInsert(long nanos) {
        inserts.incrementAndGet();
        insertNanos.addAndGet(nanos);
    }

    /**
     * One row sent: its whole time and the time spent writing it out.
     */
    public void addSend(long nanos, long writeNanos) {
        sends.incrementAndGet();
        sendNanos.addAndGet(nanos);
        sendWriteNanos.addAndGet(writeNanos);
    }

    /**
     * Logs the counts since the last dump and starts again from zero.
     */
    public void dump() {
        long nbInserts = inserts.getAndSet(0);
        long insertMs = insertNanos.getAndSet(0) / 1_000_000;
        long nbSends = sends.getAndSet(0);
        long sendMs = sendNanos.getAndSet(0) / 1_000_000;
        long writeMs = sendWriteNanos.getAndSet(0) / 1_000_000;
        LOGGER.info("Loading: " + nbInserts + " inserts in " + insertMs + " ms, " + nbSends + " sends in " + sendMs
                    + " ms (" + writeMs + " ms writing)");
    }
}
