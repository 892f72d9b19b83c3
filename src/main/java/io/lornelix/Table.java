package io.lornelix;

import static io.lornelix.Dictionary.Type.BYTE_CD;
import static io.lornelix.Field.TimeStampPrecision.MILLISECOND;
import static io.lornelix.Field.TimeStampPrecision.SECOND;
import static io.lornelix.Field.Type.DATE;
import static io.lornelix.Field.Type.STRING;
import static io.lornelix.Field.Type.TIMESTAMP;
import static io.lornelix.Table.Flag.ALL_DATA_ON_NODE;
import static io.lornelix.Table.Flag.BUSY;
import static io.lornelix.Table.Flag.COMMITING;
import static io.lornelix.Table.Flag.INSERTING;
import static io.lornelix.Table.Flag.LOADED;
import static io.lornelix.Table.Flag.ON_ERROR;
import static io.lornelix.Table.Flag.SUB_QUERY;
import static io.lornelix.VTable.Flag.TEMPORARY;
import static io.lornelix.VTable.Flag.TEMPORARY_PERSIST;
import static io.lornelix.collection.Constants.NULL_VALUE;
import static io.lornelix.conf.ConfBaseOptions.CORES;
import static io.lornelix.tree.SQL.Operation.COMMIT;
import static io.lornelix.tree.SQL.Operation.TRUNCATE;
import static io.lornelix.tree.ValStr.NULL_STRING;
import static io.lornelix.validation.FailureReason.CORRUPTED_FIELDS;
import static io.lornelix.validation.FailureReason.INDEX_LOADING_FAILURE;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

import com.foundationdb.sql.StandardException;
import com.google.common.annotations.VisibleForTesting;

import io.lornelix.Field.Type;
import io.lornelix.collection.ArrayInt;
import io.lornelix.collection.Constants;
import io.lornelix.collection.PooledByteArray;
import io.lornelix.collection.Str;
import io.lornelix.column.Bucket;
import io.lornelix.column.BucketFactory;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfMonitoringOptions;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.conf.ConfStorageOptions;
import io.lornelix.exception.IndexTooBigException;
import io.lornelix.exec.Executor;
import io.lornelix.exec.TaskExecutor;
import io.lornelix.exec.UserExecutor;
import io.lornelix.file.HadoopFile;
import io.lornelix.file.IO;
import io.lornelix.memory.Memory;
import io.lornelix.metric.MetricFactory;
import io.lornelix.server.Cluster;
import io.lornelix.server.Master;
import io.lornelix.server.PartitionManager;
import io.lornelix.server.events.EventInfo;
import io.lornelix.server.events.EventInfo.EventType;
import io.lornelix.server.events.EventList;
import io.lornelix.server.query.Queries;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.AggregateOp.Funct;
import io.lornelix.tree.GenericJoin;
import io.lornelix.tree.Join;
import io.lornelix.tree.Line;
import io.lornelix.tree.Parser;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SQL;
import io.lornelix.tree.SQL.Operation;
import io.lornelix.tree.TableAlias;
import io.lornelix.tree.Tree;
import io.lornelix.tree.parsers.ParseIndex;
import io.lornelix.util.JsonHelper;
import io.lornelix.util.NamedThreadFactory;
import io.lornelix.util.SafeCast;
import io.lornelix.util.SizedConcurrentMap;
import io.lornelix.util.TimestampParser;
import io.lornelix.validation.FailureReason;
import io.lornelix.validation.TableCheck;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.stream.JsonGenerator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Table implements Fallible {

  private static final Logger LOGGER = LogManager.getLogger(Table.class);
  private static final TableCheck tableCheck = new TableCheck();
  private static final String OLD_METADATA_FILE = "/table";
  public static final String METADATA_FILE = "/_table.json";
  private static final int METADATA_VERSION_ORIGIN = 20190606;
  private static final int METADATA_VERSION_DROP_TOP = 20200422;
  /**
   * saveMetadata writes METADATA_VERSION, and saveIfOldVersion rewrites any table whose stored
   * version differs from DEFAULT_TABLE_VERSION. If the two ever differ, every call to
   * saveIfOldVersion saves again.
   */
  private static final int METADATA_VERSION = METADATA_VERSION_DROP_TOP;
  private static final int DEFAULT_TABLE_VERSION = METADATA_VERSION_DROP_TOP;
  private static final int NB_CORES = CORES.getInt();
  private static final ExecutorService INDEX_LOADER_THREAD_POOL =
      Executors.newFixedThreadPool(ConfBaseOptions.CORES.getInt(), new NamedThreadFactory("IndexLoaders"));

  private static final ExecutorService POOL =
      Executors.newFixedThreadPool(ConfStorageOptions.COMMIT_INDEX_POOL.getInt(),
          new NamedThreadFactory("IndexCommitters"));
  private static final ExecutorService BUCKET_POOL =
      Executors.newFixedThreadPool(ConfStorageOptions.COMMIT_BUCKET_POOL.getInt(),
          new NamedThreadFactory("BucketCommitters"));
  public static final int DEFAULT_PAUSE_DROP_MAIN_FOLDER = 1000;
  @VisibleForTesting
  public static int pauseForDropMainFolder = DEFAULT_PAUSE_DROP_MAIN_FOLDER;

  @VisibleForTesting
  public static final AtomicInteger NB_WARNINGS = new AtomicInteger();
  private FailureReason failureReason;
  public VTable vtable;
  private int version;
  private BucketFactory.Type bucketType = BucketFactory.getInstance().getDefaultType();
  public String name;
  String dirPath;
  protected LocalDateTime creationDate;
  protected LocalDateTime lastAccessDate;
  protected LocalDateTime lastAccessDateSaved = LocalDateTime.MIN;
  private final List<Join> joins = new ArrayList<>();
  private String sqlJoin;
  public HashMap<String, String> aliases = new HashMap<>();
  public Index[] indexes;
  public Field[] fields = new Field[0];
  public Field[] dimFields = new Field[0];
  public Field[] valFields = new Field[0];
  private Set<String> explicitFieldsWithoutAggregates = new HashSet<>();
  public HashMap<String, Field> hfields;
  public HashMap<String, Field> aliasedFields;
  int[] vfieldIds;
  public int nbDims;
  public int nbVals;
  public HashMap<String, Integer> haggs;
  public String[] aggSources;
  public AggregateOp[] aggOps;
  public Field.Type[] aggTypes;
  private final Map<String, CountDistinctAggregate> countDistinctExpressions = new HashMap<>();
  private CountDistinctAggregate[] aggDicoNames;
  private boolean needStore;
  private JoinCache cache;
  public boolean oneFilePerColumn = ConfStorageOptions.ONE_FILE_PER_COLUMN.getBoolean();
  private boolean hasCalcfield = false;

  /**
   * Stores int pairs flat, so entries 2k and 2k+1 form pair k. A pair of -1, -1 means no row.
   * toString expects an even size.
   */
  public static class JoinRow extends ArrayInt {
    public static final JoinRow EMPTY_ROW = new JoinRow();

    static {
      EMPTY_ROW.add(-1);
      EMPTY_ROW.add(-1);
    }

    public static boolean isEmpty(JoinRow joinRow, int offset) {
      // An offset with no full pair left counts as empty; with size 4, offset 4 is empty.
      if (offset + 2 > joinRow.size) {
        return true;
      }

      return -1 == joinRow.get[offset] && -1 == joinRow.get[offset + 1];
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("[");
      for (int i = 0; i < size; i += 2) {
        sb.append("(" + get[i] + "," + get[i + 1] + ")");
      }
      sb.append("]");
      return sb.toString();
    }

  }

  public enum Flag {
    BUSY,
    LOADED,
    /**
     * The table is currently inserting some data.
     */
    INSERTING,
    /**
     * The indexes are currently commiting some data.
     */
    COMMITING,
    /**
     * The table is currently commiting some data.
     */
    TABLE_COMMITING,
    ON_ERROR,
    /**
     * This table is a temporary sub query table.
     */
    SUB_QUERY,
    /**
     * All data are already on this sharded node.
     */
    ALL_DATA_ON_NODE
  }

  private int flags;

  long lastAccess;

  private final BigIndexSemaphore semaphore = new BigIndexSemaphore();
  private final AtomicLong nbLineCurrentInsert = new AtomicLong(0);
  private final AtomicLong nbLineLastCheckInsert = new AtomicLong(0);
  private volatile String currentLoadIsTooBig = null;
  /**
   * The time of the last write operation.
   */
  protected long lastWriteOperation = now();

  protected transient SizedConcurrentMap<Str, PooledByteArray> strAggregatesPool;
  private boolean isBigIndex;

  /**
   * Creates a dummy table without indices and fields.
   *
   * @param vtable a {@link VTable}.
   * @param name   the index name.
   * @return the built empty index.
   */
  public static Table buildEmptyTable(VTable vtable, final String name) {
    Table table = new Table(vtable, name);
    table.fields = new Field[0];
    table.hfields = new HashMap<>();
    table.aliasedFields = new HashMap<>();
    table.indexes = new Index[0];
    return table;
  }

  /**
   * Constructs a new non loaded table with the given name.
   *
   * @param vtable the vtable.
   * @param name   the table name.
   */
  protected Table(VTable vtable, final String name) {
    this.vtable = vtable;
    this.name = name;
    this.dirPath = getDirPath();
    // New tables start BUSY, so canUnload refuses them until validate or loadMetadata clears the
    // flag.
    setFlag(Flag.BUSY, true);
    setFlag(Flag.ON_ERROR, false);
  }

  public BigIndexSemaphore getBigIndex() {
    return semaphore;
  }

  /**
   * Returns the table.
   *
   * @return the vtable.
   */
  public VTable getVTable() {
    return vtable;
  }

  public Index[] getIndexes() {
    return indexes;
  }

  /**
   * Valid only after init; before that, aggDicoNames is null.
   */
  public int getCountDistinctDictionariesCount() {
    return aggDicoNames.length;
  }

  public List<CountDistinctAggregate> getCountDistinctDictionaries() {
    if (aggDicoNames == null) {
      return new ArrayList<>();
    }
    return Arrays.stream(aggDicoNames).filter(a -> a != null).collect(Collectors.toList());
  }

  public Optional<CountDistinctAggregate> getCountDistinctDictionary(int i) {
    return aggDicoNames[i] != null ? Optional.of(aggDicoNames[i]) : Optional.<CountDistinctAggregate>empty();
  }

  public boolean isSubQuery() {
    return hasFlag(SUB_QUERY);
  }

  /**
   * Returns the creation date.
   *
   * @return the creation date.
   */
  public LocalDateTime getCreationDate() {
    return creationDate;
  }

  /**
   * Sets the creation date.
   *
   * @param creationDate tbe creation date.
   */
  public void setCreationDate(LocalDateTime creationDate) {
    this.creationDate = creationDate;
  }

  /**
   * Touches the last access.
   */
  public void touch() {
    this.lastAccessDate = LocalDateTime.now();
  }

  /**
   * Returns the last access date.
   *
   * @return the last access date.
   */
  public LocalDateTime getLastAccessDate() {
    return lastAccessDate;
  }

  /**
   * Sets the last access date.
   *
   * @param lastAccessDate the new last access date.
   */
  @VisibleForTesting
  public void setLastAccessDate(LocalDateTime lastAccessDate) {
    this.lastAccessDate = lastAccessDate;
  }

  public LocalDateTime getLastAccessDateSaved() {
    return lastAccessDateSaved;
  }

  /**
   * Returns the index name.
   *
   * @return the index name.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the name of the VTable with the qualified name of this index. <br>Ex. db1.table1index1.
   *
   * @return the full name.
   */
  public String getFullName() {
    return vtable.getFullName() + '.' + getName();
  }

  /**
   * Returns the number of dimension fields.
   *
   * @return the number of dimension fields.
   */
  public int getDimCount() {
    return nbDims;
  }

  /**
   * Returns the number of value fields.
   *
   * @return the number of value fields.
   */
  public int getValueCount() {
    return nbVals;
  }

  /**
   * Returns the all fields array.
   *
   * @return the fields array.
   */
  public Field[] getFieldArray() {
    return fields;
  }

  /**
   * Returns the dimension fields array.
   *
   * @return the dimension fields.
   */
  public Field[] getDimFieldArray() {
    return dimFields;
  }

  /**
   * Returns the value fields array.
   *
   * @return the value fields.
   */
  public Field[] getValueFieldArray() {
    return valFields;
  }

  /**
   * Check there is a calc field in the index.
   *
   * @return true if there is a calc field.
   */
  public boolean hasCalcfield() {
    return hasCalcfield;
  }

  /**
   * Returns the index aggregates array.
   *
   * @return the aggregate ops.
   */
  public AggregateOp[] getAggregates() {
    return aggOps;
  }

  /**
   * Returns the aggregate at the <code>index</code> position.
   *
   * @param index the index.
   * @return the aggregate operation.
   */
  public AggregateOp getAggregates(int index) {
    return aggOps[index];
  }

  /**
   * Check the index aggregate source from the <code>source</code> string.
   *
   * @param aggregate the aggregate source to find.
   * @return true if there is an aggregate with this source.
   */
  public boolean hasAggregate(String aggregate) {
    return ArrayUtils.contains(aggSources, aggregate);
  }

  /**
   * Check if this index include all the other index fields in each and every index.<br>
   *
   * @return if this index is the same as the main index.
   */
  public boolean isMain() {
    return vtable.getMains().contains(this);
  }

  /**
   * Returns true if the index has the given flag.
   *
   * @param f the flag.
   * @return true if the index has the flag.
   */
  public boolean hasFlag(Flag f) {
    // Each Flag owns bit 1 << ordinal, so the enum must stay within 32 constants. These bits live
    // only in memory; the persisted "flags" value uses its own positions, so reordering Flag does
    // not change metadata files.
    return (flags & (1 << f.ordinal())) != 0;
  }

  /**
   * Sets the given flag to {@value true}.
   *
   * @param f    the flag to set.
   * @param flag the value to set.
   */
  public final void setFlag(Flag f, boolean flag) {
    if (flag) {
      flags |= (1 << f.ordinal());
    } else {
      flags &= ~(1 << f.ordinal());
    }
  }

  /**
   * Is some data stored in this index or it's only used to filter results.
   *
   * @return true if some data is stored.
   */
  public boolean isNeedStore() {
    return needStore;
  }

  /**
   * Specify if some data is stored in this index or it's only used to filter results.
   *
   * @param needStore set to true of some data is stored.
   */
  public void setNeedStore(boolean needStore) {
    this.needStore = needStore;
  }

  /**
   * Returns true if the current load is too big to be stored.
   *
   * @return true if the current load is too big.
   */
  public boolean isCurrentLoadIsTooBig() {
    return currentLoadIsTooBig != null;
  }

  public String getCurrentLoadTooBigError() {
    return currentLoadIsTooBig;
  }

  public void resetCurrentLoadIsTooBig() {
    currentLoadIsTooBig = null;
  }

  public void setCurrentLoadIsTooBig(String currentLoadIsTooBig) {
    this.currentLoadIsTooBig = currentLoadIsTooBig;
  }

  /**
   * Path to the directory containing this index.
   *
   * @return the index path.
   */
  String getDirPath() {
    return vtable.getDirPath() + '/' + name;
  }

  /**
   * Sets the sql string corresponding to this index's joins.
   *
   * @param sqlJoin the sql join string.
   */
  public void setSqlJoin(String sqlJoin) {
    this.sqlJoin = sqlJoin;
  }

  public boolean discardJoinCache(boolean checkLastAccess) {
    return cache.discard(checkLastAccess);
  }

  /**
   * Returns the current join cache element of this index.
   *
   * @return the join cache.
   */
  public JoinCache getJoinCache() {
    return cache;
  }

  private final AtomicInteger readingCounter = new AtomicInteger();

  /**
   * Mark the index is used by a thread reading operation.
   */
  public void incrementReadingCounter() {
    readingCounter.incrementAndGet();
  }

  /**
   * Unmark the index is used by a thread reading operation.
   */
  public void decrementReadingCounter() {
    readingCounter.decrementAndGet();
  }

  /**
   * Add a join definition to this index.
   *
   * @param join a list of join definition.
   */
  public void addJoins(List<Join> join) {
    joins.addAll(join);
    join.stream().forEach(j -> addAlias(j));
    initJoins();
  }

  private void addAlias(Join j) {
    if (j.getAlias() == null) {
      return;
    }
    aliases.put(j.getAlias().getAlias(), j.getVTable().get().getFullName());
  }

  /**
   * Initialize the join identifier.
   */
  public void initJoins() {
    // Identifiers are list positions, and getField uses them to index joins, so joins must not be
    // reordered after this.
    int joinIdx = 0;
    for (Join j : joins) {
      j.setIdentifier(joinIdx++);
    }

  }

  /**
   * Returns the index's join definitions.
   *
   * @return the index's join definitions.
   */
  public List<Join> getJoins() {
    ensureJoinBuilded();
    return joins;
  }

  /**
   * Returns true if this index has a joint which uses the given table.
   *
   * @param vt the table.
   * @return true if this index has a joint which uses the given table.
   */
  public boolean hasJoin(final VTable vt) {
    if (!hasJoin()) {
      return false;
    }
    return joins.stream().anyMatch(j -> j.isJoinOn(vt));
  }

  public boolean hasJoin() {
    return StringUtils.isNotEmpty(sqlJoin) || !joins.isEmpty();
  }

  /**
   * Parse the sqlJoin if filled and none parsed Join exist.
   */
  public void ensureJoinBuilded() {
    // This is double-checked under the joins lock, so the SQL is parsed once. A parse failure is
    // only logged and leaves joins empty, so the next call parses again.
    if (!StringUtils.isEmpty(sqlJoin) && joins.isEmpty()) {
      synchronized (joins) {
        if (joins.isEmpty()) {
          try {
            ParseIndex.loadJoinFromSql(this, sqlJoin);
          } catch (Exception exc) {
            LOGGER.error("Table '" + getFullName() + "', fail loading join definition.", exc);
          }
        }
      }
    }
  }

  /**
   * Initialize the an index.
   *
   * @param nfields   all the index fields.
   * @param aggs      the aggregate expressions.
   * @param needStore specify if the index need to hold a store group comprassion part.
   * @return this index.
   * @throws StandardException if a field can't be found.
   */
  public Table init(Field[] nfields, String[] aggs, boolean needStore) throws StandardException {
    return this.<Parser>init(nfields, aggs, needStore, null, false);
  }

  /**
   * Initialize the an index using the data source defintion from the parent parser.
   *
   * @param nfields   all the index fields.
   * @param aggs      the aggregate expressions.
   * @param needStore specify if the index need to hold a store group comprassion part.
   * @param parent    the parente parser.
   * @return this index.
   * @throws StandardException if a field can't be found.
   */
  public Table init(Field[] nfields, String[] aggs, boolean needStore, Parser parent) throws StandardException {
    return this.<Parser>init(nfields, aggs, needStore, parent, false);
  }

  /**
   * Initialize the index.
   *
   * @param nfields   index fields.
   * @param aggs      the aggregate expressions.
   * @param needStore specify if the index need to hold a store group comprassion part.
   * @param parent    the parse holding the index parent data source.
   * @param loading   {@value true} if the index is currently loading.
   * @return this index
   * @throws StandardException if a field can't be found.
   */

  public Table init(Field[] nfields, String[] aggs, boolean needStore, Parser parent, boolean loading)
      throws StandardException {
    Parser parser = new Parser(vtable, parent);
    fields = nfields;
    this.needStore = needStore;
    hfields = new HashMap<>();
    aliasedFields = new HashMap<>();
    haggs = new HashMap<>();
    aggSources = aggs;
    aggOps = new AggregateOp[aggs.length];
    aggTypes = new Field.Type[aggs.length];
    aggDicoNames = new CountDistinctAggregate[aggs.length];

    List<Field> realFields = new ArrayList<>();
    List<Field> aggFields = new ArrayList<>();
    // Every declared field is registered before any calc source is parsed, so an expression
    // resolves to a field already in hfields instead of adding a copy.
    for (Field fi : fields) {
      addField(fi);
      realFields.add(fi);
    }
    for (Field fi : fields) {
      if (fi.calcSource != null) {
        Tree tree = parseFieldCalcSource(fi);
        fi.setCalcTree(tree);
        // UNION tables register the calc only. Other tables also add the referenced columns. For
        // EXTERNAL tables the referenced fields go into a throwaway list, so they land in hfields
        // but not among the stored fields.
        if (vtable.hasFlag(VTable.Flag.UNION)) {
          addFieldInCalcAtCreation(tree, fi);
        } else {
          if (!vtable.hasFlag(VTable.Flag.EXTERNAL)) {
            addFieldExpression(fi.calcTree, realFields);
          } else {
            addFieldExpression(fi.calcTree, new ArrayList<>());
          }
          addFieldInCalcAtCreation(tree, fi);
        }
      }
    }
    buildAggregates(aggs, parser);
    // For an EXTERNAL table with any count distinct, aggregate references resolve through
    // addFieldForExternal. That method reuses a declared field matched by full name before adding
    // a new one.
    boolean externalCompute = vtable.hasFlag(VTable.Flag.EXTERNAL) && checkCountDistinct(aggOps);

    for (int n = 0; n < aggOps.length; n++) {
      AggregateOp op = aggOps[n];
      haggs.put(op.getSource(vtable.getName(), false, false), n);
      if (op.op1 != null) {
        addFieldExpression(op.op1, aggFields, externalCompute, true);
        op.setTypeIn(op.op1.getType());
        if (op.getAggregateFunction() == Funct.DISTINCT) {
          String source = op.op1.getSource();
          // Aggregates over the same source share one CountDistinctAggregate and therefore one
          // dictionary. An entry loaded by readCountDistinct is reused here.
          CountDistinctAggregate cda = countDistinctExpressions.get(source);
          if (cda == null) {
            // A plain column reference names its dictionary after the source and keeps the column
            // type. Any other expression gets a hashed identifier and is stored as STRING.
            String dicoName = op.op1 instanceof RefTree ? source : getCountDistinctName(source);
            Type t = op.op1 instanceof RefTree ? ((RefTree) op.op1).getFieldType() : Field.Type.STRING;
            cda = new CountDistinctAggregate(source, dicoName, t);
            countDistinctExpressions.put(source, cda);
          }
          aggDicoNames[n] = cda;
        }
      }
    }
    aggFields.stream().forEach(f -> f.setAggregateField(true));
    realFields.addAll(aggFields);
    if (!loading) {
      // Computed from the declared fields before the array is replaced below, so fields pulled in
      // by expressions or aggregates are not explicit values. This is skipped when loading is
      // true.
      explicitFieldsWithoutAggregates = extractValField(fields);
    }
    // From here fields holds the declared fields first, then fields referenced by calc
    // expressions, then fields referenced by aggregates. Dimension and value numbering below
    // follow this order.
    fields = realFields.toArray(new Field[0]);

    nbVals = 0;
    nbDims = 0;
    cache = new JoinCache();
    for (int n = 0; n < fields.length; n++) {
      if (fields[n].isDim) {
        nbDims++;
      } else {
        nbVals++;
      }
    }
    dimFields = new Field[nbDims];
    valFields = new Field[nbVals];
    int pdim = 0;
    int pval = 0;

    // Dimensions are numbered 0..nbDims-1 and all keep columnId 0; values get columnId 0..nbVals-1
    // and dimension id 0. For example, fields [d1, v1, d2] give d1 dimension 0, d2 dimension 1 and
    // v1 column 0.
    for (int n = 0; n < fields.length; n++) {
      Field fi = fields[n];
      if (fi.isDim) {
        fi.setDimIdentifier(pdim);
        fi.columnId = 0;
        dimFields[pdim++] = fi;
      } else {
        fi.setDimIdentifier(0);
        fi.columnId = pval;
        valFields[pval++] = fi;
      }

    }

    for (Field fi : fields) {
      if (fi.calcSource != null) {
        hasCalcfield = true;
      }
    }
    PartitionManager.PartitionRange range = PartitionManager.getPartitions(vtable);
    boolean isDimensionTable = vtable.isDimensionTable();

    // Dimension tables are sized by their own maximum partition count, and other tables by this
    // node's partition range. PRE_JOIN overrides either with a single partition.
    int nbIndexes = isDimensionTable ? vtable.getDimensionMaxPartition() : range.getCount();

    if (LOGGER.isDebugEnabled() && !vtable.isSubQuery()) {
      LOGGER.debug("Table " + name + " initialized on " + nbIndexes + " partitions ");
    }
    if (vtable.hasFlag(VTable.Flag.PRE_JOIN)) {
      // The pre-join strategy uses a single index partition
      nbIndexes = 1;
    }

    indexes = new Index[nbIndexes];
    for (int n = 0; n < indexes.length; n++) {

      // Slot n maps to an absolute partition number. The dictionaries for that partition must
      // exist before the Index for it is built.
      int ipart = PartitionManager.getAbsolutePartition(vtable, n);
      initializeDictionaries(ipart);
      indexes[n] = new Index(this, ipart);
    }
    initJoins();
    initStrAggregatePool();
    return this;
  }

  private void initializeDictionaries(int ipart) {
    for (Field dimField : dimFields) {
      vtable.getDictionaries().getOrCreateDico(dimField.getName(), ipart, Dictionary.getType(dimField.getType()));
    }
    for (int n = 0; n < getCountDistinctDictionariesCount(); n++) {
      Optional<CountDistinctAggregate> cda = getCountDistinctDictionary(n);
      if (cda.isPresent()) {
        Dictionary dico = vtable.getDictionaries().getOrCreateDico(cda.get().getIdentifier(), ipart,
            Dictionary.getType(cda.get().getType()));
        dico.turnToCountDistinct();
      }
    }
  }

  /**
   * Add calc field to the index.
   *
   * @param tree must not be {@code null}.
   * @param fi   must not be {@code null}.
   */
  private void addFieldInCalcAtCreation(Tree tree, Field fi) {
    Field field = vtable.getField(fi);
    if (field != null) {
      vtable.addInCalcs(tree.getSource(vtable.getName(), true, false), field);
    }
  }

  /**
   * Identifiers come from the source's hash code and are probed upward until unused. For example,
   * hash 26 gives "idxma#distinct_1a"; if that is taken, 27 gives "idxma#distinct_1b". The
   * increment wraps from Integer.MAX_VALUE to Integer.MIN_VALUE.
   */
  private String getCountDistinctName(String source) {
    int hashCode = source.hashCode();
    String name = CountDistinctAggregate.generateIdentifier(hashCode);
    while (existCountDistinct(name)) {
      hashCode++;
      name = CountDistinctAggregate.generateIdentifier(hashCode);
    }
    return name;
  }

  boolean existCountDistinct(String name) {
    return countDistinctExpressions.values().stream().filter(cd -> cd.getRealIdentifier().equals(name)).findAny()
        .isPresent();
  }

  private void buildAggregates(String[] aggs, Parser parser) throws StandardException {
    for (int n = 0; n < aggs.length; n++) {
      // Each source must parse to an AggregateOp. When it has no field type, the type comes from
      // the expression: STRING stays STRING, LONG becomes BIGINT, DOUBLE stays DOUBLE, and
      // anything else stays null.
      AggregateOp op = aggOps[n] = (AggregateOp) parser.parseExpression(aggs[n], vtable);
      aggTypes[n] = op.getFieldType();
      if (aggTypes[n] == null) {
        switch (op.getType()) {
        case STRING:
          aggTypes[n] = Field.Type.STRING;
          break;
        case LONG:
          aggTypes[n] = Field.Type.BIGINT;
          break;
        case DOUBLE:
          aggTypes[n] = Field.Type.DOUBLE;
          break;
        default:
          break;
        }
      }
    }
  }

  private boolean checkCountDistinct(AggregateOp[] ops) {
    for (AggregateOp a : ops) {
      if (a.getAggregateFunction() == Funct.DISTINCT) {
        return true;
      }
    }
    return false;
  }

  /**
   * Add a expression on the given field.
   *
   * @param exp        the expression to add.
   * @param realFields the fields.
   * @throws StandardException if the expression can't be added.
   */
  void addFieldExpression(Tree exp, final List<Field> realFields) throws StandardException {
    addFieldExpression(exp, realFields, false, false);
  }

  void addFieldExpression(Tree exp, final List<Field> realFields, boolean externalCompute, boolean useAlias)
      throws StandardException {
    ArrayList<RefTree> vrefs = new ArrayList<>();
    exp.getReferences(vrefs, vrefs);
    for (RefTree ref : vrefs) {
      String alias = useAlias ? ref.getTableAliasName() : null;
      if (externalCompute) {
        ref.field = addFieldForExternal(ref.getVTable(), ref.field, alias, realFields);
      } else {
        ref.field = addFieldName(ref.getVTable(), ref.field, alias, realFields);
      }
      ref.type = SQL.getType(ref.field.type);

    }
  }

  Field addFieldForExternal(VTable vt, Field f, final String alias, final List<Field> realFields)
      throws StandardException {
    String fieldName = f.getFullName();
    // Look if this field was already added
    for (Field ff : fields) {
      if (ff.getFullName().equalsIgnoreCase(fieldName)) {
        return ff;
      }
    }
    return addField(vt, f, f.getFullName(vt.getName()), realFields);

  }

  /**
   * Add a field name from the index's vtable.
   *
   * @param vt          the vtable.
   * @param f           the field.
   * @param alias       the alias on the field.
   * @param realFields  the list of fields to augment with the given field.
   * @return the fd field in case of success.
   *  @throws StandardException if the field can't be added.
   */
  Field addFieldName(VTable vt, Field f, final String alias, final List<Field> realFields) throws StandardException {
    if (alias != null) {
      String fieldName = alias + '.' + f.getName();
      Field fi = hfields.get(fieldName.toLowerCase());
      if (fi != null) {
        return fi;
      }
    }
    Field fi = getField(f);
    if (fi != null) {
      return fi;
    }

    String fieldName = f.getFullName(vtable.getName());
    fi = hfields.get(fieldName);
    if (fi != null) {
      return fi;
    }

    return addField(vt, f, fieldName, realFields);
  }

  private Field addField(final VTable vt, final Field f, final String fieldName, final List<Field> realFields)
      throws StandardException {
    Field fi = vtable.getFieldCopy(fieldName);
    if (fi == null) {
      fi = retrieveInJoins(vt, f);
    }
    if (fi == null) {
      throw new StandardException("Unknown column " + fieldName + " in index " + getFullName());
    }
    // Every field added through an expression is stored as a value, never a dimension. Its own
    // calc references are added recursively.
    fi.isDim = false;
    fi.isVal = true;
    addField(fi);
    realFields.add(fi);
    if (fi.calcSource != null) {
      fi.setCalcTree(parseFieldCalcSource(fi));
      addFieldExpression(fi.calcTree, realFields);
    }
    return fi;
  }

  Field retrieveInJoins(VTable vtable, Field f) throws StandardException {
    ensureJoinBuilded();
    // A join is matched by table name, ignoring case. No matching join, or no resolved table,
    // throws; a field absent from the joined table returns null.
    Optional<Join> join = joins.stream().filter(j -> j.getTableName().equalsIgnoreCase(vtable.getName())).findAny();
    if (join.isPresent() && join.get().getVTable().isPresent()) {
      VTable vt = join.get().getVTable().get();
      Field field = vt.getFieldCopy(f.getFullName(vt.getName()));
      if (field != null) {
        field.setTable(vt);
        field.setJoin(join.get());
      }
      return field;
    }
    throw new StandardException("Unable to retrieve join with table '" + vtable.getFullName() + "'");
  }

  private static String getVeryOldCoundDistinctFileName(final Tree t) {
    String exp = t.getSource();
    StringBuilder sb = new StringBuilder(exp.length());
    for (int n = 0; n < exp.length(); n++) {
      if (Character.isLetterOrDigit(exp.charAt(n)) && (sb.length() < 64)) {
        sb.append(Character.toLowerCase(exp.charAt(n)));
      }
    }
    return sb.toString();
  }

  private static String getOldCountDistinctFileName(final Tree t) {
    String exp = t.getSource();
    StringBuilder sb = new StringBuilder(exp.length());
    for (int n = 0; n < exp.length() && (sb.length() <= 128); n++) {
      char c = exp.charAt(n);
      if (Character.isLetterOrDigit(c)) {
        sb.append(Character.toLowerCase(c));
      } else {
        sb.append(String.format("u%04x", (int) c));
      }
    }
    return sb.toString();
  }

  /**
   * Find the vtable field name in this index.<br>
   * This method is necessary because the field names can change.<br>
   * Use it to set the current field names to the given index.
   */
  public void calcFieldIds() {
    // Slot n holds the vtable column of fields[n], or -1 when the vtable no longer has that field.
    vfieldIds = new int[fields.length];
    for (int n = 0; n < fields.length; n++) {
      Field fi = vtable.getField(fields[n]);
      vfieldIds[n] = fi != null ? fi.columnId : -1;
    }
  }

  /**
   * Returns all the expression field for this.
   *
   * @return the expression field list.
   */
  public List<Field> getExpressionFields() {
    if (!hasCalcfield) {
      return Collections.emptyList();
    }
    return Arrays.stream(fields).filter(Field::isExpression).collect(Collectors.toList());
  }

  /**
   * Creates all the aggregate index for this index.
   */
  public void create() {
    for (Index agg : indexes) {
      agg.create();
    }
    setFlag(Flag.LOADED, true);
  }

  /**
   * Create a new storage support bucket for the given index.
   *
   * @return the new bucket instance.
   */
  public Bucket newBucket() {
    return BucketFactory.getInstance().createBucket(this, bucketType);
  }

  /**
   * Set the current index in a error state.
   *
   * @param reason and identifier specifying the reason of this error.
   * @param errorMsg optional error message.
   * @param t The cause optional error instance.
   *
   */
  public void setInError(FailureReason reason, String errorMsg, Throwable t) {
    if (t != null) {
      LOGGER.error("table (" + getFullName() + ") is set in error reason (" + errorMsg + ")", t);
    }
    setFlag(ON_ERROR, true);
    setFlag(LOADED, false);
    setFailureReason(reason);
  }

  /**
   * Set the current index in a error state.
   *
   * @param reason and identifier specifying the reason of this error.
   * @param errorMsg optional error message.
   */
  public void setInError(FailureReason reason, String errorMsg) {
    setInError(reason, errorMsg, null);
  }

  /**
   * Check if the current index if corrupted from the counts value in all its dimensions.
   *
   * @return the number of values in the index.
   */
  long checkCorrupt() {
    long count = 0;
    for (Index index : indexes) {
      long[] counts = index.getCounts();
      if (counts.length > 0) {
        // Only the first size_vrows counts are summed; partitions with no counts add nothing.
        for (int n = 0; n < index.size_vrows; n++) {
          count += counts[n];
        }
      }
    }
    return count;
  }

  /**
   * Merging the dictionaries of the index. Needed for big indices to ensure consistent dictionaries for dimensions
   * between all partitions.
   *
   * @throws IOException if an error occurs.
   * @param compact if compacting data files.
   * @param mergingContext context used to track removed keys
   */
  @VisibleForTesting
  public void mergeDico(boolean compact, DictionariesMergingContext mergingContext) throws IOException {

    try {
      // Raising the reading counter keeps canUnload false for the whole merge. loadIfNeed(true)
      // skips the vtable load and the reload of merged dictionaries.
      incrementReadingCounter();
      loadIfNeed(true);
      final Dictionary[] newDicos = new Dictionary[nbDims];

      for (int n = 0; n < dimFields.length; n++) {
        Field f = dimFields[n];
        Dictionary.Type typ = Dictionary.getType(f.getType());

        newDicos[n] = vtable.getDictionaries().getOrCreateDico(f.getName(), typ);

        newDicos[n].turnTo(typ);

      }
      Dictionary[] newDicoMerge = new Dictionary[aggDicoNames.length];

      for (int n = 0; n < aggDicoNames.length; n++) {
        if (aggDicoNames[n] != null) {
          newDicoMerge[n] = vtable.getDictionaries().getOrCreateDico(aggDicoNames[n].getIdentifier(), BYTE_CD);
          newDicoMerge[n].turnToCountDistinct();

        }
      }

      for (int i = 0; i < indexes.length; i++) {
        Index index = indexes[i];

        // A RuntimeException puts the table in error and stops, leaving the remaining partitions
        // unmerged. An IOException propagates. The slot is released either way.
        index.acquireBigIndexSlot();
        try {
          index.mergeAndAssignDico(newDicos, newDicoMerge, compact, mergingContext);

        } catch (RuntimeException e) {
          setInError(FailureReason.MERGE_DICTIONARIES,
              "Issue while merging dictionaries on index=" + index.table.name + " part=" + index.ipart, e);
          return;
        } finally {
          index.releaseBigIndexSlot();
        }
      }
    } finally {
      decrementReadingCounter();
    }
  }

  /**
   * Returns the count of value in this index.
   *
   * @return the number of line.
   */
  public long getCount() {
    // indexes is read once because drop sets the field to null. The local copy keeps the loop from
    // seeing that change halfway through.
    Index[] localIndexes = indexes;
    if (null == localIndexes) {
      return 0;
    }
    long count = 0;
    for (Index index : localIndexes) {
      count += index.getCount();
    }
    return count;
  }

  /**
   * Returns the memory used by this index in bytes.
   * @param updateSize force the update of size.
   *
   * @return the memory used by this index.
   */
  public long getMemorySize(boolean updateSize) {
    long count = Memory.getStructSize(this);
    Index[] localIndexes = indexes;
    if (null == localIndexes) {
      return count;
    }
    for (Index index : localIndexes) {
      count += index.getMemorySize(updateSize);
    }
    return count;
  }

  public long getMemorySize() {
    return getMemorySize(false);
  }

  /**
   * Fills the join cache of this index using the given expression.
   *
   * @param exp the expression used to filter the current join set.
   * @param type the expression type.
   * @param line the current line.
   * @return the cached JoinCache.
   * @throws IOException if an I/O error occurs.
   * @see JoinCache#fillCache
   */
  public synchronized JoinCache fillJoinCache(Tree exp, SQL.Type type, final Line line) throws IOException {
    loadIfNeed();
    cache.fillCache(exp, type, indexes, line);
    return cache;
  }

  /**
   * extract the index field values from the given line.
   *
   * @param line the line from table columns order to extract.
   * @return the values of the index fields, a null string for the missing ones.
   */
  public Object[] extractLine(Object[] line) {
    Object[] res = new Object[vfieldIds.length];
    try {
      for (int i = 0; i < vfieldIds.length; i++) {
        int id = vfieldIds[i];
        // Missing or out-of-range columns and null cells become NULL_STRING. If an exception
        // occurs, the remaining entries stay null.
        res[i] = id >= 0 && id < line.length && line[id] != null ? line[id] : NULL_STRING;
      }
    } catch (Exception e) {
      LOGGER.error("Fail extract line.", e);
    }
    return res;
  }

  public void cleanupValues(final Object[] line) {
    for (int n = 0; n < line.length; n++) {
      if (Constants.isNullValue(line[n])) {
        line[n] = NULL_VALUE;
      }
    }
  }

  /**
   * Inserts data into an index.
   *
   * @param ipart the part number.
   * @param dims  the dimension continuous value (the index start at 0).
   * @param vals  the values.
   * @throws IOException throw an IOException if an IO error occurs during the value insertion.
   */
  public void insertRow(int ipart, Object[] dims, Object[] vals) throws IOException {
    insertRow(ipart, dims, vals, null, null);
  }

  /**
   * This applies only to big indexes. It is double-checked against the volatile flag so partition
   * stores are set up once, and clearInsertDataStore resets the flag after commit or rollback.
   */
  public void initInsertDataStore() {
    if (!isBigIndex) {
      return;
    }
    if (!insertDataStoreInitialized) {
      synchronized (this) {
        if (!insertDataStoreInitialized) {
          for (Index index : indexes) {
            index.initInsertDataStore();
          }
          insertDataStoreInitialized = true;
        }
      }
    }
  }

  private volatile boolean insertDataStoreInitialized;

  /**
   * Inserts data into an index.
   *
   * @param ipart         the part number.
   * @param dims          the dimension continuous value (the index start at 0).
   * @param vals          the values.
   * @param aggs          the aggregate Values.
   * @param countDistincs the count distinct value used to populate count distinct dictionaries.
   * @throws IOException throws an IOException if an IO error occurs during the value insertion.
   */
  public void insertRow(int ipart, Object[] dims, Object[] vals, Object[] aggs, Object[] countDistincs)
      throws IOException {
    insertRow(-1, ipart, dims, vals, aggs, countDistincs, 1);
  }

  public void insertRow(int requestId, int ipart, Object[] dims, Object[] vals, Object[] aggs, Object[] countDistincs,
      long nbRows) throws IOException {
    // The too-big check comes first, so a load already flagged too big fails even on a table in
    // error. Apart from that, a table in error drops the row without notice.
    if (currentLoadIsTooBig != null) {
      throw new IndexTooBigException(currentLoadIsTooBig);
    }
    if (this.hasFlag(ON_ERROR)) {
      return;
    }

    // ipart must not be negative; it is folded onto the local slots. With 4 slots, partition 9
    // goes to slot 1, and with a single PRE_JOIN slot every row goes to slot 0.
    int indexNumber = ipart % indexes.length;

    setFlag(INSERTING, true);
    // Big indexes insert the rows one call at a time and skip the line-limit check. In-memory
    // indexes take all nbRows in one call and check the limit only when MetricFactory reports a
    // feedback step.
    if (isBigIndex) {
      initInsertDataStore();
      for (long i = 0; i < nbRows; i++) {
        indexes[indexNumber].insertRowOnBigIndex(requestId, dims, vals, aggs, countDistincs);
      }
    } else {
      loadIfNeed();
      indexes[indexNumber].insertRow(dims, vals, aggs, countDistincs, nbRows);
      long previous = nbLineLastCheckInsert.get();
      long added = nbLineCurrentInsert.incrementAndGet();
      if (MetricFactory.isFeedbackReached(Index.moduloCheckIndexSize, previous, added)) {
        checkLimitedSize(added);
        nbLineLastCheckInsert.set(added);
      }
    }
    markAsWritten();
  }

  private void checkLimitedSize(long add) throws IOException {
    long nb = Master.getLimitedLineCount();
    // A negative limit disables the check. The current table is counted by its live node row
    // count, every other table by its current lines, plus the rows added in this load.
    if (nb < 0) {
      return;
    }
    int count = 0;
    for (VTable vTable : Schemas.getVTablesWithoutDummy()) {
      if (!vtable.equals(vTable)) {
        count += vTable.getCurrentNbLines();
      } else {
        count += vTable.getMemory().getLiveNodeRowCount();
      }
    }
    count += add;
    if (count > nb) {
      throw new IndexTooBigException("You have reached the limit of allowed lines: " + nb);
    }

  }

  /**
   * Send an row on the master.
   *
   * @param in         the input stream
   * @param type       the type to read.
   * @param maskedColumns the masked columns.
   * @throws IOException if an I/O error occurs.
   */
  public void sendRow(final DataInputStream in, final SQL.Type[] type, List<Integer> maskedColumns) throws IOException {
    loadIfNeed();
    // Math.random() is below 1, so the slot is always within range.
    int icore = (int) (indexes.length * Math.random());
    indexes[icore].sendRow(in, type, maskedColumns);

  }

  /**
   * Checks if some of the indexes of this index needs to be committed.
   *
   * @return true if the index needs to be committed.
   */
  public boolean needCommit() {
    if (indexes == null) {
      return false;
    }

    for (Index index : indexes) {
      if (index.needCommit()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the number of lines for a given index.
   *
   * @return the number of lines.
   */
  public long getNbLines() {
    Index[] localIndexes = indexes;
    if (localIndexes == null) {
      return 0L;
    }
    long nbLines = 0;
    for (Index index : localIndexes) {
      nbLines += index.getNbLines();
    }
    return nbLines;
  }

  private long computeNbRows(ToLongFunction<Index> function) {
    if (!hasFlag(LOADED)) {
      return 0;
    }
    Index[] localIndexes = indexes;
    if (localIndexes == null) {
      return 0L;
    }
    long nbLines = 0;
    for (Index index : localIndexes) {
      nbLines += function.applyAsLong(index);
    }
    return nbLines;
  }

  /**
   * Return the deleted rows.
   *
   * @return the number of deleted lines.
   */
  public long getDeletedCount() {
    return computeNbRows(Index::getDeletedCount);
  }

  /**
   * Returns the current nb lines of the table.
   *
   * @return the number of lines.
   */
  public long getCurrentNbLines() {
    return computeNbRows(Index::getCurrentNbLines);
  }

  /**
   * Returns the rows not been committed and not deleted.
   *
   * @return the number of rows not been committed and not deleted.
   */
  public long getNotCommittedRows() {
    return computeNbRows(Index::getNotCommittedRows);
  }

  /**
   * Commit an index aggregate.
   *
   * @throws IOException if an I/O error occurs.
   */
  public void compact() throws IOException {
    if (hasFlag(ON_ERROR)) {
      LOGGER.info("Index (" + name + ") in error. No compacting");
      return;
    }
    if (!canContinue(COMMIT)) {
      return;
    }
    long start = System.currentTimeMillis();
    loadIfNeed();
    commitIndexes(true);
    long end = System.currentTimeMillis() - start;
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("Compacting of index " + name + " took " + end + " ms");
    }
  }

  /**
   * Commit an index.
   *
   * @param verbose {@value true} if you want to see the time taken to save date on disk.
   * @throws IOException if an I/O error occurs.
   */
  public void commit(boolean verbose) throws IOException {
    if (hasFlag(ON_ERROR)) {
      LOGGER.info("Index (" + name + ") in error. No commit");
      return;
    }
    if (!canContinue(COMMIT)) {
      return;
    }
    long start = System.currentTimeMillis();
    loadIfNeed();
    commitIndexes(false);
    long end = System.currentTimeMillis() - start;
    if (verbose) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("Commit of index " + name + " took " + end + " ms");
      }
    }
    // This runs only after every partition has committed. An IOException from commitIndexes skips
    // the resets below, leaving INSERTING set and the load counters untouched.
    normDims();
    setFlag(INSERTING, false);
    resetStrAggregatePool();
    cache.clear();
    nbLineCurrentInsert.set(0L);
    nbLineLastCheckInsert.set(0L);
    clearInsertDataStore();
    // Memory size changes with the commit, so the big-index decision is made again here, as it is
    // after truncate.
    updateBigIndexState();
  }

  public void updateBigIndexState() {
    if (!ConfStorageOptions.BIG_INDEX_ENABLE.getBoolean() || vtable.isDummy() || vtable.isDimensionTable()) {
      isBigIndex = false;
      return;
    }
    // This is never a big index when disabled in configuration, or for dummy and dimension tables.
    // Otherwise it becomes one once memory exceeds BIG_INDEX_LIMIT.
    isBigIndex = (getMemorySize() > ConfStorageOptions.BIG_INDEX_LIMIT.getLong());
  }

  private void commitIndexes(boolean doCompact) throws IOException {
    boolean manyBuckets = isNeedStore() && ConfStorageOptions.ONE_FILE_PER_COLUMN.getBoolean();
    ExecutorService pool = POOL;
    // The bucket pool is chosen from the global one-file-per-column setting, not from this table's
    // oneFilePerColumn field.
    if (manyBuckets) {
      pool = BUCKET_POOL;
    }
    CompletionService<Exception> service = new ExecutorCompletionService<>(pool);
    for (Index i : indexes) {
      service.submit(() -> commit(i, doCompact));
    }
    String errorMessage = null;
    // One result is awaited per partition, so every commit has finished before this returns. Only
    // the first failure message is kept, and a failed or interrupted wait is logged without
    // stopping the loop.
    for (int received = 0; received < indexes.length; received++) {
      try {
        Future<Exception> res = service.take();
        if (res.get() != null && errorMessage == null) {
          errorMessage = res.get().getMessage();
        }
      } catch (ExecutionException | InterruptedException ex) {
        LOGGER.warn("Commit interrupted, not a good thing...", ex);
      }
    }
    if (isNotEmpty(errorMessage)) {
      throw new IOException(errorMessage);
    }
  }

  /**
   * The failure is returned instead of thrown so that commitIndexes can collect it as a plain
   * result. The slot taken here is always released by releaseBigIndexOnCommit in finally.
   */
  private Exception commit(final Index i, boolean doCompact) {
    long start = System.nanoTime();
    try {
      i.acquireBigIndexSlot();
      if (ConfMonitoringOptions.PRINT_COMMIT_METRICS.getBoolean()) {
        LOGGER.info(String.format("Commiting Index  %s (bigindex = %b) ..", i.getDirectoryPath(), isBigIndex()));
      }
      // When a Hadoop user is configured, the commit runs under that identity, so file access uses
      // its permissions.
      UserGroupInformation ugi = HadoopFile.getUGI();
      if (ugi != null) {
        ugi.doAs(new PrivilegedExceptionAction<Void>() {
          @Override
          public Void run() throws Exception {
            i.commit(doCompact);
            return null;
          }
        });
      } else {
        i.commit(doCompact);
      }
    } catch (Exception ex) {
      LOGGER.error(String.format("Commit failure on index %s @ %d ", getFullName(), i.getPartition()), ex);
      return ex;
    } finally {
      i.releaseBigIndexOnCommit();
      long end = System.nanoTime() - start;
      if (!vtable.isDummy() && ConfMonitoringOptions.PRINT_COMMIT_METRICS.getBoolean()) {
        LOGGER.info(String.format("Commit Index  %s  in %d ms.", i.getDirectoryPath(), end / 1000000));
      }
    }
    return null;
  }

  private void clearCurrentLoad() {
    currentLoadIsTooBig = null;
    nbLineCurrentInsert.set(0L);
    nbLineLastCheckInsert.set(0L);
  }

  /**
   * Rollback the current index modification.
   *
   * @throws IOException if the rollback can't be done.
   */
  public void rollback() throws IOException {
    if (hasFlag(ON_ERROR)) {
      LOGGER.info("Index (" + name + ") in error. No rollback");
      return;
    }
    clearCurrentLoad();
    resetStrAggregatePool();
    long start = System.currentTimeMillis();
    loadIfNeed();
    // Load counters and the string pool are reset before the partitions roll back across all
    // cores.
    Queries.submitOnAllCores(new UserExecutor() {
      @Override
      public void userExecute(int iCore) throws IOException {
        rollbackIndexes(iCore);
      }
    }).waitExecute();
    clearInsertDataStore();
    setFlag(INSERTING, false);
    long end = System.currentTimeMillis() - start;
    LOGGER.info("Rollback of index " + name + " took " + end + " ms");
  }

  private void rollbackIndexes(int iCore) throws IOException {
    IOException exception = null;
    // Core iCore handles slots iCore, iCore+NB_CORES and so on: with NB_CORES 4 and 10 slots, core
    // 1 handles 1, 5 and 9. Every slot is attempted; the first IOException is thrown with later
    // ones suppressed inside it.
    for (int i = iCore; i < indexes.length; i += NB_CORES) {
      try {
        indexes[i].rollback();
      } catch (IOException e) {
        if (null == exception) {
          exception = e;
        } else {
          exception.addSuppressed(e);
        }
      }
    }
    if (null != exception) {
      throw exception;
    }
  }

  /**
   * For each dimension, every partition is resized to the largest size any partition reports. For
   * example, sizes 10, 25 and 7 all become 25.
   */
  private void normDims() {
    for (int n = 0; n < nbDims; n++) {
      int max = 0;
      for (Index index : indexes) {
        max = Math.max(index.getDimensionSize(n), max);
      }
      for (Index index : indexes) {
        index.resizeRows(n, max);
      }
    }
  }

  /**
   * Drop this index, removing the metadata and the index data files.
   */
  public void drop() {
    dropSilently(true);
  }

  /**
   * Drop this index without throwing any runtime exception.
   *
   * @param saveMetadata should the metadata be saved.
   */
  public void dropSilently(boolean saveMetadata) {
    try {
      vtable.dropIndex(this, saveMetadata, true);
      Swap.clean(getFullName());

    } catch (IOException ex) {
      LOGGER.error("Error dropping index (" + name + ")", ex);
    }
  }

  /**
   * Drop the index data.
   *
   * @param canDeleteFiles {@value true} if all the index files are deleted otherwise {@value false} if only the memory
   *                       reference are discarded.
   * @param dropFolder     {@value true} if the index folder is deleted too.
   */
  void drop(boolean canDeleteFiles, boolean dropFolder) throws IOException {
    // The checkpoint file is removed first, whether or not partitions are still in memory.
    String checkPointFilename = vtable.getCheckpointFilename(name);
    if (IO.fileExists(checkPointFilename)) {
      IO.delete(checkPointFilename);
    }
    if (indexes != null) {
      // Memory accounting is released before the partitions drop. indexes is nulled afterwards, so
      // count and size getters report zero.
      vtable.getMemory().drop(this);
      Queries.submitOnAllCores(new UserExecutor() {
        @Override
        public void userExecute(final int iCore) throws IOException {
          for (int i = iCore; i < indexes.length; i += NB_CORES) {
            indexes[i].drop(canDeleteFiles);
          }
        }
      }).waitExecute();
      indexes = null;
    }
    // With canDeleteFiles false, only in-memory state goes and the files stay on disk. The older
    // metadata file is removed only if present; the current one is always removed.
    if (canDeleteFiles) {
      if (IO.fileExists(dirPath + OLD_METADATA_FILE)) {
        IO.delete(dirPath + OLD_METADATA_FILE);
      }
      IO.delete(dirPath + METADATA_FILE);

      if (dropFolder) {
        // Pause before deleting the index folder
        Executor.pause(pauseForDropMainFolder);
        IO.delete(dirPath);
      }
    }
  }

  /**
   * Truncate the index leaving only the index metadata files and removing the index data.
   *
   * @throws IOException if the truncate can't be done.
   */
  void truncate() throws IOException {
    if (hasFlag(ON_ERROR)) {
      LOGGER.info("Index (" + name + ") in error. No truncate");
      return;
    }
    // When the table is not loaded, the vtable decides whether truncate may proceed. Each
    // partition truncates while holding its big-index slot.
    if (!canContinue(TRUNCATE)) {
      return;
    }
    loadIfNeed();
    clearCurrentLoad();
    for (Index index : indexes) {
      index.acquireBigIndexSlot();
      try {
        index.truncate();
      } finally {
        index.releaseBigIndexSlot();
      }
    }
    cache.clear();
    Swap.clean(getFullName());
    updateBigIndexState();
  }

  /**
   * Fast truncate of the index partitions.
   *
   * @throws IOException if an I/O error occurs.
   */
  void fastTruncate() throws IOException {
    // Unlike truncate, this neither loads the table, takes partition slots nor clears the join
    // cache.
    clearCurrentLoad();
    for (Index index : indexes) {
      index.fastTruncate();
    }
  }

  /**
   * Validates the index considering that all the values are stored and saved but none is yet committed.
   *
   * @throws IOException if the validation can't be done.
   */
  public void validate() throws IOException {
    // A too-big load fails before anything is committed or saved. BUSY is cleared only after the
    // commit, metadata and dictionaries are saved, which keeps canUnload false until then.
    if (currentLoadIsTooBig != null) {
      throw new IOException(currentLoadIsTooBig);
    }
    resetStrAggregatePool();
    commit(true);
    save();
    for (String dicoName : getDictionariesName()) {
      vtable.getDictionaries().saveDico(dicoName);
    }
    setFlag(BUSY, false);
    vtable.getMemory().update(this);
  }

  /**
   * Saves the last access date into the table metadata file if it changed since the last save.
   */
  public void saveLastAccess() {
    try {
      saveMetadata(true);
    } catch (IOException exc) {
      LOGGER.error("Unable to save last access for index " + getFullName(), exc);
    }
  }

  /**
   * Save the index metadata to disk.
   *
   * @throws IOException if the metadata save can't be done.
   */
  public void saveMetadata() throws IOException {
    saveMetadata(false);
  }

  /**
   * Save the index metadata to disk.
   *
   * @param checkLastAccess do not save it if not last access has been updated.
   * @throws IOException if the metadata save can't be done.
   */
  protected void saveMetadata(boolean checkLastAccess) throws IOException {
    if (skipSaveMetadata(checkLastAccess)) {
      return;
    }
    synchronized (this) {
      String loadPath = dirPath + METADATA_FILE;
      // version is set to the current format before writing, so saveIfOldVersion treats this table
      // as current afterwards.
      version = METADATA_VERSION;
      try (JsonGenerator gene = Json.createGenerator(new BufferedOutputStream(IO.getOutputStream(loadPath, false)))) {
        gene.writeStartObject();
        gene.write("version", version);
        gene.write("bucket", bucketType.name());
        if (creationDate != null) {
          gene.write("creation", TimestampParser.DATETIME_FMT.format(creationDate));
        }
        if (lastAccessDate != null) {
          gene.write("lastRead", TimestampParser.DATETIME_FMT.format(lastAccessDate));
        }
        // needStore and ALL_DATA_ON_NODE are packed with IO.toInt at positions 0 and 1.
        // loadMetadata reads them back with IO.toBool at the same positions, so the two must stay
        // paired.
        int f = IO.toInt(needStore, 0) | IO.toInt(hasFlag(ALL_DATA_ON_NODE), 1);
        gene.write("flags", f);
        if (sqlJoin != null) {
          gene.write("join", sqlJoin);
        }
        gene.write("oneFilePerColumn", oneFilePerColumn);
        JsonHelper.saveObjects(gene, "fields", fields);
        JsonHelper.save(gene, "fieldIds", vfieldIds);
        JsonHelper.save(gene, "aggSources", aggSources);
        JsonHelper.save(gene, "explicit", explicitFieldsWithoutAggregates);
        saveAliases(gene);
        saveCountDistincts(gene);
        gene.writeEnd();
      }
      // This is updated only after the file is fully written. If writing throws, the next
      // saveLastAccess call tries again.
      lastAccessDateSaved = lastAccessDate;
    }
  }

  private boolean skipSaveMetadata(boolean checkLastAccess) {
    if (vtable.isDummy()) {
      return true;
    }
    // Dummy tables never write metadata. With checkLastAccess, nothing is written while the last
    // access date equals the one last saved.
    return checkLastAccess && Objects.equals(lastAccessDate, lastAccessDateSaved);
  }

  private void saveAliases(final JsonGenerator gene) {
    gene.writeStartArray("aliases");
    aliases.entrySet().stream().forEach(e -> writeAlias(gene, e.getKey(), e.getValue()));
    gene.writeEnd();
  }

  private void writeAlias(final JsonGenerator gene, final String key, final String value) {
    gene.writeStartObject();
    gene.write("alias", key);
    gene.write("table", value);
    gene.writeEnd();
  }

  private void saveCountDistincts(JsonGenerator gene) {
    gene.writeStartArray("count-distincts");
    if (aggDicoNames != null) {
      for (CountDistinctAggregate cda : aggDicoNames) {
        if (cda != null) {
          writeCountDistinct(gene, cda);
        }
      }
    }
    gene.writeEnd();
  }

  private void writeCountDistinct(JsonGenerator gene, final CountDistinctAggregate cda) {
    gene.writeStartObject();
    gene.write("source", cda.getSource());
    gene.write("identifier", cda.getRealIdentifier());
    gene.write("type", cda.getType().name());
    gene.writeEnd();
  }

  /**
   * Saves the index.
   *
   * @throws IOException if the save operation fails.
   */
  public void save() throws IOException {
    if (Cluster.needSaveMetadata()) {
      loadIfNeed();
      saveMetadata();
    }
    // Partitions save only when the vtable allows it, each under its big-index slot.
    if (vtable.allowSave()) {
      for (Index index : indexes) {
        index.acquireBigIndexSlot();
        try {
          index.save();
        } finally {
          index.releaseBigIndexSlot();
        }
      }
    }
  }

  /**
   * Load the json file where are stored index metadata.
   *
   * @return this index.
   * @throws IOException if the load operation fails.
   */
  Table loadMetadata() throws IOException {
    String loadPath = dirPath + METADATA_FILE;
    try (JsonReader reader = JsonHelper.createBufferedReader(IO.getInputStream(loadPath))) {
      JsonObject object = reader.readObject();
      version = object.getInt("version");
      if (object.containsKey("bucket")) {
        bucketType = BucketFactory.Type.valueOf(object.getString("bucket"));
      } else {
        // Files without a bucket entry load as PAGE_BUCKET.
        bucketType = BucketFactory.Type.PAGE_BUCKET;
      }
      if (object.containsKey("creation")) {
        String s = object.getString("creation");
        creationDate = LocalDateTime.parse(s, TimestampParser.DATETIME_FMT);
      }
      if (object.containsKey("lastRead")) {
        String s = object.getString("lastRead");
        lastAccessDate = LocalDateTime.parse(s, TimestampParser.DATETIME_FMT);
      }
      int f = object.getInt("flags");
      needStore = IO.toBool(f, 0);
      setFlag(ALL_DATA_ON_NODE, IO.toBool(f, 1));
      if (object.containsKey("join")) {
        sqlJoin = object.getString("join");
      }
      if (object.containsKey("oneFilePerColumn")) {
        oneFilePerColumn = object.getBoolean("oneFilePerColumn");
      }

      vfieldIds = object.getJsonArray("fieldIds").stream().mapToInt(s -> ((JsonNumber) s).intValue()).toArray();

      List<String> list = object.getJsonArray("aggSources").stream().map(s -> ((JsonString) s).getString())
          .collect(Collectors.toList());
      aggSources = list.toArray(new String[list.size()]);

      explicitFieldsWithoutAggregates.clear();
      object.getJsonArray("explicit").stream()
          .forEach(s -> explicitFieldsWithoutAggregates.add(((JsonString) s).getString()));
      if (object.containsKey("fields")) {
        List<Field> flist = new ArrayList<>();
        object.getJsonArray("fields").stream().map(v -> v.asJsonObject())
            .forEach(obj -> flist.add(Field.load(version, obj)));
        fields = flist.toArray(new Field[flist.size()]);
        // Corrupted fields put the table in error, but loading continues, so init and the
        // partitions are still built.
        if (!tableCheck.checkDimsFieldsArentValFields(this)) {
          setInError(CORRUPTED_FIELDS, "");
        }
      }

      if (object.containsKey("aliases")) {
        object.getJsonArray("aliases").stream().map(v -> v.asJsonObject()).forEach(obj -> readAlias(obj));
      }

      // Count-distinct entries are read into countDistinctExpressions before init runs. init looks
      // them up by source, so the stored identifiers are kept rather than regenerated.
      if (object.containsKey("count-distincts")) {
        object.getJsonArray("count-distincts").stream().map(v -> v.asJsonObject())
            .forEach(obj -> readCountDistinct(obj));
      }
      if (object.containsKey("isbigindex")) {
        isBigIndex = object.getBoolean("isbigindex");
      }

    }
    try {
      init(fields, aggSources, needStore);
    } catch (StandardException e) {
      NB_WARNINGS.incrementAndGet();
      LOGGER.warn("Load warning.", e);
      setInError(INDEX_LOADING_FAILURE, e.getMessage());
    }
    setFlag(BUSY, false);
    if (indexes != null) {
      for (Index index : indexes) {
        index.loadMetadata();
      }
    }
    addExpressionInVTable();
    return this;
  }

  private void readAlias(final JsonObject reader) {
    aliases.put(reader.getString("alias"), reader.getString("table"));
  }

  private void readCountDistinct(final JsonObject reader) {
    // Entries without a type load as STRING.
    String typ = reader.getString("type", "STRING");
    CountDistinctAggregate cda = new CountDistinctAggregate(reader.getString("source"),
        reader.getString("identifier"), Field.Type.valueOf(typ));
    countDistinctExpressions.put(cda.getSource(), cda);
  }

  /**
   * Saves this index metadata if it has a version which is currently deprecated.
   *
   * @throws IOException if there is an IO exception
   */
  public void saveIfOldVersion() throws IOException {
    // Only tables read from a different metadata version are rewritten, and only when the cluster
    // saves metadata.
    if (version == DEFAULT_TABLE_VERSION) {
      return;
    }
    if (Cluster.needSaveMetadata()) {
      save();
    }
  }

  private void addExpressionInVTable() {
    Parser parser = new Parser(vtable);

    for (Field field : fields) {
      // Expressions the vtable does not yet know are added to it as value fields. One whose source
      // fails to parse is skipped with an error.
      if (field.isExpression() && vtable.hcalcs.get(field.calcSource) == null) {
        Field clone = field.clone();
        clone.isDim = false;
        vtable.addField(clone);
        Tree calcTree = clone.calcTree;
        if (calcTree == null) {
          try {
            calcTree = parser.parseExpression(clone.calcSource, vtable);
          } catch (StandardException e) {
            LOGGER.error("Can't parse expression " + clone.name + " from index " + getName() + " and table "
                + vtable.getFullName());
            continue;
          }
        }

        String source = calcTree.getSource(vtable.getName(), true, false);
        vtable.addInCalcs(source, clone);
      }

    }

  }

  class IndexLoader extends UserExecutor {
    private final int index;

    protected IndexLoader(int index) {
      this.index = index;
    }

    @Override
    public void userExecute(int iCore) throws IOException {
      // Slots past the end are skipped; the core number passed in is not used.
      if (index < indexes.length) {
        load(indexes[index]);
      }
    }

    protected void load(Index indexPartition) throws IOException {
      indexPartition.load();
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Done loading " + indexPartition);
      }
    }
  }

  class BigIndexLoader extends IndexLoader {

    protected BigIndexLoader(int index) {
      super(index);
    }

    /**
     * Partitions already swapped are left as they are. Others are loaded and swapped straight back
     * out while the slot is held.
     */
    @Override
    protected void load(Index indexPartition) throws IOException {
      if (indexPartition.isSwapped()) {
        return;
      }
      indexPartition.acquireBigIndexSlot();
      try {
        super.load(indexPartition);
        indexPartition.swapData(true, true);
      } finally {
        indexPartition.releaseBigIndexSlot();
      }
    }
  }

  private Callable<String> buildIndexLoaderCallable(final int partitionIndex) {
    return new Callable<String>() {
      @Override
      public String call() throws Exception {
        // isBigIndex is read when the task runs, after loadIndexes has updated it. Errors come
        // back as the task's error string rather than as an exception.
        IndexLoader loader = isBigIndex ? new BigIndexLoader(partitionIndex) : new IndexLoader(partitionIndex);
        TaskExecutor loaderTask = new TaskExecutor(loader, 0);
        loaderTask.run();
        return loaderTask.getTask().getError();
      }
    };
  }

  private void loadIndexes(boolean isMerging) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Loading index " + getFullName());
    }

    EventInfo evt = EventList.addAndStart(new EventInfo(EventType.HYPER_INDEX_LOAD));
    if (evt != null) {
      evt.setComment(getFullName());
    }
    try {
      initStrAggregatePool();
      updateBigIndexState();
      boolean iterating = true;
      String error;
      int partitionIndex = 0;
      // Partitions load in batches of CORES tasks, and each batch is waited for in full before the
      // next starts. With CORES 8 and 20 slots, the batches are 0-7, 8-15 and 16-19. Any non-blank
      // error ends the loop and puts the table in error. After the last batch, dictionaries are
      // reconciled and the table is validated before LOADED is set.
      do {
        if (partitionIndex >= indexes.length) {
          iterating = false;
          reloadDictionariesAndUpdateIndex(isMerging);

          if (!tableCheck.validate(this)) {
            setFlag(ON_ERROR, true);
            setFlag(LOADED, false);
            return;
          }

          vtable.getMemory().update(this);

          setFlag(ON_ERROR, false);
          setFlag(LOADED, true);

        } else {

          Collection<Callable<String>> indexLoadTasks = new ArrayList<>();

          for (int count = 0; count < ConfBaseOptions.CORES.getInt() && partitionIndex < indexes.length; count++, partitionIndex++) {

            indexLoadTasks.add(buildIndexLoaderCallable(partitionIndex));

          }
          error = null;
          try {
            List<Future<String>> indexLoadFutures = INDEX_LOADER_THREAD_POOL.invokeAll(indexLoadTasks);
            for (Future<String> future : indexLoadFutures) {
              // Within a batch, the last non-blank error is the one kept.
              String tmp = future.get();
              if (StringUtils.isNotBlank(tmp)) {
                error = tmp;
              }
            }
          } catch (Exception e) {
            error = e.getMessage();
          }
          if (StringUtils.isNotBlank(error)) {
            iterating = false;

            setInError(INDEX_LOADING_FAILURE, error);
          }
        }
      } while (iterating);
    } finally {
      resetStrAggregatePool();
      if (evt != null) {
        evt.stop();
      }
    }
  }

  private void reloadDictionariesAndUpdateIndex(final boolean isMerging) {
    // This runs only when merged dictionaries are waiting in memory and the load is not itself
    // part of a merge. Each partition is remapped from its own partition dictionary to the merged
    // one. Failures here are logged and the load goes on.
    if (vtable.getDictionaries().mergedDictionariesPendingInMemory() && !isMerging) {
      try {
        if (!this.hasFlag(ON_ERROR)) {
          LOGGER.info("Index (" + this + ") from table " + vtable.getFullName()
              + " has been unloaded and dictionaries have been merged. Reloading dictionary and rebuild the index.");

          Dictionary[] newDicos = new Dictionary[nbDims];
          Dictionary[] newAggDicos = new Dictionary[aggDicoNames.length];

          Dictionaries dicts = vtable.getDictionaries();
          // The two dictionary arrays are reused and overwritten for each partition; the index
          // remaps from its own partition dictionaries.
          for (Index index : indexes) {

            for (int n = 0; n < newDicos.length; n++) {
              newDicos[n] = dicts.getDico(dimFields[n].name);
            }
            for (int n = 0; n < aggDicoNames.length; n++) {
              if (aggDicoNames[n] != null) {
                newAggDicos[n] = dicts.getDico(aggDicoNames[n].getIdentifier());
              } else {
                newAggDicos[n] = null;
              }
            }
            index.mergeAndAssignDico(newDicos, newAggDicos, false, new DictionariesMergingContext());
          }
        } else {
          LOGGER.info("Index (" + this + ") from table " + vtable.getFullName()
              + " is in error. Don't reload dictionaries");
        }
      } catch (Exception e) {
        LOGGER.error("reload error", e);
      }
    }

  }

  /**
   * Loads the index if it is not loaded.
   *
   * @throws IOException if the load operation fails.
   */
  public void loadIfNeed() throws IOException {
    loadIfNeed(false);
  }

  private void loadIfNeed(boolean isMerging) throws IOException {
    // lastAccess moves on every call, even when the table is already loaded.
    lastAccess = now();
    if (hasFlag(LOADED)) {
      return;
    }
    // The vtable is loaded outside this lock, and during a merge it is not loaded at all.
    if (!vtable.isLoaded() && !isMerging) {
      vtable.load(); // Load the table before loading the index
    }
    synchronized (this) {
      // This is rechecked under the lock, so concurrent callers load the partitions only once.
      if (hasFlag(LOADED)) {
        return;
      }
      if (!hasFlag(LOADED)) {
        loadIndexes(isMerging);
      }
      vtable.getMemory().update(this);
    }
  }

  /**
   * Checks if the index can be unloaded.<br>
   * ie. If it is loaded and not busy.
   *
   * @return true if ok for unloading.
   */
  public boolean canUnload() {
    // A table can be unloaded only when it is loaded, not BUSY, not inserting or committing, not a
    // big index, and no reader holds the counter.
    return hasFlag(LOADED)
        && !hasFlag(BUSY)
        && !hasFlag(INSERTING)
        && !hasFlag(COMMITING)
        && !isBigIndex()
        && (0 == readingCounter.get());
  }

  /**
   * Returns true if the index is loaded.
   *
   * @return true if loaded.
   */
  public boolean isLoaded() {
    return hasFlag(LOADED);
  }

  /**
   * Returns true if the index is in error.
   *
   * @return true if the index is in error.
   */
  public boolean isOnError() {
    return hasFlag(ON_ERROR);
  }

  /**
   * Unloads the index.
   *
   * @return the size in bytes freed.
   */
  public synchronized long unload() {
    if (!canUnload()) {
      return 0;
    }

    // A temporary table is turned into a persisted temporary one and saved before unloading. If
    // that save fails, nothing is unloaded and 0 is returned.
    if (vtable.isTemporaryTable()) {
      vtable.setFlag(TEMPORARY, false);
      vtable.setFlag(TEMPORARY_PERSIST, true);
      try {
        vtable.save();
      } catch (IOException ex) {
        return 0;
      }
    }
    LOGGER.info("Unloading index : " + this + " from table " + vtable.getFullName());
    EventInfo evt = EventList.addAndStart(new EventInfo(EventType.HYPER_INDEX_UNLOADED));
    if (evt != null) {
      evt.setComment(getFullName());
    }
    long size = 0;
    try {
      for (Index index : indexes) {
        size += index.unload();
      }
      LOGGER.info("Unloaded index : " + this + " from table " + vtable.getFullName() + " and free "
          + FileUtils.byteCountToDisplaySize(size));
    } finally {
      // This runs even if a partition fails to unload, so the table is always marked as not loaded
      // afterwards.
      vtable.getMemory().unload(this);
      setFlag(LOADED, false);
      cache.clear();
      if (evt != null) {
        evt.stop();
      }
    }
    return size;
  }

  /**
   * Swap index data from memory to persistent storage.
   */
  public synchronized void swap() {
    if (!isLoaded()) {
      return;
    }
    for (Index index : indexes) {
      index.swapData(false, false);
    }
  }

  /**
   * Swap index data for a specific partition from memory to persistent storage.
   *
   * @param partition - the absolute partition number.
   */
  public synchronized void swap(int partition) {
    if (!isLoaded()) {
      return;
    }
    for (Index index : indexes) {
      if (index.getPartition() == partition) {
        index.swapData(false, false);
      }
    }
  }

  /**
   * Swap all indexes except the specified partition.
   *
   * @param partition - the absolute partition number.
   */
  public synchronized void swapAllExcept(int partition) {
    if (!canUnload()) {
      return;
    }
    for (Index index : indexes) {
      if (index.getPartition() != partition) {
        index.swapData(false, false);
      }
    }
  }

  /**
   * returns the lastAccess.
   *
   * @return the lastAccess.
   */
  public synchronized long getLastAccess() {
    return lastAccess;
  }

  /**
   * Represents the last successful insertion time.
   *
   * @see System#currentTimeMillis()
   */
  public void markAsWritten() {
    lastWriteOperation = now();
  }

  private long now() {
    return System.currentTimeMillis();
  }

  /**
   * returns the index's dimension expression source.
   *
   * @return the index's dimension expression source.
   */
  public String getDimsSource() {
    StringBuilder sb = new StringBuilder(32);
    for (Field field : dimFields) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      if (field.isExpression()) {
        sb.append(field.calcSource);
      } else {
        sb.append(field.getFullName(vtable.getName()));
      }
    }
    return sb.toString();
  }

  public List<String> getDimsList() {
    List<String> dims = new ArrayList<>();
    for (Field field : dimFields) {
      if (field.isExpression()) {
        dims.add(field.calcSource);
      } else {
        dims.add(field.getFullName(vtable.getName()));
      }
    }
    return dims;
  }

  /**
   * Returns the values of the index with the formatting.
   *
   * @param isMain if the index is a main index.
   * @return the values of the index in the form "all(field1), all(field2),..."
   */
  public String getValsSource(boolean isMain) {
    if (!needStore) {
      return "";
    }
    StringBuilder sb = new StringBuilder(32);

    for (Field field : fields) {
      // For a main index, only expressions and aggregate fields are listed; plain stored columns
      // are left out.
      boolean omit = isMain && !field.isExpression() && !field.isAggregateField();
      if (!omit && explicitFieldsWithoutAggregates.contains(field.getName())) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append("all(").append(field.getFullName(vtable.getName())).append(')');
      }
    }

    return sb.toString();
  }

  /**
   * Returns the values of the index as a list.
   *
   * @return the values of the index.
   */
  public List<String> getValsList() {
    List<String> vals = new ArrayList<>();
    if (!needStore) {
      return vals;
    }
    for (Field field : fields) {
      if (explicitFieldsWithoutAggregates.contains(field.getName())) {
        vals.add("ALL(" + field.getFullName(vtable.getName()) + ")");
      }
    }
    return vals;
  }

  private String getAggregateSource(Parser parser, String aggregate) {
    try {
      aggregate = parser.parseExpression(aggregate, vtable).getSource(vtable.getName(), false, true);
    } catch (StandardException e) {
      LOGGER.warn("Can't parse aggregate source " + aggregate + " for table " + vtable.getFullName() + " in index "
          + name);
    }
    return aggregate;
  }

  public String getAggregateSource(int position) {
    return aggSources[position];
  }

  /**
   * Returns the sources of the index aggregates.
   *
   * @return the sources of the index aggregates (separated by a ,).
   */
  public String getAggsSource() {
    StringBuilder sb = new StringBuilder(32);
    // Position 0 of aggSources is left out of the text, here as in getAggsList and
    // getAggregatesRepresentations.
    for (int n = 1; n < aggSources.length; n++) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(aggSources[n]);
    }
    return sb.toString();
  }

  /**
   * Returns the sources of the index aggregates as a list.
   *
   * @return the sources of the index aggregates.
   */
  public List<String> getAggsList() {
    List<String> aggs = new ArrayList<>();
    for (int n = 1; n < aggSources.length; n++) {
      aggs.add(aggSources[n]);
    }
    return aggs;
  }

  /**
   * Returns the sources of the index prejoins.
   *
   * @return the sources of the index prejoins (separated by a ,)
   */
  public String getPrejoinSource() {
    if (joins != null && !joins.isEmpty()) {
      StringBuilder sb = new StringBuilder(32);

      for (int i = 0; i < joins.size(); i++) {
        if (i > 0) {
          sb.append(",");
        }

        sb.append(joins.get(i).getSql());
      }

      return sb.toString();
    } else {
      return "";
    }
  }

  /**
   * Returns the sources of the index prejoins as a list.
   *
   * @return the sources of the index prejoins.
   */
  public List<String> getPrejoinList() {
    List<String> prejoins = new ArrayList<>();
    if (joins != null && !joins.isEmpty()) {

      for (int i = 0; i < joins.size(); i++) {
        prejoins.add(joins.get(i).getSql());
      }

      return prejoins;
    } else {
      return prejoins;
    }
  }

  /**
   * returns the number of fields.
   *
   * @return the number of fields
   */
  public int getFieldCount() {
    return hfields.size();
  }

  /**
   * Adds a f field to this index.
   *
   * @param f the field to add.
   */
  private void addField(final Field f) {
    // Fields of other tables are keyed by lower-cased full name and also, when aliased, by
    // original name. Fields of this table are keyed by plain name and bound to this vtable.
    if (f.getTableName() != null && !f.getTableName().equals(vtable.getName())) {
      hfields.put(f.getFullName().toLowerCase(), f);
      if (f instanceof AliasField && (((AliasField) f).getAlias() != null)) {
        aliasedFields.put(((AliasField) f).getFullOriginalName().toLowerCase(), f);
      }
    } else {
      f.setTable(vtable);
      hfields.put(f.name.toLowerCase(), f);
    }
  }

  /**
   * Retrieve a field by it's name.
   *
   * @param name the name of the field.
   * @return the field.
   * @deprecated prefer {@link #getField(Field)} or {@link #getField(RefTree)} as they handle the table.
   */
  @Deprecated
  public Field getField(String name) {
    return hfields.get(name.toLowerCase());
  }

  /**
   * Returns the field with the given name.
   *
   * @param name the field name.
   * @return the field.
   */
  public Field getFieldbyName(final String name) {
    return hfields.get(name.toLowerCase());
  }

  /**
   * Retrieve a field by it's representation.
   *
   * @param f the field to get.
   * @return the aliased field being searched.
   */
  public Field getField(Field f) {
    // Fields from other tables are looked up in turn by alias path, full name, full name rebuilt
    // with the join's alias, and finally by name in aliasedFields. A match found only through
    // aliasedFields is dropped when two or more fields share its plain name. Fields of this table
    // are found by lower-cased plain name.
    if (f.getTableName() != null && !f.getTableName().equals(vtable.getName())) {

      AliasField afi = SafeCast.as(AliasField.class, f);
      if (afi != null) {
        Field ff = hfields.get(afi.getFullPath().toLowerCase());
        if (ff != null) {
          return ff;
        }
      }

      Field ff = hfields.get(f.getFullName().toLowerCase());
      if (ff == null && afi != null && joins.size() > 0) {
        AliasField af = afi;
        // getJoinId is the position set by initJoins; a negative id means no join.
        Join j = f.getJoinId() >= 0 ? joins.get(f.getJoinId()) : null;

        if (j != null) {

          String alias = (j.getAlias() != null) ? j.getAlias().getAlias() : null;
          if (alias != null) {
            TableAlias ta = new TableAlias(afi.getVTable(), alias);
            af = AliasField.createFrom(afi, ta);
          }
        }
        ff = hfields.get(af.getFullName().toLowerCase());
        if (ff == null) {
          ff = aliasedFields.get(f.getFullName().toLowerCase());
        }
      }
      if (ff == null) {
        ff = aliasedFields.get(f.getFullName().toLowerCase());
        if (ff != null) {
          Field aff = hfields.get(ff.getFullName().toLowerCase());
          if (aff == null) {
            String name = ff.getName();
            long count = hfields.values().stream().filter(fi -> fi.getName().equals(name)).count();
            if (count > 1) {
              ff = null;
            }
          } else {
            ff = aff;
          }
        }
      }
      return ff;
    } else {
      return hfields.get(f.getName().toLowerCase());
    }

  }

  /**
   * Returns the field equivalent to the given RefTree, in the case of lookup of Val fields, this
   * method will probe explicitFieldsWithoutAggregates to find out if it is legitimate to look this
   * field up.
   *
   * @param rt the given RefTree
   * @return the field being searched.
   */
  public Field getExplicitField(RefTree rt) {
    Field f = rt.getField();
    String aliasName = rt.getTableAliasName();

    String fName = f.getName().toLowerCase();

    boolean inDifferentTable = (f.getTableName() != null) && !f.getTableName().equals(vtable.getName());
    boolean checkAlias = false;
    if (inDifferentTable) {
      if (aliasName != null) {
        fName = aliasName + '.' + f.getName();
        fName = fName.toLowerCase();
        checkAlias = true;
      } else {
        fName = f.getFullName().toLowerCase();
      }
    }

    Field res = hfields.get(fName);

    if (res == null && checkAlias) {
      res = hfields.get(f.getFullName().toLowerCase());
    }

    if (res == null) {
      res = aliasedFields.get(f.getFullName().toLowerCase());
    }

    // Value fields resolve only when explicitly listed. Dimensions and aggregate fields are
    // returned as found.
    if (res != null && res.isVal) {
      return explicitFieldsWithoutAggregates.contains(fName) ? res : null;
    }

    return res;

  }

  /**
   * Retrieve a field by it's representation.
   *
   * @param f the field to get.
   * @return the aliased field being searched.
   */
  public Field getField(RefTree f) {
    Field fi = null;
    // The alias-qualified form is tried first; without a match, the field is looked up without the
    // alias.
    if (f.getTableAliasName() != null) {
      fi = getField(AliasField.createFrom(f.getField(), f.getTableAlias()));
    }
    if (fi == null) {
      fi = getField(f.getField());
    }
    return fi;
  }

  /**
   * Retrieve a field by it's name.
   *
   * @param f the field to get.
   * @return the field being searched.
   */
  public Field getFieldNoCheck(final RefTree f) {
    return hfields.get(f.getField().getName().toLowerCase());
  }

  /**
   * Get all the fields declared in the index
   *
   * @return a list of fieds from the index
   */
  public Collection<Field> getFields() {
    return hfields.values();
  }

  /**
   * Get all the explicit fields (i.e fields that can be displayed) found in the index/
   *
   * @return a list of fields representing the explict field list.
   */
  public Collection<Field> getExplicitFields() {
    List<Field> list = new ArrayList<>();

    for (Field field : dimFields) {
      list.add(field);
    }

    for (String s : explicitFieldsWithoutAggregates) {
      list.add(hfields.get(s));
    }

    return list;
  }

  private String getQualifiedName(final Field f) {
    String tableName = f.getTableName();
    if (isEmpty(tableName) || tableName.equals(vtable.getName())) {
      return '`' + f.getName() + '`';
    } else {
      return f.getFullQuotedName();
    }

  }

  /**
   * Get a list of Strings representing the definition of the content of the Index as required in it's DDL.
   *
   * @return A list of all the Index fields.
   */
  public List<String> getFieldRepresentations() {
    List<String> list = new ArrayList<>();
    list.addAll(getDimFieldRepresentations());

    if (needStore) {
      list.addAll(getValuesRepresentations());
    }

    list.addAll(getAggregatesRepresentations());

    return list;
  }

  /**
   * Get a list of all the dimensions present in the table as a list strings.
   *
   * @return A list of all the Dimensions found in the Index.
   */
  public List<String> getDimFieldRepresentations() {
    List<String> list = new ArrayList<>();

    for (Field field : dimFields) {
      if (!field.isJoinKey()) {
        String fname = field.isExpression() ? field.calcTree.getSource(vtable.getName(), true, true)
            : getQualifiedName(field);
        list.add(fname);
      }
    }

    return list;
  }

  /**
   * Get a list of all the values present in the table as a list strings.
   *
   * @return A list of all the Values found in the Index.
   */
  public List<String> getValuesRepresentations() {
    List<String> list = new ArrayList<>();

    if (needStore) {
      for (Field field : fields) {
        if (!field.isJoinKey() && explicitFieldsWithoutAggregates.contains(field.getFullName(vtable.getName()))) {
          list.add("all(" + getQualifiedName(field) + ')');
        }
      }
    }

    return list;
  }

  /**
   * Get a list of all the aggregates present in the table as a list strings.
   *
   * @return A list of all the Aggregates found in the Index.
   */
  public List<String> getAggregatesRepresentations() {
    List<String> list = new ArrayList<>();
    Parser parser = new Parser(vtable);
    for (int n = 1; n < aggSources.length; n++) {
      list.add(getAggregateSource(parser, aggSources[n]));
    }
    return list;
  }

  /**
   * defines the index as an SQL command.
   *
   * @param sb the string builder to use.
   */
  public void getSource(final StringBuilder sb) {
    ensureJoinBuilded();
    // MAIN is written when the vtable holds all main fields and is not a dimension table.
    boolean isMain = vtable.hasAllMainFields(this) && !vtable.isDimensionTable();
    if (isMain) {
      sb.append("MAIN ");
    }
    sb.append("INDEX ").append(name).append(" (");
    String dims = getDimsSource();
    sb.append(dims);

    String vals = getValsSource(isMain);
    if (dims.length() > 0 && vals.length() > 0) {
      sb.append(", ");
    }
    sb.append(vals);

    String aggs = getAggsSource();
    if ((dims.length() > 0 || vals.length() > 0) && aggs.length() > 0) {
      sb.append(", ");
    }
    sb.append(aggs);
    sb.append(')');

    for (Join j : joins) {
      sb.append(j.getSql());
    }
  }

  public Set<String> getExplicitFieldsWithoutAggregates() {
    return explicitFieldsWithoutAggregates;
  }

  public boolean isExplicitField(Field f) {
    return explicitFieldsWithoutAggregates.contains(f.getName());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (o == null || getClass() != o.getClass()) {
      return false;
    } else {
      Table table = (Table) o;
      return Objects.equals(vtable, table.vtable) && Objects.equals(name, table.name);
    }
  }

  /**
   * Sorted copies are compared, so field and aggregate order do not matter, and Field must be
   * Comparable for the sort. Join counts must be equal, and each join must match one in the other
   * table, ignoring aliases.
   */
  public boolean deepEquals(Table table) {
    if (dimFields.length != table.dimFields.length
        || !Objects.deepEquals(copyAndSort(dimFields), copyAndSort(table.dimFields))) {
      return false;
    }
    if (valFields.length != table.valFields.length
        || (valFields.length > 0 && !Objects.deepEquals(copyAndSort(valFields), copyAndSort(table.valFields)))) {
      return false;
    }
    if (!Objects.deepEquals(copyAndSort(aggSources), copyAndSort(table.aggSources))) {
      return false;
    }
    if (joins.size() != table.joins.size()) {
      return false;
    }

    for (GenericJoin from : joins) {
      boolean anyMatch = table.joins.stream().noneMatch(currentJoin -> currentJoin.equalsWithoutAlias(from));
      if (anyMatch) {
        return false;
      }
    }

    return true;
  }

  private <T> T[] copyAndSort(T[] arr) {
    T[] clone = ArrayUtils.clone(arr);
    Arrays.sort(clone);
    return clone;
  }

  @Override
  public int hashCode() {
    return Objects.hash(vtable, name);
  }

  @Override
  public String toString() {
    return "index[" + name + ']';
  }

  /**
   * Visits all the indexes of this table to calculate the total amount of data used by their buckets.
   *
   * @return the total bucket size.
   */
  public long getBucketTotalSize() {
    Index[] localIndexes = indexes;
    if (localIndexes == null) {
      return 0;
    }
    long result = 0;
    for (Index index : localIndexes) {
      result += index.getBucketSize();
    }
    return result;
  }

  /**
   * Only for tests: {@link io.lornelix.Index} needs a parent {@link VTable}, the fully qualified name of the table
   * is the same as the index's name.
   *
   * @param name the name of the index.
   * @return a new empty index.
   */
  @VisibleForTesting
  public static Table newForTests(final String name) {
    return new Table(new VTable(name), name);
  }

  /**
   * Extract val fields but removing all the dimensions.
   *
   * @param fields the all fields.
   * @return the extracted val fields.
   */
  private Set<String> extractValField(final Field[] fields) {
    HashSet<String> result = new HashSet<>();
    for (Field fi : fields) {
      if (!fi.isDim && !fi.isExpression() && !fi.isJoinKey()) {
        result.add(fi.getFullName(vtable.getName()));
      }
    }
    return result;
  }

  /**
   * Returns the dictionary names to use.
   *
   * @return the dictionary names.
   */
  public Set<String> getDictionariesName() {
    Set<String> result = new HashSet<>();
    for (Field field : dimFields) {
      result.add(field.getName());
    }

    for (int i = 0; i < aggDicoNames.length; i++) {
      if ((aggDicoNames[i] != null)) {
        result.add(aggDicoNames[i].getIdentifier());
      }
    }
    return result;
  }

  public boolean canContinue(Operation operation) {
    if (!hasFlag(LOADED)) {
      return vtable.canContinue(operation);
    } else {
      return true;
    }
  }

  /**
   * Check if the current index has a pooled str aggregation (string, date and timestamp MIN or MAX).
   *
   * @return true if they has a MIN or MAX on a String even in a group by or else.
   */
  private boolean hasPooledStrAggregateOps() {
    // Only the first aggregate typed STRING, DATE or TIMESTAMP decides the answer, because the
    // loop returns there and later aggregates are not examined. Algorithms 2 and 3 are the ones
    // counted as MIN or MAX here. A TIMESTAMP aggregate on a field with SECOND or MILLISECOND
    // precision does not use the pool.
    for (int i = 0; i < aggTypes.length; i++) {
      if ((aggTypes[i] == STRING) || (aggTypes[i] == DATE) || (aggTypes[i] == TIMESTAMP)) {
        boolean minOrMax = (aggOps[i].getAlgorithm() == 3) || (aggOps[i].getAlgorithm() == 2);

        if (aggTypes[i] == TIMESTAMP) {
          return minOrMax && !isFieldTimestampWithHighPrecision(aggOps[i].getField());
        } else {
          return minOrMax;
        }
      }
    }
    return false;
  }

  /**
   * Synchronized as only update the strAggregatesPool instance, the whole structure is thread safe.
   */
  protected synchronized void initStrAggregatePool() {
    // Tables rejected by the check above keep no pool. Otherwise the vtable's pool is shared when
    // it exists; if not, a fresh pool is made.
    if (!hasPooledStrAggregateOps()) {
      return;
    }

    SizedConcurrentMap<Str, PooledByteArray> strAggregatePoolFromVTable = vtable.getStrAggregatePool();

    if (strAggregatePoolFromVTable != null) {
      strAggregatesPool = strAggregatePoolFromVTable;
    } else {
      resetStrAggregatePool();
    }
  }

  /**
   * Synchronized as only update the strAggregatesPool instance, the whole structure is thread safe.
   */
  protected synchronized void resetStrAggregatePool() {
    // This is skipped for tables in error. Otherwise a new pool bounded by
    // TABLE_STR_AGGREGATE_POOL_MAX_SIZE replaces the old one, and every partition drops the memory
    // it held for these aggregates.
    if (hasFlag(ON_ERROR)) {
      return;
    }
    if (!hasPooledStrAggregateOps()) {
      return;
    }
    strAggregatesPool = new SizedConcurrentMap<>(ConfOtherOptions.TABLE_STR_AGGREGATE_POOL_MAX_SIZE.getInt());
    Queries.submitOnAllCores(new UserExecutor() {
      @Override
      public void userExecute(int iCore) throws IOException {
        for (int i = iCore; i < indexes.length; i += NB_CORES) {
          indexes[i].resetMemoryForStrAggregate();
        }
      }
    }).waitExecute();
  }

  /**
   * Add a string as MAX/MIN value for string type aggregation. The returned pooled byte array is reentrant used by
   * several indexes, so to protect against any modification made to this instance, a lock should be used.
   *
   * @param value the value to use.
   * @param clone if the returned pooled byte array should return a new instance if it is not found in the pool.
   * @param field the max or min aggregate field.
   * @return the pooled byte array.
   */
  protected PooledByteArray addStrAggregate(final Str value, Field field, boolean clone) {
    // Without a pool, or for high-precision timestamps, each call gets its own array and nothing
    // is shared.
    if (strAggregatesPool == null || isFieldTimestampWithHighPrecision(field)) {
      return new PooledByteArray(value.getBytes(), value.length(), clone);
    }
    // get and then putIfAbsent means that when two threads add the same value at once, the
    // instance stored first wins and both callers receive it. Equal values therefore share one
    // PooledByteArray.
    PooledByteArray result = strAggregatesPool.get(value);
    if (result == null) {
      result = new PooledByteArray(value.getBytes(), value.length(), clone);
      PooledByteArray tmp = strAggregatesPool.putIfAbsent(value, result);
      if (tmp != null) {
        result = tmp;
      }
    }
    return result;
  }

  /**
   * Give the precision of a timestamp
   * @param field contains information about the precision.
   * @return true if the timestamp precision is equal to MILLISECOND or SECOND.
   *
   */
  private static boolean isFieldTimestampWithHighPrecision(Field field) {
    // A null field counts as high precision, so a caller with no field always bypasses the shared
    // pool. Otherwise only TIMESTAMP fields at SECOND or MILLISECOND precision qualify.
    return field == null || (field.type == TIMESTAMP && (field.getTimestampPrecision() == MILLISECOND
        || field.getTimestampPrecision() == SECOND));
  }

  @Override
  public void setFailureReason(FailureReason reason) {
    this.failureReason = reason;
  }

  @Override
  public boolean hasFailureReason() {
    return failureReason != null;
  }

  @Override
  public FailureReason getFailureReason() {
    return failureReason;
  }

  public boolean hasOneFilePerColumn() {
    return oneFilePerColumn;
  }

  /**
   * Indicates if the index will be swapped to disk, if yes, commits will be performed one by one.
   * @return the boolean.
   */
  public boolean isBigIndex() {
    return this.isBigIndex;
  }

  public boolean hasSwappedIndex() {
    return Arrays.stream(indexes).anyMatch(Index::isSwapped);
  }

  private void clearInsertDataStore() {
    for (Index index : indexes) {
      index.clearInsertDataStore();
    }
    insertDataStoreInitialized = false;
  }

  private Tree parseFieldCalcSource(final Field field) throws StandardException {
    VTable calcSourceVTable = vtable.getName().equals(field.getTableName()) ? vtable
        : Schemas.getVTable(field.getSchemaName(), field.getTableName());
    return new Parser(vtable).parseExpression(field.calcSource, calcSourceVTable);
  }

  public static class CountDistinctAggregate {
    public static final String CD_NAME_PREFIX = "idxma#distinct_";
    private final String source;
    private final String identifier;
    private String oldName;
    private final Type type;

    public CountDistinctAggregate(String source, String identifier, Type t) {
      super();
      this.source = source;
      this.identifier = identifier;
      this.type = t;
    }

    public Type getType() {
      return type;
    }

    public String getSource() {
      return source;
    }

    public String getRealIdentifier() {
      return identifier;
    }

    /**
     * Dictionaries are named by the old name when one is set, while the metadata always stores the
     * real identifier.
     */
    public String getIdentifier() {
      return oldName != null ? oldName : identifier;
    }

    public void setOldName(String oldName) {
      this.oldName = oldName;
    }

    /**
     * The int is widened to long before formatting, so negative codes give 16 hex digits: -1
     * becomes "ffffffffffffffff", while 26 becomes "1a".
     */
    public static String generateIdentifier(int hasCode) {
      return CD_NAME_PREFIX + Long.toHexString(hasCode);
    }

  }

}
