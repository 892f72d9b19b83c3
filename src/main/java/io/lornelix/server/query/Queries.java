package io.lornelix.server.query;

import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.exec.Executor;
import io.lornelix.exec.UserExecutor;
import io.lornelix.tree.SQL;
import io.lornelix.util.NamedThreadFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates and runs the queries of this node on its cores, and knows which requests still run
 * some.
 */
public final class Queries {

    private static final Logger LOGGER = LogManager.getLogger(Queries.class);

    static final int NB_CORES = Math.max(1, ConfBaseOptions.CORES.getInt());

    /** Query work: one task per core and query. */
    private static final ExecutorService QUERY_POOL = Executors.newCachedThreadPool(new NamedThreadFactory("Query"));
    /** Table work spread on the cores, which queries may wait for. */
    private static final ExecutorService CORE_POOL = Executors.newCachedThreadPool(new NamedThreadFactory("Core"));

    private static final Map<Integer, AtomicInteger> RUNNING = new ConcurrentHashMap<>();

    private Queries() {
    }

    public static QueryCommon createQuery(SQL sql, int queryId, int subId, int imaster) {
        switch (sql.getOperation()) {
            case SELECT:
            case UNION:
                return new QuerySelect(sql, queryId, subId, imaster);
            case ADD_INDEX:
                return new QueryAddIndex(sql, queryId, subId, imaster);
            case DELETE:
                return new QueryDelete(sql, queryId, subId, imaster);
            default:
                throw new IllegalArgumentException("No node query for operation " + sql.getOperation());
        }
    }

    /**
     * Starts the query on the cores; it ends on its own.
     */
    public static void startQuery(QueryCommon query) {
        RUNNING.computeIfAbsent(query.getUniqueId(), id -> new AtomicInteger()).incrementAndGet();
        try {
            query.beforeSubmit();
            query.submit(QUERY_POOL, query.coreCount());
        } catch (RuntimeException e) {
            LOGGER.error("Unable to start query " + query.getUniqueId(), e);
            query.setError(e.getMessage() == null ? e.toString() : e.getMessage());
            query.finish();
        }
    }

    static void ended(QueryCommon query) {
        RUNNING.computeIfPresent(query.getUniqueId(), (id, count) -> count.decrementAndGet() <= 0 ? null : count);
    }

    public static boolean isQueryRunning(int uniqueId) {
        return RUNNING.containsKey(uniqueId);
    }

    /**
     * Runs the executor once per core; wait for it with waitExecute.
     */
    public static Executor submitOnAllCores(UserExecutor executor) {
        return executor.submit(CORE_POOL, NB_CORES);
    }

    public static void logState() {
        LOGGER.info("Node queries running: " + RUNNING);
    }
}
