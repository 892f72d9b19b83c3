/*
 * Declares the options for reading from external databases as static ConfOption constants in the
 * JDBC documentation category. Three timeouts are integers in seconds, the fetch size is a row
 * count, and the name restriction is a boolean that is on by default.
 */
package io.lornelix.conf;

public class ConfJdbcOptions {

    /**
     * Default 30 seconds to log in, while QUERY_TIMEOUT below allows 3600, one hour, per query.
     */
    @Documentation(category = "JDBC", type = Integer.class)
    public static final ConfOption TIMEOUT = new ConfOption("jdbc.timeout.seconds", 30, "Login timeout (in seconds) of external database connections.", true);
    @Documentation(category = "JDBC", type = Integer.class)
    public static final ConfOption QUERY_TIMEOUT = new ConfOption("jdbc.query.timeout.seconds", 3600, "Timeout (in seconds) of a query on an external database.", true);
    /**
     * Default 600 s: ten minutes without any data before the loader is dropped.
     */
    @Documentation(category = "JDBC", type = Integer.class)
    public static final ConfOption DISCONNECT_TIMEOUT = new ConfOption("jdbc.disconnect.timeout.seconds", 600, "Delay (in seconds) without data before a stalled JDBC loader is disconnected.", true);
    @Documentation(category = "JDBC", type = Integer.class)
    public static final ConfOption FETCH_SIZE = new ConfOption("jdbc.fetch.size", 10000, "Number of rows fetched at once when loading from an external database.", true);
    /**
     * On by default, so only letters, digits and underscores are accepted in external column
     * names.
     */
    @Documentation(category = "JDBC", type = boolean.class)
    public static final ConfOption FIELD_RESTRICTION = new ConfOption("jdbc.field.restriction", true, "Restrict the column names of external tables to letters, digits and underscores.", true);
}
