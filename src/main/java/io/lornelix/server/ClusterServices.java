package io.lornelix.server;

import io.lornelix.hive.frontend.SqlFrontEnd;
import io.lornelix.server.events.NotificationWatcher;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The services of this node around the requests: the SQL front end, the heartbeat and the
 * monitor log.
 */
public class ClusterServices {

    private static final Logger LOGGER = LogManager.getLogger(ClusterServices.class);

    private SqlFrontEnd frontEnd;

    public synchronized void startServices() throws IOException {
        if (frontEnd == null) {
            SqlFrontEnd candidate = SqlFrontEnd.fromHiveSite();
            candidate.start();
            frontEnd = candidate;
        }
        HeartBeat.getInstance().start();
        Monitor.getInstance().start();
    }

    public synchronized void stopServices() {
        if (frontEnd != null) {
            frontEnd.stop();
            frontEnd = null;
        }
        HeartBeat.getInstance().stop();
        Monitor.getInstance().stop();
    }

    /**
     * Stops the background work that reads the warehouse, before the node is initialized again.
     */
    public void stopRunningProcesses() {
        LOGGER.info("Stopping running processes");
        NotificationWatcher.getInstance().stop();
    }
}
