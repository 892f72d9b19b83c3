package io.lornelix.conf;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * Points log4j2.xml at the log directory and level of lornelix.conf.
 */
public final class LogConfiguration {

    /**
     * System properties that log4j2.xml reads.
     */
    static final String LOG_DIR_PROPERTY = "lornelix.log.dir";
    static final String LOG_LEVEL_PROPERTY = "lornelix.log.level";

    private LogConfiguration() {
    }

    /**
     * Sets the properties (unless given on the command line) and reloads the Log4j2
     * configuration with them.
     */
    public static void initLog() {
        if (System.getProperty(LOG_DIR_PROPERTY) == null) {
            System.setProperty(LOG_DIR_PROPERTY, new File(ConfHistoryOptions.LOG_DIR.getString()).getAbsolutePath());
        }
        if (System.getProperty(LOG_LEVEL_PROPERTY) == null) {
            System.setProperty(LOG_LEVEL_PROPERTY, ConfHistoryOptions.LOG_LEVEL.getString().toUpperCase());
        }
        ((LoggerContext) LogManager.getContext(false)).reconfigure();
    }
}
