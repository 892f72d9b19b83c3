/*
 * Declares six boolean logging switches as static ConfOption constants. Every one defaults to
 * false, sits in the Monitoring / Logs documentation section and passes true as the last
 * constructor argument.
 */
package io.lornelix.conf;

public class ConfMonitoringOptions {

    @Documentation(category = "Monitoring", subCategory = "Logs", type = boolean.class)
    public static final ConfOption PRINT_COMMIT_METRICS = new ConfOption("monitoring.print.commit-metrics", false, "Log the metrics of each commit.", true);
    @Documentation(category = "Monitoring", subCategory = "Logs", type = boolean.class)
    public static final ConfOption PRINT_KSTORE_METRICS = new ConfOption("monitoring.print.kstore-metrics", false, "Log the K-Store metrics of each query.", true);
    /**
     * Unlike the commit, query and SQL-load switches, which log once per event, this one and
     * PRINT_REQUEST_STATES log on a period.
     */
    @Documentation(category = "Monitoring", subCategory = "Logs", type = boolean.class)
    public static final ConfOption PRINT_LOAD_METRICS = new ConfOption("monitoring.print.load-metrics", false, "Log the loading metrics periodically.", true);
    @Documentation(category = "Monitoring", subCategory = "Logs", type = boolean.class)
    public static final ConfOption PRINT_QUERY_METRICS = new ConfOption("monitoring.print.query-metrics", false, "Log the statistics of each query.", true);
    @Documentation(category = "Monitoring", subCategory = "Logs", type = boolean.class)
    public static final ConfOption PRINT_REQUEST_STATES = new ConfOption("monitoring.print.request-states", false, "Log the state of the running requests periodically.", true);
    /**
     * Narrower than PRINT_LOAD_METRICS: it logs one entry per load from an external database, not
     * on a period.
     */
    @Documentation(category = "Monitoring", subCategory = "Logs", type = boolean.class)
    public static final ConfOption PRINT_SQL_LOAD_METRICS = new ConfOption("monitoring.print.sql-load-metrics", false, "Log the metrics of each load from an external database.", true);
}
