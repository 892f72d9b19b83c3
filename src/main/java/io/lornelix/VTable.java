package io.lornelix;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.JoinNode;
import com.google.common.annotations.VisibleForTesting;

import io.lornelix.admin.AnalyserFactory;
import io.lornelix.admin.analyser.IncrementalService;
import io.lornelix.admin.privilege.ColumnPrivilege;
import io.lornelix.admin.privilege.Privilege;
import io.lornelix.admin.privilege.UserPrivileges;
import io.lornelix.atlas.AtlasBridge;
import io.lornelix.collection.PooledByteArray;
import io.lornelix.collection.Str;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfMonitoringOptions;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.conf.ConfStorageOptions;
import io.lornelix.exec.Executor;
import io.lornelix.file.IO;
import io.lornelix.file.JsonExportable;
import io.lornelix.file.JsonImportable;
import io.lornelix.file.PartFile;
import io.lornelix.i18n.I18n;
import io.lornelix.jdbc.external.ExternalShowTable;
import io.lornelix.jdbc.external.ExternalWatcher;
import io.lornelix.memory.TableMemory;
import io.lornelix.model.IColumn;
import io.lornelix.model.ITable;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.events.EventInfo;
import io.lornelix.server.events.EventList;
import io.lornelix.server.events.TableIntegrityReport;
import io.lornelix.tree.Join;
import io.lornelix.tree.Parser;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.parsers.ParseIndex;
import io.lornelix.tree.parsers.ParserUtils;
import io.lornelix.util.JsonHelper;
import io.lornelix.util.SizedConcurrentMap;
import io.lornelix.util.TimestampParser;
import io.lornelix.validation.FailureReason;
import io.lornelix.validation.TableCheck;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.stream.JsonGenerator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A table made of its index tables, dictionaries and metadata.
 */
public class VTable extends AbstractTable implements ITable, JsonExportable, JsonImportable<VTable>, Fallible {

    /** Empty fields array. */
    private static final Field[] EMPTY_FIELDS_ARRAY = new Field[0];

    public static final String LIMITED_TABLE_INDEX_NAME = "default_index";

    public static final String DICT_FILENAME_SEPARATOR = "-";
    public static final String CHECKPOINT_FILE_EXTENSION = ".inprogress";

    /**
     * Table flags.
     *
     * The order must not change: flags are stored as bits of their ordinal.
     */
    public enum Flag {
        /**
         * Each flag is stored as bit 1 << ordinal, so TEMPORARY is value 1, DIMENSION 2, PRE_JOIN
         * 4 and LIMITED 128. The combined int is persisted under "flags" in the metadata file.
         * Only appending new constants keeps stored values readable, and an int holds at most 32
         * flags.
         */
        TEMPORARY, DIMENSION, PRE_JOIN, TEMPORARY_PERSIST, EXTERNAL, SUB_QUERY, UNION, LIMITED
    }

    /**
     * Kind of table, derived from its flags.
     * @see Flag
     */
    public enum Type {
        FACT, DIMENSION, TEMPORARY, EXTERNAL, LIMITED, VIEW, ALIAS;

        /**
         * The first matching test wins. isDimensionTable is false for temporary and limited
         * tables, so they reach their own branch. A view that matched an earlier test is reported
         * as that type, and ALIAS is never returned here.
         */
        public static Type from(final VTable table) {
            if (table.isDimensionTable()) {
                return DIMENSION;
            } else if (table.isTemporaryTable()) {
                return TEMPORARY;
            } else if (table.isExternal()) {
                return EXTERNAL;
            } else if (table.isLimited()) {
                return LIMITED;
            } else if (table.isView()) {
                return VIEW;
            } else {
                return FACT;
            }
        }

    }

    /**
     * Files that are present inside a folder containing a table.
     */
    public static final Set<String> LORNELIX_METADATA_FILES = new HashSet<>(Arrays.asList("_link", "_vvtable", "_vtable.json", "_access.json", "_quartz.json"));

    private static final Logger LOGGER = LogManager.getLogger(VTable.class);
    private static final String LINK_FILENAME = "_link";
    private static final String OLD_METADATA_FILENAME = "_vvtable";
    private static final String METADATA_FILENAME = "_vtable.json";
    private static final String METADATA_ACCESS_FILENAME = "_access.json";
    private static final String OLD_METADATA_FILE = "/_vvtable";
    public static final String METADATA_FILE = "/_vtable.json";
    public static final String METADATA_ACCESS_FILE = "/_access.json";
    private static final String LINK_FILE = "/_link";
    public static final int METADATA_VERSION = 20190606;
    public static final int METADATA_TABLES_VERSION = 20200717;
    /** Current metadata versions. */
    private static final int DEFAULT_TABLE_VERSION = METADATA_TABLES_VERSION;

    /** Warning counter - visible for test. */
    @VisibleForTesting
    public static final AtomicInteger NB_WARNINGS = new AtomicInteger();

    /** Table data structures. */
    public final List<Table> tables = new CopyOnWriteArrayList<>();
    /**
     * Cache for getMain; null means it must be recomputed.
     */
    private Table firstMain;
    /**
     * Indexes whose load threw. validateIntegrity reports them, and clearCorruptedReason empties
     * the map.
     */
    private final transient Map<String, FailureReason> notLoadableIndexes = new HashMap<>();

    /** Dictionaries of the table. */
    private final Dictionaries dictionaries;

    /**
     * Table schema contains field description.
     * This schema is not safe to be updated during application running.
     */
    public Field fields[];
    /**
     * Keyed by lower-cased full field name. Insertion order is kept and written back in that order
     * by saveMetadata.
     */
    public Map<String, Field> partitions = new LinkedHashMap<>();

    /** Fields by lower-cased name. */
    public Map<String, Field> hfields = new HashMap<>();
    /** Field from calculed expression. */
    public Map<String, Field> hcalcs = new HashMap<>();

    /** Indicate that this table is being written. */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /** Indicate that this table has been unloaded. */
    private final AtomicBoolean unloaded = new AtomicBoolean(false);
    /** Indicate that this table has been manually unloaded. */
    private final AtomicBoolean manualUnload = new AtomicBoolean(false);
    /** Indicates that table is too big to be loaded on one node. */
    private final AtomicBoolean loadTooBig = new AtomicBoolean(false);
    /** Security. */
    public ConcurrentHashMap<String, Privilege> userPrivileges = new ConcurrentHashMap<>();

    private final ArrayList<Filter> filters = new ArrayList<>();

    /** Used for external tables synchronization. Present only when the table is a replication of external table. The external table jdbc URI (store in _link). */
    private String jdbcUri;
    /** Used for external tables synchronization. Present only when the table is a replication of external table. The external table jdbc table name (store in _link). */
    private String jdbcTable;
    /** Used for external tables synchronization. Present only when the table is a replication of external table. Each partitions files (store in _link). */
    private HashMap<String, PartFile> hpartitions;

    /** Filters are not parsed by default. */
    private boolean filtersParsed = false;

    /** Table in error case. */
    private FailureReason failureReason;

    /** Type of smart optimizer. */
    private String smartOptimizer;

    private SQL subquery;

    /** True when dictionaries were merged on an elasticity event during load. */
    private boolean elasticMerge = false;

    private int flags = 0;

    private int dimensionMaxPartition = ConfStorageOptions.DIMENSION_PARTITIONS.getInt(ConfBaseOptions.CORES.getInt());

    /** Table names reserved for indexes being created. */
    private final Set<String> reservedTableName = new HashSet<>();

    /** Last index created. */
    private int lastIndexUsed = -1;
    /** Next index number to use if index is successfully created. */
    private int reservedLastIndexUsed = -1;

    /** Row and memory size of this table. */
    private final TableMemory memory = new TableMemory(this);

    /** Driver version used by external table. */
    private String driverVersion;

    /** Source query used to create this table, if any. **/
    private transient String asSource;

    /**
     * Null outside preload and until initStrAggregatePool runs, so getStrAggregatePool callers
     * must handle null.
     */
    protected transient SizedConcurrentMap<Str, PooledByteArray> strAggregatesPool = null;

    /** Scheduling of the table. */
    private VTableQuartz scheduling;
    /** Incremented when String aggregates are loaded or unloaded. */
    private volatile byte strAggregateGenVersion;
    /** View associated with current vtable. */
    private final transient Map<String, View> views = new HashMap<>();
    /** Properties of the table. */
    private final Map<String, String> properties = new LinkedHashMap<>();
    /** Last analyse. */
    protected LocalDateTime lastAnalyze;

    /** Restore information should table needs to be partially loaded. */
    private PrefetchInformation prefetch;

    /**
     * The constructor trims source, so a null source throws NullPointerException. where and joins
     * stay null until the filters are parsed.
     */
    public static class Filter {
        public String   name;
        public String   source;
        public Tree where;
        /** Parsed joins by the filter. */
        public List<JoinNode> joins;

        public Filter(String name, String source) {
            this.name = name;
            this.source = source.trim();
        }
    }

    public VTable(String name) {
        this(name, Schemas.getDefault());
    }

    /**
     * TEMPORARY and SUB_QUERY are set after the caller's flags, so every table built this way is a
     * temporary subquery table whatever flags are passed.
     */
    public VTable(String name, Schema schema, SQL subquery, Flag ... flags) {
        this(name, schema);
        this.subquery = subquery;
        if (flags != null) {
            Arrays.stream(flags).forEach(flag -> setFlag(flag, true));
        }
        setFlag(Flag.TEMPORARY, true);
        setFlag(Flag.SUB_QUERY, true);
    }

    public VTable(String name, Schema schema) {
        super(name, schema);
        previousVersion = METADATA_TABLES_VERSION;
        setFlag(Flag.TEMPORARY, false);
        setFlag(Flag.DIMENSION, false);
        setFlag(Flag.SUB_QUERY, false);
        dictionaries = new Dictionaries(this, dirPath);
        smartOptimizer = SmartOptimizer.getDefaultOptimizer();
    }

    public String getSmartOptimizer() {
        return smartOptimizer;
    }

    public void setSmartOptimizer(String smartOptimizer) {
        this.smartOptimizer = smartOptimizer;
    }

    public Dictionaries getDictionaries() {
        return dictionaries;
    }

    public static boolean isTableDirectory(String directory) throws IOException {
        // Either the JSON metadata file or the older one marks a folder as a table.
        return IO.fileExists(directory + METADATA_FILE) || IO.fileExists(directory + OLD_METADATA_FILE);
    }

    public boolean isLoadTooBig() {
        return loadTooBig.get();
    }

    public void setLoadTooBig(boolean b) {
        loadTooBig.set(b);
    }

    public boolean isBusy() {
        return busy.get();
    }

    public void setBusy(boolean b) {
        busy.set(b);
    }

    public LocalDateTime getLastAnalyze() {
        return lastAnalyze;
    }

    public void setLastAnalyze(LocalDateTime lastAnalyze) {
        this.lastAnalyze = lastAnalyze;
    }

    public void addField(Field f) {
        // Fields from another table are keyed by lower-cased full name and keep their table. Own
        // fields are keyed by lower-cased short name and reattached to this table.
        if (f.getTableName() != null && !f.getTableName().equals(getName())) {
            hfields.put(f.getFullName().toLowerCase(), f);
        } else {
            f.setTable(this);
            hfields.put(f.name.toLowerCase(), f);
        }
    }

    public void addPartitionByField(Field f) {
        partitions.put(f.getFullName().toLowerCase(), f);
    }

    public void addPartitionByField(String fieldName) {
        // The name is lower-cased before the lookup against lower-case keys. A name that starts
        // with this table's lower-cased full name is retried with that prefix and one following
        // character removed.
        fieldName = fieldName.toLowerCase();
        Field field = hfields.get(fieldName);
        if (field == null && fieldName.startsWith(getFullName().toLowerCase())) {
            fieldName = fieldName.substring(getFullName().length() + 1);
            field = hfields.get(fieldName);
        }
        addPartitionByField(field);
    }

    public Collection<Field> getPartitionsFields() {
        return Collections.unmodifiableCollection(partitions.values());
    }

    public Field getPartitionsField(String name) {
        return partitions.get(name);
    }

    public VTable getSubQueryTable() {
        return subquery != null ? subquery.getVTable() : null;
    }

    public SQL getSubQuery() {
        return subquery;
    }

    /**
     * Calculate TableType from a vTable.
     * see Type
     */
    public Type getTableType() {
        return Type.from(this);
    }

    @Deprecated
    public Field getField(String name) {
        // Lookups ignore case. For external tables a miss is retried once with the filtered column
        // name, unless filtering leaves the name unchanged.
        Field f = hfields.get(name.toLowerCase());
        if (f == null && isExternal()) {
            String fName = DelegateTableStructureHelper.filterColumnName(name);
            if (!fName.equals(name)) return getField(fName);
        }
        return f;
    }

    /**
     * Return the field in the current table (not in the embedded tables)
     *
     * @param f prefer field liked to this table
     * @return the corresponding field
     */
    public Field getField(Field f) {

        String name = getName();
        // For a view, fields qualified with the underlying table's name resolve to the short key.
        name = this instanceof View ? ((View) this).getVTable().getName() : name;
        if (f.getTableName() == null || f.getTableName().equals(name)) {
            return hfields.get(f.getName().toLowerCase());
        } else {
            return hfields.get(f.getFullName().toLowerCase());
        }
    }

    public Field getField(RefTree f) {
        return getField(f.getField());
    }

    public Field getFieldCopy(String name) {
        Field f = getField(name);
        return f != null ? f.clone() : null;
    }

    public int getFieldCount() {
        return hfields.size();
    }

    /**
     * Retrieves all the columns from the table, excluding expressions and calculated fields
     */
    public Field[] getRealColumns() {
        // Tolerates a null fields array; getHFields, fields() and
        // countFieldsWithoutExprOrCalcField expect it to be set.
        if (fields == null) return EMPTY_FIELDS_ARRAY;
        return Arrays.stream(fields)
              .filter(field -> !field.isExpression())
              .filter(field -> !field.isCalculatedField())
              .toArray(Field[]::new);
    }

    /**
     * Retrieves the names of all the columns from the table
     */
    public Set<String> getHFields() {
        // Names come from the fields array with their original case, so they may differ from the
        // lower-cased hfields keys.
        return Arrays.stream(fields)
                .map(Field::getName)
                .collect(Collectors.toSet());
    }

    /**
     * Retrieves all the calculated fields from the table
     */
    public List<Field> getCalculatedFields() {
        if (fields == null) {
            return Collections.emptyList();
        }
        return Arrays.stream(fields)
                .filter(field -> field.isCalculatedField())
                .collect(Collectors.toList());
    }

    /**
     * Retrieves a list of names of fields, dropping extra information such as types
     */
    public List<String> fields() {
        return Arrays.stream(fields).map(Field::getName).collect(Collectors.toList());
    }

    /**
     * @return true if dictionaries were merged on an elasticity event.
     */
    public boolean isElasticMerge() {
        return elasticMerge;
    }

    public boolean isOnLatestVersion() {
        return version == VTable.METADATA_TABLES_VERSION;
    }

    public boolean hasFlag(Flag f) {
        // Bit test on the ordinal. With flags = 6, DIMENSION (bit 1, value 2) and PRE_JOIN (bit 2,
        // value 4) are set and TEMPORARY (value 1) is not.
        return (flags & (1 << f.ordinal())) != 0;
    }

    public int getDimensionMaxPartition() {
        return dimensionMaxPartition;
    }

    /**
     * Sets flags on or off.
     * @param flag to change
     * @param flagValue indicates if flag must be set
     */
    public final void setFlag(Flag flag, boolean flagValue) {
        // Sets or clears a single bit and leaves the other flags untouched. The whole int is
        // written as-is by saveMetadata and read back by doLoadMetadata.
        if (flagValue)
            flags |= (1 << flag.ordinal());
        else
            flags &= ~(1 << flag.ordinal());
    }

    /**
     * @return the table memory informations
     */
    public TableMemory getMemory() {
        return memory;
    }

    /**
     * @return external table full name or null when this table is not linked
     */
    public String getJdbcTableFullName() {
        return jdbcTable;
    }

    /**
     * @return the external table path, or null when this table is not linked
     */
    public ExternalShowTable getJDBCTable() {
        return ExternalShowTable.from(jdbcTable);
    }

    public void setJdbcTableName(String jdbcTable) {
        this.jdbcTable = jdbcTable;
    }

    /**
     * @return the external jdbc uri or null when this table is not linked
     */
    public String getJdbcUri() {
        // Reads the link file on first use. A read error is logged and whatever URI is already in
        // memory is returned, possibly null.
        try {
            loadLink();
        } catch (IOException ex) {
            LOGGER.error("Unable to load link file", ex);
        }
        return jdbcUri;
    }

    public void setJdbcUri(String jdbcUri) {
        this.jdbcUri = jdbcUri;
    }

    public boolean isSubQuery() {
        return hasFlag(Flag.SUB_QUERY);
    }

    /**
     * This is a temporary table.
     * @return true when the table is a sub query table for a dimension.
     */
    public boolean isSubQueryDimension() {
        return isSubQuery() && getSubQueryTable() != null && getSubQueryTable().isDimensionTable();
    }

    public boolean isUnion() {
        return hasFlag(Flag.UNION);
    }

    /**
     * Tell if the table is dummy.
     * The actual dummy table is from a prejoin.
     * @return true if the table is dummy.
     */
    public boolean isDummy() {
        // The name test ignores case. Dummy tables write neither metadata nor the access file.
        return "indexima_dummy".equalsIgnoreCase(getName())
               || hasFlag(Flag.PRE_JOIN);
    }

    public Table getTable(String name) {
        for (Table t:getTables()) {
            if (t.name.equalsIgnoreCase(name)) return t;
        }
        return null;
    }

    public List<Table> getTables() {
        // Read-only view over the live list, so later additions and removals show through.
        return Collections.unmodifiableList(tables);
    }

    /**
     * Return the distinct dictionary of the field.
     * While merging dictionaries between files, unique dictionnary is set to all files.
     * @param fieldName key for the dictionnary map
     * @return the dictionary corresponding to <code>fieldName</code>
     */
    public Dictionary getDico(String fieldName) {
        return dictionaries.getDico(fieldName);
    }

    /**
     * Return the per file dictionary with the <code>file filter</code>.
     *
     * @param fieldName key for the dictionnary map
     * @param ipart but before merge dictionaries are per files
     * @return the dictionary corresponding to <code>fieldName</code> and <code>ipart</code>
     */
    public Dictionary getDico(String fieldName, int ipart) {
        return dictionaries.getDico(fieldName, ipart);
    }

    @Override
    public String getDirPath() {
        return dirPath;
    }

    /**
     * Check the table main and sub table.
     *
     * @return true if one of the table is corrupted
     */
    public boolean isNotCorrectlyLoaded() {
        return hasFailureReason()
               || tables.stream().anyMatch(table -> table.hasFlag(Table.Flag.ON_ERROR));
    }

    /**
     * Add the given table name to the reservation list.
     *
     * @param customName the name to reserve
     * @return the new table name
     */
    public synchronized String reserveNewTablename(String customName) {
        // No collision check is done and the generated number counter is not touched.
        reservedTableName.add(customName);
        return customName;
    }

    /**
     * When more than one node is running, the node identifier is included in the name so nodes
     * generating names at the same time cannot collide. Table sales on node 3 with n = 2 gives
     * "sales_3_2"; a single node gives "sales2".
     */
    private String createName(int n) {
        if (Cluster.getInstance().getNodes().getRunningNodeCount() > 1) {
            return createName(n, Cluster.getInstance().getHost().getNodeIdentifier());
        } else {
            return getName() + n;
        }
    }

    private String createName(int n, int node) {
        return getName() + "_" + node + "_" + n;
    }

    /**
     * Create a new table and add it to the reservation list.
     * Can try several times to get a free name.
     *
     * @return the new table name
     */
    public synchronized String reserveNewTablename() {
        // Skips names that are already an index, names reserved but not yet released, and the
        // single number held in lastIndexUsed. For example, with index sales0 existing and
        // lastIndexUsed = 1, this yields sales2. Numbers below lastIndexUsed can still be chosen
        // when free.
        int n = 0;
        String newName = createName(n);
        while (getTable(newName) != null || reservedTableName.contains(newName) || n == lastIndexUsed) {
            n++;
            newName = createName(n);
        }
        // Only the most recent generated reservation is remembered. A later call overwrites it
        // before the earlier one is released.
        reservedLastIndexUsed = n;
        reservedTableName.add(newName);
        return newName;
    }

    /**
     * Remove the table name from the reserved list.
     * If operation succeeded we don' t retry this index number. But if it failed we could do.
     * Increment the serial number for autogenerated name.
     *
     * @param tableName previoulsy reserved tableName
     * @param failAddIndex true if add file process failed
     */
    public synchronized void releaseReservedTableName(String tableName, boolean failAddIndex) {
        // A generated number is committed to lastIndexUsed only when the index was created. After
        // a failure the number stays free and can be handed out again. Releasing a custom name
        // also commits any generated number still pending.
        reservedTableName.remove(tableName);
        if (reservedLastIndexUsed != -1 && !failAddIndex) {
            lastIndexUsed = reservedLastIndexUsed; // a generated name was used.
            reservedLastIndexUsed = -1;
        }
    }

    /**
     * @return the reserved tables names set
     */
    public Set<String> getReservedTableName() {
        return reservedTableName;
    }

    /**
     * @return last generated index number used.
     */
    @VisibleForTesting
    public int getLastIndexUsed() {
        return lastIndexUsed;
    }

    /**
     * @return the reserved index number, or -1 if none is reserved.
     */
    @VisibleForTesting
    public int getReservedLastIndexUsed() {
        return reservedLastIndexUsed;
    }

    /**
     * Check if the provided indexName can be used.
     *
     * @param indexName name for the index to be created
     * @return true if indexName is already used, false otherwise
     */
    public boolean hasAlreadyUsedThisIndexName(String indexName) {
        // Name comparison ignores case; a null name is never reported as used.
        if (indexName != null) {
            for (Table table: tables) {
                if (table.getName().equalsIgnoreCase(indexName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Browse all indexes to find an unused number that will uniquely identify this index.
     * @return the next unused number.
     */
    public int getNewGeneratedName() {
        // Counts only the plain name + n form, without a node identifier, and ignores reservations
        // and lastIndexUsed. With sales0 and sales1 present, it returns 2.
        int n = 0;

        // Looking for a free name.
        while (getTable(getName() + n) != null) n++;
        return n;
    }

    /**
     * @return the scheduling of this table, or null if none
     */
    public VTableQuartz getScheduling() {
        return scheduling;
    }

    public synchronized VTableQuartz getOrCreateScheduling() {
        if (scheduling == null) {
            scheduling = new VTableQuartz(this);
        }
        return scheduling;
    }

    /**
     * Delete the quartz table json.
     */
    public synchronized void deleteScheduling() {
        if (scheduling != null) {
            scheduling.delete();
            scheduling = null;
        }
    }

    /**
     * Add a tableIndex member object.
     *
     * @param tableName
     * @param nfields original index fields (non aggregate)
     * @param aggs array of trees aggregates
     * @param joins
     * @param needStore
     * @param tcontext
     * @return new table
     * @throws StandardException
     */
    public synchronized Table addTableAndInit(String tableName, Field[] nfields, String[] aggs, List<Join> joins, boolean needStore, Parser tcontext) throws StandardException {
        // Without a parser context, a real index is built rather than a parse-only artefact.
        boolean isMasterParsing = tcontext != null ? tcontext.isMasterParsing() : false;

        Table table = addTable(tableName, isMasterParsing);
        if (joins != null && !joins.isEmpty()) {
            table.addJoins(joins);
        }
        table.init(nfields, aggs, needStore, tcontext);
        // Dimension indexes must keep all rows on every node.
        if (isDimensionTable()) {
            table.setFlag(Table.Flag.ALL_DATA_ON_NODE, true);
        }
        return table;
    }

    /**
     * Add a tableIndex member object.
     *  @param nfields original index fields (non aggregate)
     *
     * @param joins
     */
    public synchronized Table buildTableForExternalSampling(Field[] nfields, List<Join> joins) throws StandardException {
        // The sampling index has a fixed name, no aggregates, is not stored, and is never added to
        // tables.
        String tableName = "externalSamplingTable";
        Table table = new Table(this, tableName);
        if (joins != null && !joins.isEmpty()) {
            table.addJoins(joins);
        }
        table.init(nfields, new String[0], false);
        return table;
    }

    /**
     * Generate a new name for index.
     * @return a table name
     */
    public String generateNewIndexName() {
        // Unlike the reservation path, this records the number at once and is not synchronized.
        // The next reserveNewTablename then skips it even if the index is never created.
        int newIndexName = getNewGeneratedName();
        String tableName = getName() + newIndexName;
        lastIndexUsed = newIndexName; // Update anyway to find new available name next time.
        return tableName;
    }

    /**
     * Add a tableIndex member object.
     *
     * @param tableName
     * @param parsingOnly
     * @return
     */
    public Table addTable(String tableName, boolean parsingOnly) {
        // Fails before a name is generated or anything is added.
        checkElasticityEvent();

        String name = tableName == null ? generateNewIndexName() : tableName;
        Table table = parsingOnly ? new TableParseArtefact(this, name) : new Table(this, name);
        table.setCreationDate(LocalDateTime.now());
        addTable(table);
        return table;
    }

    /**
     * Create a temporary table index based on this vtable structure.
     *
     * @param vfields fields of the result table
     * @throws StandardException
     * @return new map table
     */
    public Table createTemporaryTable(List<Field> vfields) throws StandardException {
        // Built like a dimension index, then switched back to classical partitioning.
        Table table = createDimensionTable(vfields); // use classical partitionning
        table.setFlag(Table.Flag.ALL_DATA_ON_NODE, false); // don't mute data to replicas
        return table;
    }

    /**
     * Helper for external table creation
     * Creates the fields from expr.
     * @param vfields
     */
    public void initializeExternal(List<Field> vfields) {
        // Create main and sub index fields
        fields = vfields.toArray(EMPTY_FIELDS_ARRAY);
        Field pfields[] = new Field[fields.length];
        for (int n = 0; n < fields.length; n++) {
            Field fi = fields[n]; // field store to the map table
            addField(fi);
            pfields[n] = fi.clone();
            pfields[n].isDim = true;
            pfields[n].isVal = false;
        }
    }

    /**
     * Helper for sub query table creation.
     *
     * @param vfields
     * @return new subquery map table
     * @throws StandardException
     */
    public Table createSubQueryTable(List<Field> vfields) throws StandardException {
        return createMapTable(vfields, true);
    }

    /**
     * Helper for limited table creation.
     * Limited table contains only one index, where all the data are put in
     *
     * @param vfields the fields of the limited table
     * @return the new limited table
     * @throws StandardException
     */
    public Table createLimitedTable(List<Field> vfields) throws StandardException {
        // Use static name throughout the application
        Table table = createMapTable(LIMITED_TABLE_INDEX_NAME, vfields, false, false);
        // The limited index uses a fixed name, is partitioned across nodes, and leaves calculated
        // fields out.
        table.setFlag(Table.Flag.ALL_DATA_ON_NODE, false);
        return table;
    }

    /**
     * Helper for dimension table or subquery creation, both used the same table index.
     *
     * @param vfields fields used to create the table index
     * @param isTempTable
     * @return new map table
     * @throws StandardException
     */
    private Table createMapTable(List<Field> vfields, boolean isTempTable) throws StandardException {
        return createMapTable(null, vfields, isTempTable, true);
    }

    /**
     * Helper for dimension table creation.
     *
     * @param vfields
     * @param isTempTable
     * @param includeCFInIndex
     * @return new map table
     * @throws StandardException
     */
    private Table createMapTable(String name, List<Field> vfields, boolean isTempTable, boolean includeCFInIndex) throws StandardException {
        // Replaces this table's fields with vfields. The index gets clones forced to dimensions,
        // so changing their roles leaves the table fields alone. count(*) is the only aggregate.
        Table table = addTable(name, false);
        table.setFlag(Table.Flag.ALL_DATA_ON_NODE, true); // mute data to replicas for dimension table and subquery

        if (isTempTable) {
            table.setFlag(Table.Flag.SUB_QUERY, true);
            setFlag(Flag.SUB_QUERY, true);
        }

        // Create main and sub index fields
        fields = vfields.toArray(EMPTY_FIELDS_ARRAY);
        Field pfields[] = new Field[fields.length];
        for (int n = 0; n < fields.length; n++) {
            Field fi = fields[n]; // field store to the map table
            addField(fi);
            pfields[n] = fi.clone();
            pfields[n].isDim = true;
            pfields[n].isVal = false;
        }
        if (!includeCFInIndex) {
            // Exclude calculated fields from the index
            pfields = Stream.of(pfields)
                  .filter(field -> !field.isCalculatedField())
                  .toArray(Field[]::new);
        }
        String aggs[] = { "count(*)" };

        table.init(pfields, aggs, false);
        table.calcFieldIds();
        return table;
    }

    public Table createDimensionTable(List<Field> vfields) throws StandardException {
        return createMapTable(vfields, false);
    }

    public void storeAllColumns(Table table) throws StandardException {
        // Index fields come first in their order, then any table field the index lacks. A field
        // keeps the dimension role only when the index already has it as a dimension; otherwise it
        // becomes a value.
        List<Field> pfields = new ArrayList<>(fields.length);
        Set<String> found = new HashSet<>();
        for (int n = 0; n < table.fields.length; n++) {
            Field fi = table.fields[n].clone();
            if (!pfields.contains(fi)) {
                Field tfield = table.getField(fi);
                if (tfield != null && tfield.isDim)
                    fi.setAsDimension();
                else fi.setAsValue();
                pfields.add(fi);
                found.add(fi.getFullName(getName()));
            }
        }
        for (Field field:fields) {
            if (!found.contains(field.getFullName(getName()))) {
                Field fi = field.clone();
                Field tfield = table.getField(fi);
                if (tfield != null && tfield.isDim)
                    fi.setAsDimension();
                else fi.setAsValue();
                pfields.add(fi);
                found.add(fi.getFullName(getName()));
            }
        }

        table.init(pfields.toArray(EMPTY_FIELDS_ARRAY), table.aggSources, true);
        table.calcFieldIds();
    }

    /**
     * Set properties of the table.
     * @param propNames names of the properties
     * @param propValues values of properties
     */
    public void setProperties(List<String> propNames, List<String> propValues) {
        // Names and values are paired by position, so propValues must be at least as long as
        // propNames. A repeated name keeps the last value.
        int n = 0;
        for (;n < propNames.size(); n++) {
            String name = propNames.get(n);
            String value = propValues.get(n);
            properties.put(name, value);
        }
    }

    /**
     * Get a property of the table by name.
     * @param propertyName the property name. case sensitive !
     * @return the property value.
     */
    public String getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    /**
     * @return all properties of the table.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Clears all properties of the table.
     */
    public void clearProperties() {
        properties.clear();
    }

    /**
     * Updates the timestamp fields precision.
     * Uses the timestamp precision property of the table to do so,
     * and updates all fields of type TIMESTAMP of the table and of its indexes.
     */
    public void updateTimestampFieldPrecision() {
        // The property is matched ignoring case. An unknown value throws before any field changes,
        // and a missing property leaves precision as it is.
        String precision = properties.get(ConfOtherOptions.TIMESTAMP_PRECISION.getKey());
        if (precision != null) {
            try {
                precision = precision.toUpperCase();
                Field.TimeStampPrecision ts = Field.TimeStampPrecision.valueOf(precision);
                updateTimestampFieldPrecision(fields, ts);
                for (Table t: tables) {
                    updateTimestampFieldPrecision(t.fields, ts);
                }
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(I18n.getCaption("timestamp.precision.unknown", precision));
            }
        }
    }

    /**
     * Modifies the fields precision according to the given
     * {@link Field.TimeStampPrecision},
     * only if their type is {@link Field.Type#TIMESTAMP}.
     * @param fields
     * @param ts defines the desired precision
     */
    private static void updateTimestampFieldPrecision(Field[] fields, Field.TimeStampPrecision ts) {
        for (Field field : fields) {
            if (Field.Type.TIMESTAMP.equals(field.getType())) {
                field.setTimestampPrecision(ts);
            }
        }
    }

    public synchronized void clearMain() {
        firstMain = null;
    }

    /**
     * Get a table index that can be used as the main index.
     * We prefer those who contain all the columns.
     * @return a main table index
     */
    public synchronized Table getMain() {
        // The result is cached until clearMain, which addTable and dropIndex trigger. Preference
        // order: first index that has every main field and needs store, then the widest index
        // needing store, then the first index with every main field, then the widest index
        // overall. With no indexes it returns null, which is not cached.
        if (firstMain != null) {
            return firstMain;
        }

        // find table that contains all fields and needstore (for dimension case)
        Table res = getFirstMainTable(true); // store needed first
        if (res == null) {
            res = getFirstMainTable(false);
        }
        firstMain = res;

        return firstMain;
    }

    public String getAsSource() {
        return asSource;
    }

    /**
     * @return true if table has been generated from a query.
     */
    public boolean createdFromQuery() {
        return asSource != null;
    }

    /**
     * Set the 'query' source used to create this table.
     *
     * @param asSource
     */
    public void setAsSource(String asSource) {
        this.asSource = asSource;
    }

    /**
     * return the list of tables that contains
     * all the main fields
     */
    public synchronized List<Table> getMains() {
        // Keeps index list order, so the first match is the earliest added index.
        return tables.stream()
              .filter(this::hasAllMainFields)
              .collect(Collectors.toList());
    }

    /**
     * Get the first main table that contains all fields
     */
    private Table getFirstMainTable(boolean needStore) {
        Optional<Table> firstMainTable = getMains().stream()
              .filter(table -> !needStore || table.isNeedStore())
              .findFirst();
        return firstMainTable.orElseGet(() -> getMaxTable(needStore));
    }

    /**
     * Test if the table index contains explicitly all the fields (dimensions and values)
     * @param table the table to test
     * @return true if all fields are present
     */
    public boolean hasAllMainFields(Table table) {
        // Calculated fields with a source are not required in the index.
        Collection<Field> tFields = table.getExplicitFields();
        for (Field field : fields) {
            // Fields with a calculation source are not required.
            if (field.calcSource == null && !tFields.contains(field))
                return false;
        }
        return true;
    }

    /**
     * Use the max table by number of fields to access fast the file.
     *
     * @param needStore if a store table has a priority
     * @return
     */
    private Table getMaxTable(boolean needStore) {
        // Strictly greater, so among equally wide indexes the earliest in the list wins.
        Table res = null;
        int max = -1;
        for (Table table : tables) {
            if (table.fields.length > max && (!needStore || table.isNeedStore())) {
                res = table;
                max = table.fields.length;
            }
        }
        return res;
    }

    public Field addInCalcs(String expression, Field field) {
        // The first field registered for an expression wins. The returned previous mapping is null
        // when this one was added.
        return hcalcs.putIfAbsent(expression, field);
    }

    /**
     * Add calculated fields to the vtable schema.
     * It didn t add them to an already built index !
     *
     * @param vfields calculated fields
     */
    public void addCalculatedFields(List<Field> vfields) {
        // Each new field's columnId equals its position in the grown array. Indexes already built
        // are not extended.
        for (Field fi : vfields) {
            fi.columnId = fields.length;
            Field tab[] = new Field[fields.length + 1];
            for (int n = 0; n < fields.length; n++) {
                tab[n] = fields[n];
            }
            tab[fields.length] = fi;
            fields = tab;
            addField(fi);

            if (fi.calcSource != null) {
                addInCalcs(fi.calcSource, fi);
            }
        }
    }

    public void removeField(String name) {
        // Expects exactly one field with this name, ignoring case, since the new array is one
        // shorter.
        Field tab[] = new Field[fields.length - 1];
        int i = 0;
        for (int n = 0; n < fields.length; n++) {
            if (fields[n].name.equalsIgnoreCase(name)) {
                if (fields[n].calcSource != null)
                hcalcs.remove(fields[n].calcSource);
                
                continue;
            }
            tab[i++] = fields[n];
        }
        fields = tab;
        hfields.remove(name.toLowerCase());
    }

    public List<Filter> getFilters() {
        return filters;
    }

    /**
     * Add one filter to a table
     * Automatically generate one name if filter.name is empty.
     */
    public void addFilter(Filter filter) {
        // Any new filter forces the whole list to be parsed again on next use.
        filtersParsed = false;
        if (StringUtils.isBlank(filter.name)) {
            filter.name = ParserUtils.generateFilterName(this);
        }
        filters.add(filter);
    }

    /**
     * @return index of the filter name in the list
     */
    public int getFilter(String filterName) {
        for (int n = 0; n < filters.size(); n++) {
            if (filters.get(n).name.equalsIgnoreCase(filterName)) {
                return n;
            }
        }
        return -1;
    }

    public void parseFilters() throws StandardException {
        if (!filtersParsed) {
            // returns the tree to be evaluated
            Parser parser = new Parser(this);
            for (Filter filter : filters) {
                parser.parseFilter(filter, this);
            }
        }
        filtersParsed = true;
    }

    @VisibleForTesting
    public boolean isFiltersParsed() {
        return filtersParsed;
    }

    public void setFiltersParsed(boolean filtersParsed) {
        this.filtersParsed = filtersParsed;
    }

    /**
     * Save a new VTable and its tables indexes.
     *
     * @exception IOException
     */
    public void create(String user, String statement) throws IOException {
        // Indexes are created and unmarked busy before metadata is saved. The link is written with
        // an empty partition set.
        for (Table t : tables) {
            t.create();
            t.setFlag(Table.Flag.BUSY, false);
            LOGGER.info("Index " + t.getFullName() + " has been created.");
        }

        try {
            memory.init();
            save();
            hpartitions = new HashMap<>();
            saveLink();
            dictionaries.setAsLoaded();
        } finally {
            // Runs even when saving failed, so the table joins the schema and the creation notice
            // is still sent.
            super.addToSchema();
            if (Cluster.needSaveMetadata()) {
                AtlasBridge bridge = AtlasBridge.getInstance();
                bridge.notifyTableCreation(this, bridge.createPropeties(user, statement));
            }
            LOGGER.info("Table " + getFullName() + " has been created.");
        }
    }

    @Override
    public void drop() throws IOException {
        // Order: alias, dependent views, indexes of other tables that join this one, and
        // scheduling. Then volatile temporary tables leave without touching files, while others
        // drop their indexes and folders before metadata files are deleted and the table leaves
        // the schema.
        removeAliasName();

        // Drop the views associated to this table.
        List<View> copy =  new ArrayList<>(views.values());
        for (View v : copy) {
            v.drop();
        }

        // Drop calculated join from other tables
        Schemas.getAllVTables().stream()
                .map(VTable::getTables)
                .flatMap(List::stream)
                .filter(t -> t.hasJoin(this))
                .forEach(Table::drop);

        deleteScheduling();

        if (isTemporaryVolatileTable()) {
            removeTable();
            return;
        }

        // Index files are deleted only where deletion is allowed. On a node that is not the
        // primary master, dimension tables keep their files.
        boolean canDeleteFiles = allowDeleteOnDimension(); // dimension servers shouldn't delete files
        for (Table t : tables) {
            t.drop(canDeleteFiles, false);
        }
        if (canDeleteFiles) {
            // Pauses between the index drops and the folder deletion.
            Executor.pause(Table.pauseForDropMainFolder);
            for (Table t : tables) {
                IO.delete(t.dirPath);
            }
        }

        // Metadata, link, access file and dictionaries are removed only on nodes that save
        // metadata.
        if (Cluster.needSaveMetadata()) {
            dictionaries.drop();
            if (IO.fileExists(dirPath + OLD_METADATA_FILE)) {
                IO.delete(dirPath + OLD_METADATA_FILE);
            }
            IO.delete(dirPath + VTable.METADATA_FILE);
            IO.delete(dirPath + VTable.LINK_FILE);
            IO.delete(getLoadAccessPath());
        }

        if (schema.isTableNotCorrectlyLoaded(getName())) {
            LOGGER.info("Table (" + getFullName() + ") was not correctly loaded and is dropped");
        } else if (!hasFlag(Flag.PRE_JOIN)) {
            // Indexes are not logged for internal machinery
            LOGGER.info("Table " + getFullName() + " has been removed");
        }
        // Runs last so schema removal and analyser and external-watcher cleanup happen after the
        // files are gone.
        removeTable();
    }

    private void removeTable() {
        ExternalWatcher.getInstance().remove(this);
        if (Cluster.needSaveMetadata()) {
            AnalyserFactory.dropTable(this);
        } else {
            AnalyserFactory.notifyTableDroppped(this);
        }
        schema.remove(this);
        Swap.clean(getFullName());
        if (Cluster.needSaveMetadata()) {
            AtlasBridge.getInstance().notifyTableDeletion(this);
        }
    }

    public void trashData() {
        // Clears memory only; no file is removed.
        tables.clear();
        dictionaries.trashData();
    }

    /**
     * Fast truncate the table.
     * Truncate the indexes and clear the dictionaries.
     */
    public void fastTruncate() throws IOException {
        // No busy flag, no save and no memory recompute, unlike truncate.
        setLoadTooBig(false);
        for (Table t : tables) {
            t.fastTruncate();
        }
        dictionaries.getDictionaries().forEach(d -> d.clear());
    }

    /**
     * Truncate the table and its indexes.
     */
    public void truncate() throws IOException {
        setLoadTooBig(false);
        // Indexes are busy for the whole truncate. Link partitions are reset only for linked
        // tables.
        tables.stream().forEach(t -> t.setFlag(Table.Flag.BUSY, true));
        try {
            for (Table t : tables) {
                t.truncate();
            }
            dictionaries.truncate();

            this.memory.truncate();

            save();
            if (jdbcUri != null) {
                hpartitions = new HashMap<>();
                saveLink();
            }

            IncrementalService.invalidateCache(this);
            LOGGER.info("Table " + getFullName() + " successfully truncated");
        } finally {
            tables.stream().forEach(t -> t.setFlag(Table.Flag.BUSY, false));
        }
        // Outside finally, so it is skipped when truncating throws.
        this.memory.recompute();
    }

    /**
     * Drop an index
     *
     * @param table
     * @throws IOException
     */
    public void dropIndex(Table table) throws IOException {
        dropIndex(table, true, false);
    }

    /**
     * Drop an index
     *
     * @param table
     * @param saveMetadata true to save table metadata
     * @param quiet true to not log removing item
     * @throws IOException
     */
    public void dropIndex(Table table, boolean saveMetadata, boolean quiet) throws IOException {
        // Refuses during a pending elasticity merge or while the node initializes. After that, a
        // failing index drop is only logged and the index is still removed from the list.
        checkElasticityEvent();

        if (Schemas.isInitializing()) {
            throw new IllegalStateException("Cant drop index  (" + getName() + "). " + I18n.getCaption("node.is.initializing"));
        }
        table.setFlag(Table.Flag.BUSY, true);
        try {
            table.drop(true, true);
        } catch (IOException e) {
            LOGGER.error("Drop table error", e);
        }
        // Removes the first index with this name, ignoring case, and resets the cached main index
        // if it was that one.
        for (int i = 0; i < tables.size();) {
            if (table.name.equalsIgnoreCase(tables.get(i).name)) {
                Table t = tables.remove(i);
                if (firstMain == t) {
                    clearMain();
                }
                if (!quiet) {
                    LOGGER.info("Index " + table.name + " removed");
                }
                break;
            }
            i++;
        }

        // Dictionary cleanup must follow removal from tables, so the dropped index no longer
        // counts as a user of a dictionary.
        dropDictionaryFields(table.getDimFieldArray(), quiet);
        dropDictionaryCountDistincts(table.getCountDistinctDictionaries(), quiet);

        if (saveMetadata) {
            saveMetadata();
        }
        this.memory.recompute();
    }

    private void dropDictionaryFields(Field[] dimensions, boolean quiet) throws IOException {
        if (dimensions == null) {
            return;
        }
        for (Field field : dimensions) {
            removeDimFieldAndDico(field, quiet);
        }
    }

    private void dropDictionaryCountDistincts(List<Table.CountDistinctAggregate> countDistincts, boolean quiet) throws IOException {
        for (Table.CountDistinctAggregate cd : countDistincts) {
            removeCountDistinctDico(cd, quiet);
        }
    }

    private void removeCountDistinctDico(Table.CountDistinctAggregate cd, boolean quiet) throws IOException {
        // The count distinct dictionary is kept when any remaining index uses the same source,
        // either for another count distinct or as a dimension field name.
        String source = cd.getSource();
        boolean hasSameSource = tables.stream()
                .flatMap(table -> table.getCountDistinctDictionaries().stream())
                .anyMatch(f -> f.getSource().equals(source));
        boolean hasSameField = tables.stream()
                .filter(table -> table.dimFields != null)
                .flatMap(table -> Arrays.stream(table.dimFields))
                .anyMatch(f -> f.getName().equals(source));
        if (!hasSameSource && !hasSameField) {
            dictionaries.removeDictionary(cd.getIdentifier());
            if (!quiet) {
                LOGGER.info("Removing Count distinct dictionary " + source
                                + " from " + getFullName()
                                + " because it won't be used anymore.");
            }
            return;
        }
    }

    private void removeDimFieldAndDico(Field field, boolean quiet) throws IOException {
        // The field name is lower-cased and compared exactly with the remaining dimension names.
        // The dictionary is removed only when no index still uses it as a dimension or as a count
        // distinct. Expression fields also leave hfields and hcalcs.
        String fieldName = field.name.toLowerCase();
        boolean hasAnotherSameField = tables.stream()
                .filter(table -> table.dimFields != null)
                .flatMap(table -> Arrays.stream(table.dimFields))
                .anyMatch(f -> f.getName().equals(fieldName));
        boolean hasFieldAsCountDistinct = tables.stream()
                .anyMatch(table -> table.existCountDistinct(fieldName));

        if (!hasAnotherSameField && !hasFieldAsCountDistinct) {
            if (field.isExpression()) {
                hfields.remove(fieldName);
                hcalcs.remove(field.calcSource);
            }
            dictionaries.removeDictionary(field.name.toLowerCase());
            if (!quiet) {
                LOGGER.info("Removing Dimension dictionary " + fieldName
                                + " from " + getFullName()
                                + " because it won't be used anymore.");
            }
            return;
        }
    }

    /**
     * Check the integrity of the vTable.
     *
     * @return the integrity reports of the table and its indexes
     */
    public List<TableIntegrityReport> validateIntegrity()  {
        // Table and unloadable-index failures come first with counts 1 and 0. With no indexes,
        // only those are returned.
        List<TableIntegrityReport> reports = new ArrayList<>();
        if (hasFailureReason()) {
            reports.add(new TableIntegrityReport(this, null, failureReason.getMessage(), 1L, 0L));
        }
        for (Map.Entry<String, FailureReason> entry : notLoadableIndexes.entrySet()) {
            reports.add(new TableIntegrityReport(this, entry.getKey(), entry.getValue().getMessage(), 1L, 0L));
        }
        TableCheck tableCheck = new TableCheck();

        if (tables.isEmpty())
            return reports;

        for (Table table : tables) {
            FailureReason failureReason = tableCheck.checkFailures(table);
            if (failureReason != null) {
                reports.add(new TableIntegrityReport(this, table.getName(), failureReason.getMessage()));
            }
        }
        return reports;
    }

    /**
     * Commit data into table files and save the table.
     **/
    public void commit() throws IOException {
        commit(true, false);
    }

    /**
     * Commit data into table files.
     *
     * @param verbose
     * @param noSave
     */
    private void commit(boolean verbose, boolean noSave) throws IOException {
        // COMMITING is set on every index for the whole commit and cleared in commitEnd. The early
        // return still runs the finally block.
        tables.stream().forEach(t -> t.setFlag(Table.Flag.COMMITING, true));
        long start = System.nanoTime();
        try {
            touch();
            for (Table t:tables) {
                t.commit(verbose);
            }
            this.memory.recompute();
            // Temporary tables, a killed node count above zero, and noSave all skip writing to
            // disk. Memory is still recomputed and the string aggregate generation still advances.
            if (isTemporaryTable() || NodeServer.nbKill > 0 || noSave) return;
            commitSave();
        } finally {
            commitEnd(start, "Commit");
        }
    }

    private void commitSave() throws IOException {
        // Saving also invalidates the incremental analysis cache and drops the string aggregate
        // pools, so cached results from before the commit are not reused.
        save();
        IncrementalService.invalidateCache(this);
        resetStrAggregatePool();
    }

    private void commitEnd(long start, String operation) throws IOException {
        incStrAggregateGenVersion();
        tables.stream().forEach(t -> t.setFlag(Table.Flag.COMMITING, false));

        // Nanoseconds to milliseconds with truncation: 2,500,000 ns logs as 2 ms.
        long end = System.nanoTime() - start;
        if (!isDummy() && ConfMonitoringOptions.PRINT_COMMIT_METRICS.getBoolean()) {
            LOGGER.info(String.format("%s VTable  %s  in %d ms.", operation, getName(), end / 1000000L));
        }
    }

    /**
     * Commit data into table files without save.
     */
    public void fastCommit() throws IOException {
        // Commits index data only: no flags, no save, no memory recompute, no generation change.
        for (Table t: tables) {
            t.commit(false);
        }
    }

    /**
     * Remove table changed since last commit.
     *
     * @throws IOException
     */
    public void rollback() throws IOException {
        setLoadTooBig(false);
        for (Table table: tables) {
            table.rollback();
        }
    }

    public byte getStrAggregateGenVersion() {
        return strAggregateGenVersion;
    }

    public void incStrAggregateGenVersion() {
        // The byte wraps from 127 to -128. This method never leaves the counter at -1: after -2 it
        // steps on to 0.
        this.strAggregateGenVersion++;
        if (strAggregateGenVersion == -1) strAggregateGenVersion++;
    }

    /**
     * Get the current row count of this table.
     * @return the current number of row.
     */
    public long getCurrentNbLines() {
        return memory.getCurrentNbLines();
    }

    /**
     * Grant privilege to a user. if privilege exist the new privilege is added else it is created.
     *
     * @param user name of the user
     * @param onePrivilege new privilege
     * @param columns columsn to grant
     */
    public void grant(String user, int onePrivilege, Set<String> columns) {
        // User names are lower-cased here, in revoke and in isGranted, so grants ignore case.
        user = user.toLowerCase();

        final Set<Integer> columnsPosition = getColumnsPositionFromName(columns);
        Privilege priv = userPrivileges.get(user);
        if (priv == null) {
            priv = new Privilege(onePrivilege);
            userPrivileges.put(user, priv);
        }
        priv.add(onePrivilege, columnsPosition);
    }

    /**
     * Remove the privilege to a user.
     *
     * @param user name of the user
     * @param onePrivilege privilege to be removed
     */
    public void revoke(String user, int onePrivilege, Set<String> columns) {
        user = user.toLowerCase();

        Privilege priv = userPrivileges.get(user);
        if (priv == null) return;
        final Set<Integer> columnsPosition = getColumnsPositionFromName(columns);

        priv.remove(onePrivilege, columnsPosition);
        // A user with no privilege bits left is removed entirely.
        if (priv.bools == 0) {
            userPrivileges.remove(user);
        }
    }

    public Set<Integer> getColumnsPositionFromName(Set<String> columns) {
        // Positions count only non-expression fields and match names exactly. An unknown column
        // gives -1 and null names are dropped.
        List<String> allFields = Arrays.stream(getFields())
                .filter(field -> !field.isExpression())
                .map(field -> field.name).collect(Collectors.toList());
        return columns.stream()
                .filter(Objects::nonNull)
                .map(column -> allFields.indexOf(column))
                .collect(Collectors.toSet());
    }

    public Set<String> getColumnsNameFromPosition(ColumnPrivilege privilege) {
        // A null privilege means every hfields key: lower-cased and including calculated and
        // foreign fields.
        if (privilege == null) return hfields.keySet();
        return privilege.getColumns().stream()
                .filter(position -> position.intValue() >= 0)
                .map(position -> fields[position.intValue()].name)
                .collect(Collectors.toSet());
    }

    /**
     * Try to know if a user has a given privilege on this table.
     *
     * @param user
     * @param priv the privilege to test
     * @return
     */
    public boolean isGranted(String user, int priv, Set<String> columns) {
        user = user.toLowerCase();

        final Set<Integer> positions = getColumnsPositionFromName(columns);
        Privilege p = userPrivileges.get(user);
        if (p == null) return false;
        return p.can(priv, positions);
    }

    /**
     * Get the source statement of this table, or an error comment if it can't be generated.
     * @param maskPassword set true to mask password
     * @return the create statement
     */
    public String getSourceSafe(boolean maskPassword) {
        // Never throws; on error it returns an SQL comment line in place of the statement.
        try {
            return getSource(maskPassword, false);
        } catch (Exception e) {
            LOGGER.warn("An error occurred for generating source for table " + getFullName(), e);
            return "-- Table " + getFullName() + " is on error and can't be generated. Please check the logs to see what happened.";
        }
    }
    public String getSource() {
        return getSource(true, false);
    }

    public String getSource(boolean maskPassword) {
        return getSource(maskPassword, false);
    }

    public String getSource(boolean maskPassword, boolean useQuotedName) {
        TableSourceGenerator generator = new TableSourceGenerator(this, maskPassword, useQuotedName);
        return generator.generate();
    }

    public void saveLastAccess() {
        if (!Cluster.needSaveMetadata()) {
            return;
        }
        try {
            synchronized (this) {
                saveMetadataAccess(true);
                tables.forEach(t -> t.saveLastAccess());
            }
        } catch (IOException exc) {
            LOGGER.error("Unable to save last access for table " + getFullName(), exc);
        }
    }

    public void saveMetadata() throws IOException {
        saveMetadata(true);
    }

    protected void saveCreationDate(JsonGenerator gene) {
        if (creationDate != null) {
            gene.write("creation", TimestampParser.DATETIME_FMT.format(creationDate));
            gene.write("creationTS", creationTS);
        }
    }

    public synchronized void saveMetadataAccess(boolean checkLastAccess)  throws IOException {
        if (skipSaveMetadataAccess(checkLastAccess)) {
            return;
        }
        String loadPath = getLoadAccessPath();
        try (JsonGenerator gene = Json.createGenerator(new BufferedOutputStream(IO.getOutputStream(loadPath, false)))) {
            gene.writeStartObject();
            if (lastAccessDate != null) {
                gene.write("lastWrite", TimestampParser.DATETIME_FMT.format(lastAccessDate));
            }
            if (lastAnalyze != null) {
                gene.write("last_analyze", TimestampParser.DATETIME_FMT.format(lastAnalyze));
            }
            if (manualUnload.get()) {
                gene.write("unloaded", "manually");
            }
            gene.writeEnd();
        }
        lastAccessDateSaved = lastAccessDate;
    }

    private boolean skipSaveMetadataAccess(boolean checkLastAccess) {
        if (!Cluster.needSaveMetadata()) {
            return true;
        }
        if (isDummy()) {
            return true;
        }
        // Skipped when the access date has not changed since the last write, unless
        // checkLastAccess is false.
        return checkLastAccess && Objects.equals(lastAccessDate, lastAccessDateSaved);
    }

    public synchronized void saveMetadata(boolean includeDictionary) throws IOException {
        // The version is bumped even on nodes that do not write metadata, so isOnLatestVersion and
        // saveIfOldVersion see the current format there too.
        version = DEFAULT_TABLE_VERSION;
        if (!Cluster.needSaveMetadata()) {
            return;
        }
        // checkLastAccess is false so the access file is rewritten on every metadata save, whether
        // or not the access date changed.
        saveMetadataAccess(false);
        String loadPath = dirPath + METADATA_FILE;
        try (JsonGenerator gene = Json.createGenerator(new BufferedOutputStream(IO.getOutputStream(loadPath, false)))) {
            gene.writeStartObject();
            gene.write("version", version);
            if (getAliasName() != null) {
                gene.write("alias", getAliasName());
            }
            saveCreationDate(gene);
            gene.write("flags", flags);
            gene.write("smart", smartOptimizer);
            gene.write("loadTooBig", loadTooBig.get());
            gene.write("dimMaxPart", dimensionMaxPartition);
            gene.writeStartArray("fields");
            if (fields != null) {
                for (Field field : fields) {
                    field.save(gene);
                }
            }
            gene.writeEnd();
            gene.writeStartArray("filters");
            for (Filter filter : filters) {
                gene.writeStartObject();
                gene.write("name", filter.name);
                gene.write("source", filter.source);
                gene.writeEnd();
            }
            gene.writeEnd();
            gene.writeStartArray("partitions");
            for (Field field : partitions.values()) {
                gene.write(field.getFullName());
            }
            gene.writeEnd();
            gene.write("last_index_used", lastIndexUsed);
            UserPrivileges.saveUserPrivileges(gene, userPrivileges);
            gene.writeStartObject("properties");
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                gene.write(entry.getKey(), entry.getValue());
            }
            gene.writeEnd();
            gene.writeStartArray("indexes");
            for (Table t: tables) {
                gene.write(t.getName());
            }
            gene.writeEnd();
            gene.write("rows", this.memory.getRowCount());
            gene.writeEnd();
        }
        lastAccessDateSaved = lastAccessDate;
        if (includeDictionary) {
            dictionaries.saveMetadata();
        }
    }

    /**
     * Save the link informations. Nothing is written when
     * metadata must not be saved on this node.
     *
     * @throws IOException
     */
    public void saveLink() throws IOException {
        // Writes only for linked tables. The field order here (URI, table name, partition count
        // with parts, driver version) must match the read order in loadLink. hpartitions must be
        // non-null whenever jdbcUri is set.
        if (jdbcUri == null) return;

        if (!Cluster.needSaveMetadata()) return;

        try (DataOutputStream out = IO.create(dirPath + LINK_FILE)) {
            IO.save(out, jdbcUri);
            IO.save(out, jdbcTable);
            IO.save(out, hpartitions.values().toArray(new PartFile[0]));
            IO.save(out, driverVersion);
        }
    }

    public void deleteLink() throws IOException {
        // Clears memory on every node but deletes the file only where metadata is saved.
        jdbcUri = null;
        jdbcTable = null;
        hpartitions = null;
        driverVersion = null;
        if (Cluster.needSaveMetadata()) {
            IO.delete(dirPath + LINK_FILE);
        }
    }

    public boolean isLoaded() {
        return dictionaries.isLoaded();
    }

    /**
     * Save the table data on the disk.
     *
     * @throws IOException
     */
    public void save() throws IOException {
        // Order: table metadata without dictionary metadata, then scheduling (primary master
        // only), dictionaries (only when allowSave), every index, and last the cleanup of merged
        // dictionaries. Dummy, volatile temporary and unloaded tables write nothing.
        if (isDummy() || isTemporaryVolatileTable()) {
            return;
        }
        if (unloaded.get()) {
            LOGGER.info("VTable " + getFullName() + " has been unloaded, saving won't happen.");
            return;
        }
        // Cleared before writing, so a table saved after an elasticity merge no longer reports it.
        elasticMerge = false;
        saveMetadata(false);

        if (scheduling != null && Cluster.getInstance().getHost().isPrimaryMaster())
            scheduling.save();

        if (allowSave()) {
            long start = System.nanoTime();
            dictionaries.save();
            long end = System.nanoTime() - start;
            if (!isDummy() && ConfMonitoringOptions.PRINT_COMMIT_METRICS.getBoolean()) {
                LOGGER.info(String.format("Save VTable  %s dictionaries in %,d ms.", getName(), end / 1000000L));
            }
        }

        long start = System.nanoTime();
        for (Table t : tables) {
            t.save();
        }
        long end = System.nanoTime() - start;
        if (!isDummy() && ConfMonitoringOptions.PRINT_COMMIT_METRICS.getBoolean()) {
            LOGGER.info(String.format("Save VTable  %s  in %,d ms.", getName(), end / 1000000L));
        }

        dictionaries.removeMergedDico();
        dictionaries.setMergedDictionariesPendingInMemory(false);
        // Records that the on-disk format now matches the in-memory version.
        previousVersion = version;
    }

    void loadMetadata(boolean emitEventAndLog, boolean loadIndexes) throws IOException {
        // Metadata is read at most once per instance; a non-zero version means it was already
        // loaded or saved. The event and log line are only produced when emitEventAndLog is set.
        if (version != 0) return;

        EventInfo evt = null;
        if (emitEventAndLog) {
            evt = EventList.addAndStart(new EventInfo(EventInfo.EventType.TABLE_METADATA_LOADED));
            if (evt != null)
                evt.setComment(getFullName());
        }
        try {
            doLoadMetadata(loadIndexes);
        } finally {
            if (evt != null) {
                if (emitEventAndLog) {
                    LOGGER.info("Metadata from table " + getFullName() + " has been loaded. Indexes are still unloaded.");
                    evt.stop();
                }
            }
        }
    }

    private void doLoadAccessMetadata() throws IOException {
        doLoadAccessMetadata(3);
    }

    private String getLoadAccessPath() {
        return dirPath + METADATA_ACCESS_FILE;
    }

    /**
     * A missing file leaves access fields untouched. A read failure is retried up to 3 more times,
     * 100 ms apart.
     */
    private void doLoadAccessMetadata(int nbTries)  throws IOException {
        String loadPath = getLoadAccessPath();
        if (!IO.fileExists(loadPath)) {
            return;
        }
        try (JsonReader reader = JsonHelper.createBufferedReader(IO.getInputStream(loadPath))) {
            JsonObject object = reader.readObject();
            if (object.containsKey("lastWrite")) {
                String s = object.getString("lastWrite");
                lastAccessDate = LocalDateTime.parse(s, TimestampParser.DATETIME_FMT);
            }
            if (object.containsKey("last_analyze")) {
                String s = object.getString("last_analyze");
                lastAnalyze = LocalDateTime.parse(s, TimestampParser.DATETIME_FMT);
            }
            if (object.containsKey("unloaded") && "manually".equals(object.getString("unloaded"))) {
                manualUnload.set(true);
            }
        } catch (Exception exc) {
            if (nbTries > 0) {
                Executor.pause(100L);
                doLoadAccessMetadata(nbTries - 1);
            }
            LOGGER.error("Fail reading metadata access.", exc);
        }
    }

    private void doLoadMetadata(boolean loadIndexes) throws IOException {
        doLoadAccessMetadata();
        Set<String> indexes = null;
        String loadPath = dirPath + METADATA_FILE;
        // Long.MIN_VALUE marks a file without a "rows" entry and is handed unchanged to
        // memory.setRowCount when indexes are loaded.
        long nbRows = Long.MIN_VALUE;
        try (JsonReader reader = JsonHelper.createBufferedReader(IO.getInputStream(loadPath))) {
            JsonObject object = reader.readObject();
            version = object.getInt("version");
            if (object.containsKey("alias")) {
                setAliasName(object.getString("alias"));
            }
            if (object.containsKey("smart")) {
                smartOptimizer = object.getString("smart");
            }
            if (object.containsKey("creation")) {
                String s = object.getString("creation");
                creationDate = LocalDateTime.parse(s, TimestampParser.DATETIME_FMT);
            }
            if (object.containsKey("lastWrite")) {
                String s = object.getString("lastWrite");
                lastAccessDate = LocalDateTime.parse(s, TimestampParser.DATETIME_FMT);
            }
            if (object.containsKey("creationTS")) {
                creationTS = object.getJsonNumber("creationTS").longValue();
            }
            // "version", "flags", "dimMaxPart" and "filters" are read without a presence check, so
            // a file lacking them fails the load. saveMetadata always writes all four.
            flags = object.getInt("flags");
            dimensionMaxPartition = object.getInt("dimMaxPart");
            if (object.containsKey("loadTooBig")) {
                loadTooBig.set(object.getBoolean("loadTooBig"));
            }
            if (object.containsKey("fields")) {
                List<Field> list = new ArrayList<>();
                object.getJsonArray("fields").stream()
                        .map(v -> v.asJsonObject())
                        .forEach(obj -> {
                            new Field();
                            list.add(Field.load(version, obj));
                        });
                fields = list.toArray(new Field[list.size()]);
            }
            // hfields must be filled before partitions are resolved, because
            // addPartitionByField(String) looks field names up in hfields.
            recordFieldInHField();
            partitions.clear();
            if (object.getJsonArray("partitions") != null) {
                object.getJsonArray("partitions").stream()
                        .forEach(v -> addPartitionByField(((JsonString) v).getString()));
            }
            // Filters are re-added through addFilter, which resets filtersParsed so the restored
            // filters are parsed on next use.
            filters.clear();
            object.getJsonArray("filters").stream()
                    .map(v -> v.asJsonObject())
                    .forEach(obj -> addFilter(new Filter(obj.getString("name"), obj.getString("source"))));
            UserPrivileges.loadUserPrivileges(object, userPrivileges);
            properties.clear();
            if (object.getJsonObject("properties") != null) {
                object.getJsonObject("properties").entrySet().stream()
                    .forEach(entry -> properties.put(entry.getKey(), ((JsonString) entry.getValue()).getString()));
            }
            if (object.containsKey("indexes")) {
                Set<String> list = new HashSet<>();
                object.getJsonArray("indexes").stream()
                        .forEach(v -> list.add(((JsonString) v).getString()));
                indexes = list;
            }
            // Older files without "last_index_used" fall back to -1, meaning no generated number
            // is skipped.
            lastIndexUsed = object.getInt("last_index_used", -1);
            if (object.containsKey("rows")) {
                nbRows = object.getJsonNumber("rows").longValue();
            }
        }
        dictionaries.loadMetadata();
        // The index list is kept until loadIndexesMetadata consumes it. A null list, from a file
        // without "indexes", makes that step scan subdirectories instead.
        prefetch = new PrefetchInformation(indexes, nbRows);
        if (loadIndexes) {
            loadIndexesMetadata();
        }
    }

    private void loadIndexesMetadata() throws IOException {
        // Requires prefetch to be set by doLoadMetadata since the previous call. It is cleared at
        // the end, so each metadata load allows exactly one index load.
        if (prefetch.getIndexes() != null) {
            for (String s : prefetch.getIndexes()) {
                loadIndexMetadata(s);
            }
        } else {
            oldLoadIndexes();
        }
        memory.init();
        memory.setRowCount(prefetch.getNbRows());
        prefetch = null;
        handleDuplicateExpression();
    }

    private void loadIndexMetadata(String tableName) {
        // A failure inside Table.loadMetadata yields an empty placeholder index flagged ON_ERROR.
        // Any other failure leaves the index out and records it in notLoadableIndexes. Either way,
        // no index is marked LOADED here.
        TableCheck tableCheck = new TableCheck();
        try {
            Table table;
            try {
                table = new Table(this, tableName).loadMetadata();
                table.setFlag(Table.Flag.ON_ERROR, false);
            } catch (Exception e) {
                LOGGER.error("Loading index (" + getFullName() + "." + tableName + "): problem while loading metadata", e);
                table = Table.buildEmptyTable(this, tableName);
                table.setFlag(Table.Flag.ON_ERROR, true);
                table.setFailureReason(FailureReason.INDEX_LOADING_FAILURE);
            }
            table.setFlag(Table.Flag.LOADED, false);
            addTable(table);
            // check table integrity
            if (!tableCheck.validate(table)) {
                table.setFlag(Table.Flag.ON_ERROR, true);
                table.setFlag(Table.Flag.LOADED, false);
            }
        } catch (Exception e) {
            NB_WARNINGS.incrementAndGet();
            LOGGER.error("Unable to load index (" + tableName
                         + ") in table (" + getFullName() + ")", e);
            notLoadableIndexes.put(tableName, FailureReason.INDEX_LOADING_FAILURE);
        }
        // force the parser to parse newly loaded indexes calculated fields
        Parser parser = new Parser(this);
        // Calculated fields whose tree is not yet built are parsed now that the index fields
        // exist. A parse failure is only logged and leaves calcTree null.
        for (Field calcField: hfields.values()) {
            if (calcField.calcTree == null && calcField.calcSource != null) {
                try {
                    calcField.setCalcTree(parser.parseExpression(calcField.calcSource, this));
                    // The regenerated source text becomes the hcalcs key, so expressions match by
                    // their normalised form. An existing entry for the same text is kept.
                    addInCalcs(calcField.calcTree.getSource(getName(), true, false), calcField);
                } catch (StandardException e) {
                    LOGGER.warn("Can't load tree from calculated field " + calcField.name + " on table " + getFullName());
                }
            }
        }
    }

    public void addPartition(PartFile p) {
        hpartitions.put(p.getPath(), p);
    }

    public PartFile getPartition(String partition) {
        return hpartitions.get(partition);
    }

    /**
     *  Get the list of partitions files.
     *
     * @return
     */
    public Stream<PartFile> getPartitions() {
        return hpartitions.values().stream();
    }

    /**
     * Load the link file (_link) of the Table, if not already loaded.
     *
     * @throws IOException
     */
    public synchronized void loadLink() throws IOException {
        // Runs once per instance: after the first call hpartitions is non-null, even when no link
        // file exists. deleteLink resets it to null so the file is read again.
        if (hpartitions != null) return;
        hpartitions = new HashMap<>();

        if (!IO.fileExists(dirPath + LINK_FILE)) return;
        try (DataInputStream in = IO.open(dirPath + LINK_FILE)) {
            jdbcUri = IO.loadString(in);
            jdbcTable = IO.loadString(in);
            int nb = in.readInt();
            for (int n = 0; n < nb; n++) {
                PartFile part = new PartFile().load(in);
                hpartitions.put(part.getPath(), part);
            }
            driverVersion = IO.loadString(in);
        }
    }

    /**
     * Runs the table compaction.
     */
    public void compactTable() throws IOException {
        // Dictionaries are merged before each index is compacted, so indexes compact against the
        // merged dictionaries.
        tables.stream().forEach(t -> t.setFlag(Table.Flag.COMMITING, true));

        LOGGER.info("compacting table: (" + getFullName() + ")");
        long start = System.currentTimeMillis();

        try {
            mergeDico(true);
            long end = System.currentTimeMillis();
            LOGGER.info("compacting table: (" + getFullName() + "): mergeDico: total: (" + (end - start) + "ms)");
            for (Table t : tables) {
                t.compact();
            }
            this.memory.recompute(); // ensure fit of  table memory after compaction
            commitSave();
        } finally {
            commitEnd(start, "Compact");
        }
    }

    /**
     * Indexes flagged ON_ERROR are skipped. One merging context is shared across all other
     * indexes.
     */
    void mergeDico(boolean compact) throws IOException {
        dictionaries.prepareMerge();
        DictionariesMergingContext mergingContext = new DictionariesMergingContext();
        for (Table t : tables) {
            if (t.hasFlag(Table.Flag.ON_ERROR)) continue;
            t.mergeDico(compact, mergingContext);
        }
    }

    /**
     * Sugar to load metadata while no in prefetch mode.
     * Prefetch all the indexes for privilege loading.
     *
     * @return true if privileges could be loaded.
     * @throws IOException
     */
    public boolean loadPrivilegesOnly() throws IOException {
        // A missing directory returns false without loading anything.
        if (IO.fileExists(dirPath)) {
            loadMetadata(false, true);
            return true;
        }
        return false;
    }

    @Override
    public long unload() {
        return unload(false);
    }

    /**
     * Unload table memory.
     *
     * @return the memory freed
     */
    public long unload(boolean manual) {
        // The unloaded flag is set first, so a save running concurrently refuses to write. The
        // freed size is the sum of the index unloads plus the drop in loaded dictionary memory.
        unloaded.set(true);
        if (manual)
            manualUnload.set(true);
        long dictMemBeforeUnload = dictionaries.getLoadedMemorySize();
        long freesize = tables.stream()
              .mapToLong(t -> t.unload())
              .sum();
        freesize += dictMemBeforeUnload - dictionaries.getLoadedMemorySize();
        dictionaries.setAsUnloaded();
        try {
            saveMetadataAccess(false);
        } catch (IOException ex) {
            LOGGER.warn("Unable to save metadata access.", ex);
        }
        return freesize;
    }

    public void prefetch() throws IOException {
        doPrefetch(true, false);
    }

    public void prefetchComplete() throws IOException {
        loadIndexesMetadata();
    }

    protected void doPrefetch(boolean emitEvent, boolean loadIndexes) throws IOException {
        if (!IO.fileExists(dirPath)) return;
        loadMetadata(emitEvent, loadIndexes);
        loadLink();
        loadScheduling();
    }

    public int preload(AtomicBoolean preloadStop) throws IOException {
        // Tables never accessed, or unloaded manually, are not preloaded. When the table was
        // accessed within PREFETCH_DAYS (for example 3 days ago with a setting of 7), every index
        // is queued. Otherwise only indexes accessed within that window are queued.
        if (getLastAccessDate() == null || manualUnload.get())
            return 0;

        int lastDays = ConfBaseOptions.PREFETCH_DAYS.getInt();
        LocalDateTime now = LocalDateTime.now();
        List<Table> toPreload = new ArrayList<>();
        if (getLastAccessDate() != null && ChronoUnit.DAYS.between(getLastAccessDate(), now) < lastDays) {
            toPreload.addAll(tables);
        } else {
            tables.stream()
                  .filter(t -> t.getLastAccessDate() != null && ChronoUnit.DAYS.between(t.getLastAccessDate(), now) < lastDays)
                  .forEach(t -> toPreload.add(t));
        }
        if (toPreload.isEmpty()) {
            return 0;
        }

        // Init the caches to be used, to optimize strings loading.
        initStrAggregatePool();

        try {
            int nb = 0;
            for (Table table: toPreload) {
                if (preloadStop.get()) {
                    return nb;
                }
                // Busy, already loaded and failed indexes are skipped and not counted in the
                // returned total.
                if (table != null
                        && !table.hasFlag(Table.Flag.BUSY)
                        && !table.hasFlag(Table.Flag.LOADED)
                        && !table.hasFlag(Table.Flag.ON_ERROR)) {
                    table.loadIfNeed();
                    nb++;
                }
            }
            return nb;
        } finally {
            // Caches should be cleared afterwards !
            resetStrAggregatePool();
        }
    }

    /**
     * Load the index and the dictionaries of one table.
     *
     * @return this
     * @throws IOException
     */
    public synchronized VTable load() throws IOException {
        // Returns at once when dictionaries are already loaded. A missing directory also returns
        // without loading and leaves the unloaded flags as they were.
        if (isLoaded()) return this;
        EventInfo evt = EventList.addAndStart(new EventInfo(EventInfo.EventType.TABLE_LOADED));
        if (evt != null)
            evt.setComment(getFullName());
        try {
            if (!IO.fileExists(dirPath)) return this;
            doPrefetch(false, true);
            loadDicosAndIndex();
            unloaded.set(false);
            manualUnload.set(false);
            memory.init();
            return this;
        } finally {
            if (evt != null)
                evt.stop();

            // Runs in finally, so the generation moves even when the directory is missing or
            // loading throws. It is a plain increment and does not skip -1 the way
            // incStrAggregateGenVersion does.
            strAggregateGenVersion++;
        }
    }

    private void loadScheduling() throws IOException {
        // Only tables with a stored schedule get one, and it is scheduled right after loading.
        if (!VTableQuartz.exist(this))
            return;
        scheduling = new VTableQuartz(this);
        scheduling.load();
        scheduling.schedule();
    }

    private void recordFieldInHField() {
        // A loaded table has already setup the field names.
        if (!hfields.isEmpty()) return;

        // If not, add all fields to field mapping
        for (Field fi : fields) { // use the field directement
            addField(fi);
        }
    }

    /**
     * When the expression counts in dictionaries, hcalcs and hfields differ, expression
     * dictionaries and expression calculated fields are dropped. For example, 2 dictionary
     * expressions against 3 calculated ones disables them all. hfields keeps its entries.
     */
    private void handleDuplicateExpression() {
        List<String> nbExpressionInDicos = dictionaries.getKeys().stream()
                .filter(ParseIndex::isExpressionColumn)
                .collect(Collectors.toList());
        List<Field> nbExpressionInCF = hcalcs.values().stream()
                .filter(field -> field.isExpression())
                .collect(Collectors.toList());
        List<String> nbExpressionInFields = hfields.keySet().stream()
                .filter(ParseIndex::isExpressionColumn)
                .collect(Collectors.toList());

        if (nbExpressionInCF.size() == nbExpressionInDicos.size() && nbExpressionInCF.size() == nbExpressionInFields.size()) {
            return;
        }
        if (LOGGER.isWarnEnabled()) {
            LOGGER.warn("We have detected " + nbExpressionInCF.size() + " expressions for " + nbExpressionInDicos.size() + " dicos and " + nbExpressionInFields.size() + " fields for table " + getFullName());
            LOGGER.warn("Expression won't be available for table " + getFullName());
        }
        for (String dico : nbExpressionInDicos) {
            dictionaries.remove(dico);
        }
        for (Map.Entry<String, Field> entry : new HashSet<>(hcalcs.entrySet())) {
            if (entry.getValue().isExpression()) {
                hcalcs.remove(entry.getKey());
            }
        }
    }

    private VTable loadDicosAndIndex() {
        // Earlier failure reasons and unloadable indexes are cleared first. A merge failure is
        // recorded and counted as a warning rather than thrown.
        clearCorruptedReason();
        try {
            elasticMerge = dictionaries.loadAndMergeOnElasticityEvent();
        } catch (Exception e) {
            if (!hasFailureReason()) {
                setFailureReason(FailureReason.DICTIONARIES_LOADING_FAILURE);
                LOGGER.error("Fail mergoing on elasticity event.", e);
            }
            NB_WARNINGS.incrementAndGet();
            return this;
        }
        LOGGER.info("Table " + this + " loaded, dictionary size is " + FileUtils.byteCountToDisplaySize(getDicoMemorySize()));
        return this;
    }

    /**
     * Save the metadata again when they come from a previous VTable version.
     * @return true if the table metadata have been modified.
     */
    @Override
    public boolean saveIfOldVersion() throws IOException {
        boolean hasBeenUpgraded = false;
        String fullName = getFullName();
        // Any version other than the current one triggers a rewrite of the table, dictionary and
        // index metadata. saveMetadata moves version forward, so a second call does nothing.
        if (version != DEFAULT_TABLE_VERSION) {
            LOGGER.info("Saving metadata for table " + fullName);
            saveMetadata();
            dictionaries.saveIfOldVersion();
            for (Table table: tables) {
                table.saveIfOldVersion();
            }
            hasBeenUpgraded = true;
        }
        return hasBeenUpgraded;
    }

    private void addTable(Table table) {
        // Every new index invalidates the cached main index, because it may fit better.
        tables.add(table);
        clearMain();
    }

    private Set<String> extractIndexInProgress(List<IO.FileSpec> listFiles) {
        // Strips the checkpoint extension, so "sales3.inprogress" yields "sales3", the name
        // matched against index directories.
        return listFiles.stream()
                .map(IO.FileSpec::getName)
                .filter(x -> x.endsWith(CHECKPOINT_FILE_EXTENSION))
                .map(x -> x.substring(0, (x.length() - CHECKPOINT_FILE_EXTENSION.length())))
                .collect(Collectors.toSet());
    }

    private void oldLoadIndexes() throws IOException {
        // Every subdirectory is treated as an index. One with a matching .inprogress checkpoint
        // file is still loaded, or replaced by an empty placeholder, but is always flagged
        // ON_ERROR and not LOADED.
        Set<String> indexInProgress = extractIndexInProgress(IO.listFiles(dirPath, IO.Listing.FILES));
        TableCheck tableCheck = new TableCheck();
        for (IO.FileSpec fs : IO.listFiles(dirPath, IO.Listing.DIRECTORIES)) {
            try {
                String tableName = fs.getName();
                Table table = null;
                if (!indexInProgress.contains(tableName)) {
                    table = new Table(this, tableName).loadMetadata();
                } else {
                    String fullIndexName = getFullName() + "." + tableName;
                    LOGGER.info("Loading index: index (" + fullIndexName + ") is not in correct state.");
                    try {
                        table = new Table(this, tableName).loadMetadata();
                    } catch (Exception e) {
                        LOGGER.error("Loading index (" + fullIndexName + "): problem while loading metadata", e);
                        table = Table.buildEmptyTable(this, tableName);
                    }
                    table.setFlag(Table.Flag.ON_ERROR, true);
                    table.setFlag(Table.Flag.LOADED, false);
                }
                addTable(table);
                if (!tableCheck.validate(table)) {
                    table.setFlag(Table.Flag.ON_ERROR, true);
                    table.setFlag(Table.Flag.LOADED, false);
                }
            } catch (Exception e) {
                NB_WARNINGS.incrementAndGet();
                LOGGER.error("Unable to load index (" + fs.getName()
                             + ") in table (" + schema + "." + getName() + ")", e);
                notLoadableIndexes.put(fs.getName(), FailureReason.INDEX_LOADING_FAILURE);
            }
        }
        // force the parser to parse newly loaded indexes calculated fields
        Parser parser = new Parser(this);
        for (Field calcField: hfields.values()) {
            if (calcField.calcTree == null && calcField.calcSource != null) {
                try {
                    calcField.setCalcTree(parser.parseExpression(calcField.calcSource, this));
                    addInCalcs(calcField.calcTree.getSource(getName(), true, false), calcField);
                } catch (StandardException e) {
                    LOGGER.warn("Can't load tree from calculated field " + calcField.name + " on table " + getFullName());
                }
            }
        }
    }

    public long getMemorySize() {
        return memory.getMemorySize();
    }

    public long getDicoMemorySize() {
        return dictionaries.getMemorySize();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VTable vTable = (VTable) o;
        // version is part of identity, so the same table compares unequal before and after
        // metadata is loaded or upgraded. This matters when a VTable is a map or set key.
        return version == vTable.version &&
            Objects.equals(getName(), vTable.getName()) &&
            Objects.equals(this.schema, vTable.schema);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schema, getName(), version);
    }

    public boolean isFactTable() {
        return !isDimensionTable();
    }

    /**
     * @return true if table is a dimension or a dimension derived tables (such as subqueries)
     */
    public boolean isDimensionTable() {
        // Temporary and limited tables are never dimensions. Otherwise the table is a dimension
        // when the DIMENSION flag is set, or when it has at least one index and every index keeps
        // all data on the node without being a subquery index.
        return !isTemporaryTable() && !isLimited() && (hasFlag(Flag.DIMENSION)
                || !tables.stream().filter(t -> !t.hasFlag(Table.Flag.ALL_DATA_ON_NODE) || t.isSubQuery()).findAny().isPresent() && !tables.isEmpty());
    }

    public boolean isPhysicalTemporaryTable() {
        return (hasFlag(Flag.TEMPORARY) || hasFlag(Flag.TEMPORARY_PERSIST)) && !hasFlag(Flag.SUB_QUERY);
    }

    /**
     * Test if the vtable is a TEMPORARY or a TEMPORARY PERSIST vTable.
     *
     * @return true if one of these flags is set.
     */
    @Override
    public boolean isTemporaryTable() {
        return hasFlag(Flag.TEMPORARY)
               || hasFlag(Flag.TEMPORARY_PERSIST);
    }

    public boolean isTemporaryVolatileTable() {
        return hasFlag(Flag.TEMPORARY);
    }

    /**
     * @return true if vtable is an external table.
     */
    @Override
    public boolean isExternal() {
        return hasFlag(Flag.EXTERNAL);
    }

    public boolean isSynchronizedTable() {
        // Reads jdbcUri directly without loading the link file, so it is false until the link has
        // been loaded. Both the URI and the table name must be non-empty.
        return !isExternal() && StringUtils.isNoneEmpty(jdbcUri, jdbcTable);
    }

    /**
     * @return true if vtable is a limited table.
     */
    public boolean isLimited() {
        return hasFlag(Flag.LIMITED);
    }

    /**
     * Sets the limited flag and changes the smart optimizer accordingly.
     * @param isLimited true to fallback on limited optimizer otherwise on the [default] optimizer
     */
    public void setLimitedTable(boolean isLimited) {
        // The optimizer follows the flag: limited tables get the limited optimizer, others the
        // default.
        setFlag(Flag.LIMITED, isLimited);

        if (isLimited) {
            smartOptimizer = SmartOptimizer.getLimitedOptimizer();
        } else {
            smartOptimizer = SmartOptimizer.getDefaultOptimizer();
        }
    }

    /**
     * Test if there are joined to this vtable.
     *
     * @return true if there is joins on this vtable
     */
    public boolean hasJoins() {
        return tables.stream()
              .filter(index -> index.hasJoin())
              .count() > 0;
    }

    public int compareToWithJoin(VTable other) {
        // Tables without joins sort before those with joins. Among joined tables, one that joins
        // the other sorts after it. Only direct joins are considered.
        boolean myJoins = hasJoins();
        boolean otherJoins = other.hasJoins();

        if (!myJoins && !otherJoins) {
            return compareTo(other);
        }

        if (myJoins && !otherJoins) return 1;
        if (!myJoins && otherJoins) return -1;

        // Then if any other has me as its join, it will be sorted AFTER me.
        if (getAllJoinTables().contains(other)) return 1;
        if (other.getAllJoinTables().contains(this)) return -1;

        return compareTo(other);
    }

    public List<VTable> getAllJoinTables() {
        return tables.stream()
                .filter(index -> index.hasJoin())
                .flatMap(index -> index.getJoins().stream())
                .map(join -> join.getVTable())
                .filter(table -> table.isPresent()).map(table -> table.get())
                .collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return getFullName();
    }

    /**
     * Check if this table can be saved
     * - When a dimension table is in cluster mode only PM can save.
     * @return true if table can be saved.
     */
    public boolean allowSave() {
        // Dimension tables are saved only by the primary master; other tables are saved on any
        // node.
        Cluster cluster = Cluster.getInstance();
        if (isDimensionTable()) {
            return cluster.getHost().isPrimaryMaster();
        }
        return true;
    }

    /**
     * Check if this table can be deleted.
     * - When a dimension table is in cluster mode only PM can delete.
     * @return true if table can be deleted.
     */
    public boolean allowDeleteOnDimension() {
        if (isDimensionTable()) {
            return Cluster.getInstance().getHost().isPrimaryMaster();
        }
        return true;
    }

    public void setDriverVersion(String driverVersion) {
        this.driverVersion = driverVersion;
    }

    public String getDriverVersion() {
        return driverVersion;
    }

    public synchronized void initStrAggregatePool() {
        if (strAggregatesPool == null) {
            strAggregatesPool = new SizedConcurrentMap<>(ConfOtherOptions.VTABLE_STR_AGGREGATE_POOL_MAX_SIZE.getInt());
        }
    }

    public synchronized void resetStrAggregatePool() {
        strAggregatesPool = null;
        for (Table t : tables) {
            t.resetStrAggregatePool();
        }
    }

    public SizedConcurrentMap<Str, PooledByteArray> getStrAggregatePool() {
        return strAggregatesPool;
    }

    @Override
    public void save(JsonGenerator gene) throws IOException {
        // Exports only privileges and link identity, not partitions or driver version. load reads
        // the same keys, and absent keys give null.
        UserPrivileges.saveUserPrivileges(gene, userPrivileges);
        if (jdbcUri != null) {
            gene.write("jdbcUri", jdbcUri);
        }
        if (jdbcTable != null) {
            gene.write("jdbcTable", jdbcTable);
        }
    }

    @Override
    public VTable load(JsonObject object) {
        UserPrivileges.loadUserPrivileges(object, userPrivileges);
        jdbcUri = object.getString("jdbcUri", null);
        jdbcTable = object.getString("jdbcTable", null);
        return this;
    }

    public int countFieldsWithoutExprOrCalcField() {
        int result = 0;
        for (int i = 0; i < fields.length; i++) {
            if (!fields[i].isExpression() && !fields[i].isCalculatedField()) {
                result++;
            }
        }
        return result;
    }

    public void addView(View view) {
        // A view replacing one of the same name is removed from the schema first.
        View old = views.get(view.getName());
        if (old != null) {
            schema.remove(old);
        }
        views.put(view.getName(), view);
    }

    public void removeView(View view) {
        views.remove(view.getName());
    }

    public Field[] getFields() {
        return fields;
    }

    public int getViewCount() {
        return views.size();
    }

    public int getIndexCount() {
        return tables.size();
    }

    public Set<String> getAllViewsName() {
        return views.keySet();
    }

    public Set<String> getAllPossibleNames() {
        HashSet<String> result = new HashSet<>();
        result.add(getName());
        result.addAll(getAllViewsName());
        if (alias != null) {
            result.add(alias);
        }
        return result;
    }

    protected String getSourceKeyword() {
        return "TABLE";
    }

    @Override
    public List<? extends IColumn> columns() {
        return Arrays.asList(fields);
    }

    public List<Field> getColumns() {
        return Arrays.asList(fields);
    }


    public String getColMapping(String colName) {
        return colName;

    }

    public Map<String, Field> getHFieldsMapFullName() {
        // Keys are full names without lower-casing; on equal full names the last one wins.
        Map<String, Field> allFields = new HashMap<>(this.hfields.size());
        for (Field field : hfields.values()) {
            allFields.put(field.getFullName(), field);
        }
        return allFields;
    }

    /**
     * Generate a file name that will have a .inprogress extension
     * to be used by operations that can be easly roolbacked.
     *
     * @param indexName name of the checkpointfile, to reveal the purpose of the checkpoint file.
     * @return
     */
    public String getCheckpointFilename(String indexName) {
        // Pairs with extractIndexInProgress. A directory "/d" and index "sales3" give
        // "/d/sales3.inprogress", which marks that index as not in a correct state on the next
        // directory scan.
        return getDirPath() + "/" + indexName + CHECKPOINT_FILE_EXTENSION;
    }

    /**
     * Check if current table write operations are allowed on this node.
     * @param operation
     * @return
     */
    public boolean canContinue(SQL.Operation operation) {
        // Commit and truncate of a dimension table continue only on nodes that save metadata.
        if ((operation == SQL.Operation.COMMIT || operation == SQL.Operation.TRUNCATE)
                && isDimensionTable()) {
            return Cluster.needSaveMetadata();
        }
        return true;
    }

    @Override
    public void setFailureReason(FailureReason reason) {
        failureReason = reason;
    }

    public void clearCorruptedReason() {
        failureReason = null;
        notLoadableIndexes.clear();
    }

    public void clearFailureReasonIf(FailureReason reason) {
        // Clears the reason only when it is the same instance as the given one.
        if(failureReason == reason) {
            failureReason = null;
        }
    }

    @Override
    public boolean hasFailureReason() {
        return failureReason != null;
    }

    @Override
    public FailureReason getFailureReason() {
        return failureReason;
    }

    /**
     * Move the data in support files into the index files for the indicated index and partition.
     *
     * @param tableName
     * @param partition
     */
    public void swap(String tableName, int partition) {
        Table table = getTable(tableName);
        if (table != null) {
            table.swap(partition);
        }
    }

    /**
     * Move the data in support files into the index files for the indicated index.
     *
     * @param tableName
     */
    public void swap(String tableName) {
        Table table = getTable(tableName);
        if (table != null) {
            table.swap();
        }
    }

    /**
     * Return true if one of the indexes have swapped data loaded.
     *
     * @return
     */
    public boolean hasSwappedIndex() {
        return tables.stream().anyMatch(Table::hasSwappedIndex);
    }

    /**
     * Check the state of the table dictionary before adding a new index.
     * This is to prevent changing dictionary ids in the process of adding a new index.
     */
    private void checkElasticityEvent() {
        // Thrown until a commit saves the merged dictionaries, since adding an index would change
        // dictionary ids.
        if (dictionaries.mergedDictionariesPendingInMemory()) {
            throw new IllegalStateException("Due to an elasticity event, you must do an INSERT/COMMIT (optionally empty) on table=" + getName() + " before adding a new index");
        }
    }

    /**
     * Holds the index names and row count read from the metadata file until indexes are loaded.
     */
    static class PrefetchInformation {
        private final Set<String> indexes;
        private final long nbRows;

        public PrefetchInformation(Set<String> indexes, long nbRows) {
            this.indexes = indexes;
            this.nbRows = nbRows;
        }

        public Set<String> getIndexes() {
            return indexes;
        }

        public long getNbRows() {
            return nbRows;
        }
    }

}
