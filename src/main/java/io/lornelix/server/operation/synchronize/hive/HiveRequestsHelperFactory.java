package io.lornelix.server.operation.synchronize.hive;

/**
 * The Hive reader that synchronizations use: the JDBC one.
 */
public final class HiveRequestsHelperFactory {

    private static final HiveRequestsHelper DEFAULT_HIVE_REQUESTS_HELPER = new JdbcHiveRequestsHelper();

    private HiveRequestsHelperFactory() {
    }

    public static HiveRequestsHelper getHiveRequestsHelper() {
        return DEFAULT_HIVE_REQUESTS_HELPER;
    }
}
