/*
 * Lazily created singleton that runs HeartbeatOperationManager.execute on a timer every HEARTBEAT
 * milliseconds, skipping ticks while the cluster status is not running.
 */
package io.lornelix.server;

import io.lornelix.conf.ConfOtherOptions;

import java.util.Timer;
import java.util.TimerTask;

public class HeartBeat {

    private Timer heartbeat;

    private HeartBeat() {
    }

    public static HeartBeat getInstance() {
        return HeartBeatHolder.INSTANCE;
    }

    private static class HeartBeatHolder {
        private static final HeartBeat INSTANCE = new HeartBeat();
    }

    public void stop() {
        if (heartbeat != null) {
            heartbeat.cancel();
            heartbeat = null;
        }
    }

    /**
     * Does nothing if a timer already exists or the interval is zero or negative, so a changed
     * interval takes effect only through restart.
     */
    public void start() {
        int time = ConfOtherOptions.HEARTBEAT.getInt();
        if (heartbeat != null || time <= 0) {
            return;
        }

        heartbeat = new Timer("HeartBeat");
        // The first run waits one full interval, then repeats every interval.
        heartbeat.schedule(new TimerTask() {
            @Override
            public void run() {
                if (Cluster.getInstance().getStatus().isRunning()) {
                    HeartbeatOperationManager.execute();
                }
            }
        }, time, time);
    }

    public void restart() {
        stop();
        start();
    }

}
