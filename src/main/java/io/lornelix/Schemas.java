/*
 * Keeps the registry of schemas, keyed by lower-cased name, and the schema name bound to each
 * session, and loads the whole warehouse from disk. init starts a loader thread that, under the
 * write lock, unloads and clears everything and then scans the warehouse root. Tables load in two
 * passes (metadata, then indexes), then views, while two counters report progress. After a
 * successful load, a daemon thread preloads indexes and stops when the next init raises its flag.
 * Lookups ignore case, and a name without a schema falls back to the session schema or the default
 * one.
 */
package io.lornelix;

import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.file.IO;
import io.lornelix.server.Cluster;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The schemas of the warehouse, loaded from it at start, and the current schema of each session.
 */
public class Schemas {

    private static final Logger LOGGER = LogManager.getLogger(Schemas.class);

    public static final String DEFAULT_SCHEMA = "default";

    /**
     * Keys come from key(), so every lookup ignores case, and the skip list keeps getAll and
     * getAllVTables in key order.
     */
    private static final Map<String, Schema> SCHEMAS = new ConcurrentSkipListMap<>();
    /** Schema name bound to each session. */
    private static final Map<String, String> SESSION_SCHEMAS = new ConcurrentHashMap<>();
    /**
     * The write lock is held by loadWarehouse, create and remove, so these three never overlap;
     * getLock hands the same lock to other code.
     */
    private static final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock();

    /**
     * Set by init and cleared in the finally of loadWarehouse, so it goes back to false whether
     * the load succeeded or failed.
     */
    private static volatile boolean initializing;
    /**
     * Becomes true only when doLoadWarehouse returned without throwing; after a failed load, both
     * flags are false.
     */
    private static volatile boolean initialized;
    /**
     * Tables and views handled so far, failures included, so it reaches TOTAL_COUNT at the end of
     * a load.
     */
    private static final AtomicLong LOADED_COUNT = new AtomicLong();
    private static final AtomicLong TOTAL_COUNT = new AtomicLong();
    /**
     * Each load owns its own flag: init raises the old one before replacing it, so a preload
     * thread left from an earlier load stops between tables.
     */
    private static volatile AtomicBoolean preloadStop = new AtomicBoolean();

    /**
     * A table designated by its schema and its name; names compare ignoring case.
     */
    public static class SchemaTable {
        private final String schema;
        private final String table;

        public SchemaTable(String schema, String table) {
            this.schema = schema;
            this.table = table;
        }

        public String getSchema() {
            return schema;
        }

        public String getTable() {
            return table;
        }

        /**
         * Lower-casing in both equals and hashCode keeps them consistent, e.g. ("Sales", "Orders")
         * equals ("sales", "ORDERS") and hashes the same; null parts stay null and compare equal
         * to each other.
         */
        private static String lower(String s) {
            return s == null ? null : s.toLowerCase();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SchemaTable)) {
                return false;
            }
            SchemaTable st = (SchemaTable) o;
            return Objects.equals(lower(schema), lower(st.schema)) && Objects.equals(lower(table), lower(st.table));
        }

        @Override
        public int hashCode() {
            return Objects.hash(lower(schema), lower(table));
        }

        @Override
        public String toString() {
            return schema + '.' + table;
        }
    }

    private Schemas() {
    }

    private static String key(String name) {
        return name.toLowerCase();
    }

    public static ReentrantReadWriteLock getLock() {
        return LOCK;
    }

    /**
     * Loads the warehouse on its own thread.
     *
     * @return the started thread.
     */
    public static Thread init() {
        // Stops the running preload first; the new flag then belongs to the load about to start.
        preloadStop.set(true);
        preloadStop = new AtomicBoolean();
        initialized = false;
        initializing = true;
        Thread thread = new Thread(Schemas::loadWarehouse, "WarehouseLoader");
        thread.start();
        return thread;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isInitializing() {
        return initializing;
    }

    /**
     * @return the number of tables and views loaded, then their total.
     */
    public static long[] initializationProgress() {
        return new long[] {LOADED_COUNT.get(), TOTAL_COUNT.get()};
    }

    private static void loadWarehouse() {
        long start = System.currentTimeMillis();
        List<VTable> loaded = new ArrayList<>();
        // The lock is taken before unloading, so a concurrent create or remove waits until the
        // registry is rebuilt.
        LOCK.writeLock().lock();
        try {
            unloadAll();
            SCHEMAS.clear();
            LOADED_COUNT.set(0);
            TOTAL_COUNT.set(0);
            loaded = doLoadWarehouse();
            // Reached only when no exception was thrown, so a failed load leaves the warehouse
            // marked not initialized.
            initialized = true;
            LOGGER.info("Warehouse loaded in " + (System.currentTimeMillis() - start) + " ms: " + SCHEMAS.size()
                + " schemas, " + loaded.size() + " tables");
        } catch (Exception e) {
            LOGGER.error("Fail loading warehouse", e);
        } finally {
            initializing = false;
            LOCK.writeLock().unlock();
        }
        // Preload starts after the lock is released, and only after a successful load.
        if (initialized) {
            startPreload(loaded, preloadStop);
        }
    }

    private static void unloadAll() {
        for (VTable vt : getAllVTables()) {
            try {
                vt.unload();
            } catch (RuntimeException e) {
                LOGGER.warn("Fail unloading table " + vt.getFullName(), e);
            }
        }
    }

    private static List<VTable> doLoadWarehouse() throws IOException {
        String root = WarehouseConfiguration.getInstance().getDirectory();
        List<Schema> schemas = new ArrayList<>();
        List<String> tableNames = new ArrayList<>();
        List<String> viewNames = new ArrayList<>();
        for (IO.FileSpec fs : IO.listFiles(root, IO.Listing.DIRECTORIES)) {
            Schema schema = new Schema(fs.getName());
            List<IO.FileSpec> content = IO.listFiles(schema.getDirPath(), IO.Listing.FILES_AND_DIRECTORIES);
            // The default folder and any folder holding the schema metadata file are schemas even
            // when empty. Any other folder becomes one only when a table folder is found below;
            // view files alone don't make it one.
            boolean isSchema = DEFAULT_SCHEMA.equals(fs.getName()) || IO.fileExists(schema.getDirPath() + Schema.METADATA_FILE);
            for (IO.FileSpec child : content) {
                if (child.isDirectory() && VTable.isTableDirectory(schema.getDirPath() + '/' + child.getName())) {
                    isSchema = true;
                    tableNames.add(schema.getName() + '/' + child.getName());
                } else if (!child.isDirectory() && View.isViewMetadataFile(child.getName())) {
                    viewNames.add(schema.getName() + '/' + child.getName());
                }
            }
            if (isSchema) {
                schema.loadMetadata();
                schemas.add(schema);
                SCHEMAS.put(key(schema.getName()), schema);
            }
        }
        // getDefault creates the default schema when no folder was found for it, so its folder
        // always exists after a load.
        IO.mkdirIfNotExists(getDefault().getDirPath());
        List<VTable> tables = new ArrayList<>();
        // Keeps only the paths whose schema part, before the first slash, was registered above;
        // this also drops the views of folders that turned out not to be schemas.
        tableNames.removeIf(n -> !SCHEMAS.containsKey(key(n.substring(0, n.indexOf('/')))));
        viewNames.removeIf(n -> !SCHEMAS.containsKey(key(n.substring(0, n.indexOf('/')))));
        // Each table or view is counted once in LOADED_COUNT. For 3 tables with one failing here
        // and 2 views, the total is 5 and the count reaches 1 + 2 + 2 = 5.
        TOTAL_COUNT.set(tableNames.size() + viewNames.size());
        // Table metadata first, so that indexes joining other tables find them all
        for (String path : tableNames) {
            int p = path.indexOf('/');
            Schema schema = SCHEMAS.get(key(path.substring(0, p)));
            String name = path.substring(p + 1);
            try {
                // The first pass registers every readable table in its schema before any index is
                // loaded, as the comment above requires.
                VTable vt = new VTable(name, schema);
                vt.prefetch();
                vt.addToSchema();
                tables.add(vt);
            } catch (Exception e) {
                LOGGER.error("Unable to load table " + schema.getName() + '.' + name, e);
                schema.setTableNotCorrectlyLoaded(name);
                LOADED_COUNT.incrementAndGet();
            }
        }
        // Iterates over a copy because failing tables are removed from the list inside the loop.
        for (VTable vt : new ArrayList<>(tables)) {
            try {
                vt.prefetchComplete();
                if (Cluster.needSaveMetadata()) {
                    // Only the node that saves metadata rewrites files of an old version.
                    vt.saveIfOldVersion();
                }
            } catch (Exception e) {
                LOGGER.error("Unable to load indexes of table " + vt.getFullName(), e);
                // Removes this very instance, not a newer one of the same name, and marks the name
                // so isTableNotCorrectlyLoaded reports it.
                vt.getSchema().remove(vt);
                vt.getSchema().setTableNotCorrectlyLoaded(vt.getName());
                tables.remove(vt);
            }
            LOADED_COUNT.incrementAndGet();
        }
        for (String path : viewNames) {
            int p = path.indexOf('/');
            Schema schema = SCHEMAS.get(key(path.substring(0, p)));
            // The view name is the file name without the schema prefix and without
            // View.FILE_EXTENSION.
            String name = path.substring(p + 1, path.length() - View.FILE_EXTENSION.length());
            try {
                View view = new View(name, schema);
                view.load();
                if (Cluster.needSaveMetadata()) {
                    view.saveIfOldVersion();
                }
            } catch (Exception e) {
                // A failing view is logged and skipped; the load goes on and still counts it.
                LOGGER.error("Unable to load view " + schema.getName() + '.' + name, e);
            }
            LOADED_COUNT.incrementAndGet();
        }
        return tables;
    }

    /**
     * Loads in the background the indexes recently read, see {@link VTable#preload}.
     */
    private static void startPreload(List<VTable> tables, AtomicBoolean stop) {
        if (tables.isEmpty()) {
            return;
        }
        Thread thread = new Thread(() -> {
            int nb = 0;
            for (VTable vt : tables) {
                // The stop flag is checked between tables and also passed to preload, so a new
                // init interrupts the loop.
                if (stop.get()) {
                    return;
                }
                try {
                    nb += vt.preload(stop);
                } catch (Exception e) {
                    LOGGER.warn("Fail preloading table " + vt.getFullName(), e);
                }
            }
            LOGGER.info(nb + " indexes preloaded");
        }, "WarehousePreload");
        // A daemon thread, so preloading never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Creates the schema and its folder.
     */
    public static Schema create(String name) throws IOException {
        LOCK.writeLock().lock();
        try {
            // An existing schema of that name, in any case, is returned as is; no error and no
            // file is written.
            Schema schema = SCHEMAS.get(key(name));
            if (schema != null) {
                return schema;
            }
            schema = new Schema(name);
            // Without a warehouse directory, the schema lives only in memory: no folder and no
            // metadata file.
            if (WarehouseConfiguration.getInstance().getDirectory() != null) {
                IO.mkdirIfNotExists(schema.getDirPath());
                schema.saveMetadata();
            }
            SCHEMAS.put(key(name), schema);
            return schema;
        } finally {
            LOCK.writeLock().unlock();
        }
    }

    /**
     * Removes the schema and frees the memory of its tables; the files are left to the caller.
     */
    public static void remove(String name) {
        LOCK.writeLock().lock();
        try {
            Schema schema = SCHEMAS.remove(key(name));
            if (schema == null) {
                return;
            }
            // getAllVTables leaves views out, so only tables are unloaded and have their swap
            // cleaned.
            for (VTable vt : schema.getAllVTables()) {
                vt.unload();
                Swap.clean(vt.getFullName());
            }
            // Sessions bound to the removed schema lose their binding, so
            // getCurrentSchemaForSession gives them the default schema.
            SESSION_SCHEMAS.values().removeIf(s -> s.equalsIgnoreCase(name));
        } finally {
            LOCK.writeLock().unlock();
        }
    }

    /**
     * @return the schema, or null when it doesn't exist.
     */
    public static Schema get(String name) {
        return name == null ? null : SCHEMAS.get(key(name));
    }

    public static Schema getOrDefault(String name) {
        Schema schema = get(name);
        return schema != null ? schema : getDefault();
    }

    /**
     * The default schema always exists, even before the warehouse is loaded.
     */
    public static Schema getDefault() {
        // The constant is already lower case, so this entry matches what key() gives for
        // "Default". Calling this creates the schema in memory if it is missing.
        return SCHEMAS.computeIfAbsent(DEFAULT_SCHEMA, Schema::new);
    }

    public static List<Schema> getAll() {
        return new ArrayList<>(SCHEMAS.values());
    }

    public static List<VTable> getAllVTables() {
        List<VTable> res = new ArrayList<>();
        for (Schema schema : SCHEMAS.values()) {
            res.addAll(schema.getAllVTables());
        }
        return res;
    }

    public static List<VTable> getVTablesWithoutDummy() {
        return getAllVTables().stream().filter(vt -> !vt.isDummy()).collect(Collectors.toList());
    }

    /**
     * @return the tables and views of every schema.
     */
    public static List<AbstractTable> getAllTables() {
        List<AbstractTable> res = new ArrayList<>();
        for (Schema schema : SCHEMAS.values()) {
            res.addAll(schema.getAll());
        }
        return res;
    }

    /**
     * @return the tables on which the user has the rights for the operation.
     */
    public static List<VTable> getAllowedVTables(String user, SQL.Operation operation) {
        return getAllVTables().stream()
            .filter(vt -> PrivilegeEntryPoint.checkRights(user, operation, vt) == null)
            .collect(Collectors.toList());
    }

    /**
     * @return the table or view, or null. A null schema means the default one.
     */
    public static VTable getVTable(String schemaName, String tableName) {
        if (tableName == null) {
            return null;
        }
        // A null schema name means the default schema, not the session's current schema.
        Schema schema = schemaName == null ? getDefault() : get(schemaName);
        return schema == null ? null : schema.get(tableName);
    }

    public static VTable getVTable(SchemaTable schemaTable) {
        return schemaTable == null ? null : getVTable(schemaTable.getSchema(), schemaTable.getTable());
    }

    public static AbstractTable getTable(String schemaName, String tableName) {
        return getVTable(schemaName, tableName);
    }

    public static boolean existVTable(SchemaTable schemaTable) {
        return getVTable(schemaTable) != null;
    }

    /**
     * @param fullName a name such as "schema.table", or "table" for the default schema.
     * @throws IllegalArgumentException when the name is empty.
     */
    public static VTable extractVTable(String fullName) {
        return getVTable(getTableFromName(fullName));
    }

    /**
     * Splits "schema.table" (back quotes allowed); a name without schema is in the default one.
     */
    public static SchemaTable getTableFromName(String name) {
        return getTableFromName(name, null);
    }

    /**
     * Splits "schema.table" (back quotes allowed); a name without schema is in the current schema
     * of the session.
     */
    public static SchemaTable getTableFromName(String name, String hiveSessionId) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Missing table name");
        }
        // Back quotes are removed anywhere in the name, and the split is at the first dot:
        // "`Sales`.`Orders`" gives ("sales", "orders"), and "a.b.c" gives schema "a" and table
        // "b.c".
        String s = name.trim().replace("`", "");
        int p = s.indexOf('.');
        if (p < 0) {
            // The schema name is taken as the schema stores it, without lower-casing; only the
            // table part is lower-cased.
            return new SchemaTable(getCurrentSchemaForSession(hiveSessionId).getName(), s.toLowerCase());
        }
        return new SchemaTable(s.substring(0, p).toLowerCase(), s.substring(p + 1).toLowerCase());
    }

    public static boolean hasCurrentSchemaForSession(String sessionId) {
        return sessionId != null && SESSION_SCHEMAS.containsKey(sessionId);
    }

    /**
     * @return the schema bound to the session, or the default one.
     */
    public static Schema getCurrentSchemaForSession(String sessionId) {
        // The bound name is resolved on every call, so a session whose schema was removed or never
        // existed gets the default schema.
        String name = sessionId != null ? SESSION_SCHEMAS.get(sessionId) : null;
        Schema schema = name != null ? get(name) : null;
        return schema != null ? schema : getDefault();
    }

    public static void setCurrentSchemaForSession(String sessionId, Schema schema) {
        // A null session or schema is ignored silently, and the previous binding stays.
        if (sessionId != null && schema != null) {
            SESSION_SCHEMAS.put(sessionId, schema.getName());
        }
    }

    /**
     * Writes the access dates of every table.
     */
    public static void saveLastAccess() {
        for (VTable vt : getAllVTables()) {
            vt.saveLastAccess();
        }
    }
}
