/*
 * Holds the notification checks by type, currently only NEED_COMPACTION, and gives each check its
 * configured parameters when the singleton is built. compute runs only on the primary master: it
 * runs each check in turn, then records the time and saves the NotificationList. It holds
 * computeLock, so Quartz runs and executor runs never overlap. Runs start from the Quartz job on
 * the configured cron and from asyncComputeNotificationIfOutdated on a single-thread executor.
 */
package io.lornelix.server.events;

import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.server.Cluster;
import io.lornelix.util.NamedThreadFactory;
import io.lornelix.util.Scheduling;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.ScheduleBuilder;

/**
 * Runs the notification checks on the primary master: on the cron of notification.check.cron,
 * and when the node opens if the last run is old.
 */
public final class NotificationWatcher extends Scheduling {

    private static final Logger LOGGER = LogManager.getLogger(NotificationWatcher.class);
    /**
     * One hour in milliseconds.
     */
    private static final long OUTDATED_MS = 3_600_000L;
    private static final NotificationWatcher INSTANCE = new NotificationWatcher();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("NotificationWatcher"));
    private final Map<Notification.NotificationType, INotification<?>> checks;
    private volatile long lastComputed;
    private volatile Future<?> running;
    private final Object computeLock = new Object();

    private NotificationWatcher() {
        super("notification", "watcher", NotificationJob.class);
        Map<Notification.NotificationType, INotification<?>> map = new LinkedHashMap<>();
        map.put(Notification.NotificationType.NEED_COMPACTION, new CompactTableNotification());
        checks = Collections.unmodifiableMap(map);
        // Each parameter in the type's configuration entry is passed to its check once, here.
        checks.forEach((type, check) -> NotificationConfiguration.getInstance().getParameters(type).forEach(check::setParameter));
    }

    public static NotificationWatcher getInstance() {
        return INSTANCE;
    }

    @Override
    protected ScheduleBuilder<?> getSchedule() {
        return CronScheduleBuilder.cronSchedule(ConfOtherOptions.NOTIFICATION_CRON.getString());
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * Takes a new cron: the job is scheduled again, or not at all when the cron is empty.
     */
    public void updateRate() {
        // Unscheduling first drops the previous cron even when the new one is empty and nothing is
        // scheduled again.
        unschedule();
        if (!ConfOtherOptions.NOTIFICATION_CRON.getString().trim().isEmpty()) {
            schedule();
        }
    }

    public synchronized void asyncComputeNotificationIfOutdated() {
        updateRate();
        // A run is submitted only when the last completed run is over an hour old and none is
        // pending. A run 30 minutes ago is skipped, while one 61 minutes ago triggers. Since
        // lastComputed starts at 0, the first call runs.
        if (System.currentTimeMillis() - lastComputed > OUTDATED_MS && (running == null || running.isDone())) {
            running = executor.submit(this::compute);
        }
    }

    /**
     * Stops a run in progress; the next one starts afresh.
     */
    public synchronized void stop() {
        if (running != null) {
            // cancel(true) interrupts a run in progress, and a task not yet started never runs.
            // The Quartz schedule is left as it is.
            running.cancel(true);
            running = null;
        }
    }

    void compute() {
        synchronized (computeLock) {
            // A node that is not the primary master returns without updating lastComputed.
            if (!Cluster.getInstance().getHost().isPrimaryMaster()) {
                return;
            }
            for (INotification<?> check : checks.values()) {
                try {
                    check.compute();
                } catch (RuntimeException e) {
                    LOGGER.error("Notification check " + check.getClass().getSimpleName() + " failed", e);
                }
            }
            // Set after all the checks, even when some of them failed.
            lastComputed = System.currentTimeMillis();
            NotificationList.save();
        }
    }

    /**
     * The scheduled run.
     */
    public static class NotificationJob implements Job {
        @Override
        public void execute(JobExecutionContext context) {
            // Runs synchronously on the Quartz thread and shares computeLock with the executor
            // runs.
            getInstance().compute();
        }
    }
}
