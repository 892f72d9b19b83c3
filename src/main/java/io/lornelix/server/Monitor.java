/*
 * Lazily created singleton that periodically logs load metrics and request states from a
 * java.util.Timer. start schedules it only when MONITOR is positive, and restart applies a changed
 * setting.
 */
package io.lornelix.server;

import io.lornelix.conf.ConfMonitoringOptions;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.metric.MetricFactory;
import io.lornelix.server.query.Queries;

import java.util.Timer;
import java.util.TimerTask;

public class Monitor {

    private Timer monitor;

    private Monitor() {
    }

    public static Monitor getInstance() {
        return MonitorHolder.INSTANCE;
    }

    private static class MonitorHolder {
        private static final Monitor INSTANCE = new Monitor();
    }

    public void stop() {
        if (monitor != null) {
            monitor.cancel();
            monitor = null;
        }
    }

    public void start() {
        int time = ConfOtherOptions.MONITOR.getInt();
        if (monitor == null && time > 0) {
            monitor = new Timer("LogState");
            // MONITOR is used both as the first delay and as the period, in milliseconds.
            monitor.schedule(new TimerTask() {
                @Override
                public void run() {
                    logState();
                }
            }, time, time);
        }
    }

    public void logState() {
        // The load-metrics dump depends only on its own flag and runs even when request-state
        // printing is off.
        if (ConfMonitoringOptions.PRINT_LOAD_METRICS.getBoolean()) {
            MonitorLoading.getInstance().dump();
        }
        if (!ConfMonitoringOptions.PRINT_REQUEST_STATES.getBoolean()) {
            return;
        }

        Master.logState();
        Queries.logState();
        MetricFactory.getGlobalLimitChecker().logState();
    }

    public void restart() {
        stop();
        start();
    }


}
