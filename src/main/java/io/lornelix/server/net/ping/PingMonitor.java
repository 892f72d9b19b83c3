/*
 * Measures round-trip time on one channel and closes the channel when a reply is late. start has
 * PingService schedule the first sendPing, and each sendPing records the send time, schedules a
 * timeout for its sequence number and sends the request. responseReceived cancels that timeout,
 * stores the elapsed nanoseconds and schedules the next ping. A timeout closes an open channel and
 * calls stop, which cancels both pending futures and removes the monitor from PingService.
 */
package io.lornelix.server.net.ping;

import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.PingRequest;
import io.netty.channel.Channel;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Not thread-safe.
class PingMonitor
{
    private static final Logger LOGGER = LogManager.getLogger(PingMonitor.class);

    /**
     * Starts at 0 and is incremented once per sendPing, so each request from this monitor carries
     * a distinct sequence number.
     */
    private final AtomicLong sequence = new AtomicLong();

    private final PingService pingService;
    private final Channel channel;
    /**
     * Sent as the request payload and also used as the key under which PingService holds this
     * monitor.
     */
    private final String id;

    private ScheduledFuture<?> futureTimeout;
    private ScheduledFuture<?> futurePing;
    private long pingSentTime = -1L;
    /**
     * Round-trip time in nanoseconds of the latest answered ping; it stays -1 until the first
     * response arrives.
     */
    private long lastPingValue = -1L;
    /**
     * Set by stop so that a timeout task that is already running when stop cancels it does nothing
     * further.
     */
    private boolean stopped = false;

    PingMonitor(final PingService pingService, final Channel channel, final String id)
    {
        this.pingService = pingService;
        this.channel = channel;
        this.id = id;
    }

    long lastPingValue()
    {
        return lastPingValue;
    }

    void start()
    {
        LOGGER.debug("Start ping-monitor for channel: {} (monitor: {})", channel, id);

        futurePing = pingService.scheduleFirstPing(this);
    }

    void sendPing()
    {
        final long sequenceId = sequence.getAndIncrement();

        LOGGER.debug("Send ping-request to channel: {} (monitor: {}, sequence: {})", channel, id, sequenceId);

        // responseReceived subtracts this from its own reading; e.g. a ping sent at 1,000,000 ns
        // and answered at 4,000,000 ns gives 3,000,000 ns (3 ms).
        pingSentTime = System.nanoTime();
        futureTimeout = pingService.scheduleTimeout(this, sequenceId);
        final PingRequest pingRequest = PingRequest.newBuilder().setPayload(id).setSequenceId(sequenceId).build();

        NetworkService.instance().send(channel, pingRequest);
    }

    void responseReceived(final long sequenceId)
    {
        LOGGER.debug("Handle ping-response from channel: {} (monitor: {}, sequence: {})", channel, id, sequenceId);

        // Cancelling first keeps the pending timeout from closing the channel after the reply has
        // come; the next ping is scheduled only from here, after a reply.
        cancelFutureTimeout();

        lastPingValue = System.nanoTime() - pingSentTime;

        futurePing = pingService.schedulePing(this);
    }

    void timeout(final long sequenceId)
    {
        if (stopped) return;

        if (channel.isOpen())
        {
            LOGGER.warn("No ping response received in time, closing channel: {} (monitor: {}, sequence: {}), ", channel, id, sequenceId);

            channel.close();
        }

        stop();
    }

    void stop()
    {
        LOGGER.debug("Stop ping-monitor for channel: {} (monitor: {})", channel, id);

        stopped = true;

        cancelFutureTimeout();
        cancelFuturePing();

        pingService.unRegisterPingMonitor(id);
    }

    private void cancelFutureTimeout()
    {
        if (null != futureTimeout)
        {
            // false lets a task that is already running finish rather than being interrupted;
            // nulling the field makes a later cancel only log.
            futureTimeout.cancel(false);

            LOGGER.debug("Future-timeout canceled for channel: {} (monitor: {})", channel, id);

            futureTimeout = null;
        }
        else
        {
            LOGGER.debug("Cannot cancel future-timeout (not found) for channel: {} (monitor: {})", channel, id);
        }
    }

    private void cancelFuturePing()
    {
        if (null != futurePing)
        {
            futurePing.cancel(false);

            LOGGER.debug("Future-ping canceled for channel: {} (monitor: {})", channel, id);

            futurePing = null;
        }
        else
        {
            LOGGER.debug("Cannot cancel future-ping (not found) for channel: {} (monitor: {})", channel, id);
        }
    }

    @Override
    public String toString()
    {
        return "PingMonitor{" +
            "id=" + id +
            ", channel=" + channel +
            '}';
    }
}
