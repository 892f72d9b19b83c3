/*
 * Declares logging, query-history and Hive log settings as static ConfOption constants with
 * Documentation metadata. Only LOG_LEVEL is given a callback, updateLogLevel. That callback
 * applies a requested level to Log4j and then records the normalized level name back on the same
 * option.
 */
package io.lornelix.conf;

import io.lornelix.Base;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;

public class ConfHistoryOptions {

    @Documentation(category = "Logs", type = String.class)
    public static final ConfOption LOG_DIR = new ConfOption("log.dir", "/var/log/nimbus/log", "Log directory.");
    @Documentation(category = "Logs", type = Integer.class)
    public static final ConfOption LOG_INSERT = new ConfOption("log.insert", 1_000_000, "Log message every N inserts.", true);

    @Documentation(
            category = "Logs",
            type = String.class,
            possibleValues = {"OFF", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "TRACE", "ALL"})
    public static final ConfOption LOG_LEVEL = new ConfOption("log.level", "INFO", "Log level of the cluster.", ConfHistoryOptions::updateLogLevel);

    @Documentation(category = "History", type = Integer.class)
    public static final ConfOption HISTORY_COUNT = new ConfOption("history.count", 500, "Maximum numbers of queries in the live history.", true);
    @Documentation(category = "History", type = Integer.class)
    public static final ConfOption HISTORY_MAX = new ConfOption("history.max", 20_000, "Maximum number of queries loaded for previous day display.");
    @Documentation(category = "History", type = String.class)
    public static final ConfOption HISTORY_FLUSH = new ConfOption("history.flush", 10, "Max number of queries before flushing history to disk.", true);
    @Documentation(category = "History", type = String.class)
    public static final ConfOption HISTORY_DIR = new ConfOption("history.dir", "/var/log/nimbus/history", "Query history directory.");
    @Documentation(category = "History", type = String.class)
    public static final ConfOption HISTORY_EXPORT = new ConfOption("history.export", "/var/log/nimbus/history-export", "Query history export directory.");
    @Documentation(category = "History", type = Integer.class)
    public static final ConfOption HISTORY_BUFFER
            = new ConfOption.ConfOptionBuilder("history.buffer", 100, "History buffer for display purposes").withVisibleInShowConfig(false).withDynamic(true).build();

    /**
     * Unlike LOG_LEVEL, this threshold gets no callback, so nothing in this class applies a change
     * to it.
     */
    @Documentation(category = "Hive",
            type = String.class,
            possibleValues = {"OFF", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "TRACE", "ALL"})
    public static final ConfOption HIVE_LOG_LEVEL = new ConfOption("hive.log.threshold", "ERROR", "Hive log threshold.");
    @Documentation(category = "Hive", type = String.class)
    public static final ConfOption HIVE_LOG_DIR = new ConfOption("hive.log.dir", "/var/log/nimbus/hivelog", "Hive log directory.");

    /**
     * Uppercases the input, so "debug" resolves to Level.DEBUG. Level.getLevel returns null for an
     * unknown name; in that case the error is logged and neither Log4j nor the option changes. A
     * null argument fails with a NullPointerException at toUpperCase.
     */
    private static void updateLogLevel(String newLevel) {
        Level level = Level.getLevel(newLevel.toUpperCase());
        if (level == null) {
            LogManager.getLogger(ConfHistoryOptions.class).error("Can't update log level to '" + newLevel + "'. This level doesn't exist.");
            return;
        }
        // An empty logger name targets the root logger, so setAllLevels applies the level to the
        // root and every logger beneath it.
        Configurator.setAllLevels("", level);
        Base.log("Default log level is " + level);
        // Runs last, so the override holds the uppercase name only after Log4j has accepted it;
        // for example "warn" is stored as "WARN".
        LOG_LEVEL.setOverride(newLevel.toUpperCase());
    }
}
