/*
 * Holds one parsed SQL statement and everything later stages read from it: the operation kind, the
 * source table, the select expressions with their names and types, where, group by, having,
 * aggregates, joins, order, limit, and the parameters of non-query commands. The static create
 * overloads build a Parser, run it under the schema read lock and return its SQL, passed through
 * SQLRewrite when that option is on and the rewrite is valid. Subqueries form a tree: each
 * instance gets a unique id and records its parent, the root holds the list of all subqueries, and
 * each parent tracks which child ids are registered and which have reported completion.
 * createSchema must run after the select arrays and the group-by mask are filled, because it
 * derives the result column names and types from them.
 */
package io.lornelix.tree;

import com.foundationdb.sql.StandardException;
import com.google.common.collect.Sets;

import io.lornelix.Field;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.View;
import io.lornelix.admin.HiveAuthProvider;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.server.ExportParameters;
import io.lornelix.server.ImportParameters;
import io.lornelix.server.operation.synchronize.SynchronizeParameters;

import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang.ArrayUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SQL {
    private static final Logger LOGGER = LogManager.getLogger(SQL.class);
    /**
     * Shared by every instance in the process; incrementAndGet is atomic, so queries built on
     * different threads never share an id, and the first SQL created gets 2, not 1.
     */
    private static final AtomicLong SQL_IDENTIFIERS = new AtomicLong(1);

    public static enum OperationModifier {
        NONE,FORCE;
    }

    public static enum Type {
        LONG, DOUBLE, STRING;
    }

    public static enum Operation {
        SELECT, UNION, CREATE, LOAD, INSERT, DELETE, DROP, TRUNCATE, SHOW,
        SHOW_MEMORY,
        SHOW_TABLECOUNT, COMMIT, ROLLBACK, PAUSE, DESCRIBE, ALTER_DDL, ADD_INDEX, DROP_INDEX, SYNCHRONIZE, REBALANCE,
        SEND_PARTITION, SAVE_PARTITIONS, NONE, SET, CREATE_SCHEMA, DROP_SCHEMA, USE, SHOW_DICTIONARIES, EXPORT,
        IMPORT, CREATE_VIEW, DROP_VIEW, UPDATE_LICENSE, UNLOAD, CREATE_USER, DROP_USER,  APPLY_TOPOLOGY,
        TABLE_INTEGRITY_CHECK, COMPACT, WAIT_INIT, SHOW_CONFIG, DROP_ANALYTICS
    }

    /**
     * Holds one ORDER BY key; its public fields are filled from outside this class.
     */
    public static class Order implements Cloneable {
        public boolean isAsc;
        public boolean nullFirst;
        public Type    type;
        public boolean isDim;
        public int     id;
        public int     isel;
        public String  asName;

        public int getId() {
            return id;
        }

        /**
         * Order implements Cloneable, so super.clone() makes a shallow field copy and the null
         * branch is not reached in practice.
         */
        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }


    /**
     * Pairs a group-by column name with its position in the select list.
     */
    public static class GroupByIndex {
        private final String name;
        private final int selectIndex;

        public GroupByIndex(String name, int selectIndex) {
            this.name = name;
            this.selectIndex = selectIndex;
        }

        public String name() {
            return name;
        }

        public int selectIndex() {
            return selectIndex;
        }
    }


    /**
     * One STRING column named "result"; it stays the result schema until createSchema or
     * setResultSchema replaces it.
     */
    private static final String[][] DEFAULT_RESULT_SCHEMA = new String[][]{{"result", "STRING"}};
    private final long identifier; // ID for the SubQuery map
    private int subQueryIdentifier = 0; // For subqueries, index is used in having to modify the name of the calculated columns
    public Operation operation;
    public OperationModifier modifier = OperationModifier.NONE;

    private TableAlias fromAlias;

    // scan
    public VTable vtable;
    public Table table;
    private String schema;
    public int[] dimIds;
    public int[] nextDimIds;

    // Store
    public Results results;

    // SQLWhere
    public int[] columnIds;
    public Field.Type[] columnTypes;

    // Is this SQL a group by one (and therefore needs to group).
    public boolean isGroup = false;
    private boolean isDistinct = false;
    private final SQLWhere where = new SQLWhere();
    public int[] whereDimIds;

    // Select col
    public Tree[] select;
    private List<Integer> maskGroupByColumns;
    /**
     * Aggregate expressions in insertion order; addAggregate returns the position of each one,
     * which is then its lookup key in getAggregate.
     */
    private ArrayList<Tree> aggregate = new ArrayList<>();
    /**
     * Keyed by a short index given by the caller of addResultAggregate, not by the positions in
     * the aggregate list.
     */
    private Map<Short, AggregateOp> aggregateMap = new HashMap<>();
    private GroupBy group;

    public Type[] selectType;

    public Field.Type[] selectFieldType;
    public String[] selectName;
    public Boolean[] selectDim;
    /**
     * Each row is a {name, type} pair, one per visible result column.
     */
    private String[][] resultSchema = DEFAULT_RESULT_SCHEMA;
    private final SynchronizeParameters synchro = new SynchronizeParameters();
    private final LoadParameters load = new LoadParameters();

    private Statement delegatedStatementToKill;

    public boolean isLocal;
    public String error;
    private Level exceptionLevel = Level.INFO;
    private Exception exception = null;

    public String showOp;
    public String showOpLike;
    public String showUser;
    public int pause;
    public boolean isAll = false;
    public Join[] joins;
    // SQL parsed with new joins
    public List<Join> parsedJoins;
    // SQL subqueries
    private List<SQL> allSubQueries = new ArrayList<>();
    /**
     * Ids of child queries registered on this one; a child adds its own id to subFinished when it
     * reports completion, so the two sets together measure subquery progress.
     */
    private final Set<Long> subQueries = new HashSet<>();
    private final Set<Long> subFinished = new HashSet<>();
    // Subqueries may have a table for post processing
    private Table subTable;

    public SQL[] dels;

    // ORDER BY
    public Order[] orders;
    public int limit = -1;

    // INSERT
    private Table tableInsert;
    public String nameInsert;
    public int[] dimIdsInsert;
    public int[] columnIdsInsert;

    // GROUP BY
    public Tree[] groupBy;
    private GroupByIndex[] groups;
    private Tree having;

    public Map<String, AggregateOp> aggSource = new HashMap<>();
    public Map<String, AggregateOp> aggMultiSource = new HashMap<>();

    private boolean isSubJoin = false;
    private boolean isSelectFactJoin = false;
    private List<Tree> whereWithoutJoins; // Old syntax

    // SQL attachment to parent
    private SQL parent;

    public boolean needStore;

    // Privileges
    public String user;

    private String statement;

    public boolean hasJoin = false;

    private Map.Entry<String, String> entryToSet;
    private boolean selectOnIndex = false;
    private LocalDateTime start;
    private String hiveSessionId;
    private boolean isSubQuery = false;
    private ExportParameters export;
    private ImportParameters importParameters;
    public View view;
    private HiveAuthProvider.User createUser;

    public SQL() {
        // Each SQL takes the next process-wide id, which the parent-child bookkeeping uses to tell
        // subqueries apart.
        this.identifier = SQL_IDENTIFIERS.incrementAndGet();
        this.start = LocalDateTime.now();
    }

    public SQL getParent() {
        return parent;
    }

    public void setParent(SQL parent) {
        this.parent = parent;
    }

    public int getSubQueryIndex() {
        return subQueryIdentifier;
    }

    public void setSubQueryIndex(int subQueryIdentifier) {
        this.subQueryIdentifier = subQueryIdentifier;
    }

    public GroupBy getGroup() {
        return group;
    }

    public void setGroup(GroupBy group) {
        this.group = group;
    }

    public String getShowOpLike() {
        return showOpLike;
    }

    public boolean isAll() {
        return isAll;
    }

    public boolean isHybrid() {
        return needStore;
    }

    public String getError() {
        return error;
    }

    public boolean hasHaving() {
        return having != null;
    }

    public Tree getHaving() {
        return having;
    }

    public void setHaving(Tree having) {
        this.having = having;
    }

    /**
     * A failure while cancelling is swallowed, and the reference is cleared in either case, so a
     * second call does nothing.
     */
    public void cancelDelegatedStatement() {
        if (delegatedStatementToKill != null) {
            try {
                // Cancel the execution.
                LOGGER.info("Cancelling delegated query.");
                delegatedStatementToKill.cancel();
            } catch (Exception ignored) {
            }
            // Clear the statement
            clearDelegatedStatementToKill();
        }
    }

    /* Methods to handle cancellation */
    public void setDelegatedStatementToKill(Statement delegatedStatementToKill) {
        this.delegatedStatementToKill = delegatedStatementToKill;
    }

    public void clearDelegatedStatementToKill() {
        this.setDelegatedStatementToKill(null);
    }

    public Stream<Tree> getAggregates() {
        return aggregate.stream();
    }

    public Tree[] getSelect() {
        return select;
    }

    public int getSelectLength() {
        return select.length;
    }

    public Tree getSelect(int index) {
        return select[index];
    }

    public Boolean[] getSelectDim() {
        return this.selectDim;
    }

    public Boolean getSelectDim(int index) {
        return this.selectDim[index];
    }

    public String[] getSelectName() {
        return this.selectName;
    }

    public Type[] getSelectType() {
        return this.selectType;
    }

    public Type getSelectType(int index) {
        return this.selectType[index];
    }

    public Field.Type[] getSelectFieldType() {
        return selectFieldType;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Returns the position of the newly added tree, so the first aggregate added gets 0, the
     * second 1, and so on.
     */
    public int addAggregate(Tree t) {
        this.aggregate.add(t);
        return this.aggregate.size() - 1;
    }

    public void addResultAggregate(short idx, AggregateOp t) {
        this.aggregateMap.put(idx, t);
    }

    public Tree getAggregate(int i) {
        return this.aggregate.get(i);
    }

    public AggregateOp getResultAggregate(short idx) {
        return this.aggregateMap.get(idx);
    }

    public Map<String, AggregateOp> getAggregateSource() {
        return aggSource;
    }

    public Map<String, AggregateOp> getAggregateMultiSource() {
        return aggMultiSource;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public boolean isDistinct() {
        return isDistinct;
    }

    public void setDistinct(boolean distinct) {
        this.isDistinct = distinct;
    }

    public List<Integer> getMaskGroupByColumns() {
        return this.maskGroupByColumns;
    }

    /**
     * Keeps select order and drops positions listed in the group-by mask; maskGroupByColumns must
     * be set first. Example: with three select trees and mask [1], trees 0 and 2 are returned.
     */
    public List<Tree> getSelectColumnWithoutMasked() {
        List<Tree> t = new ArrayList<>();
        for (int i = 0; i < this.select.length; i++) {
            if (!this.maskGroupByColumns.contains(i)) {
                t.add(this.select[i]);
            }
        }
        return t;
    }

    /**
     * Same filter as getSelectColumnWithoutMasked, but applied to the select types.
     */
    public List<Type> getSelectColumnTypeWithoutMasked() {
        List<Type> t = new ArrayList<>();
        for (int i = 0; i < this.selectType.length; i++) {
            if (!this.maskGroupByColumns.contains(i)) {
                t.add(this.selectType[i]);
            }
        }
        return t;
    }

    public void setMaskGroupByColumns(List<Integer> group) {
        this.maskGroupByColumns = group;
    }

    public void setSubs(List<SQL> subs) {
        this.allSubQueries = subs;
    }

    public Table getSubTable() {
        return subTable;
    }

    public void setSubTable(Table subTable) {
        this.subTable = subTable;
    }

    public void setEntryToSet(Map.Entry<String, String> entryToSet) {
        this.entryToSet = entryToSet;
    }

    public Map.Entry<String, String> getEntryToSet() {
        return entryToSet;
    }

    public List<SQL> getRootSubQueries() {
        return allSubQueries;
    }

    /**
     * Climbs the parent links to the top query and returns its list, so every node of a query tree
     * sees the same list of all subqueries.
     */
    public List<SQL> getAllRootSubQueries() {
        SQL root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return root.allSubQueries;
    }


    public SQL getRootSubQuery(int i) {
        return allSubQueries.get(i);
    }

    public int getRootSubQueriesCount() {
        return allSubQueries.size();
    }

    public long getIdentifier() {
        return this.identifier;
    }

    public void addSubQuery(long id) {
        subQueries.add(id);
    }

    public void removeSubQuery(long id) {
        subQueries.remove(id);
    }

    public boolean containSubQuery(long id) {
        return subQueries.contains(id);
    }

    /**
     * Takes the full list from the root and keeps only the subqueries whose ids were registered on
     * this query through addSubQuery.
     */
    public List<SQL> getMySubQueries() {
        return getAllRootSubQueries()
                .stream()
                .filter(s -> subQueries.contains(s.getIdentifier()))
                .collect(Collectors.toList());
    }

    public long getSubQueryCount() {
        return subQueries.size();
    }

    public Collection<Long> getSubQueries() {
        return subQueries;
    }

    public long getSubQueryFinishedCount() {
        return subFinished.size();
    }

    /**
     * Complete when every registered child has reported; with no children both sizes are 0, so it
     * is true at once.
     */
    public boolean subQueriesCompleted() {
        synchronized (subFinished) {
            return subQueries.size() == subFinished.size();
        }
    }

    /**
     * Called on the child: adds its id to the parent's finished set. subFinished is a set, so
     * reporting twice does not count twice, and ids the parent never registered are logged and
     * ignored so they can't make the sizes match too early.
     */
    public void subQueryFinished() {
        // No parent, nothing to report.
        if (parent == null) return;

        // Not registered as a subquery of the parent.
        if (!parent.subQueries.contains(identifier)) {
            LOGGER.warn("SubQueryFinished, '" + identifier + "' is not a subquery of '" + parent.identifier);
            return;
        }

        // Register end in the parent.
        synchronized (parent.subFinished) {
            parent.subFinished.add(identifier);
        }
    }

    /**
     * Prefers the joins from the newer parsing when there are any, and falls back to the joins
     * array otherwise; parsedJoins must be non-null here. A fresh list is returned each time, so
     * callers may change it without touching this SQL.
     */
    public List<GenericJoin> getParsedJoins() {
        List<GenericJoin> parsed = new ArrayList<>();
        if (!parsedJoins.isEmpty()) {
            parsed.addAll(parsedJoins);
            return parsed;
        }
        if (joins != null) {
            parsed.addAll(Arrays.asList(joins));
        }
        return parsed;
    }

    public Join[] getJoins() {
        return joins;
    }

    public Tree[] getGroupBy() {
        return groupBy;
    }

    public boolean hasOrderBy() {
        return orders != null;
    }

    public Order[] getOrders() {
        return orders;
    }

    public SQL[] getDeletes() {
        return dels;
    }


    public GroupByIndex[] getGroups() {
        return groups;
    }

    public void setGroups(GroupByIndex[] groups) {
        this.groups = groups;
    }

    /**
     * Original statement.
     */
    public String getStatement() {
        return statement;
    }

    public void setStatement(String statement) {
        this.statement = statement;
    }

    public void setCreateUser(HiveAuthProvider.User createUser) {
        this.createUser = createUser;
    }

    public HiveAuthProvider.User getCreateUser() {
        return createUser;
    }

    public ImportParameters getImport() {
        return importParameters;
    }

    public void setImportParameters(ImportParameters importParameters) {
        this.importParameters = importParameters;
    }

    public TableAlias getFromAlias() {
        return fromAlias;
    }

    public void setFromAlias(TableAlias alias) {
        this.fromAlias = alias;
    }

    public Table getTableToInsert() {
        return tableInsert;
    }

    public void setTableInsert(Table tableInsert) {
        this.tableInsert = tableInsert;
    }

    public String getNameInsert() {
        return nameInsert;
    }

    public void setVTable(VTable vtable) {
        this.vtable = vtable;
    }

    public VTable getVTable() {
        return vtable;
    }

    public View getView() {
        return view;
    }

    /**
     * Resolves the table the query really reads: a View gives its wrapped table, a union or dummy
     * table is returned as is, and a subquery chain is followed inward until a non-subquery table
     * is reached. The walk stops early at a union, or when it comes back to the starting table, so
     * a chain that points back to itself ends the loop.
     */
    public VTable getRealVTable() {
        VTable localTable = this.vtable;
        if (this.vtable instanceof View) {
            return ((View) this.vtable).getVTable();
        }
        if (localTable.isUnion() || localTable.isDummy()) {
            return localTable;
        }
        while (localTable.isSubQuery()) {
            localTable = localTable.getSubQueryTable();
            if (localTable.isUnion() || localTable.equals(this.vtable)) {
                return localTable;
            }
        }
        return localTable;
    }

    /**
     * Return an associated index array by level in the query.
     * An empty string means we have no index chosen for this particular level.
     */
    public Collection<String> getChosenIndexes() {
        // The highest subquery index sets the array size; with no subqueries orElse(0) gives one
        // slot, for this query's own table only.
        final int max = getRootSubQueries().stream().mapToInt(q -> q.getSubQueryIndex()).max().orElse(0);
        String[] indexes = new String[max + 1];
        Arrays.fill(indexes, "");

        indexes[0] = table.getName();
        // Each subquery writes its table name into the slot of its index, so levels without a
        // subquery keep "". Example: subqueries at indexes 1 and 3 give [main, sub1, "", sub3]. If
        // two subqueries share an index, the later one in the list wins.
        for (SQL subQuery : getRootSubQueries()) {
            indexes[subQuery.getSubQueryIndex()] = subQuery.getTable().getName();
        }
        return Arrays.asList(indexes);
    }

    public Table getTable() {
        return table;
    }

    /**
     * Delegation is needed when the table is external and no local Table has been resolved for it.
     */
    public boolean needDelegation() {
        return this.vtable.isExternal() && this.table == null;
    }

    public String getUser() {
        return user;
    }

    public SynchronizeParameters getSynchro() {
        return synchro;
    }

    public SQLWhere getWhere() {
        return where;
    }

    public boolean isSelectFactJoin() {
        return isSelectFactJoin;
    }

    public void setSelectFactJoin(boolean isSelectFactJoin) {
        this.isSelectFactJoin = isSelectFactJoin;
    }

    public boolean isSubJoin() {
        return isSubJoin;
    }

    public void setSubJoin(boolean isSubJoin) {
        this.isSubJoin = isSubJoin;
    }

    /**
     * The old join syntax is signalled by the list existing at all, even while it is empty, which
     * setOldJoinSyntax creates.
     */
    public boolean isOldJoinSyntax() {
        return whereWithoutJoins != null;
    }

    public boolean hasJoin() {
        return hasJoin;
    }

    public List<Tree> getWhereWithoutJoinClauses() {
        return whereWithoutJoins;
    }

    public void setOldJoinSyntax() {
        whereWithoutJoins = new ArrayList<>();
    }

    public ExportParameters getExport() {
        return export;
    }

    public void setExport(ExportParameters export) {
        this.export = export;
    }

    public Level getExceptionLevel() {
        return exceptionLevel;
    }

    public void setExceptionLevel(Level level) {
        this.exceptionLevel = level;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public LoadParameters getLoadParameters() {
        return this.load;
    }

    public boolean isSubQuery() {
        return this.isSubQuery;
    }

    public void setSubQuery(boolean isSubQuery) {
        this.isSubQuery = isSubQuery;
    }

    public String getSchema() {
        return this.schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public boolean isSelectOnIndex() {
        return selectOnIndex;
    }

    public void setSelectOnIndex(boolean selectOnIndex) {
        this.selectOnIndex = selectOnIndex;
    }

    public String getHiveSessionId() {
        return hiveSessionId;
    }

    public void setHiveSessionId(String hiveSessionId) {
        this.hiveSessionId = hiveSessionId;
    }

    public LocalDateTime getStart() {
        return start;
    }

    public boolean isCompose() {
        return this.operation == Operation.UNION;
    }

    public boolean isBeingComposed() {
        return this.parent != null && this.parent.isCompose();
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public OperationModifier getModifier() {
        return modifier;
    }

    public void setModifier(OperationModifier modifier) {
        this.modifier = modifier;
    }

    public String[][] getResultSchema() {
        return resultSchema;
    }

    public void setResultSchema(String[][] resultSchema) {
        this.resultSchema = resultSchema;
    }

    /**
     * Builds resultSchema from the select arrays, skipping positions listed in maskGroupByColumns,
     * so select arrays and mask must already be set. For SELECT * the select name and type arrays
     * are rebuilt from the table fields first.
     */
    public void createSchema(boolean bypassPrivileges) throws StandardException {
        resultSchema = new String[select.length - maskGroupByColumns.size()][];
        String[] originalNames = new String[select.length - maskGroupByColumns.size()];
        // For SELECT *, the fields are walked in table order and only those the user may read (or
        // all of them when privileges are bypassed) are packed to the front of the new arrays.
        if (isAll) {
            Field[] fields = vtable.getFields();
            int limit = select.length;
            selectName = new String[limit];
            selectFieldType = new Field.Type[limit];
            selectType = new Type[limit];
            int i = 0;
            int fieldi = -1;
            for (Field fi : fields) {
                fieldi++;
                if (bypassPrivileges || isGranted(this.user, this.operation, vtable, fi.name)) {
                    // External tables prefer the external field name; a null one falls back to the
                    // internal name before the column mapping is applied.
                    String s = vtable.isExternal() ? fields[fieldi].getExternalName() : null;
                    if (s == null) s = fields[fieldi].getName();
                    s = vtable.getColMapping(s);
                    // The mapped name keeps its case in originalNames for the result schema, while
                    // selectName gets the lower-cased form.
                    originalNames[i] = s;
                    selectName[i] = s.toLowerCase();
                    selectFieldType[i] = fields[fieldi].type;
                    selectType[i] = getType(fields[fieldi].type);
                    i++;
                }
            }
        }
        int n = 0;
        // j walks every select position while n counts only unmasked ones, and the name and type
        // arrays are read by n. Example: with the mask [1] out of three columns, j = 0 and 2 map
        // to n = 0 and 1.
        for (int j = 0; j < this.select.length; j++) {
            if (!this.maskGroupByColumns.contains(j)) {
                String[] field = new String[2];
                // Unnamed columns get "colN", starting at N = n and stepping up until the name is
                // not already used. Example: for n = 2 with a column already called "col2", the
                // name becomes "col3".
                if (selectName[n] == null) {
                    int i = n;
                    while (ArrayUtils.contains(selectName, "col" + i)) {
                        i++;
                    }
                    field[0] = "col" + i;
                } else {
                    // originalNames is filled only in the SELECT * branch, so in other cases the
                    // select name is used.
                    field[0] = (originalNames[n] != null) ? originalNames[n] : selectName[n];
                }
                // All integer widths are widened to BIGINT and FLOAT to DOUBLE; STRING, TIMESTAMP
                // and DATE keep their own names, and any other type leaves the type slot null.
                switch (selectFieldType[n]) {
                    case BOOLEAN:
                        field[1] = "BOOLEAN";
                        break;
                    case TINYINT:
                    case SMALLINT:
                    case INT:
                    case BIGINT:
                        field[1] = "BIGINT";
                        break;
                    case FLOAT:
                    case DOUBLE:
                        field[1] = "DOUBLE";
                        break;
                    case STRING:
                    case TIMESTAMP:
                    case DATE:
                        field[1] = selectFieldType[n].name();
                        break;
                }
                resultSchema[n] = field;
                n++;
            }

        }
        // Checked only after both loops have run, so the schema arrays are already replaced when
        // this is thrown.
        if (select.length == 0 && isAll) {
            throw new StandardException("You don't have access to any field on this table");
        }
    }

    /**
     * A null condition lets every line through; otherwise the line passes only when the tree
     * evaluates to exactly 1.
     */
    public boolean testWhere(Line line, Tree wh) {
        return wh == null || wh.evalLong(line) == 1;
    }

    public static SQL create(String source, boolean bypassPrivileges) {
        return create(source, null, false, "", bypassPrivileges);
    }

    public static SQL create(String source, List<String> indexToUse, boolean isMaster, String user) {
        return create(source, indexToUse, isMaster, user, false);
    }

    /**
     * The shorter overloads feed this chain with defaults: no index list, not master, an empty
     * user, privileges checked, no Hive session and Operation.NONE.
     */
    public static SQL create(String source, List<String> indexToUse, boolean isMaster, String user, boolean bypassPrivileges) {
        return create(source, indexToUse, isMaster, user, bypassPrivileges, null, Operation.NONE);
    }

    public static SQL create(String source, List<String> indexToUse, boolean isMaster, String user, boolean bypassPrivileges, String hiveSessionId) {
        return  create(source, indexToUse, isMaster, user, bypassPrivileges, hiveSessionId, Operation.NONE);
    }

    public static SQL create(String source, List<String> indexToUse, boolean isMaster, String user, boolean bypassPrivileges, String hiveSessionId, Operation op) {
        Parser parser = new Parser(source, indexToUse, isMaster, user, bypassPrivileges, hiveSessionId);
        return parse(parser, op, true);
    }

    public static SQL parse(Parser parser, boolean lockSchema) {
        return parse(parser, Operation.NONE, lockSchema);
    }

    /**
     * The schema read lock is held only while the parser runs and is released in the finally block
     * even if parsing throws; the optional rewrite runs after it is released.
     */
    public static SQL parse(Parser parser, Operation op, boolean lockSchema) {
        if (lockSchema) {
            Schemas.getLock().readLock().lock();
        }
        try {
            // For ADD_INDEX the parser's add-index definition flag is set to false before it
            // parses.
            if (op == Operation.ADD_INDEX) {
                parser.setAddIndexDefinition(false);
            }
            parser.parse();
        } finally {
            if (lockSchema) {
                Schemas.getLock().readLock().unlock();
            }
        }
        SQL sql = parser.getSql();
        // The rewrite is applied only when the option is on and SQLRewrite reports the statement
        // valid; it works on the SQL returned by the parser.
        if (ConfOtherOptions.ENABLE_SQL_REWRITE.getBoolean()) {
            SQLRewrite sqlRewrite = new SQLRewrite(sql);
            if (sqlRewrite.isValid()) {
                sqlRewrite.apply();
            }
        }
        return sql;
    }

    /**
     * True only for a grouped query with exactly one select expression and no where, having, joins
     * or order by.
     */
    boolean isSimple() {
        return select != null && select.length == 1 && where.getTree() == null && isGroup && having == null && (joins == null || joins.length == 0) && orders == null;
    }

    /**
     * A null type and every integer or boolean type map to LONG, FLOAT and DOUBLE to DOUBLE, and
     * STRING, TIMESTAMP and DATE to STRING.
     */
    public static Type getType(Field.Type ftype) {
        if (ftype == null) return Type.LONG;
        switch (ftype) {
            case FLOAT:
            case DOUBLE:
                return Type.DOUBLE;
            case STRING:
            case TIMESTAMP:
            case DATE:
                return Type.STRING;
            case BOOLEAN:
            case TINYINT:
            case SMALLINT:
            case INT:
            case BIGINT:
                return Type.LONG;
            default:
                return Type.LONG;
        }
    }

    /**
     * Integer.MAX_VALUE is the value this check reads as no limit.
     */
    public boolean hasLimit() {
        return limit != Integer.MAX_VALUE;
    }

    /**
     * Every part of the query must be cachable and the first part that isn't makes the whole query
     * uncachable; subqueries are checked recursively through this same method.
     */
    public boolean isCachable() {
        // Checks if filters are applied to the base table: non cachable in this case.
        if (vtable != null && !vtable.getFilters().isEmpty()) {
            return false;
        }

        // If we have a where and this is not cachable, then not cachable.
        if (where.getTree() != null && !where.getTree().isCachable()) {
            return false;
        }

        // If we have a non-cachable function in select, then not cachable.
        if (!isCachable(select)) {
            return false;
        }

        // Check if group by are cachable functions
        if (!isCachable(groupBy)) {
            return false;
        }

        // Same for having
        if (having != null && !having.isCachable()) {
            return false;
        }

        // Same for aggregates
        if (!isCachable(aggregate)) {
            return false;
        }

        // Check joins.
        if (joins != null) {
            for (Join join : joins) {
                // A cross join is never cachable, whatever its two sides are.
                if (join.isCross() || !join.getLeft().isCachable() || !join.getRight().isCachable()) {
                    return false;
                }
            }
        }

        // Subqueries.
        if (allSubQueries != null) {
            for (SQL sql : allSubQueries) {
                if (!sql.isCachable()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A null array counts as cachable, and null entries inside it are skipped.
     */
    private boolean isCachable(Tree[] trees) {
        if (trees == null) return true;
        for (Tree tree : trees) {
            if (tree != null && !tree.isCachable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule as the array version: a null list or null entries pass.
     */
    private boolean isCachable(List<Tree> trees) {
        if (trees == null) return true;
        for (Tree tree : trees) {
            if (tree != null && !tree.isCachable()) {
                return false;
            }
        }
        return true;
    }

    public void initColumnsForTests() {
        // Takes each column type from the table field at that column id, keeping the order of
        // columnIds.
        this.columnTypes = IntStream.of(columnIds).mapToObj(i -> table.valFields[i].type).toArray(Field.Type[]::new);
    }

    /**
     * The column is granted when checkRights returns null; the check is made on the vtable field
     * and its schema.
     */
    protected boolean isGranted(String user, Operation operation, VTable vTable, String column) {
        return PrivilegeEntryPoint.checkRights(user, operation, vtable.getSchema(), vtable, Sets.newHashSet(column)) == null;
    }
}
