package io.lornelix.server;

import io.lornelix.server.events.JournalList;
import io.lornelix.server.events.NotificationList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The work of a heartbeat tick: the live journals are written out, so a crash loses little.
 */
final class HeartbeatOperationManager {

    private static final Logger LOGGER = LogManager.getLogger(HeartbeatOperationManager.class);

    private HeartbeatOperationManager() {
    }

    static void execute() {
        try {
            JournalList.saveAllJournals(true);
            NotificationList.save(true);
        } catch (RuntimeException e) {
            LOGGER.error("Heartbeat failed", e);
        }
    }
}
