package io.lornelix.server.operation.synchronize.hive;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The Hive reader that synchronizations use: the JDBC one unless another was set.
 */
public final class HiveRequestsHelperFactory {

    private static final HiveRequestsHelper DEFAULT_HIVE_REQUESTS_HELPER = new JdbcHiveRequestsHelper();

    private static final AtomicReference<HiveRequestsHelper> REFERENCE = new AtomicReference<>(DEFAULT_HIVE_REQUESTS_HELPER);

    private HiveRequestsHelperFactory() {
    }

    public static HiveRequestsHelper getHiveRequestsHelper() {
        return REFERENCE.get();
    }

    public static void setHiveRequestsHelper(HiveRequestsHelper hiveRequestsHelper) {
        REFERENCE.set(hiveRequestsHelper);
    }

    public static void resetHiveRequestsHelper() {
        setHiveRequestsHelper(DEFAULT_HIVE_REQUESTS_HELPER);
    }
}
