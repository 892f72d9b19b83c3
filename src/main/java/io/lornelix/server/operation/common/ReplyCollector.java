package io.lornelix.server.operation.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gathers the replies of the nodes to a message sent outside any request: the message carries the
 * collector's id, and each reply handler hands its reply over with that id.
 */
public final class ReplyCollector<R> {

    private static final AtomicInteger IDS = new AtomicInteger();
    private static final Map<Integer, ReplyCollector<?>> OPEN = new ConcurrentHashMap<>();

    private final int id;
    private final List<R> replies = new ArrayList<>();
    private int expected = Integer.MAX_VALUE;

    private ReplyCollector(int id) {
        this.id = id;
    }

    public static <R> ReplyCollector<R> open() {
        ReplyCollector<R> collector = new ReplyCollector<>(IDS.incrementAndGet());
        OPEN.put(collector.id, collector);
        return collector;
    }

    public int id() {
        return id;
    }

    /**
     * The number of replies to wait for, known once the message is sent.
     */
    public synchronized void expect(int count) {
        expected = count;
        notifyAll();
    }

    /**
     * A node that could not be reached: one reply less to wait for.
     */
    public synchronized void missed() {
        if (expected != Integer.MAX_VALUE) {
            expected--;
        } else {
            replies.add(null);
        }
        notifyAll();
    }

    /**
     * A reply for a collector already closed is dropped.
     */
    @SuppressWarnings("unchecked")
    public static <R> void reply(int id, R reply) {
        ReplyCollector<R> collector = (ReplyCollector<R>) OPEN.get(id);
        if (collector != null) {
            collector.add(reply);
        }
    }

    private synchronized void add(R reply) {
        replies.add(reply);
        notifyAll();
    }

    /**
     * Waits for every expected reply, then closes the collector. Replies of unreached nodes are
     * not in the list.
     *
     * @throws IOException when the replies do not all come within the time given
     */
    public List<R> await(long timeoutMs) throws IOException {
        return await(timeoutMs, true);
    }

    /**
     * @param failOnTimeout false to take the replies come so far when the time is out
     */
    public List<R> await(long timeoutMs, boolean failOnTimeout) throws IOException {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            synchronized (this) {
                while (replies.size() < expected) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0 && !failOnTimeout) {
                        break;
                    }
                    if (left <= 0) {
                        throw new IOException("Timeout waiting for the answers of the nodes (" + replies.size() + " of " + expected + ")");
                    }
                    wait(left);
                }
                List<R> result = new ArrayList<>(replies);
                result.removeIf(reply -> reply == null);
                return result;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for the answers of the nodes", e);
        } finally {
            OPEN.remove(id);
        }
    }
}
