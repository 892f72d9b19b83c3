/*
 * Declares configuration options for the query cache, query timeouts, background timers, socket
 * and thread pools, Hive transactional directory prefixes, external-table synchronization and
 * several query tuning limits. Each option is a ConfOption built either by a constructor or by
 * ConfOptionBuilder, and is tagged with @Documentation giving its category and value type. Options
 * that carry a setter route new string values into the static methods at the bottom. Each of those
 * methods stores the value with setOverride on its own option, and most then ask a running
 * component to pick up the change, such as the select cache, ExternalWatcher, NotificationWatcher,
 * Master's timeout checker, HeartBeat or Monitor.
 */
package io.lornelix.conf;

import io.lornelix.collection.DicoFactory;
import io.lornelix.jdbc.external.ExternalWatcher;
import io.lornelix.server.HeartBeat;
import io.lornelix.server.Master;
import io.lornelix.server.Monitor;
import io.lornelix.server.SelectCacheHelper;
import io.lornelix.server.events.NotificationWatcher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfOtherOptions {
    /**
     * Used only by setCache to report a successful resize.
     */
    private final static Logger LOGGER = LogManager.getLogger(ConfOtherOptions.class);

    /**
     * Changes reach setCache, which parses the text as a whole number of megabytes with
     * Integer.parseInt, so the new value must be plain digits.
     */
    @Documentation(category = "Other", subCategory = "Cache", type = String.class)
    public static final ConfOption CACHE_MB = new ConfOption("cache.master.mb", "256m",
            "Size (in Mb) of the query cache on the master node.",
            ConfOtherOptions::setCache, true);

    /**
     * The default of 1000 ms sets a one-second execution threshold for cache eligibility.
     */
    @Documentation(category = "Other", subCategory = "Cache", type = Integer.class)
    public static final ConfOption CACHE_MIN_EXEC = new ConfOption("cache.master.min_exec.ms", 1000, "Minimum execution time (in ms) for a query to be eligible for caching.", true);

    /**
     * Builder bounds keep the value between 0 and 100000; it is hidden from show-config output and
     * marked not dynamic.
     */
    @Documentation(category = "Other", subCategory = "Cache", type = Integer.class)
    public static final ConfOption USE_CACHE_SIZE = new ConfOption.ConfOptionBuilder("use.cache.size", 1000, "Number of USE stored in server by hive session")
            .withVisibleInShowConfig(false)
            .withMin(0)
            .withMax(100000)
            .withDynamic(false)
            .build();

    /**
     * The default is -1, and changes go through updateTimeOut so Master's timeout checker is
     * refreshed. The documented type is long although the default literal is an int.
     */
    @Documentation(category = "Other", subCategory = "Query", type = long.class)
    public static final ConfOption SELECT_TIMEOUT = new ConfOption("select.timeout.ms", -1, "Timeout (in ms) for a SELECT query before being killed.", ConfOtherOptions::updateTimeOut);

    @Documentation(category = "Other", subCategory = "Query", type = long.class)
    public static final ConfOption PENDING_TIMEOUT = new ConfOption("pending.timeout.ms", -1, "Timeout (in ms) for a pending query before being killed.", true);

    /**
     * 5 * 60 * 1000 evaluates to 300000; a new value restarts the HeartBeat singleton through
     * updateHeartBeat.
     */
    @Documentation(category = "Other", type = Integer.class)
    public static final ConfOption HEARTBEAT = new ConfOption("heartbeat", 5 * 60 * 1000, "Send a heartbeart to the slave nodes to ensure socket are still open", ConfOtherOptions::updateHeartBeat);

    /**
     * 2 * 60 * 1000 evaluates to 120000 ms, two minutes; the value is bounded to
     * 0..Integer.MAX_VALUE and a change restarts Monitor through updateMonitor.
     */
    @Documentation(category = "Other", type = Integer.class)
    public static final ConfOption MONITOR = new ConfOption.ConfOptionBuilder("timer.monitor.ms",
            2 * 60 * 1000,
            "Monitor request state on a regular basis"
    )
            .withVisibleInShowConfig(false)
            .withMin(0)
            .withMax(Integer.MAX_VALUE)
            .withSetter(ConfOtherOptions::updateMonitor)
            .build();

    @Documentation(category = "Other", subCategory = "Load", type = boolean.class)
    public static final ConfOption AUTOCOMMIT_INSERT = new ConfOption.ConfOptionBuilder("auto.commit.insert", true, "Auto commit when inserting values")
            .withVisibleInShowConfig(false)
            .withDynamic(false)
            .build();

    @Documentation(category = "Other", type = boolean.class)
    public static final ConfOption NO_TIMEZONE_CORRECTION = new ConfOption.ConfOptionBuilder("skip.timezone.correction",
            false,
            "Do not apply timezone correction"
            )
            .withVisibleInShowConfig(false)
            .withDynamic(true)
            .build();

    /**
     * The vtable pool default of 10,000,000 is ten times the table pool default below; both are
     * bounded to 0..Integer.MAX_VALUE and not dynamic.
     */
    @Documentation(category = "Limits", subCategory = "Table", type = Integer.class)
    public static final ConfOption VTABLE_STR_AGGREGATE_POOL_MAX_SIZE = new ConfOption.ConfOptionBuilder("vtable.str.aggregate.pool",
            10000000,
            "max size of string pool for string aggregates on vtable"
            )
            .withVisibleInShowConfig(false)
            .withMin(0)
            .withMax(Integer.MAX_VALUE)
            .withDynamic(false).build();

    @Documentation(category = "Limits", subCategory = "Index", type = Integer.class)
    public static final ConfOption TABLE_STR_AGGREGATE_POOL_MAX_SIZE = new ConfOption.ConfOptionBuilder("table.str.aggregate.pool",
            1000000,
            "max size of string pool for string aggregates on table"
            )
            .withVisibleInShowConfig(false)
            .withMin(0)
            .withMax(Integer.MAX_VALUE)
            .withDynamic(false).build();

    /**
     * The client, master and dedicated socket pool sizes share the same shape: hidden, bounded to
     * 0..Integer.MAX_VALUE and not dynamic, with defaults of 32, 32 and 8.
     */
    @Documentation(category = "Other", subCategory = "Server", type = Integer.class)
    public static final ConfOption CLIENT_SOCKET_POOL_SIZE = new ConfOption.ConfOptionBuilder("client.socket.pool.size",
            32,
            "Size of socket client pool."
    )
            .withVisibleInShowConfig(false)
            .withMin(0)
            .withMax(Integer.MAX_VALUE)
            .withDynamic(false)
            .build();


    @Documentation(category = "Other", subCategory = "Server", type = Integer.class)
    public static final ConfOption MASTER_SOCKET_POOL_SIZE = new ConfOption.ConfOptionBuilder("master.socket.pool.size",
            32,
            "Size of socket master pool."
    )
            .withVisibleInShowConfig(false)
            .withMin(0)
            .withMax(Integer.MAX_VALUE)
            .withDynamic(false)
            .build();


    @Documentation(category = "Other", subCategory = "Server", type = Integer.class)
    public static final ConfOption DEDICATED_SOCKET_POOL_SIZE = new ConfOption.ConfOptionBuilder("dedicated.socket.pool.size",
            8,
            "Size of dediacted socket pool."
    )
            .withVisibleInShowConfig(false)
            .withMin(0)
            .withMax(Integer.MAX_VALUE)
            .withDynamic(false)
            .build();

    /**
     * The default is written as the double literal 0.5 while the documented type is float.
     */
    @Documentation(category = "Other", subCategory = "Server", type = float.class)
    public static final ConfOption MASTER_SOCKET_ERROR_RATIO = new ConfOption.ConfOptionBuilder("master.socket.error.ratio",
            0.5,
            "Ratio of socket in error supported."
    )
            .withVisibleInShowConfig(false)
            .withDynamic(false)
            .build();

    @Documentation(category = "Other", subCategory = "Debug", type = boolean.class)
    public static final ConfOption CLIENT_IO_MONITORING = new ConfOption.ConfOptionBuilder("client.io.monitoring",false,"Print info on the client network for debugging purpose")
            .withVisibleInShowConfig(false)
            .withDynamic(false)
            .build();

    /**
     * Bounded to 0..4096 threads, with a default of 64.
     */
    @Documentation(category = "Other", subCategory = "Server", type = Integer.class)
    public static final ConfOption INSERT_POOL = new ConfOption.ConfOptionBuilder("insert.poolsize", 64, "Number of threads used for inserting lines in indexes.")
            .withVisibleInShowConfig(false)
            .withMin(0)
            .withMax(4096)
            .withDynamic(false)
            .build();

    @Documentation(category = "Other", type = Integer.class)
    public static final ConfOption TEMPO_WAIT_REQUEST = new ConfOption.ConfOptionBuilder("tempo.request.wait.ms", 10000, "Tempo for slave node to receive the query before accepting rows (in ms).")
            .withVisibleInShowConfig(false)
            .withMin(0)
            .withMax(Integer.MAX_VALUE)
            .withDynamic(false)
            .build();

    /**
     * This prefix and HIVE_TX_DELTA_PREFIX below are plain strings with no setter, defaulting to
     * "base" and "delta".
     */
    @Documentation(category = "Hive", type = String.class)
    public static final ConfOption HIVE_TX_PREFIX = new ConfOption.ConfOptionBuilder("hive.transaction.directory.prefix", "base", "Prefix of partition directory if Hive transactional.")
            .withVisibleInShowConfig(false)
            .withDynamic(false)
            .build();

    @Documentation(category = "Hive", type = String.class)
    public static final ConfOption HIVE_TX_DELTA_PREFIX = new ConfOption.ConfOptionBuilder("hive.transaction.delta.prefix", "delta", "Prefix of delta directory if Hive transactional.")
            .withVisibleInShowConfig(false)
            .withDynamic(false)
            .build();

    /**
     * The rate and the cron expression below both end in ExternalWatcher.updateRate through their
     * setters, so changing either one makes the watcher recompute its schedule.
     */
    @Documentation(category = "External Tables", subCategory = "Synchronization", type = Integer.class)
    public static final ConfOption EXTERNAL_SYNC_RATE = new ConfOption("external.synchronize.check.rate", 0, "Number of seconds between external table synchronization check.", ConfOtherOptions::setSyncRate);

    @Documentation(category = "External Tables", subCategory = "Synchronization", type = String.class)
    public static final ConfOption EXTERNAL_SYNC_CRON = new ConfOption("external.synchronize.check.cron", "", "Cron expression for table synchronization check.", ConfOtherOptions::setSyncCron);

    @Documentation(category = "External Tables", subCategory = "Synchronization", type = String.class)
    public static final ConfOption EXTERNAL_SYNC_USER = new ConfOption("external.synchronize.check.user", "admin", "User who will run the table synchronization check.");

    /**
     * The setter only records the override; nothing else is notified.
     */
    @Documentation(category = "External Tables", subCategory = "Synchronization", type = boolean.class)
    public static final ConfOption EXTERNAL_SYNC_INDEX_CONSISTENCY_ENABLE = new ConfOption("external.synchronize.consistency.enable", false, "Before each index creation, all indexes are synchronized for data consistency.", ConfOtherOptions::setExternalSyncIndexConsistency);

    @Documentation(category = "Other", type = String.class, possibleValues = {"YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND", "MILLISECOND"})
    public static final ConfOption TIMESTAMP_PRECISION = new ConfOption("timestamp.precision", "DAY", "Default precision of timestamp fields.", true);

    /**
     * The default is an empty string; changes go through setNotificationCron, which refreshes
     * NotificationWatcher.
     */
    @Documentation(category = "Other", type = String.class)
    public static final ConfOption NOTIFICATION_CRON = new ConfOption("notification.check.cron", "", "Cron expression for notification check.", ConfOtherOptions::setNotificationCron);

    @Documentation(category = "Other", type = boolean.class)
    public static final ConfOption ENABLE_SQL_REWRITE = new ConfOption.ConfOptionBuilder("enable.sql.rewrite", false, "Enable sql rewrite")
            .withVisibleInShowConfig(false)
            .withSetter(ConfOtherOptions::enableSQLRewrite)
            .build();

    @Documentation(category = "Other", subCategory = "Query", type = Integer.class)
    public static final ConfOption CONVERT_ON_THE_FLY = new ConfOption.ConfOptionBuilder("select.groupby.onfly.limit", 10000, "Start to use the on-fly conversion for group-by when the number of lines reaches this limit.")
            .withVisibleInShowConfig(false)
            .withMin(0)
            .withMax(Integer.MAX_VALUE)
            .withDynamic(true)
            .build();

    @Documentation(category = "Other", subCategory = "Query", type = Integer.class)
    public static final ConfOption COUNTD_BUFFER_SIZE = new ConfOption.ConfOptionBuilder("count.buffer.size", 5000, "Size of buffer for CountD calculation.")
            .withVisibleInShowConfig(false)
            .withMin(0)
            .withMax(Integer.MAX_VALUE)
            .withDynamic(true)
            .build();

    @Documentation(category = "Other", subCategory = "Load", type = Integer.class)
    public static final ConfOption LOAD_FEEDBACK_RATE = new ConfOption.ConfOptionBuilder("load.feedback.rate", 10_000, "Feedback rate (number of lines) when loading or indexing")
            .withVisibleInShowConfig(false)
            .withMin(0)
            .withMax(Integer.MAX_VALUE)
            .withDynamic(true)
            .build();

    @Documentation(category = "Other", subCategory = "Query", type = boolean.class)
    public static final ConfOption DISK_BACKED_REQUEST_RESULT_OUTPUT_DISABLED = new ConfOption.ConfOptionBuilder("disk.backed.request.result.output.disabled", false, "If true SpillList will be used instead of disk backed request-result-output.")
            .withVisibleInShowConfig(false)
            .withDynamic(true)
            .build();

    /**
     * The default path is computed once, when this class is initialized, by
     * ConfBaseOptions.buildTemporaryPath with the "disk-backed-results" suffix.
     */
    @Documentation(category = "Other", subCategory = "Query", type = String.class)
    public static final ConfOption DISK_BACKED_REQUEST_RESULT_OUTPUT_PATH = new ConfOption.ConfOptionBuilder("disk.backed.request.result.output.path", ConfBaseOptions.buildTemporaryPath("disk-backed-results"), "Directory where disk backed request results are temporally stored.")
            .withVisibleInShowConfig(false)
            .build();

    /**
     * The default is null; a change goes through setDicoFactory, which forwards the raw string to
     * DicoFactory.
     */
    @Documentation(category = "Other", subCategory = "Technical/Dev", type = String.class)
    public static final ConfOption DICO_IMPLEMENTATION = new ConfOption("dico.implementation", null, "Choose different dico implementation",  ConfOtherOptions::setDicoFactory);

    /**
     * The value is parsed and applied to the cache before the override is stored. For "512", the
     * cache limit becomes 512 MB, then the option records "512" and the resize is logged. If the
     * input is not numeric, parseInt throws and neither the cache nor the override changes.
     */
    static void setCache(String value) {
        SelectCacheHelper.instance().setMaximumWeightInMb(Integer.parseInt(value));
        CACHE_MB.setOverride(value);
        LOGGER.info("The master cache has been resized to " + value + " MB");
    }

    /**
     * The override is stored before DicoFactory.setFactory is called, so the option already holds
     * the new name when the factory switch runs.
     */
    static void setDicoFactory(String value) {
        DICO_IMPLEMENTATION.setOverride(value);
        DicoFactory.setFactory(value);
    }


    /**
     * The override is written first so that, if updateRate reads this option, it sees the new
     * rate.
     */
    static void setSyncRate(final String value) {
        EXTERNAL_SYNC_RATE.setOverride(value);
        ExternalWatcher.getInstance().updateRate();
    }

    /**
     * The order is the same as in setSyncRate: store the cron text, then let ExternalWatcher
     * recompute its schedule.
     */
    static void setSyncCron(final String value) {
        EXTERNAL_SYNC_CRON.setOverride(value);
        ExternalWatcher.getInstance().updateRate();
    }

    /**
     * Only the option's stored value changes here; any consumer must read the option itself.
     */
    static void setExternalSyncIndexConsistency(final String value) {
        EXTERNAL_SYNC_INDEX_CONSISTENCY_ENABLE.setOverride(value);
    }

    /**
     * The cron text is stored before NotificationWatcher.updateRate is called, so a rate update
     * that reads the option gets the new expression.
     */
    static void setNotificationCron(final String value) {
        NOTIFICATION_CRON.setOverride(value);
        NotificationWatcher.getInstance().updateRate();
    }

    /**
     * This setter only records the new value; nothing is restarted.
     */
    static void enableSQLRewrite(final String value) {
        ENABLE_SQL_REWRITE.setOverride(value);
    }

    /**
     * The timeout is stored before Master.updateTimeOutChecker runs, so a checker that reads
     * SELECT_TIMEOUT picks up the new value.
     */
    static void updateTimeOut(final String value) {
        SELECT_TIMEOUT.setOverride(value);
        Master.updateTimeOutChecker();
    }

    /**
     * The heartbeat is restarted after the new interval is stored.
     */
    static void updateHeartBeat(String v) {
        HEARTBEAT.setOverride(v);
        HeartBeat.getInstance().restart();
    }

    /**
     * Same pattern as updateHeartBeat: store the interval, then restart the Monitor singleton.
     */
    static void updateMonitor(String v) {
        MONITOR.setOverride(v);
        Monitor.getInstance().restart();
    }
}
