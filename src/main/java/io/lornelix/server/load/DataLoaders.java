/*
 * Creates the loader for a load source and runs it on a shared fixed pool. File loads pick their
 * class from the context's format, while JDBC, in-memory and select loads each have their own
 * factory. runLoader registers the loader with the kill manager before queuing it. One pool thread
 * then runs execute, reports any throwable through doError and always calls finish.
 */
package io.lornelix.server.load;

import io.lornelix.KillQueryManager;
import io.lornelix.VTable;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.util.NamedThreadFactory;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the loader matching a load format and runs it on the node's loader pool.
 */
public final class DataLoaders {

    private static final Logger LOGGER = LogManager.getLogger(DataLoaders.class);

    /**
     * At least one thread even when LOADERS is zero or negative; loads beyond the pool size wait
     * in the executor's unbounded queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(
            Math.max(1, ConfBaseOptions.LOADERS.getInt()), new NamedThreadFactory("DataLoader"));

    private DataLoaders() {
    }

    public static DataLoader createFileLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit,
            String user, String tableName) {
        // getFormat yields TEXT when no format was set, and every format without its own case
        // here, including MEMORY, JDBC and SELECT, also gets the text loader.
        switch (context.getFormat()) {
            case CSV:
                return new CsvFileDataLoader(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
            case JSON:
                return new JsonFileDataLoader(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
            case AVRO:
                return new AvroFileDataLoader(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
            case ORC:
                return new OrcFileDataLoader(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
            case PARQUET:
                return new ParquetFileDataLoader(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
            default:
                return new TextFileDataLoader(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
        }
    }

    public static DataLoader createJdbcLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit,
            String user, String tableName) {
        return new JdbcDataLoader(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
    }

    public static DataLoader createMemoryLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit,
            String user, String tableName) {
        return new MemoryDataLoader(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
    }

    public static DataLoader createSelectLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit,
            String user, String tableName, InputStream inputStream) {
        return new SelectDataLoader(context, masterNodeId, vTable, uniqueId, limit, user, tableName, inputStream);
    }

    /**
     * Registers the loader with the kill manager, then runs it once on the pool. Its end, which
     * answers the master, runs whatever happened in the load.
     */
    public static Future<?> runLoader(DataLoader dataLoader) {
        // Registering before submission lets a kill find the loader while it still waits in the
        // queue.
        KillQueryManager.getInstance().register(dataLoader, dataLoader.getUniqueId());
        return POOL.submit(() -> {
            try {
                dataLoader.execute(0);
            } catch (Throwable e) {
                // The masked path keeps credentials out of the log.
                LOGGER.error("Load of " + dataLoader.getContext().getMaskedPath() + " failed", e);
                dataLoader.doError(e, FileLoadStatus.Reason.LOAD_EXCEPTION);
            } finally {
                // Runs after success and failure alike.
                dataLoader.finish();
            }
        });
    }
}
