/*
 * Keeps the active ping monitors and the single scheduler thread that runs their pings and
 * timeouts. startPingMonitoring gives a channel a monitor under a random UUID, registers it and
 * starts it. Responses are passed on to the monitor found by that id, and monitors remove
 * themselves through unRegisterPingMonitor when stopped. The delays for the first ping, later
 * pings and timeouts are read from configuration, in seconds, on each scheduling call.
 */
package io.lornelix.server.net.ping;

import io.lornelix.conf.ConfNetworkOptions;
import io.lornelix.util.NamedThreadFactory;
import io.netty.channel.Channel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PingService
{
    private static final Logger LOGGER = LogManager.getLogger(PingService.class);
    private static final ThreadFactory THREAD_FACTORY = new NamedThreadFactory("PingService");
    private static final PingService INSTANCE = new PingService();

    /**
     * A single thread runs every scheduled sendPing and timeout task, so these tasks never run at
     * the same time as each other.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(THREAD_FACTORY);
    /**
     * A concurrent map because it is read and changed both by public callers and by tasks running
     * on the scheduler thread.
     */
    private final Map<String, PingMonitor> pingMonitors = new ConcurrentHashMap<>();

    private PingService()
    {

    }

    public static PingService instance()
    {
        return INSTANCE;
    }

    public void startPingMonitoring(final Channel channel)
    {
        final String pingMonitorId = UUID.randomUUID().toString();
        final PingMonitor pingMonitor = new PingMonitor(this, channel, pingMonitorId);
        // Registered before start so the monitor can already be found when its first ping is
        // scheduled.
        pingMonitors.put(pingMonitorId, pingMonitor);
        pingMonitor.start();
    }

    public void pingResponseReceived(final String pingMonitorId, final long sequenceId)
    {
        final PingMonitor pingMonitor = pingMonitors.get(pingMonitorId);
        if (null != pingMonitor)
        {
            pingMonitor.responseReceived(sequenceId);
        }
        else
        {
            // A response for an unknown id, such as one that arrives after its monitor stopped and
            // unregistered, is dropped.
            LOGGER.debug("No ping-monitor: {}, skip ping-response", pingMonitorId);
        }
    }

    void unRegisterPingMonitor(final String pingMonitorId)
    {
        LOGGER.debug("Un-register ping-monitor: {}", pingMonitorId);
        pingMonitors.remove(pingMonitorId);
    }

    ScheduledFuture<?> scheduleFirstPing(final PingMonitor pingMonitor)
    {
        final long delay = ConfNetworkOptions.FIRST_PING_DELAY_SEC.getLong();

        LOGGER.debug("Schedule ({} sec) first-ping for monitor: {}", delay, pingMonitor);

        return executor.schedule(pingMonitor::sendPing, delay, TimeUnit.SECONDS);
    }

    ScheduledFuture<?> schedulePing(final PingMonitor pingMonitor)
    {
        final long delay = ConfNetworkOptions.PING_INTERVAL_SEC.getLong();

        LOGGER.debug("Schedule ({} sec) ping for monitor: {}", delay, pingMonitor);

        return executor.schedule(pingMonitor::sendPing, delay, TimeUnit.SECONDS);
    }

    ScheduledFuture<?> scheduleTimeout(final PingMonitor pingMonitor, final long sequenceId)
    {
        final long delay = ConfNetworkOptions.PING_TIMEOUT_SEC.getLong();

        LOGGER.debug("Schedule ({} sec) timeout for monitor: {} and sequence: {}", delay, pingMonitor, sequenceId);

        // The lambda captures the sequence number so that the timeout logs which ping went
        // unanswered.
        return executor.schedule(() -> pingMonitor.timeout(sequenceId), delay, TimeUnit.SECONDS);
    }
}
