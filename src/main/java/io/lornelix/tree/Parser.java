/*
 * Turns one SQL statement string into a filled-in SQL plan object, the sql field, that the rest of
 * the engine executes. The main constructor trims the text and resolves the effective users,
 * either from a header comment or from an impersonation column. parse() then routes the statement
 * by its leading keyword to a dedicated Parse* helper or, for queries, deletes and truncates, to
 * the foundationdb SQL parser, whose node tree is converted into Tree expressions. Query parsing
 * resolves FROM and aliases, then WHERE, joins, result columns, GROUP BY and ORDER BY, picks an
 * index Table through IndexFinder, and fills parallel id and select lists that initSQL copies into
 * the SQL. Subqueries get child Parser objects chained through the root field, and the topmost
 * parser owns the sub-request list, the subquery counter and the list of every sub-parser;
 * failures are recorded on the SQL by handleException rather than thrown out of the constructor or
 * parse().
 */
package io.lornelix.tree;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.AggregateNode;
import com.foundationdb.sql.parser.AggregateWindowFunctionNode;
import com.foundationdb.sql.parser.AllResultColumn;
import com.foundationdb.sql.parser.AlterTableNode;
import com.foundationdb.sql.parser.BetweenOperatorNode;
import com.foundationdb.sql.parser.BinaryArithmeticOperatorNode;
import com.foundationdb.sql.parser.BinaryLogicalOperatorNode;
import com.foundationdb.sql.parser.BinaryOperatorNode;
import com.foundationdb.sql.parser.BinaryRelationalOperatorNode;
import com.foundationdb.sql.parser.BooleanConstantNode;
import com.foundationdb.sql.parser.CastNode;
import com.foundationdb.sql.parser.CharConstantNode;
import com.foundationdb.sql.parser.CoalesceFunctionNode;
import com.foundationdb.sql.parser.ColumnReference;
import com.foundationdb.sql.parser.ConditionalNode;
import com.foundationdb.sql.parser.CurrentDatetimeOperatorNode;
import com.foundationdb.sql.parser.CursorNode;
import com.foundationdb.sql.parser.DeleteNode;
import com.foundationdb.sql.parser.ExtractOperatorNode;
import com.foundationdb.sql.parser.FromList;
import com.foundationdb.sql.parser.FromSubquery;
import com.foundationdb.sql.parser.GroupByColumn;
import com.foundationdb.sql.parser.GroupByList;
import com.foundationdb.sql.parser.InListOperatorNode;
import com.foundationdb.sql.parser.IntersectOrExceptNode;
import com.foundationdb.sql.parser.JavaToSQLValueNode;
import com.foundationdb.sql.parser.JavaValueNode;
import com.foundationdb.sql.parser.JoinNode;
import com.foundationdb.sql.parser.NumericConstantNode;
import com.foundationdb.sql.parser.OrderByColumn;
import com.foundationdb.sql.parser.OrderByList;
import com.foundationdb.sql.parser.ResultColumn;
import com.foundationdb.sql.parser.ResultColumnList;
import com.foundationdb.sql.parser.ResultSetNode;
import com.foundationdb.sql.parser.RowNumberFunctionNode;
import com.foundationdb.sql.parser.SQLParserException;
import com.foundationdb.sql.parser.SQLToJavaValueNode;
import com.foundationdb.sql.parser.SelectNode;
import com.foundationdb.sql.parser.ShowConfigurationNode;
import com.foundationdb.sql.parser.SpecialFunctionNode;
import com.foundationdb.sql.parser.StatementNode;
import com.foundationdb.sql.parser.StaticMethodCallNode;
import com.foundationdb.sql.parser.SubqueryNode;
import com.foundationdb.sql.parser.TernaryOperatorNode;
import com.foundationdb.sql.parser.TrimOperatorNode;
import com.foundationdb.sql.parser.UnaryDateTimestampOperatorNode;
import com.foundationdb.sql.parser.UnaryOperatorNode;
import com.foundationdb.sql.parser.UnionNode;
import com.foundationdb.sql.parser.UntypedNullConstantNode;
import com.foundationdb.sql.parser.UserTypeConstantNode;
import com.foundationdb.sql.parser.ValueNode;
import com.foundationdb.sql.parser.ValueNodeList;
import com.foundationdb.sql.parser.WindowDefinitionNode;
import com.foundationdb.sql.types.DataTypeDescriptor;
import com.google.common.collect.Sets;

import io.lornelix.DelegateTableStructureHelper;
import io.lornelix.Field;
import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.View;
import io.lornelix.admin.Auth;
import io.lornelix.admin.privilege.Privilege;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.collection.ArrayInt;
import io.lornelix.conf.ConfDatavizOptions;
import io.lornelix.conf.ConfLimitOptions;
import io.lornelix.exception.DetailedException;
import io.lornelix.i18n.I18n;
import io.lornelix.jdbc.Drivers;
import io.lornelix.server.Cluster;
import io.lornelix.tree.find.IndexFinder;
import io.lornelix.tree.func.In;
import io.lornelix.tree.func.Like;
import io.lornelix.tree.func.Regexp_extract;
import io.lornelix.tree.func.Regexp_replace;
import io.lornelix.tree.func.delegation.AggregateOverTree;
import io.lornelix.tree.func.delegation.DelegationTree;
import io.lornelix.tree.func.delegation.DenseRankTree;
import io.lornelix.tree.func.delegation.RankTree;
import io.lornelix.tree.func.delegation.RowNumberTree;
import io.lornelix.tree.func.delegation.WindowFunctionTree;
import io.lornelix.tree.parsers.HAggregatesData;
import io.lornelix.tree.parsers.JoinPlanBuilder;
import io.lornelix.tree.parsers.ParseAggregate;
import io.lornelix.tree.parsers.ParseAlter;
import io.lornelix.tree.parsers.ParseCommit;
import io.lornelix.tree.parsers.ParseCreate;
import io.lornelix.tree.parsers.ParseDrop;
import io.lornelix.tree.parsers.ParseExport;
import io.lornelix.tree.parsers.ParseGrant;
import io.lornelix.tree.parsers.ParseImport;
import io.lornelix.tree.parsers.ParseInsert;
import io.lornelix.tree.parsers.ParseIntegrityCheck;
import io.lornelix.tree.parsers.ParseJoin;
import io.lornelix.tree.parsers.ParseLoad;
import io.lornelix.tree.parsers.ParseShow;
import io.lornelix.tree.parsers.ParseSynchronize;
import io.lornelix.tree.parsers.ParseTopology;
import io.lornelix.tree.parsers.ParseUnload;
import io.lornelix.tree.parsers.ParseWait;
import io.lornelix.tree.parsers.ParseWindowFunction;
import io.lornelix.tree.parsers.ParserUtils;
import io.lornelix.util.SafeCast;
import io.lornelix.util.TimestampParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hive.ql.parse.BaseSemanticAnalyzer;
import org.apache.hadoop.security.authentication.util.KerberosName;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.roaringbitmap.RoaringBitmap;

/**
 * Handle all SQL parsing
 */
public class Parser {
    private static final Logger LOGGER = LogManager.getLogger(Parser.class);
    /**
     * Guards creation of the shared dummy table so that parsers handling FROM-less selects at the
     * same time create it at most once; parseFromList checks for the table again after taking the
     * lock.
     */
    private static final Object DUMMY_CREATION_LOCK = new Object();
    /**
     * Name passed for IN and EXISTS subqueries so that a subquery table gets created for them; the
     * sub-parser constructor turns this name into a null aliasName, so it never acts as a column
     * qualifier inside the subquery.
     */
    private static final String TEMP_IN = "tmp_in";
    /**
     * One-column, one-row table in the default schema that stands in for the FROM clause of
     * selects such as select current_database().
     */
    public static final String DUMMY_TABLE = "indexima_dummy";
    public static final String SEP = " \r\n\t";
    /**
     * Tells expression parsing where it is. ON_CLAUSE lets alias lookups also search sub-parsers.
     * FILTER keeps constant sub-expressions unwrapped, because only GENERAL wraps them in a
     * ConstantTree.
     */
    public static enum ParseContext {GENERAL, ON_CLAUSE, FILTER}
    /**
     * Words that may follow DESC to describe a statement instead of a table; parseDescribe turns
     * them into a NONE operation.
     */
    private static final Set<String> DESC_STMT = Stream.of("SELECT", "DELETE", "INSERT", "REPLACE", "UPDATE").collect(Collectors
            .toCollection(HashSet::new));
    /**
     * In error logs the password-masked statement is cut to this many characters and followed by
     * "...".
     */
    private static final int MAX_STATEMENT_DISPLAY_LENGTH = 25;

    /**
     * Filled only on the topmost parser: addSubParserToRoot climbs the root chain, so every
     * sub-parser at any depth ends up here.
     */
    private ArrayList<Parser> allSubParsers = new ArrayList<>();

    /**
     * Created through buildSQL while fields are initialised, which happens before any constructor
     * body runs; a subclass that overrides buildSQL supplies its own SQL type here.
     */
    protected SQL sql = buildSQL();
    private final GroupBy group = new GroupBy();
    /**
     * Dimension ids read from the chosen index. nextDimIds starts with the same ids and may also
     * get dimensions that only aggregates need, added in handleAggregates.
     */
    ArrayInt dimIds = new ArrayInt();
    ArrayInt whereDimIds = new ArrayInt();  //Used when a column is in where clause and not on index
    ArrayInt nextDimIds = new ArrayInt();

    /**
     * One Result per distinct aggregate source. Its position in this list is the result id that
     * every matching AggregateOp receives in handleAggregates.
     */
    ArrayList<Result> results = new ArrayList<>();
    /**
     * Ids of non-dimension columns that must be read from the index store; columnTypes holds their
     * types at the same positions.
     */
    ArrayInt columnIds = new ArrayInt();
    ArrayList<Field.Type> columnTypes = new ArrayList<>();

    /**
     * Select list. It is kept index-aligned with selectType, selectFieldType, selectName and
     * selectDim, so every append must add one entry to each of them, or ORDER BY and GROUP BY
     * positions point at the wrong column.
     */
    List<Tree> select = new ArrayList<>();
    ArrayList<SQL.Type> selectType = new ArrayList<>();
    ArrayList<Field.Type> selectFieldType = new ArrayList<>();
    ArrayList<String> selectName = new ArrayList<>();
    ArrayList<Boolean> selectDim = new ArrayList<>();
    /**
     * Positions in select of GROUP BY expressions that were added only so grouping can use them;
     * they are hidden from the output.
     */
    List<Integer> maskGroupByColumns = new ArrayList<>();
    ArrayList<Join> joins = new ArrayList<>();
    ArrayList<SQL> subs = new ArrayList<>();
    private final ArrayList<SQL.Order> orders = new ArrayList<>();
    ArrayList<String> orderNames = new ArrayList<>();


    /**
     * Table aliases visible in this scope, keyed by lower-case alias. A sub-parser starts with a
     * copy of its parent's map.
     */
    private Map<String, TableAlias> tablesAlias = new HashMap<>();
    /**
     * Consulted before tablesAlias in getAlias; it lives until clearTemporaryAlias is called.
     */
    private Map<String, TableAlias> temporaryTablesAlias = new HashMap<>();
    /**
     * Maps a lower-cased select output name to its parsed tree, used when a column name matches no
     * table field.
     */
    private Map<String, Tree> colsAlias = new HashMap<>();
    /**
     * Column aliases of the most recently flattened subquery; getColumnAlias looks here before
     * colsAlias.
     */
    private Map<String, Tree> flattenColsAlias = new HashMap<>();
    /**
     * Where clause, joins and select list collected from subqueries that optimizeSubQuery merged
     * into this query; null while nothing has been merged.
     */
    private SubQueryPushUp subQueryPushUp = null;

    /**
     * Caller-supplied positions recorded by addDimId and addColumnId, kept parallel to dimIds and
     * columnIds.
     */
    ArrayInt dimIdsInsert = new ArrayInt();
    ArrayInt columnIdsInsert = new ArrayInt();

    /**
     * True when parsing index definitions. References are then built as RefAgg, and
     * parseExpression skips replacing expressions with calculated fields.
     */
    boolean isCreate;
    private final boolean bypassPrivileges;
    boolean isMaster;
    boolean isDelegation = false;
    /**
     * Set when a parsed function must run on the external data source. The names of those
     * functions are collected for the error raised when the table is not external.
     */
    private boolean isPushdown = false;
    private transient Set<String> pushdownFunctionNames = new HashSet<>();
    boolean isFilter = false;
    boolean hasLimit = false;
    boolean addIndexDefinition = true;
    /**
     * For a sub-parser this holds the parser that created it; for a top-level parser it holds the
     * parser itself. getRootParser follows the chain to the top.
     */
    private Parser root;
    /**
     * Direct child parsers, appended by each child's constructor. Alias lookups, alias renaming
     * and ON-clause generation walk this list recursively.
     */
    private List<Parser> subParsers = new ArrayList<>();
    /**
     * Scope stack. A new sub-parser takes the top entry as its parent, and each sub-parser pushes
     * itself on its own stack while it parses, so subqueries nested inside it hang under it.
     */
    private Deque<Parser> subQueyStack = new ArrayDeque<>();
    /**
     * Parser that created this one through Parser(VTable, Parser); alias lookups fall back to it.
     */
    private Parser owner;
    private ParserSelectHook selectHook;
    private String hiveSessionId;
    private Schema currentSchema;

    private String user;
    //Original not parsed statement
    private String statement;

    /**
     * users[0] is the effective user. When a header or authentication line impersonates someone, a
     * second entry keeps the session user.
     */
    String[] users;
    private String aliasName;
    /**
     * Only the topmost parser's counter is used. Each new sub-parser takes the current value as
     * its SQL's subquery index and then increments it, so subqueries are numbered 1, 2, 3 in
     * creation order.
     */
    private int subQueryIndex = 1;

    /**
     * Index names requested by the caller, one slot per subquery number; an empty string in a slot
     * means no choice for that level.
     */
    private final List<String> indexesToUse;

    /**
     * Join references recorded through addPrejoinUpdate; they are handed to SubQueryPushUp when
     * this parser's subquery is flattened into its parent.
     */
    private final List<RefTree> prejoinUpdates = new ArrayList<>();



    /**
     * For parsing expressions bound to one table; that table's schema becomes the current schema
     * and overrides the session schema.
     */
    public Parser(VTable table) {
        this(true);
        this.currentSchema = table.getSchema();
    }

    /**
     * The owner is used as a fallback scope when looking up table aliases.
     */
    public Parser(VTable vtable, Parser owner) {
        this(vtable);
        this.owner = owner;
    }

    public Parser() {
        this(true);
    }

    /**
     * Base constructor for helper parsers: a top-level parser with no index hints and privilege
     * checks enabled. No users are set here.
     */
    public Parser(boolean isCreate) {
        this.isCreate = isCreate;
        this.root = this;
        this.indexesToUse = Collections.emptyList();
        this.bypassPrivileges = false;
    }

    public Parser(String s, List<String> indexToUse, boolean isMaster, String user) {
        this(s, indexToUse, isMaster, user, false, null);
    }

    /**
     * Entry point for a user statement. A failure while preparing the text is stored through
     * handleException, and parse() then returns immediately because sql.error is set.
     */
    public Parser(String s, List<String> indexToUse, boolean isMaster, String user, boolean bypassPrivileges, String hiveSessionId) {
        isCreate = false;
        this.bypassPrivileges = bypassPrivileges;
        this.indexesToUse = indexToUse != null ? indexToUse : Collections.emptyList();
        this.isMaster = isMaster;
        root = this;
        // Pushes itself so that top-level subqueries get this parser as their parent.
        subQueyStack.push(root);

        this.hiveSessionId = hiveSessionId;
        this.user = user == null ? "" : user;
        s = s.trim();
        // When the impersonation option names a column and the query compares that column with a
        // quoted literal, the literal becomes the user. If no literal is found, isPowerBi is reset
        // so that a --*USER* header is still applied.
        String powerBiImpersonate = ConfDatavizOptions.POWERBI_IMPERSONATE.getString();
        boolean isPowerBi = StringUtils.isNotEmpty(powerBiImpersonate);
        if (isPowerBi) {
            String imper = retrieveUser(s, powerBiImpersonate);
            if (imper != null) {
                this.user = imper;
            } else {
                isPowerBi = false;
            }
        }
        // HackFunction.stripFn runs before header handling, and its result is the text kept in
        // statement for masked error logs.
        statement = HackFunction.stripFn(s);
        try {
            sql.setStatement(checkMultilineRequest(statement, this.user, isPowerBi));
            sql.setHiveSessionId(this.hiveSessionId);
            // Copies users[0], chosen by checkMultilineRequest, into the SQL.
            setUser(users);
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Non-SELECT privileges are checked only after the whole statement has parsed. SELECT rights
     * are checked inside parseSelect, and checkPrivileges skips them.
     */
    public void parse() {
        if (sql.error != null) {
            return;
        }
        try {
            doParse(sql.getStatement());
            checkPrivileges(user);
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * With bypassPrivileges set, nothing is logged and the operation is left as it is. In every
     * case the exception, its message (or "Unknown error" plus the class name when the message is
     * null) and a log level are stored, and sql.table is cleared so that no index is used.
     */
    private void handleException(Exception e) {
        if (!bypassPrivileges) {
            try {
                String maskPasswordStatement = Drivers.maskPassword(statement);
                if (maskPasswordStatement.length() > MAX_STATEMENT_DISPLAY_LENGTH) {
                    maskPasswordStatement = maskPasswordStatement.substring(0, MAX_STATEMENT_DISPLAY_LENGTH) + "...";
                }
                if (e instanceof StandardException) {
                    String message = "Issue on SQL (" + e.getMessage() + ") : " + maskPasswordStatement;
                    LOGGER.error(message);
                } else {
                    LOGGER.error("An error occurs during build SQL execution plan.", e);
                }
            } catch (Exception e1) {
                LOGGER.error("An error occurs during masking statement", e1);
            }

            if (sql.operation == null) {
                // At least tell the reason
                sql.operation = SQL.Operation.NONE;
            }
        }

        // The exception is stored even in bypass mode, so callers can always inspect what failed.
        sql.setException(e);
        sql.error = e.getMessage();
        if (sql.error == null) {
            sql.error = "Unknown error "+e.getClass().getName();
        }
        // A DetailedException carries its own log level; every other exception is reported at
        // ERROR.
        if (e instanceof DetailedException) {
            DetailedException detailledException = (DetailedException) e;
            sql.setExceptionLevel(detailledException.getLevel());
        } else {
            sql.setExceptionLevel(Level.ERROR);
        }

        sql.table = null;
    }

    /**
     * Builds and parses a subquery immediately. It registers with the top parser, takes the next
     * subquery number, and inherits delegation mode, users and the parent's table aliases. It then
     * parses the result set while sitting on its own scope stack, so that nested subqueries attach
     * to it.
     */
    Parser(Parser parent, ResultSetNode node, String asName, OrderByList orderNode, ValueNode limitNode, boolean bypassPrivileges,
            String hiveSessionId, boolean isSubJoin) throws StandardException {
        root = parent;
        addSubParserToRoot(this);
        aliasName = asName == null || asName.equals(TEMP_IN) ? null : asName;

        // Reads the number and then advances it on the top parser; the order keeps numbers unique
        // across all nesting levels.
        sql.setSubQueryIndex(getRootParser().getSubQueryIndex());
        getRootParser().incrementSubQueryIndex();

        isDelegation = parent.isDelegation;
        // root is the parent here, so this appends to the parent's list of direct children.
        root.subParsers.add(this);
        this.indexesToUse = Collections.emptyList();
        this.bypassPrivileges = bypassPrivileges;
        this.hiveSessionId = hiveSessionId;
        setUser(parent.users);
        // Copying the parent's aliases lets a correlated reference such as outer.col resolve
        // inside the subquery.
        tablesAlias.putAll(parent.tablesAlias);

        subQueyStack.push(this);

        parseCursor(node, orderNode, limitNode, true, isSubJoin);
        subQueyStack.pop();

        sql.setSubQuery(true);
    }

    /**
     * Climbs the root chain until it reaches a parser whose root is itself, then records p there.
     */
    private void addSubParserToRoot(Parser p) {
        if (this == root) {
            allSubParsers.add(p);
        } else {
            root.addSubParserToRoot(p);
        }
    }

    private List<Parser> getAllSubParsers() {
        if (this == root) {
            return allSubParsers;
        }
        return root.getAllSubParsers();
    }


    public void addPrejoinUpdate(RefTree t) {
        prejoinUpdates.add(t);
    }

    public List<RefTree> getPrejoinUpdates() {
        return prejoinUpdates;
    }

    public int getSubQueryIndex() {
        return subQueryIndex;
    }

    public void incrementSubQueryIndex() {
        this.subQueryIndex++;
    }

    /**
     * Walks up through each parent until it finds the parser that is its own root.
     */
    public Parser getRootParser() {
        if (this == root) {
            return root;
        }
        return root.getRootParser();
    }

    public void setDelegationMode() {
        isDelegation = true;
    }

    /**
     * hack method designed to add auth on multiline query
     *
     * @param s           actual query
     * @param user        logged in user
     * @param isPowerBi   false->impersonate
     * @return the statement without its leading comment line
     */
    private String checkMultilineRequest(String s, String user, boolean isPowerBi) throws StandardException, IOException {
        // Every path starts from the session user alone. Example: "--*USER*u1@R\nselect 1" yields
        // users {short name of u1@R from Hadoop's KerberosName, session user} and returns "select
        // 1".
        users = new String[]{user};
        // The header marker is 8 characters long, hence substring(8, newline).
        if (s.startsWith("--*USER*")) {
            int newlinePos = s.indexOf('\n');
            if (!isPowerBi) {
                String impUser = s.substring(8, newlinePos);
                if (impUser.indexOf('@') != -1) {
                    impUser = new KerberosName(impUser).getShortName();
                }
                String[] tabUser = {impUser, user};
                users = tabUser;
            }
            return s.substring(newlinePos + 1).trim();
        } else if (s.startsWith("--*AUTH*")) {
            int newlinePos = s.indexOf('\n');
            String principal = Auth.loginUser(s.substring(8, newlinePos));
            if (principal.startsWith("_KO_:")) {
                throw new StandardException(principal.substring(5));
            } else {
                String[] tabUser = {principal, user};
                users = tabUser;
            }
            return s.substring(newlinePos + 1).trim();
        } else if (s.startsWith("--")) {
            int newlinePos = s.indexOf('\n');
            return s.substring(newlinePos + 1).trim();
        }
        // Only one trailing semicolon is removed, and only on statements that had no header line,
        // because header branches return earlier.
        if (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }


    /**
     * The first matching prefix of the lower-cased text wins, so order matters: "desc" also covers
     * "describe", and every statement starting with "show" reaches parseShow before the later
     * no-op test. Anything unmatched goes to parseSQL and the SQL parser library.
     */
    private void doParse(String s) throws StandardException, IOException, Exception {
        String lows = s.toLowerCase();

        // The length limit is checked before any parsing work.
        if (lows.length() > ConfLimitOptions.QUERY_MAX.getInt()) {
            throw new StandardException("Query too long");
        }

        if (lows.startsWith("load")) {
            new ParseLoad(this).parseLoad(s);
        } else if (lows.startsWith("insert")) {
            new ParseInsert(this, sql).parseInsert(s);
        } else if (lows.startsWith("drop")) {
            new ParseDrop(this).parseDrop(s);
        } else if (lows.startsWith("commit")) {
            new ParseCommit(this).parse(s);
        } else if (lows.startsWith("rollback")) {
            parseRollback(s);
        } else if (lows.startsWith("pause") || lows.startsWith("waitinit")) {
            new ParseWait(this).parse(lows);
        } else if (lows.startsWith("desc")) {
            parseDescribe(s);
        } else if (lows.startsWith("create")) {
            new ParseCreate(this).parseCreate(s);
        } else if (lows.startsWith("unload")) {
            new ParseUnload(this).parseUnload(s);
        } else if (lows.startsWith("alter")) {
            new ParseAlter(this).parseAlter(s);
        } else if (lows.startsWith("grant") || lows.startsWith("revoke")) {
            new ParseGrant(this).parseGrant(s);
        } else if (lows.startsWith("export")) {
            new ParseExport(this).parse(s);
        } else if (lows.startsWith("import")) {
            new ParseImport(this).parse(s);
        } else if (lows.startsWith("show")) {
            parseShow(s);
        } else if (lows.startsWith("synchronize")) {
            new ParseSynchronize(this).parseSynchronize(s);
        } else if (lows.startsWith("use")) {
            parseUse(s);
        } else if (lows.startsWith("check")) {
            new ParseIntegrityCheck(this).parse(s);
        } else if (lows.startsWith("rebalance")) {
            parseRebalance(s);
        } else if (ParserHelper.isSetCommand(lows)) {
            parseSet(s);
        } else if (lows.startsWith("select version()") || lows.startsWith("show tables in") || lows.startsWith("progress")) {
            parseNoOp();
        } else if (lows.startsWith("apply")) {
            new ParseTopology(this).parse(s);
        } else {
            // Used for SELECT, DELETE and statements the library parses as SHOW CONFIGURATION or
            // ALTER TABLE nodes.
            parseSQL(s);
        }
    }

    /**
     * Scans forward from idx past spaces and backticks only, returning the index of the first '='
     * or -1 as soon as another character appears. Example: for "col` = 'x'" started just after
     * col, the backtick and space are skipped and the '=' position comes back.
     */
    private int getForwardEqualPosition(String sql, int idx) {
        for (int n = idx; n < sql.length(); n++) {
            char c = sql.charAt(n);
            if (c == '=')
                return n;
            if (c != ' ' && c != '`')
                return -1;
        }
        return -1;
    }

    /**
     * Mirror of the forward scan going left. The loop stops at index 1, so index 0 is never
     * examined.
     */
    private int getBackwardEqualPosition(String sql, int idx) {
        for (int n = idx; n > 0; n--) {
            char c = sql.charAt(n);
            if (c == '=')
                return n;
            if (c != ' ' && c != '`')
                return -1;
        }
        return -1;
    }

    /**
     * Collects the characters between the first single quote at or after idx and the next one.
     * Returns null if no closing quote exists; a doubled quote is not treated as an escape.
     */
    private String getNextLiteral(String sql, int idx) {
        StringBuilder user = new StringBuilder();
        boolean inLiteral = false;

        for (int n = idx; n < sql.length(); n++) {
            char c = sql.charAt(n);
            if (c == '\'') {
                if (inLiteral)
                    return user.toString();
                inLiteral = true;
            } else if (inLiteral)
                user.append(c);
        }
        return null;
    }

    /**
     * Backward counterpart: characters are inserted at the front, so the literal comes out in
     * reading order.
     */
    private String getPreviousLiteral(String sql, int idx) {
        StringBuilder user = new StringBuilder();
        boolean inLiteral = false;

        for (int n = idx; n > 0; n--) {
            char c = sql.charAt(n);
            if (c == '\'') {
                if (inLiteral)
                    return user.toString();
                inLiteral = true;
            } else if (inLiteral)
                user.insert(0, c);
        }
        return null;
    }

    /**
     * For each occurrence of the configured column name, tries "name = 'lit'" and then "'lit' =
     * name", returning the first literal found. Example: WHERE col = 'u1' returns u1. It returns
     * null if no occurrence is followed or preceded by an equals sign.
     */
    private String retrieveUser(String sql, String powerBiImpersonate) {
        int idx = sql.indexOf(powerBiImpersonate);
        while (idx >= 0) {
            int pos = getForwardEqualPosition(sql, idx + powerBiImpersonate.length());
            if (pos > 0)
                return getNextLiteral(sql, pos);
            pos = getBackwardEqualPosition(sql, idx - 1);
            if (pos > 0)
                return getPreviousLiteral(sql, pos);
            idx = sql.indexOf(powerBiImpersonate, idx + powerBiImpersonate.length());
        }
        return null;
    }

    /**
     * Returns the first refusal, or null when allowed. With no collected columns, a known table
     * and no select *, the table is checked as a whole; otherwise each table is checked against
     * only the columns it used. An empty map with no table checks nothing.
     */
    Privilege.NoPrivilegeOn checkSelectPrivileges(String[] users, Map<VTable, Set<String>> allAffectedColumns) {
        if (allAffectedColumns.isEmpty() && sql.vtable != null && !sql.isAll) {
            return PrivilegeEntryPoint.checkRights(users, SQL.Operation.SELECT, sql.vtable.getSchema(), sql.vtable);
        } else {
            for (Map.Entry<VTable, Set<String>> entry : allAffectedColumns.entrySet()) {
                VTable vt = entry.getKey();
                Privilege.NoPrivilegeOn no = PrivilegeEntryPoint.checkRights(users, SQL.Operation.SELECT, vt.getSchema(), vt, entry.getValue());
                if (no != null) {
                    return no;
                }
            }
        }
        return null;
    }

    /**
     * Used by applyAllResultColumn to drop the columns of select * that the user may not read.
     */
    Privilege.NoPrivilegeOn checkSelectPrivileges(String[] users, VTable vTable, Set<String> allAffectedColumns) {
        return PrivilegeEntryPoint.checkRights(users, SQL.Operation.SELECT, vTable.getSchema(), vTable, allAffectedColumns);
    }

    /**
     * Skipped for bypass mode, non-master parsing, statements with no operation, and SELECT, which
     * parseSelect checks itself.
     */
    protected void checkPrivileges(String user) throws StandardException {
        if (bypassPrivileges || !isMaster || sql.operation == null || sql.operation == SQL.Operation.SELECT) {
            return;
        }
        VTable vtable = sql.getVTable();
        // The schema comes only from sql.getSchema(), as set for example by USE; it is used when
        // no table is involved.
        Schema schema = sql.getSchema() != null ? Schemas.get(sql.getSchema()) : null;
        Map<VTable, Set<String>> columns = new HashMap<>();
        // DESCRIBE passes an empty column set, which means any right on the table is enough; other
        // operations ask for rights on every field.
        if (vtable != null) {
            if (sql.operation == SQL.Operation.DESCRIBE) {
                //when describe, at least one right on the table is needed to get the columns
                columns.put(vtable, Collections.emptySet());
            } else {
                //for now ask privileges on all columns
                columns.put(vtable, vtable.getHFields());
            }
        }
        //For now always get all columns set
        if (sql.getExport() != null) {
            // Each exported table is checked against all of its fields as well.
            sql.getExport().getVTables().forEach(table -> {
                Set set = columns.put(table, table.getHFields());
            });
        }

        if (!columns.isEmpty()) {
            for (Map.Entry<VTable, Set<String>> entry : columns.entrySet()) {
                VTable vt = entry.getKey();
                Privilege.NoPrivilegeOn noRights = PrivilegeEntryPoint.checkRights(users, sql.getOperation(), vt.getSchema(), vt, entry.getValue());
                if (noRights != null) {
                    throw new StandardException("User " + noRights.getUser() + " is not allowed to execute " + sql.getOperation().name() + ", reason : " + noRights.getReason());
                }
            }
        } else {
            // With no table collected, rights are checked at schema level; both schema and vtable
            // may be null here.
            Privilege.NoPrivilegeOn noRights = PrivilegeEntryPoint.checkRights(users, sql.getOperation(), schema, vtable);
            if (noRights != null) {
                throw new StandardException("User " + noRights.getUser() + " is not allowed to execute " + sql.getOperation().name() + ", reason : " + noRights.getReason());
            }
        }
    }

    public Field.Type getSelectFieldType(int pos) {
        return selectFieldType.get(pos);
    }

    public boolean isFilter() {
        return isFilter;
    }

    public boolean isBypassPrivileges() {
        return bypassPrivileges;
    }

    public boolean isMasterParsing() {
        return isMaster;
    }

    public List<SQL.Order> getOrders() {
        return orders;
    }

    public List<String> getOrderNames() {
        return orderNames;
    }

    public Schema getCurrentSchema() {
        return getCurrentSchema(hiveSessionId);
    }

    /**
     * A schema fixed on this parser wins over the session's current schema.
     */
    private Schema getCurrentSchema(String session) {
        if (this.currentSchema != null) {
            return currentSchema;
        }
        return Schemas.getCurrentSchemaForSession(session);
    }

    public void setCurrentSchema(Schema currentSchema) {
        this.currentSchema = currentSchema;
    }

    /**
     * Sub-requests are stored only on the topmost parser, so subs stays empty on sub-parsers.
     */
    private void addSubRequest(SQL sql) {
        if (root == this) {
            subs.add(sql);
        } else {
            root.addSubRequest(sql);
        }
    }

    /**
     * Returns the vtable's own subquery SQL when it has a subquery table; nothing is looked up in
     * subs.
     */
    public Optional<SQL> getSubJoinQuery(VTable vtable) {
        if (root == this) {
            VTable subTable = vtable.getSubQueryTable();
            if (subTable == null) return Optional.empty();
            return Optional.of(vtable.getSubQuery());
        } else
            return root.getSubJoinQuery(vtable);
    }

    /**
     * On the top parser, finds the first sub-join request whose table full name equals the
     * vtable's subquery table. It removes that request from subs and its identifier from this SQL
     * and from each direct sub-parser's SQL. It returns the vtable's subquery SQL whether or not a
     * match was removed, or null without a subquery table.
     */
    public SQL removeSubJoinQuery(VTable vtable) {
        if (root == this) {
            VTable subTable = vtable.getSubQueryTable();
            if (subTable == null) return null;

            Optional<SQL> join = subs.stream().filter(x -> x.isSubJoin() && x.vtable.getFullName().equals(subTable.getFullName())).findFirst();
            if (join.isPresent()) {
                subs.remove(join.get());
                sql.removeSubQuery(join.get().getIdentifier());
                for (Parser p : subParsers) {
                    p.getSql().removeSubQuery(join.get().getIdentifier());
                }
            }
            return vtable.getSubQuery();
        } else
            return root.removeSubJoinQuery(vtable);
    }


    private SQL getSubRequest(int idx) {
        if (root == this)
            return subs.get(idx);
        else
            return root.getSubRequest(idx);
    }

    private int getSubRequestCount() {
        if (root == this)
            return subs.size();
        else
            return root.getSubRequestCount();
    }

    public boolean isPushdown() {
        return isPushdown;
    }

    /**
     * The flag takes the given value, but the function name is always added; the names only feed
     * the "pushdown.not.external" error.
     */
    public void setPushdown(DelegationTree tree, boolean pushdown) {
        this.isPushdown = pushdown;
        pushdownFunctionNames.add(tree.getErrorName());

    }

    /**
     * Stored under t.getAlias() exactly as given, while addAlias(String, VTable) lower-cases;
     * lookups must therefore use the same case.
     */
    public void addAlias(TableAlias t) {
        tablesAlias.put(t.getAlias(), t);
    }

    /**
     * Temporary aliases shadow regular ones until clearTemporaryAlias.
     */
    public void addTemporaryAlias(TableAlias t) {
        temporaryTablesAlias.put(t.getAlias(), t);
    }

    public void clearTemporaryAlias() {
        temporaryTablesAlias.clear();
    }

    /**
     * A null name is ignored, so unnamed subqueries register no alias.
     */
    public void addAlias(String name, VTable t) {
        if (name == null)
            return;
        tablesAlias.put(name.toLowerCase(), new TableAlias(t, name.toLowerCase()));
    }

    private TableAlias getAlias(String name) {
        return getAlias(name, true);
    }

    /**
     * Lookup order: temporary aliases, this scope's aliases, then the owner (which always searches
     * sub-parsers), then, when asked, each direct sub-parser depth-first. The first hit wins.
     * Names are compared exactly, so callers lower-case them.
     */
    private TableAlias getAlias(String name, boolean searchSubQuery) {
        TableAlias t = temporaryTablesAlias.get(name);
        if (t != null)
            return t;
        t = tablesAlias.get(name);
        if (t == null && owner != null)
            t = owner.getAlias(name);
        if (t == null && searchSubQuery) {
            for (Parser p : subParsers) {
                t = p.getAlias(name, searchSubQuery);
                if (t != null) return t;
            }
        }
        return t;
    }

    /**
     * Aliases are held in a HashMap, so when one table has several aliases, which one comes back
     * is not fixed.
     */
    public Optional<TableAlias> getTableAlias(VTable t) {
        return tablesAlias.entrySet().stream().filter(e -> e.getValue().getTable().equals(t)).map(e -> e.getValue()).findFirst();
    }

    /**
     * Flattened-subquery aliases shadow this query's own select aliases of the same name.
     */
    public Tree getColumnAlias(String name) {
        Tree t = flattenColsAlias.get(name);
        if (t == null)
            t = colsAlias.get(name);
        return t;
    }

    public Map<String, Tree> getColsAlias() {
        return colsAlias;
    }

    public List<Join> getJoins() {
        return joins;
    }

    /**
     * Null when no subquery has been flattened into this query.
     */
    public List<Join> getJoinsPushup() {
        return null == subQueryPushUp ? null : subQueryPushUp.joins();
    }

    /**
     * Prejoin updates are restored before the flattened where trees are handed out. Returns an
     * empty list when nothing was flattened.
     */
    private List<Tree> retrieveWherePushUp() {
        if (subQueryPushUp != null) {
            subQueryPushUp.restorePrejoinUpdates();
            return subQueryPushUp.where();
        }
        return Collections.EMPTY_LIST;
    }

    public List<Tree> getSelect() {
        return select;
    }

    public List<Boolean> getSelectDim() {
        return selectDim;
    }

    public List<SQL.Type> getSelectType() {
        return selectType;
    }

    public List<Field.Type> getSelectFieldType() {
        return selectFieldType;
    }

    public List<String> getSelectName() {
        return selectName;
    }

    /**
     * The first hint only, regardless of which subquery is being parsed.
     */
    public Optional<String> getMainIndexToUse() {
        return indexesToUse.stream().findFirst();
    }

    public Optional<String> findIndexToUse() {

        int id = sql.getSubQueryIndex();
        return findIndexToUse(id);
    }

    /**
     * Resolved on the top parser using this SQL's subquery number as the slot. Example: hints ["",
     * "idx_a"] with subquery number 1 gives idx_a; slot 0 is empty and gives no hint; a number
     * past the list gives none.
     */
    private Optional<String> findIndexToUse(int id) {
        if (root == this) {
            if (id < indexesToUse.size()) {
                String s = indexesToUse.get(id);
                return s.isEmpty() ? Optional.empty() : Optional.of(indexesToUse.get(id));
            }
            return Optional.empty();
        } else {
            return root.findIndexToUse(id);
        }
    }

    public SQL getSql() {
        return sql;
    }

    public String getHiveSessionId() {
        return hiveSessionId;
    }

    public String[] getUsers() {
        return users;
    }

    /**
     * The effective user; it assumes setUser has run.
     */
    public String getUser() {
        return users[0];
    }

    public ArrayInt getDimIdentifiers() {
        return dimIds;
    }

    public ArrayInt getNextDimIdentifiers() {
        return nextDimIds;
    }

    public ArrayInt getColumnIdentifiers() {
        return columnIds;
    }

    public ArrayList<Field.Type> getColumnTypes() {
        return columnTypes;
    }

    /**
     * Only users[0] is copied into the SQL; the session user stays in users[1] when present.
     */
    protected void setUser(String[] users) {
        this.users = users;
        this.sql.user = users[0];
    }

    public ArrayInt getColumnIds() {
        return columnIds;
    }

    /**
     * The dimension goes to both dimIds and nextDimIds, and its caller position goes to
     * dimIdsInsert, so the three grow together.
     */
    public void addDimId(Field sourceFi, int n) {
        dimIds.add(sourceFi.getDimIdentifier());
        nextDimIds.add(sourceFi.getDimIdentifier());
        dimIdsInsert.add(n);
    }

    /**
     * Keeps columnIds, columnTypes and columnIdsInsert aligned by appending one entry to each.
     */
    public void addColumnId(Field sourceFi, int n) {
        columnIds.add(sourceFi.columnId);
        columnTypes.add(sourceFi.type);
        columnIdsInsert.add(n);
    }

    /**
     * Copies every accumulated list into arrays on dsql. It must run after the lists are final: at
     * the end of parseSelect and parseUnion, and once for each per-index delete request.
     */
    public void initSQL(SQL dsql) {
        dsql.select = select.toArray(new Tree[0]);
        dsql.selectType = selectType.toArray(new SQL.Type[0]);
        dsql.selectFieldType = selectFieldType.toArray(new Field.Type[0]);
        dsql.selectName = selectName.toArray(new String[0]);
        dsql.selectDim = selectDim.toArray(new Boolean[0]);
        dsql.setGroup(group);
        dsql.setMaskGroupByColumns(maskGroupByColumns);
        dsql.dimIds = dimIds.compact();
        dsql.nextDimIds = nextDimIds.compact();
        dsql.whereDimIds = whereDimIds.compact();
        dsql.results = Results.build(results);
        dsql.columnIds = columnIds.compact();
        dsql.columnTypes = columnTypes.toArray(new Field.Type[0]);
        dsql.setSubs(subs);
        // With no ORDER BY, dsql.orders keeps whatever value it had.
        if (orders.size() > 0)
            dsql.orders = orders.toArray(new SQL.Order[0]);
        dsql.dimIdsInsert = dimIdsInsert.compact();
        dsql.columnIdsInsert = columnIdsInsert.compact();
    }

    public static String unescapeSQLString(String s) {
        return BaseSemanticAnalyzer.unescapeSQLString(s);
    }

    /**
     * The table name is the second whitespace token, as in ROLLBACK schema.table.
     */
    void parseRollback(String s) throws StandardException {
        sql.operation = SQL.Operation.ROLLBACK;
        String[] toks = ParserUtils.extractTokens(s);
        sql.vtable = parseTableName(toks[1]);
    }

    /**
     * Backticks are stripped before tokenising. An optional FORMATTED keyword is recorded in
     * showOp. Describing SELECT, DELETE, INSERT, REPLACE or UPDATE becomes a NONE operation with
     * no table lookup.
     */
    void parseDescribe(String s) throws StandardException {
        sql.operation = SQL.Operation.DESCRIBE;
        String[][] schema = {{"name", "STRING"}, {"type", "STRING"}, {"source", "STRING"}, {"comment", "STRING"}};
        sql.setResultSchema(schema);
        String sep = " \r\n\t";
        SParse src = new SParse(s.replace("`", ""));
        src.next(sep); //Skip desc keyword
        String table = src.next(sep);
        if (table.equalsIgnoreCase("formatted")) {
            table = src.next(sep);
            sql.showOp = "FORMATTED";
        }
        // Example: "desc select * from t" reads "select" as the table token and returns with NONE.
        if (DESC_STMT.contains(table.toUpperCase())) {
            sql.operation = SQL.Operation.NONE;
            return;
        }
        Schemas.SchemaTable st = Schemas.getTableFromName(table, hiveSessionId);
        sql.vtable = checkVTable(st.getSchema(), st.getTable());
        if (sql.vtable == null) {
            throw new StandardException("Unknown table or model '" + table + "'");
        }

    }

    /**
     * isAdmin returns the name of the first user lacking the admin role, or null when all have it.
     */
    private void checkShowRights() throws StandardException {
        String notAdmin = null;
        if (( notAdmin = PrivilegeEntryPoint.isAdmin(users)) != null) {
            throw new StandardException("User " + notAdmin + " is not in admin role");
        }
    }

    /**
     * Sets SHOW and stores the sub-command in showOp. principals, role and roles require the admin
     * role. Several branches fix the result schema here so column names and types are known before
     * execution. Example: "show databases like 'sales%'" stores "(sales.*)" from parseLikeSyntax.
     */
    void parseShow(String s) throws StandardException {
        sql.operation = SQL.Operation.SHOW;
        String sep = " \r\n\t";
        SParse src = new SParse(s);
        src.testNext(sep, "show");
        String op = src.next(sep).toLowerCase();
        sql.showOp = op;
        if ("principals".equals(op)) {
            checkShowRights();
            sql.showUser = src.next(sep).toLowerCase();
        } else if ("databases".equals(op) || "schemas".equals(op)) {
            String[][] schema = {{"name", "STRING"}};
            sql.setResultSchema(schema);
            String like = src.next(sep);
            if (like != null && like.equalsIgnoreCase("like")) {
                like = src.next(sep);
                sql.showOpLike = parseLikeSyntax(like);
            }
        } else if ("role".equals(op)) {
            checkShowRights();
            src.testNext(sep, "grant");
            src.testNext(sep, "user");
            sql.showUser = src.next(sep);
        } else if ("current".equals(op)) {
            src.testNext(sep, "roles");
            sql.showUser = users[0];
            sql.showOp = "role";
        } else if ("roles".equals(op)) {
            checkShowRights();
        } else if ("grant".equals(op)) {
            new ParseShow(this).parseShowGrant(src);
        } else if ("columns".equals(op)) {
            src.testNext(sep, "in");
            sql.vtable = parseTableName(src.next(sep));
            String[][] schema = {{"field", "STRING"}};
            sql.setResultSchema(schema);
        } else if ("indexes".equals(op)) {
            new ParseShow(this).parseShowIndexes(src);
        } else if ("filters".equals(op)) {
            src.testNext(sep, "in");
            sql.vtable = parseTableName(src.next(sep));
            String[][] schema = {{"name", "STRING"}, {"filter", "STRING"}};
            sql.setResultSchema(schema);
        } else if ("tablecount".equals(op)) {
            String[][] schema = {{"schema", "STRING"}, {"table", "STRING"}, {"lines", "BIGINT"}, {"table_type", "STRING"}, {"analyzer_mode", "STRING"}, {
                "need_commit",
                "BOOLEAN"}, {"lines_after_commit", "BIGINT"}, {
                "index_need_compaction",
                "BOOLEAN"},
                {"index_tombstone_percent", "DOUBLE"}};
            sql.setResultSchema(schema);
            setVTableFromSParse(src, SQL.Operation.SHOW_TABLECOUNT);
        } else if ("memory".equals(op)) {
            String[][] schema = {{"node", "STRING"}, {"schema", "STRING"}, {"table", "STRING"}, {"table_type", "STRING"}, {"index", "STRING"}, {
                "count",
                "BIGINT"}, {
                "size_bytes_in_memory",
                "BIGINT"},
                {"dictionary_bytes_in_memory", "BIGINT"}, {"bucketsize_bytes_on_disk", "BIGINT"}, {"loaded", "STRING"}, {"on_error", "STRING"}};
            handleOperationOnAllOrSpecificNode(src, schema, sep, SQL.Operation.SHOW_MEMORY);
        } else if ("dictionaries".equals(op)) {
            String[][] schema = {{"node", "STRING"}, {"schema", "STRING"}, {"table", "STRING"}, {"column", "STRING"}, {"count", "BIGINT"}, {
                "size_bytes_in_memory",
                "BIGINT"}, {
                "loaded",
                "STRING"}
            };
            handleOperationOnAllOrSpecificNode(src, schema, sep, SQL.Operation.SHOW_DICTIONARIES);

        } else if ("create".equals(op)) {
            src.testNext(sep, "table");
            sql.vtable = parseTableName(src.next(sep));
            String[][] schema = {{"create_statement", "STRING"}};
            sql.setResultSchema(schema);
        } else if ("tables".equals(op)) {
            new ParseShow(this).parseShowTable(src);
        } else if ("masters".equals(op)) {
            new ParseShow(this).parseShowMasterNodes();
        } else if ("views".equals(op)) {
            new ParseShow(this).parseShowViews(src);
        } else if ("alias".equals(op)) {
            new ParseShow(this).parseShowAlias(src);
        } else if ("config".equals(op)) {
            // Of these words, only functions can reach here, because the others are matched
            // earlier; it is accepted with no result schema set.
            new ParseShow(this).parseShowConfig(src);
        } else if ("tables".equals(op) || "schemas".equals(op) || "databases".equals(op) || "functions".equals(op)) {
            //Previous case are parsed to return a schema, these ones don't
        } else {
            throw new StandardException("tables, schemas, columns, indexes, role(s), principals, dictionaries, grant, masters, alias, memory or config is expected");
        }

    }
    /**
     * Everything left in the input is the table name. Both an unknown table and a refused right
     * raise the same "Unknown table" message. Rights are checked for the user field, the session
     * user, not users[0].
     */
    public void setVTableFromSParse(SParse src, SQL.Operation operation) throws StandardException {
        String tableName = src.nextEnd();
        if (StringUtils.isNotEmpty(tableName)) {
            this.sql.vtable = parseTableName(tableName);
            if (sql.vtable == null) {
                throw new StandardException("Unknown table " + tableName);
            }
            // Uses the caller's operation, for example SHOW_TABLECOUNT, as the right to check.
            if (PrivilegeEntryPoint.checkRights(user, operation, sql.vtable) != null) {
                throw new StandardException("Unknown table " + tableName);
            }
        }
    }
    /**
     * showOpLike carries the node selector: "0" by default, "all", or a node number from 0 up to
     * the running node count minus one. Examples: "show memory" gives "0"; "show memory 2 in s.t"
     * gives "2" plus table s.t; "show memory in s.t" gives "0" plus the table.
     */
    private void handleOperationOnAllOrSpecificNode(SParse src, String[][] schema, String sep, SQL.Operation operation) throws StandardException {
        this.sql.setResultSchema(schema);
        String nodeId = src.next(sep);
        if (StringUtils.isNotEmpty(nodeId)) {
            // We have the IN keyword so no inode informed, we will query all inodes => set to 0 by default
            if ("IN".equalsIgnoreCase(nodeId)) {
                this.sql.showOpLike = "0";
                setVTableFromSParse(src, operation);
                return;
            // We have an inode informed so we will query only this one
            } else {
                if ("all".equalsIgnoreCase(nodeId)) {
                    this.sql.showOpLike = nodeId;

                } else {
                    try {
                        int nodeNumber = Integer.parseInt(nodeId);
                        // Numbers are checked against the nodes running now; e.g. with 3 running
                        // nodes only 0, 1 and 2 pass.
                        if (nodeNumber < 0 || nodeNumber >= Cluster.getInstance().getNodes().getRunningNodeCount()) {
                            throw new StandardException("There is " + Cluster.getInstance().getNodes().getRunningNodeCount() + " running nodes." +
                                    " Inode must refer to one of this nodes");
                        }
                    } catch (NumberFormatException e) {
                        throw new StandardException("Inode should be a number");
                    }
                }
                this.sql.showOpLike = nodeId;
            }
        } else {
            this.sql.showOpLike = "0";
        }
        String inTable = src.next(sep);
        if ("IN".equalsIgnoreCase(inTable)) {
            setVTableFromSParse(src, operation);
        }
    }

    /**
     * The schema is the second token; it is lower-cased and must already exist. Only the name is
     * stored, and switching happens at execution.
     */
    void parseUse(String s) throws StandardException {
        sql.operation = SQL.Operation.USE;

        String[] toks = ParserUtils.extractTokens(s);
        String schemaName = ParserUtils.parseSchemaName(toks[1]);
        if (StringUtils.isEmpty(schemaName)) {
            throw new StandardException("You have to specify a schema when using use command");
        }
        schemaName = schemaName.toLowerCase();
        Schema schema = Schemas.get(schemaName);
        if (schema == null) {
            throw new StandardException("Schema " + schemaName + " doesn't exist");
        }
        sql.setSchema(schemaName);
    }

    /**
     * The name is split into schema and table using the session's current schema. getVTable then
     * throws for unknown tables, so null comes back only for null input.
     */
    public VTable parseTableName(String src) throws StandardException {
        if (src == null)
            return null;
        Schemas.SchemaTable tableFromName = Schemas.getTableFromName(src, hiveSessionId);
        return getVTable(tableFromName.getSchema(), tableFromName.getTable());
    }

    /**
     * SELECT version(), "show tables in" and progress are answered as a plain table listing.
     */
    void parseNoOp() {
        sql.operation = SQL.Operation.SHOW;
        sql.showOp = "tables";
    }

    /**
     * Fail if the vtable is not on latest version
     * @throws StandardException
     */
    public void ensureVTableOnLatestVersion() throws StandardException {
        // Requires sql.vtable to be set beforehand.
        if(!sql.vtable.isOnLatestVersion()){
            throw new StandardException("VTable " + sql.vtable.getFullName() + " is not on latest version. Please first do a empty COMMIT.");
        }
    }

    /**
     * The table name follows the keyword; a missing name makes parseTableName return null.
     */
    void parseRebalance(String s) throws StandardException {
        sql.operation = SQL.Operation.REBALANCE;
        String sep = " \r\n\t";
        SParse src = new SParse(s);
        src.testNext(sep, "rebalance");
        sql.vtable = parseTableName(src.next(sep));
    }

    /**
     * SET parsing is delegated to ParserHelper and only its result is stored.
     */
    void parseSet(String statement) throws StandardException {
        sql.operation = SQL.Operation.SET;
        sql.setEntryToSet(ParserHelper.parseSetCommand(statement));
    }

    /**
     * Wraps the text in "select <exp> from <table>" so the SQL parser library can parse it, then
     * converts the first result column (the library counts from 1). Exact field names are
     * backquoted first so they are read as column references. It also sets sql.vtable as a side
     * effect.
     */
    public Tree parseExpression(String exp, VTable vtable) throws StandardException {
        this.sql.vtable = vtable;

        try {
            if (this.sql.vtable.hfields.get(exp) != null) {
                exp = '`' + exp + '`';
            }
            String sql = "select " + exp + " from " + vtable.getQuotedFullName();
            CursorNode node = (CursorNode) ParserHelper.parseStatementNode(sql);
            // Example: exp "a+b" on s.t is parsed as "select a+b from s.t" and column 1 is the a+b
            // expression.
            ResultColumn col = node.getResultSetNode().getResultColumns().getResultColumn(1);
            return implicitCast(parseBaseExpression(col.getExpression(), ParseContext.GENERAL));
        } catch (SQLParserException exc) {
            LOGGER.error("Fail parsing aggregate '" + exp + "'", exc);
            throw exc;
        }
    }

    /**
     * Same wrapping as parseExpression, but inside a WHERE clause, so boolean conditions parse.
     */
    public Tree parseWhereExpression(String exp, VTable vtable) throws StandardException {
        this.sql.vtable = vtable;

        try {
            if (this.sql.vtable.hfields.get(exp) != null) {
                exp = '`' + exp + '`';
            }
            String sql = "SELECT COUNT(*) FROM " + vtable.getQuotedFullName() + " WHERE " + exp;
            CursorNode node = (CursorNode) ParserHelper.parseStatementNode(sql);
            ValueNode where = ((SelectNode) node.getResultSetNode()).getWhereClause();
            return implicitCast(parseBaseExpression(where, ParseContext.GENERAL));
        } catch (SQLParserException exc) {
            LOGGER.error("Fail parsing aggregate '" + exp + "'", exc);
            throw exc;
        }
    }

    /**
     * The filter source is appended after "from <table>", so it may contain joins as well as a
     * WHERE clause. Joins and the where tree are stored back on the filter, parsed in FILTER
     * context so constants are not wrapped.
     */
    public void parseFilter(VTable.Filter filter, VTable vtable) throws StandardException {
        isFilter = true;
        isCreate = false;
        sql.vtable = vtable;
        CursorNode curNode;
        // Example: source "where a > 1" becomes "select count(*) from s.t where a > 1".
        curNode = (CursorNode) ParserHelper.parseStatementNode("select count(*) from " + vtable.getQuotedFullName() + " " + filter.source);
        SelectNode node = (SelectNode) curNode.getResultSetNode();
        try {
            filter.joins = parseFromList(node.getFromList());
            filter.where = implicitCast(parseExpression(node.getWhereClause(), ParseContext.FILTER));
        } catch (StandardException ex) {
            LOGGER.error("Error during parsing filter " + filter.name + " from table " + sql.vtable.getQuotedFullName());
            throw ex;
        }

    }

    /**
     * Only cursor, SHOW CONFIGURATION, ALTER TABLE and DELETE nodes are handled; any other node
     * leaves the SQL without an operation. Alias renaming and ON-clause generation run only after
     * a top-level cursor.
     */
    public void parseSQL(String s) throws StandardException, UnsupportedEncodingException {
        StatementNode node = ParserHelper.parseStatementNode(s);
        if (node instanceof CursorNode) {
            CursorNode curNode = (CursorNode) node;
            parseCursor(curNode.getResultSetNode(), curNode.getOrderByList(), curNode.getFetchFirstClause(), false, false);
            parseEnd();
        } else if (node instanceof ShowConfigurationNode) {
            parseShow((ShowConfigurationNode) node);
        } else if (node instanceof AlterTableNode) {
            parseAlterTable((AlterTableNode) node);
        } else if (node instanceof DeleteNode) {
            parseDelete((SelectNode) ((DeleteNode) node).getResultSetNode());
        }
    }

    /**
     * Unsupported result set kinds are only logged, leaving the SQL with no operation set.
     */
    private void parseCursor(ResultSetNode rs, OrderByList orderList, ValueNode limitNode, boolean isSub, boolean isSubJoin) throws StandardException {
        if (rs instanceof SelectNode) {
            parseSelect((SelectNode) rs, orderList, limitNode, isSub, isSubJoin);
        } else if (rs instanceof UnionNode) {
            parseUnion((UnionNode) rs);
        } else {
            LOGGER.error("Unsupported Cursor Node '" + rs.getClass().getName());
        }
    }

    /**
     * Maps full field names to fields: joined tables first, then the main table, so the main
     * table's field wins on equal full names.
     */
    private Map<String, Field> buildFieldMapForUnion(SQL subSQL) {
        Map<String, Field> fields = new HashMap<>();
        if (subSQL.hasJoin()) {
            for (Join join : subSQL.joins) {
                Optional<VTable> vTable = join.getVTable();
                if (vTable.isPresent()) {
                    fields.putAll(vTable.get().getHFieldsMapFullName());
                }
            }
        }
        // Put last so that its entries overwrite those of joined tables.
        fields.putAll(subSQL.getVTable().getHFieldsMapFullName());
        return fields;
    }

    /**
     * Each side is parsed as a separate sub-request with noOptimize, so neither is flattened, and
     * each is taken as the last sub-request added. A union table gets one field per output column,
     * and both sides write into it. Plain UNION groups on every column to drop duplicates, while
     * UNION ALL keeps them.
     */
    void parseUnion(UnionNode rs) throws StandardException {
        sql.operation = SQL.Operation.UNION;
        ResultSetNode rsL = rs.getLeftResultSet();
        // Left is parsed before right, so the sub-request count minus one points at the left side
        // right after this call.
        parseSubQuery(rsL, null, null, null, false, true, false);
        SQL left = getSubRequest(getSubRequestCount() - 1);
        ResultSetNode rsR = rs.getRightResultSet();
        parseSubQuery(rsR, null, null, null, false, true, false);
        SQL right = getSubRequest(getSubRequestCount() - 1);
        List<Field> copyFields = getUnionFields(left.select, buildFieldMapForUnion(left));
        // A side without FROM reads the dummy table, whose field carries no meaningful name or
        // type, so the right side supplies the union's fields.
        if (left.vtable.isDummy())
            copyFields = getUnionFields(right.select,buildFieldMapForUnion(right));
        sql.vtable = createSubQueryTable(sql, aliasName != null ? aliasName : "unionT", copyFields, VTable.Flag.UNION);
        sql.table = sql.vtable.getMain();
        sql.setResultSchema(left.getResultSchema());
        sql.limit = Integer.MAX_VALUE;
        // Grouping on all columns is how UNION without ALL removes duplicate rows.
        sql.isGroup = !rs.isAll();
        List<Tree> leftSelect = left.getSelectColumnWithoutMasked();
        List<Tree> rightSelect = right.getSelectColumnWithoutMasked();
        // Masked GROUP BY columns are excluded before comparing, because they are not output.
        if (leftSelect.size() != rightSelect.size()) {
            throw new StandardException("Union queries should have the same number of columns");
        }
        List<SQL.Type> leftType = left.getSelectColumnTypeWithoutMasked();
        List<SQL.Type> rightType = right.getSelectColumnTypeWithoutMasked();
        for (int i = 0; i < leftType.size(); i++) {
            if (leftType.get(i) != rightType.get(i)) {
                throw new StandardException("You can't have different types in the same column for union query");
            }
        }
        // Each union field becomes a select reference; with grouping it is also a group key and a
        // dimension.
        for (Field f : copyFields) {
            Field tField = sql.table.getField(f);
            select.add(new RefTree(sql.vtable, tField));
            if (sql.isGroup) {
                group.add(new RefTree(sql.vtable, tField));
                selectDim.add(true);
            } else {
                selectDim.add(false);
            }
        }
        selectFieldType.addAll(Arrays.asList(left.selectFieldType));
        selectType.addAll(Arrays.asList(left.selectType));
        // Both sides share the union table as their output.
        left.setSubTable(sql.table);
        right.setSubTable(sql.table);
        initSQL(sql);
    }

    /**
     * References resolve by full name, then by short name, then through the reference's own
     * vtable. Computed columns become FakeFields named generated0, generated1 and so on, typed
     * from the tree. Example: select a, a+1 gives [clone of a, generated0].
     */
    private List<Field> getUnionFields(Tree[] fields, Map<String, Field> map) {
        List<Field> list = new LinkedList<>();
        int gen = 0;
        for (Tree t : fields) {
            if (t.isReference()) {
                Field field = t.getField();
                Field fieldFromTable = map.get(field.getFullName());
                if (fieldFromTable == null) {
                    fieldFromTable = map.get(field.getName());
                }
                if (fieldFromTable == null) {
                    // For UNION operations on joined tables, the field has to be taken
                    // from the vtable of t
                    RefTree ref = (RefTree) t;
                    VTable subTable = ref.getVTable();
                    if (Objects.nonNull(subTable)) {
                        fieldFromTable = subTable.getField(ref);
                    }
                }
                list.add(fieldFromTable.clone());
            } else {
                // The counter advances only on computed columns, so references do not consume
                // generated numbers.
                FakeField f = new FakeField(t);
                f.name = "generated" + gen;
                gen++;
                f.type = t.getFieldType();
                list.add(f);
            }

        }
        return list;
    }

    /**
     * A null node is treated as "show tables".
     */
    void parseShow(ShowConfigurationNode node) {
        sql.operation = SQL.Operation.SHOW;
        sql.showOp = node == null ? "tables" : node.getVariable().toLowerCase();
    }

    /**
     * Only TRUNCATE sets an operation here; other ALTER TABLE forms only resolve the table.
     * Statements starting with "alter" reach ParseAlter in doParse instead.
     */
    void parseAlterTable(AlterTableNode node) throws StandardException {
        if (node.isTruncateTable()) {
            sql.operation = SQL.Operation.TRUNCATE;
        }
        sql.vtable = parseTableName(node.getFullName());
    }

    /**
     * Replacing the table also rebuilds the select hook for it, so parseSelect will not build
     * another.
     */
    public void setSelectTable(VTable table) {
        this.sql.setVTable(table);
        this.selectHook = ParserSelectHook.build(table);
    }

    /**
     * FROM is resolved first, then WHERE, joins, HAVING and LIMIT, then the result columns, which
     * also choose the index. The where is bound to fields after that, followed by GROUP BY, join
     * completion and privilege checks. The order matters because later steps read the aliases,
     * joins and sql.table set by earlier ones.
     */
    void parseSelect(SelectNode node, OrderByList orderList, ValueNode limitNode, boolean isSub, boolean isSubJoin) throws StandardException {
        sql.operation = SQL.Operation.SELECT;

        GroupByList groupByList = node.getGroupByList();
        sql.setDistinct(node.isDistinct());
        // DISTINCT is handled as grouping on every selected column.
        sql.isGroup = groupByList != null || sql.isDistinct();

        parseFromList(node.getFromList());
        // A table that failed to load stops the query before any expression is parsed.
        if (sql.getVTable() != null && sql.getVTable().hasFailureReason())
            throw new StandardException("Table " + sql.getVTable().getFullName() + " is corrupted because : " + sql.getVTable().getFailureReason().getMessage());

        // A hook set earlier by setSelectTable is kept.
        if (selectHook == null) {
            this.selectHook = ParserSelectHook.build(sql.getVTable());
        }

        //parse the where clause to identify tables before parsing the field list
        //so that we can support field disambiguation based on table name
        Tree where = parseExpression(node.getWhereClause(), ParseContext.GENERAL);
        where = selectHook.onWhereClause(where);
        // Table-level filters are ANDed into the user's where so they always apply.
        List<VTable.Filter> filters = sql.getVTable().getFilters();
        if (filters.size() > 0)
            where = addWhereFilters(where, filters);
        // Where conditions of flattened subqueries are ANDed in as well.
        List<Tree> wherePushUp = retrieveWherePushUp();
        if (!wherePushUp.isEmpty()) {
            where = addWhere(where, wherePushUp);
        }
        where = implicitCast(where);
        // Top-level AND conjuncts; null when there is no where clause.
        List<Tree> whereAnds = where != null ? getWhereAnd(where) : null;

        ParseJoin joinParser = new ParseJoin(this);
        // Joins are prepared against the where conjuncts before the select list is parsed.
        joinParser.prepareJoin(where, whereAnds, sql.isOldJoinSyntax());

        if (node.getHavingClause() != null)
            sql.setHaving(parseHaving(node.getHavingClause()));
        // The limit expression is evaluated with no row, so it must be constant; with no limit,
        // Integer.MAX_VALUE stands for unlimited.
        if (limitNode != null) {
            sql.limit = (int) parseExpression(limitNode, ParseContext.GENERAL).evalLong(null);
            hasLimit = true;
        } else {
            sql.limit = Integer.MAX_VALUE;
            hasLimit = false;
        }

        // The hook may impose its own limit, which also counts as having one.
        hasLimit |= selectHook.onLimit(sql);


        // Join key references on the main table are treated like where references, so the chosen
        // index must provide them.
        List<RefTree> joinLeftRefs = getLeftJoinReferences();
        ArrayList<RefTree> vrefRight = new ArrayList<>();
        //this sets the Index object used in all the following parsing logic
        parseResultColumnList(node.getResultColumns(), groupByList, orderList, whereAnds, sql.getHaving(), joinLeftRefs, vrefRight, joinParser);


        // Bound after parseResultColumnList because that call chooses sql.table, and the where
        // fields are resolved against it.
        if (where != null && whereAnds.size() > 0)
            sql.getWhere().parseWhere(where, whereAnds, sql);


        // The hook may supply group-by trees; explicit GROUP BY expressions are appended to the
        // same list.
        List<Tree> groupByFromHook = selectHook.onGroupBy(sql, group);

        // Builds SQL.GroupByIndex entries giving, for each GROUP BY column, its select position,
        // or -1 when the column is only in the masked part.
        if (groupByList != null) {
            //HACK Grouping must be done only on fields, but we can use this hack
            // to handle the same aggregate (e::value) in select and where but not having
            SQL.GroupByIndex[] groups = new SQL.GroupByIndex[groupByList.size()];
            for (int i = 0; i < groupByList.size(); i++) {
                GroupByColumn groupByColumn = groupByList.getGroupByColumn(i);
                ValueNode columnExpression = groupByColumn.getColumnExpression();
                Tree expressionTree = implicitCast(parseExpression(columnExpression, ParseContext.GENERAL));
                groupByFromHook.add(expressionTree);
                String columnName = groupByColumn.getColumnName();
                // Example: "select b, sum(x) ... group by 1" maps to position 0; "group by b"
                // finds b at position 0 by tree equality.
                int index = getGroupByIndex(groupByColumn, expressionTree);
                groups[i] = new SQL.GroupByIndex(columnName, index);
            }
            sql.setGroups(groups);
        }

        // groupBy stays unset when neither the hook nor the statement gives groups.
        if (!groupByFromHook.isEmpty()) {
            sql.groupBy = groupByFromHook.toArray(new Tree[0]);
        }

        // When a pre-join replaces the main table's data, column ids and where bindings are
        // rebuilt against it.
        boolean preJoinUsed = joinParser.completeJoins(vrefRight, whereAnds);
        if (preJoinUsed) {
            //pre-join is used, we need to recompute the column list
            //The dimension id list in the select part is recomputed with the actual ONE instead of the VFACT
            //This is only used for the non aggregate case, so the ArrayInts must be cleared
            recomputeColumnList(node.getResultColumns(), whereAnds);

            if (where != null && whereAnds.size() > 0)
                sql.getWhere().parseWhere(where, whereAnds, sql);
        }

        // Rights are checked after every clause has been parsed, so all tables and columns used
        // anywhere are covered.
        Map<VTable, Set<String>> allAffectedColumns = getAllAffectedColumns();
        Privilege.NoPrivilegeOn refusedUser = checkSelectPrivileges(users, allAffectedColumns);
        if (!bypassPrivileges && refusedUser != null) {
            throw new StandardException("User " + refusedUser.getUser() + " is not allowed to execute " + sql.operation.name() + " on " + refusedUser.getTable().getName());
        }

        // The configured cap (-1 disables it) applies only to a top-level, ungrouped select with
        // no sub-requests and no limit of its own.
        int cognosLimitSelect = ConfDatavizOptions.COGNOS_LIMIT_SELECT.getInt();
        if (cognosLimitSelect > -1 && isCognosSelect(isSub)) {
            sql.limit = cognosLimitSelect;
        }
        initSQL(sql);
        sql.createSchema(bypassPrivileges);

    }

    /**
     * Runs only for a top-level cursor, after all subqueries exist, so one counter numbers the
     * join aliases across all parsers.
     */
    private void parseEnd() {
        final AtomicInteger idx = new AtomicInteger(0);
        renameAliases(idx);
        generateClause();
    }

    /**
     * Main query joins are numbered first, then each sub-parser's joins depth-first. Example: two
     * main joins and one in a subquery get suffixes 0, 1, 2. Aliases already starting with the
     * generated prefix keep their name and use no number.
     */
    private void renameAliases(AtomicInteger idx) {
        if (sql.joins != null) {
            for (Join j : sql.joins) {
                if (j.getAlias() != null) {
                    // The check stops an alias from being renamed twice when it is reachable from
                    // more than one parser.
                    if (!j.getAlias().getAlias().startsWith(GenericJoin.GENERATED_ALIAS_NAME))
                        j.renameAlias(GenericJoin.GENERATED_ALIAS_NAME + String.valueOf(idx.getAndIncrement()));
                }
            }
        }
        for (Parser sub : subParsers) {
            sub.renameAliases(idx);
        }
    }
    /**
     * ON clauses are generated from each join's final alias, which is why this runs after
     * renameAliases.
     */
    private void generateClause() {
        if (sql.joins != null) {
            for (Join j : sql.joins) {

                j.generatetOnClause(sql.vtable);
            }
        }
        for (Parser sub : subParsers) {
            sub.generateClause();
        }
    }

    /**
     * True for an ungrouped top-level query without sub-requests or limit.
     */
    private boolean isCognosSelect(boolean isSub) {
        return !isSub && !sql.isGroup && subs.isEmpty() && !hasLimit;
    }

    /**
     * Join key columns are filled earlier by the join loading, so columnIds keeps only the other
     * columns; columnTypes is rebuilt in step.
     */
    private void filterJoinKeys() {
        columnTypes.clear();
        //Remove join keys on columnIds because join keys have been evaluated earlier by loadJoins()
        ArrayInt cols = new ArrayInt().init(columnIds.size);
        for (int i = 0; i < columnIds.size; i++) {
            Field f = sql.table.valFields[columnIds.get[i]];
            if (!f.isJoinKey()) {
                cols.add(f.columnId);
                columnTypes.add(f.type);
            }
        }
        columnIds = cols;
    }

    /**
     * After a pre-join the fields behind each reference may have changed, so the where dimension
     * ids and store need are recomputed from scratch.
     */
    void recomputeColumnList(ResultColumnList list, List<Tree> whereAnd) throws StandardException {
        //rebuild the list of where referenced columns
        //as vfields may have changed because of preJoin
        ArrayList<RefTree> vrefWhere = new ArrayList<>();
        if (whereAnd != null) {
            for (Tree where : whereAnd) {
                where.getReferences(vrefWhere, null);
            }
        }
        //this ensures we don't add columns that are only referenced in the join keys but not by the filter clause on the main request
        //those column will be added later by the join requests themselves
        filterJoinKeys();

        // Only dimension fields referenced by the where are kept.
        whereDimIds.clear();
        Set<Field> hreferencesWhere = getSetReferences(vrefWhere);
        for (Field field : hreferencesWhere) {
            if (field.isDim) {
                whereDimIds.add(field.getDimIdentifier());
            }
        }

        //set need store if needed for aggregates
        sql.needStore = columnIds.size > 0;

    }

    /**
     * When adding affected column, add only columns which are accessible
     * Ex: for join request to get the name, we can access to name and cname but not to temp column
     * @param columns
     * @param tree
     */
    private void addAffectedColumn(Map<VTable, Set<String>> columns, Tree tree) {
        addAffectedColumn(columns, tree.getFieldsName());
    }

    /**
     * Subquery tables are skipped. Names are mapped back through the vtable, so names it does not
     * know and expression fields are dropped. Each table's set is created the first time it is
     * seen and then grows by union.
     */
    private void addAffectedColumn(Map<VTable, Set<String>> columns, Map<VTable, Set<String>> toAdd) {
        for (Map.Entry<VTable, Set<String>> entry : toAdd.entrySet()) {
            VTable vtable = entry.getKey();
            // Columns of subquery tables belong to inner queries that carry their own rights.
            if (vtable.isSubQuery()) {
                continue;
            }
            Set<String> previousColumns = columns.get(vtable);
            if (previousColumns == null) {
                previousColumns = new HashSet<>();
                columns.put(vtable, previousColumns);
            }

            // Example: names {a, calc1, zz} where calc1 is an expression field and zz is unknown
            // leave {a}.
            Set<String> value = entry.getValue().stream()
                    .map(name -> vtable.getField(name))
                    .filter(Objects::nonNull)
                    .filter(field -> !field.isExpression())
                    .map(Field::getName)
                    .collect(Collectors.toSet());

            previousColumns.addAll(value);

        }
    }

    /**
     * Gathers every table and column touched by select *, WHERE, the select list, GROUP BY,
     * HAVING, aggregates and join keys, so checkSelectPrivileges can test them together.
     */
    public Map<VTable, Set<String>> getAllAffectedColumns() {
        Map<VTable, Set<String>> columnsSelected = new HashMap<>();

        // With select *, each joined table that is not a subquery contributes all its fields.
        if (sql.isAll && sql.joins != null) {
            Arrays.stream(sql.joins)
                    .filter(Objects::nonNull)
                    .forEach(join2 -> {
                        VTable vtable = join2.getIndex().vtable;
                        if (!vtable.isSubQuery()) {
                            Map<VTable, Set<String>> columns = new HashMap<>(1);
                            columns.put(join2.getIndex().vtable, join2.getIndex().vtable.getHFields());
                            addAffectedColumn(columnsSelected, columns);
                        }
                    });
        }

        if (sql.getWhere().getTree() != null) {
            addAffectedColumn(columnsSelected, sql.getWhere().getTree());
        }

        // For select *, the expanded select list is skipped, because the join step above and
        // applyAllResultColumn already cover it.
        if (select != null && !sql.isAll) {
            select.stream()
                    .filter(Objects::nonNull)
                    .forEach(tree -> addAffectedColumn(columnsSelected, tree));
        }

        if (sql.groupBy != null) {
            Arrays.stream(sql.groupBy)
                    .filter(Objects::nonNull)
                    .forEach(tree -> addAffectedColumn(columnsSelected, tree));
        }

        if (sql.getHaving() != null) {
            addAffectedColumn(columnsSelected, sql.getHaving());
        }

        sql.getAggregates()
                .filter(Objects::nonNull)
                .forEach(tree -> addAffectedColumn(columnsSelected, tree));

        // Left join keys are trees; right sides come as per-table column maps.
        if (sql.joins != null) {
            Arrays.stream(sql.joins).filter(Objects::nonNull)
                    .forEach(join -> {
                        if (join.getLeft() != null) {
                            addAffectedColumn(columnsSelected, join.getLeft());
                        }
                        if (join.getRight() != null) {
                            addAffectedColumn(columnsSelected, join.getRight().getFieldsName());
                        }
                    });
        }

        return columnsSelected;
    }


    /**
     * Retrieve an expression for a RefTref for deletion.
     * As dimension identifier can differ between VFACT and indexes, case of expression are tricky
     * If an expression is in one index and another expression (whith different ID for dimension)
     * in another index, we must be able to handle it withtout error.
     * For this, will search every dimension of an index for the first which have the same transient calcSource
     * @param table
     * @param ref
     * @return
     */
    private Field getExpression(Table table, RefTree ref) {
        // The direct lookup handles ordinary fields; only expression fields fall back to the
        // calcSource match.
        Field tableField = table.getField(ref);
        if (tableField != null)
            return tableField;
        if (ref.field != null && ref.field.isExpression()) {
            for (Field field : table.dimFields) {
                if (field.isExpression() && field.calcSource.equalsIgnoreCase(ref.field.calcSource)) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * A where clause is required. A first pass checks every index of the table; a second pass
     * builds one DELETE request per index in sql.dels. The where is parsed again for each index
     * because the references are then bound to that index's own fields.
     */
    void parseDelete(SelectNode node) throws StandardException, UnsupportedEncodingException {
        sql.operation = SQL.Operation.DELETE;

        parseFromList(node.getFromList());

        // Deleting every row is refused here and left to TRUNCATE.
        ValueNode whereClause = node.getWhereClause();
        if (whereClause == null)
            throw new StandardException("You can't use delete without a where clause. Use TRUNCATE command instead.");

        // Fills the main SQL before the per-index requests, while the lists still hold the FROM
        // parsing state.
        initSQL(sql);

        // One delete request per index of the table, at the same positions.
        List<Table> tables = sql.vtable.tables;
        sql.dels = new SQL[tables.size()];
        for (int n = 0; n < sql.dels.length; n++) {
            sql.dels[n] = new SQL();
        }

        if (selectHook == null) {
            this.selectHook = ParserSelectHook.build(sql.getVTable());
        }

        // Validation pass: every where column must exist in each index, and calculated value
        // fields are refused.
        for (Table table : tables) {
            Set<String> explicitFieldsWithoutAggregates = table.getExplicitFieldsWithoutAggregates();

            List<RefTree> vrefWhere = new ArrayList<>();
            Tree where = implicitCast(parseExpression(whereClause, ParseContext.GENERAL));
            where = selectHook.onWhereClause(where);
            where.getReferences(vrefWhere, null);
            // True when any where field is a value rather than a dimension, so bucket contents
            // must be inspected.
            boolean delInBucket = false;
            for (RefTree ref : vrefWhere) {
                Field field = getExpression(table, ref);
                if (field == null) {
                    throw new StandardException("Field " + ref.fieldName + " isn't in index " + table.name + ". You can only delete from field which are in all indexes");
                }
                if (field.isCalculatedField() && field.isValue())
                    throw new StandardException("You can't delete data from calculated field which are in all() clause. Field is all(" + field.name + ")");

                // Example: "where a = 1" with a as a dimension leaves false; "where m > 2" with m
                // as a value makes it true.
                delInBucket |= field.isValue();
            }
            //delete from table where a > 2 . rows a=3 aren't in this index but there is no need to check
            List<RefTree> aggRef = new ArrayList<>();
            for (AggregateOp op : table.aggOps) {
                op.forceGetReferences(aggRef, null);
            }
            // When only dimensions are involved, only aggregates that read a where column are
            // checked.
            if (!delInBucket) {
                //If we don't delete in bucket, we only check aggregates in table contains reference
                aggRef.removeIf(ref -> !vrefWhere.contains(ref));
            }
            //@contains test@ : delete from table where a in(2,3,4) . All a must be in index
            for (RefTree refAgg : aggRef) {
                // Dimensions and explicit non-aggregate fields are present in the index, so they
                // pass.
                Field field = table.getField(refAgg);
                if (field.isDim || explicitFieldsWithoutAggregates.contains(refAgg.fieldName))
                    continue; //Used for @contains test@
                // An index that keeps values cannot delete rows by a column it lacks while an
                // aggregate depends on it.
                if (table.isNeedStore()) {
                    throw new StandardException("Field " + refAgg.fieldName + " isn't in index " + table.name + " but there is an aggregate using it. " +
                            "You can only delete from field which are in all indexes");
                }
            }
        }
        // Build pass: each request gets its own table, where tree and id lists.
        for (int n = 0; n < tables.size(); n++) {
            SQL dsql = sql.dels[n];

            dsql.vtable = sql.vtable;
            dsql.table = tables.get(n);
            dsql.operation = SQL.Operation.DELETE;

            // The shared lists are replaced for each index so that requests do not share ids.
            // After the loop they hold the last index's values.
            dimIds = new ArrayInt();
            nextDimIds = new ArrayInt();
            whereDimIds = new ArrayInt();
            columnIds = new ArrayInt();
            columnTypes.clear();

            ArrayList<RefTree> vrefWhere = new ArrayList<>();
            Tree where = implicitCast(parseExpression(whereClause, ParseContext.GENERAL));
            where = selectHook.onWhereClause(where);
            where.getReferences(vrefWhere, null);

            //Set fields for where clause
            for (RefTree ref : vrefWhere) {
                // Bound to this index's field; the validation pass guarantees one exists unless
                // the index changed.
                ref.field = getExpression(dsql.table, ref);
                if (ref.field == null) //@contains test@
                    throw new StandardException("Cannot delete using column " + ref.fieldName);
                ref.type = SQL.getType(ref.field.type);
            }

            // The where is bound with this request as context.
            dsql.getWhere().parseWhere(where, getWhereAnd(where), dsql);
            // Aggregate operand references are added, so their columns are read when the index
            // stores values.
            if (dsql.table.isNeedStore()) {
                //set need store if needed for aggregates
                //If there is no need store, we use auto aggregate of delete because
                //fields used for aggregates are already in where clause
                for (AggregateOp agg : dsql.table.aggOps) {
                    if (agg.op1 != null) {
                        agg.op1.getDeepReferences(vrefWhere, null);
                    }
                }
            }
            // Dimensions go to all three dimension lists; value columns are read only when the
            // index keeps values.
            for (Field field : getSetReferences(vrefWhere)) {
                if (field.isDim) {
                    dimIds.add(field.getDimIdentifier());
                    nextDimIds.add(field.getDimIdentifier());
                    whereDimIds.add(field.getDimIdentifier());
                } else if (dsql.table.isNeedStore()) {
                    columnIds.add(field.columnId);
                    columnTypes.add(field.type);
                }
            }

            //set need store if needed for aggregates
            dsql.needStore = columnIds.size > 0;

            initSQL(dsql);
        }
    }

    /**
     * Attempts to find a table according to the from statement.
     * Attempts to find a matching join when needed.
     *
     * @param node
     * @return Not boolean because there is different info of error about join or table
     * @throws StandardException
     */
    List<JoinNode> parseFromList(FromList node) throws StandardException {

        //prevent query "select current_database()" from causing an exception
        if (node.isEmpty() && sql.operation == SQL.Operation.SELECT) {
            // A SELECT with no FROM reads the shared dummy table, created on first use under
            // DUMMY_CREATION_LOCK. After the lock the table is checked again, so racing parsers
            // reuse the winner's table. Null is returned because there are no joins. If the insert
            // fails, the table is set on this query but not added to the schema, so a later query
            // tries again.
            Schema schema = Schemas.getDefault();
            VTable vTable = schema.get(DUMMY_TABLE);
            if (vTable != null) {
                sql.vtable = vTable;
                return null;
            }
            synchronized (DUMMY_CREATION_LOCK) {
                vTable = schema.get(DUMMY_TABLE);
                if (vTable != null) {
                    sql.vtable = vTable;
                    return null;
                }
                sql.vtable = new VTable(DUMMY_TABLE, schema);
                LinkedList<Field> fields = new LinkedList<>();
                Field field = new Field().init(DUMMY_TABLE, Field.Type.valueOf("STRING"), false, false);
                field.columnId = 0;
                fields.add(field);

                // The table is marked TEMPORARY and gets one STRING column at column id 0.
                Table subTable = sql.vtable.createSubQueryTable(fields);
                subTable.create();
                sql.vtable.setFlag(VTable.Flag.TEMPORARY, true);
                try {
                    // A single row whose value is the table name, so the select produces exactly
                    // one row.
                    subTable.insertRow(0, new String[]{DUMMY_TABLE}, new String[]{DUMMY_TABLE});
                    sql.vtable.commit();
                    schema.add(sql.vtable);
                } catch (IOException ex) {
                    LOGGER.error("Unable to create dummy table from select without from clause", ex);
                }
                return null;
            }
        }


        // Tables, aliases and joins of a real FROM clause are resolved by JoinPlanBuilder.
        JoinPlanBuilder builder = new JoinPlanBuilder(this);
        return builder.createJoins(node);
    }

    /**
     * Parses the statement as a fact join subquery. If the current table is external,
     * the resulting table is flagged external with the same JDBC settings.
     *
     * @param statement
     * @return the created subquery vtable
     * @throws StandardException
     */
    public VTable createFactJoinSubQuery(String statement, String name, VTable current) throws StandardException {
        // Parsed as a sub-join and fact join without flattening options, so optimizeSubQuery
        // returns null and the result is always a separate sub-request with a table named name.
        CursorNode curNode;
        curNode = (CursorNode) ParserHelper.parseStatementNode(statement);
        VTable result = parseSubQuery(curNode.getResultSetNode(), curNode.getOrderByList(), curNode.getFetchFirstClause(), name, true, false, true);
        // An external source table passes its flag, JDBC table name and URI to the result, so the
        // subquery is addressed at the same source.
        if (current.hasFlag(VTable.Flag.EXTERNAL)) {
            result.setFlag(VTable.Flag.EXTERNAL, true);
            result.setJdbcTableName(current.getJdbcTableFullName());
            result.setJdbcUri(current.getJdbcUri());
        }
        return result;
    }

    /**
     * Subquery closure, should be called before parseResultColumnList
     *
     * @return the subquery table, or null if the subquery is neither a select nor a union
     * @throws StandardException
     */
    public VTable parseSubQuery(FromSubquery sub, boolean isSubJoin) throws StandardException {
        //SELECT a, b, c FROM (SELECT d, e, f FROM c) INNER JOIN (SELECT a, b FROM c) ON ...
        ResultSetNode rs = sub.getSubquery();
        // SELECT subqueries may be flattened. UNION subqueries are parsed with noOptimize and
        // never are. INTERSECT and EXCEPT are refused; other kinds return null.
        if (rs instanceof SelectNode) {
            return parseSubQuery(rs, sub.getOrderByList(), sub.getFetchFirst(), sub.getCorrelationName(), isSubJoin);
        }
        if (rs instanceof UnionNode) {
            return parseSubQuery(rs, sub.getOrderByList(), sub.getFetchFirst(), sub.getCorrelationName(), isSubJoin, true, false);
        }
        if (rs instanceof IntersectOrExceptNode) {
            IntersectOrExceptNode intersectOrExceptNode = (IntersectOrExceptNode) rs;
            throw new StandardException(intersectOrExceptNode.getOperatorName() + " queries are not supported.");
        }
        return null;
    }

    /**
     * Same as the full version with flattening allowed and isFactJoin false.
     */
    VTable parseSubQuery(ResultSetNode node, OrderByList orderBy, ValueNode limit, String name, boolean isSubJoin) throws StandardException {
        return parseSubQuery(node, orderBy, limit, name, isSubJoin, false, false);
    }

    VTable parseSubQuery(ResultSetNode node, OrderByList orderBy, ValueNode limit, String name, boolean isSubJoin, boolean noOptimize, boolean isFactJoin)
            throws StandardException {
        // The sub-parser parses at construction, taking the innermost scope as parent.
        Parser subParser = new Parser(subQueyStack.peek(), node, name, orderBy, limit, bypassPrivileges, hiveSessionId, isSubJoin);
        SQL subSql = subParser.sql;
        // Unnamed subqueries and noOptimize calls are never flattened.
        VTable subvtable = (name == null || noOptimize) ? null : optimizeSubQuery(subParser, name, isSubJoin);
        if (subvtable != null) {
            colsAlias.putAll(subParser.colsAlias);
            flattenColsAlias = subParser.colsAlias;
            return subvtable;
        } else {
            // A subquery that was not flattened becomes its own request under the top parser,
            // registered on this SQL, and its result columns become fields of a temporary table.
            subSql.setSelectFactJoin(isFactJoin);
            subSql.setSubJoin(isSubJoin);
            subSql.setParent(this.sql);
            addSubRequest(subSql);
            sql.addSubQuery(subSql.getIdentifier());
            //ADDING temporary table column from subquery
            ArrayList<Field> vfields = new ArrayList<>();
            // One field per output column of the subquery, named from the result schema.
            for (int n = 0; n < subSql.getResultSchema().length; n++) {
                Field.Type type = subSql.selectFieldType[n];
                // Missing field types are derived from the SQL type: STRING and DOUBLE map
                // directly, and any other type becomes BIGINT.
                if (type == null) {
                    switch (subSql.selectType[n]) {
                        case STRING:
                            type = Field.Type.STRING;
                            break;
                        case DOUBLE:
                            type = Field.Type.DOUBLE;
                            break;
                        default:
                            type = Field.Type.BIGINT;
                            break;
                    }
                }
                vfields.add(new Field().init(subSql.getResultSchema()[n][0], type, true, false));
            }
            // An unnamed subquery, such as one inside an expression, gets no table.
            return name != null ? createSubQueryTable(subSql, name, vfields) : null;
        }
    }

    private VTable createSubQueryTable(SQL subSQL, String name, List<Field> vfields, VTable.Flag... flags) throws StandardException {
        // The table lives in the current schema, is registered as an alias under its name, and
        // rights on all its columns are granted to users[0].
        VTable subvtable = new VTable(name, getCurrentSchema(hiveSessionId), subSQL, flags);
        Table subTable = subvtable.createSubQueryTable(vfields);
        subTable.create();
        addAlias(subvtable.getName(), subvtable);
        subSQL.setSubTable(subTable);
        // A subquery over an external table is itself external, with the same JDBC target.
        if (subSQL.getVTable() != null && subSQL.getVTable().isExternal()) {
            subvtable.setFlag(VTable.Flag.EXTERNAL, true);
            subvtable.setJdbcUri(subSQL.getVTable().getJdbcUri());
            subvtable.setJdbcTableName(subSQL.getVTable().getJdbcTableFullName());
        }
        subvtable.grant(users[0], 16, subvtable.hfields.keySet());
        subvtable.grant(users[0], 15, subvtable.hfields.keySet());
        return subvtable;
    }

    VTable optimizeSubQuery(Parser subParser, String name, boolean isSubJoin) {
        SQL sub = subParser.sql;
        // Flattening is allowed only without grouping, limit or sub-join. The alias name then
        // points straight at the subquery's table, its FROM alias is taken over, and its where,
        // joins and select are collected in subQueryPushUp, merged when several are flattened.
        // Nested sub-requests are re-registered here and re-parented to this SQL. Returns null
        // otherwise.
        if (!sub.isGroup && !subParser.hasLimit && !isSubJoin) {
            VTable vtable = sub.vtable;
            sql.setFromAlias(subParser.getSql().getFromAlias());
            addAlias(name, vtable);
            SubQueryPushUp subP = buildSubQueryPushUp(subParser);
            if (subQueryPushUp == null) {
                subQueryPushUp = subP;
            } else {
                subQueryPushUp.add(subP);
            }

            // Inner requests move up one level so they run as direct children of this query.
            if (sub.getSubQueryCount() > 0) {
                sub.getSubQueries().stream().forEach(id -> sql.addSubQuery(id));
                getAllSubParsers().stream().filter(s -> sql.containSubQuery(s.getSql().getIdentifier())).forEach(s -> s.getSql().setParent(this.sql));
            }
            return vtable;
        } else {
            return null;
        }
    }

    public VTable optimizeSubQuery(SQL sub, String name, boolean isSubJoin) {
        // Same rules as the Parser-based version, but built from a finished SQL: the FROM alias is
        // not copied and no prejoin updates are carried.
        if (!sub.isGroup && !sub.hasLimit() && !isSubJoin) {
            VTable vtable = sub.vtable;
            addAlias(name, vtable);
            SubQueryPushUp subP = buildSubQueryPushUp(sub);
            if (subQueryPushUp == null) {
                subQueryPushUp = subP;
            } else {
                subQueryPushUp.add(subP);
            }

            if (sub.getSubQueryCount() > 0) {
                sub.getSubQueries().stream().forEach(id -> sql.addSubQuery(id));
                getAllSubParsers().stream().filter(s -> sql.containSubQuery(s.getSql().getIdentifier())).forEach(s -> s.getSql().setParent(this.sql));
            }
            return vtable;
        } else {
            return null;
        }
    }


    private static SubQueryPushUp buildSubQueryPushUp(Parser subParser) {
        SQL subSql = subParser.sql;
        final List<Join> joinsPushUp;
        // When the sub-parser produced no joins but its chosen index already holds joins, the
        // SQL's parsed joins are used instead.
        if (subParser.joins.isEmpty() && subSql.table != null && subSql.table.hasJoin()) {
            joinsPushUp = subSql.parsedJoins;
        } else {
            joinsPushUp = subParser.joins;
        }
        return new SubQueryPushUp(subSql.isAll(), subSql.getWhere().getTree(), joinsPushUp, subParser.getSelect(), subParser.getSelectDim(), subParser
                .getSelectType(),
                subParser.getSelectFieldType(), subParser.getSelectName(), subParser.getPrejoinUpdates());
    }

    private static SubQueryPushUp buildSubQueryPushUp(SQL subSql) {
        //Join optimization, only optimize on VFACT level no group by or limit
        final List<Join> joinsPushUp;
        // With joins present and an index that has joins, the index's joins are used; otherwise
        // the SQL's own joins.
        if (subSql.joins != null && subSql.table != null && subSql.table.hasJoin()) {
            joinsPushUp = subSql.table.getJoins();
        } else {
            joinsPushUp = Arrays.asList(subSql.getJoins());
        }
        return new SubQueryPushUp(subSql.isAll(), subSql.getWhere().getTree(), joinsPushUp, Arrays.asList(subSql.getSelect()), Arrays
                .asList(subSql.getSelectDim()), Arrays.asList(subSql.getSelectType()),
                Arrays.asList(subSql.getSelectFieldType()), Arrays.asList(subSql.getSelectName()), new ArrayList<>());
    }

    public boolean listJoinAnd(Tree node, List<Tree> left, List<Tree> right, String joinTableName, String schema) {
        // Splits an ON condition made only of ANDed equalities into parallel left and right key
        // lists. It returns false when any other operator appears, possibly leaving partial
        // entries. Example: ON m.a = j.b AND m.c = j.d gives left [m.a, m.c] and right [j.b, j.d]
        // when m is the main table.
        if (node instanceof BoolAnd) {
            BoolAnd and = (BoolAnd) node;
            return (listJoinAnd(and.op1, left, right, joinTableName, schema) && listJoinAnd(and.op2, left, right, joinTableName, schema));
        }
        if (node instanceof BoolAnds) {
            BoolAnds ands = (BoolAnds) node;
            for (Tree op : ands.ops) {
                if (!listJoinAnd(op, left, right, joinTableName, schema))
                    return false;
            }
            return true;
        }
        // For each equality, decides which operand belongs on the left.
        if (node instanceof BoolEqual) {
            BoolEqual eq = (BoolEqual) node;
            boolean leftIsLeft = false;
            ArrayList<RefTree> vrefs = new ArrayList<>();
            ArrayList<RefTree> lrefs = new ArrayList<>();
            eq.op1.getReferences(vrefs, null);
            boolean bothJoin = false;
            // When op1 has no left-side references, op2 is examined; if it has none either, both
            // sides come from joined tables.
            if (vrefs.isEmpty()) {
                eq.op2.getReferences(lrefs, null);
                bothJoin = lrefs.isEmpty();
            }
            // The side whose first reference is not the named join table, by name and schema, goes
            // left.
            if (bothJoin) {
                //Both are from join
                ArrayList<RefTree> list = new ArrayList<>();
                eq.op1.getReferences(list, list);
                Set<RefTree> set = new HashSet<>(list);
                if (set.size() > 0) {
                    RefTree refTree = set.stream().findFirst().get();
                    leftIsLeft = !refTree.getVTable().getName().equalsIgnoreCase(joinTableName) || !refTree.getVTable().getSchema().getName().equalsIgnoreCase(schema);
                } else {
                    leftIsLeft = true;
                }
            } else {
                // A reference to the main vtable on op1 keeps the order; otherwise op2's
                // references are compared with the table behind a view, and any other table on op2
                // also keeps the order.
                VTable vt = sql.vtable;
                if (!vrefs.isEmpty()) {
                    for (RefTree ref : vrefs) {
                        if (ref.getVTable() == vt)
                            leftIsLeft = true;
                    }
                } else {
                    // For a view, its underlying vtable is compared.
                    if (vt != null && vt instanceof View) {
                        vt = ((View) vt).getVTable();
                    }

                    for (RefTree ref : lrefs) {
                        //Actually found inverted column, switch right and left
                        if (ref.getVTable() != vt)
                            leftIsLeft = true;
                    }
                }
            }
            // Operands are swapped when needed, so left always holds the main-side key.
            if (leftIsLeft) {
                left.add(eq.op1);
                right.add(eq.op2);
            } else {
                left.add(eq.op2);
                right.add(eq.op1);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Delegated queries use no local index; aggregates are only registered by source, without
     * result slots.
     */
    private void forDelegation(Map<String, HAggregatesData> haggregates) throws StandardException {
        //This is a delegation, do not try to use index on the table and keep all vt columns and clauses for computation
        sql.table = null;
        handleAggregates(haggregates);
    }

    /**
     * Calculated fields whose tree is not yet built are parsed from their source with a fresh
     * parser bound to the table, so delegated queries see them.
     */
    private void handleCalculatedFields(VTable vtable) throws StandardException {
        // all delegated columns must be initialized beforehand
        for (Field field : vtable.fields) {
            if (field.getCalculationSource() != null && field.getCalculationTree() == null) {
                field.calcTree = new Parser(vtable).parseExpression(field.calcSource, vtable);
            }
        }
    }


    private void parseResultColumnList(ResultColumnList list, GroupByList groupByList, OrderByList orderList, List<Tree> whereAnd, Tree having, List<RefTree> vrefJoinLeft,
                                       List<RefTree> vrefRight, ParseJoin joinParser) throws StandardException {
        // Main-side references start with join keys and where conjuncts; right-side references go
        // to vrefRight.
        List<RefTree> vrefWhere  = new ArrayList<>(vrefJoinLeft);
        if (whereAnd != null) {
            for (Tree where : whereAnd) {
                where.getReferences(vrefWhere, vrefRight);
            }
        }
        // An aggregate in the select list turns the query into a grouped one even without GROUP
        // BY, as in select count(*).
        if (!sql.isGroup) {
            //we do not know yet if it's a group by
            //so let's check aggregates
            AggregateVisitor av = new AggregateVisitor();
            list.accept(av);
            if (av.isAggregateFound()) {
                sql.isGroup = true;
            }
        }
        //Currently aggregate can be only on left join refs
        List<RefTree> vrefLeft = new ArrayList<>(vrefWhere);
        // References that the select list itself uses, handed to IndexFinder to pick the index.
        Set<RefTree> vrefSelect = new HashSet<>();

        // Built before the columns are parsed; its aggregate map is filled while each column is
        // handled.
        IndexFinder findIndex = new IndexFinder(this, vrefLeft, vrefRight, vrefWhere, vrefJoinLeft, joinParser);
        Map<String,HAggregatesData> haggregates = findIndex.getHAggregates();

        for (ResultColumn col : list) {
            // The hook may handle a column itself; only when it returns false is the column parsed
            // here.
            if (!selectHook.onParseResultColumn(col, this, vrefLeft, vrefRight, haggregates, vrefSelect)) {
                // select * may not be grouped or mixed with other columns.
                if (col instanceof AllResultColumn) {
                    if (sql.isGroup)
                        throw new StandardException("Cannot group with select *");
                    if (list.size() > 1)
                        throw new StandardException("Cannot use * with column names"); //Allow select * FROM TABLE where name = 'toto'
                    applyAllResultColumn(vrefLeft, vrefRight);
                } else {
                    //Parse aggregates and functions
                    Tree tree = implicitCast(parseExpression(col.getExpression(), ParseContext.GENERAL));
                    // A reference to a view column is replaced by a clone of the view's own select
                    // tree, which keeps this reference's join id.
                    RefTree rt = SafeCast.as(RefTree.class, tree);
                    if (rt != null && rt.getField() != null && rt.getVTable() instanceof View) {
                        // Field is a reference to view column
                        View v = (View) rt.getVTable();
                        int position = v.getFieldPosition(tree.getField().getName());
                        RefTree vTree = (RefTree) v.getSQL().select[position].clone();
                        vTree.setJoinIdentifier(rt.getJoinIdentifier());
                        tree = vTree;
                    }
                    // The select name lower-cased is the key under which the tree becomes an
                    // alias.
                    String colName = handleFieldForSelect(col.getName(), tree, vrefLeft, vrefRight, haggregates, vrefSelect);
                    colsAlias.put(colName, tree);
                }
            }
        }
        // GROUP BY expressions missing from select are appended as masked columns. Example:
        // "select a, sum(x) group by a, b" adds b as a hidden column. This is skipped in bypass
        // mode.
        if (groupByList != null && !isBypassPrivileges()) {
            List<RefTree> references = new ArrayList<RefTree>();
            group.getGroups().forEach(e -> {
                e.getReferences(references, references);
            });
            for (GroupByColumn column : groupByList) {
                Tree tree = implicitCast(parseExpression(column.getColumnExpression(), ParseContext.GENERAL));
                RefTree rt = SafeCast.as(RefTree.class, tree);
                if (tree instanceof ValNum){
                     // Do not handle "group by 1", it is used to change result type
                }else if (rt == null && !group.contains(tree)) {
                    //Parse aggregates and functions
                    handleFieldForSelect(column.getColumnName(), tree, vrefLeft, vrefRight, haggregates, vrefSelect, true);
                } else if (rt != null && rt.getField() != null) {
                    // Adds a grouped column that is neither referenced by existing groups nor a
                    // select alias.
                    if (!references.contains(rt) && !this.colsAlias.containsKey(rt.getFieldName())) {
                        handleFieldForSelect(column.getColumnName(), tree, vrefLeft, vrefRight, haggregates, vrefSelect, true);
                        references.add(rt);
                    }
                    // A grouped reference not present in select is added even when the check above
                    // has run.
                    if (tree.isReference() && !select.contains(tree)) {
                        handleFieldForSelect(column.getColumnName(), tree, vrefLeft, vrefRight, haggregates, vrefSelect, true);
                    }
                }
            }
        }
        // HAVING aggregates join the same map, so an aggregate shared with the select list is
        // computed once.
        if (having != null) {
            having.getAggregates(sql.vtable.getName(), haggregates, true);
            having.fixNonAggregate(sql.vtable.getName(), haggregates);
        }

        // Orders from the hook come first, then explicit ORDER BY entries.
        orders.addAll(selectHook.onOrderBy(this, selectName, selectType, selectDim, select));
        if (orderList != null) {
            parseOrderBy(orderList);
        }

        // Delegated queries stop here without choosing an index.
        if (isDelegation) {
            forDelegation(haggregates);
            return;
        }

        // Candidate indexes are those of the table plus those of its subquery table, for models
        // and views.
        VTable lookupTable = sql.vtable;
        //Test if it is a model table or a view and use model index if so
        List<Table> tablesToCheck = new ArrayList<>();
        tablesToCheck.addAll(lookupTable.getTables());
        if (lookupTable.getSubQueryTable() != null) {
            tablesToCheck.addAll(lookupTable.getSubQueryTable().getTables());
        }
        boolean needStore = false;
        // An index hint narrows the candidates to that one table and must exist on this node.
        Optional<String> indexToUse = findIndexToUse();
        if (indexToUse.isPresent()) {
            sql.table = lookupTable.getTable(indexToUse.get());
            //FIXME Simplify the search of getTable with model of view and index name
            if (sql.table == null && lookupTable.getSubQueryTable() != null) {
                sql.table = lookupTable.getSubQueryTable().getTable(indexToUse.get());
            }

            if (sql.table == null) {
                throw new StandardException("The index '" + indexToUse.get() + "' cannot be found on this node.");
            } else {
                tablesToCheck = new ArrayList<>();
                tablesToCheck.add(sql.table);
            }
        } else if (sql.isSelectOnIndex()) {
            //Use a dedicated table for index definition
            tablesToCheck = new ArrayList<>();
            // A select targeting an index definition uses only the table already set.
            tablesToCheck.add(sql.table);
        }
        // Window or other pushed-down functions need an external table; no candidate indexes
        // remain.
        if (isPushdown()) {
            if (sql.getVTable() != null && !sql.getVTable().isExternal())
                throw new StandardException(String.format(I18n.getCaption("pushdown.not.external"), pushdownFunctionNames.toString()));
            tablesToCheck.clear();
        }

        // Null when no candidate fits.
        sql.table = findIndex.find(tablesToCheck, vrefSelect);

        // Do not throw an error if it is an external table
        boolean isExternalTable = lookupTable.hasFlag(VTable.Flag.EXTERNAL);
        // External tables may be delegated entirely instead of using the chosen index.
        if (isExternalTable) {
            boolean forced = shouldDelegateQuery(lookupTable, haggregates);

            if (forced) {
                forDelegation(haggregates);
                handleCalculatedFields(sql.vtable);
                return;
            }
        }

        // Without an index, external tables run as they are; others fail.
        if (sql.table == null) {
            if (isExternalTable) {
                return;
            } else {
                throw new StandardException("There is no suitable index, which aren't on error, for this query");
            }
        }

        //check if we need the store, if we need to retrieve columns
        needStore = findIndex.needStore();
        //All fields in select must be obtained
        Set<RefTree> allReferences = Collections.newSetFromMap(new IdentityHashMap<>());
        // Identity-based, so equal but distinct RefTree objects are each set up.
        allReferences.addAll(vrefLeft);
        allReferences.addAll(vrefSelect);

        List<RefTree> usedReferences = new ArrayList<>();
        // Binds every reference to the chosen index and fills the dimension and column ids.
        Set<Field> references = setUpFields(allReferences, usedReferences);
        handleAggregates(haggregates, usedReferences, references, needStore);
        usedReferences.clear();
        // Where dimensions are recomputed against the chosen index after aggregates are set up.
        vrefWhere.stream().forEach(ref -> ref.getDimReferencesOrRef(sql.table, usedReferences, usedReferences));
        handleWhereDimIds(usedReferences);

        //need store if needed for aggregates (or if columnIds set )
        sql.needStore = needStore || columnIds.size > 0;
    }

    /**
     * Expands select *. After flattening it copies the subquery's select lists; otherwise each
     * field the user may read becomes a non-dimension reference, and unreadable columns are left
     * out silently.
     */
    private void applyAllResultColumn(List<RefTree> vrefLeft, List<RefTree> vrefRight) {
        //push down can't change select *  and som result collumns
        if (null != subQueryPushUp) {
            // Prejoin updates are restored before the flattened trees are reused.
            subQueryPushUp.restorePrejoinUpdates();
            sql.isAll = subQueryPushUp.isAll();
            select.addAll(subQueryPushUp.select());
            selectDim.addAll(subQueryPushUp.selectDim());
            selectType.addAll(subQueryPushUp.selectType());
            selectFieldType.addAll(subQueryPushUp.selectFieldType());
            selectName.addAll(subQueryPushUp.selectName());
            subQueryPushUp.select().forEach(t -> {t.getReferences(vrefLeft, vrefRight);});
        } else {
            sql.isAll = true;
            //all() is needed to add first all attributes even those which are not in join clause
            //(typically id)
            for (Field fi : sql.vtable.getFields()) {
                // Each column is checked separately, so select * returns only the permitted ones.
                if (!bypassPrivileges && checkSelectPrivileges(users, sql.vtable, Sets.newHashSet(fi.name)) != null) {
                    continue;
                }
                RefTree t = new RefTree(sql.vtable, fi);
                select.add(t);
                selectDim.add(false);
                selectType.add(t.getType());
                selectFieldType.add(t.getFieldType());
                selectName.add(t.fieldName);
                t.getReferences(vrefLeft, vrefRight);
            }
        }
    }

    /**
     * Decides whether an external table's query runs entirely at the source. It returns true when
     * no index was chosen, when any sub-request lacks an index, or when a join is not a subquery
     * join while the index has no joins. It returns false for non-external tables.
     */
    private boolean shouldDelegateQuery(VTable vtable, Map<String, HAggregatesData> haggregates) throws StandardException {
        // if not external, we stop even before going further because we don't make this decision
        if (!vtable.hasFlag(VTable.Flag.EXTERNAL)) {
            // Only external tables can be delegated.
            return false;
        }

        // here we know for sure we have an external table, so if no table has been selected
        // it means that all indexes are on error, FIXME check the flag on lookupTable ?
        if (sql.table == null) {
            return true;
        }

        // A sub-request without an index cannot run locally.
        long subDelegated = subs.stream().filter(sql -> sql.table == null).count();

        // some subquery table isn't ok
        if (subDelegated > 0) {
            return true;
        }

        // From now, the main query table is not null and all subqueries are handled locally

        // if selected table has join and this master request has join, we cannot optimize any subquery
        if (sql.table.hasJoin() && !joins.isEmpty()) {
            // Joins already in the index together with local joins keep the query local.
            return false;
        }

        // we have join locally
        // we already know that the main query table is ok so it means that the locally selected table has no join
        // if all joins are subquery-joins, we can still optimize everything
        for (Join join : joins) {
            // A plain table join cannot be served by an index without joins.
            if (!join.isSubQuery()) {
                // this is a join which is neither delegated nor optimized, thus we cannot delegate
                return true;
            }
        }

        return false;
    }


    /**
     * Dimension fields go straight into whereDimIds; other fields add the dimensions behind their
     * calculation.
     */
    public void handleWhereDimIds(List<RefTree> usedReferences) {
        Set<Field> referencesWhere = filterFields(usedReferences);
        for (Field field : referencesWhere) {
            if (field.isDim) {
                whereDimIds.add(field.getDimIdentifier());
            } else {
                // Expression fields missing from the index contribute their underlying dimensions.
                handleDimIdsForExpression(field, whereDimIds);
            }
        }
    }

    /**
     * Binds ref to a field of the chosen index. A reference left without a field is dropped from
     * usedReferences when the table is external or the reference belongs to another table.
     */
    private void setupField(RefTree ref, List<RefTree> usedReferences) {
        List<RefTree> notFound = new ArrayList<>();
        ref.setUp(sql.table, notFound);
        notFound.stream().forEach(r -> usedReferences.remove(ref));
        // Such references are resolved elsewhere, for example by join requests.
        if (ref.field == null && (sql.vtable.isExternal() || !ref.getVTable().equals(sql.vtable))) {
            usedReferences.remove(ref);
            return;
        }
    }

    /**
     * Collects dimension or plain references against the index, binds each nested reference, then
     * records dimension fields in dimIds and nextDimIds. Value fields go into columnIds only when
     * the index keeps values and the field is not calculated, or the index has joins.
     */
    public Set<Field> setUpFields(Collection<RefTree> vrefLeft, List<RefTree> usedReferences) {
        List<RefTree> fullReferences = new ArrayList<>();
        vrefLeft.stream().forEach(ref -> {
            ref.getDimReferencesOrRef(sql.table, usedReferences, usedReferences);
            ref.getDeepReferences(fullReferences, fullReferences);
        });

        // Nested references are bound too, so calculated fields can be evaluated.
        for (RefTree ref : fullReferences) {
            setupField(ref, usedReferences);
        }

        // The set of fields actually needed, after filtering expressions.
        Set<Field> hreferences = filterFields(usedReferences);
        //All fields in select must be obtained
        for (Field field : hreferences) {
            // Example: dimension a with id 4 adds 4 to both dimIds and nextDimIds.
            if (field.isDim) {
                dimIds.add(field.getDimIdentifier());
                nextDimIds.add(field.getDimIdentifier());
            } else if (sql.table.isNeedStore() && (field.calcSource == null || sql.table.hasJoin())) {
                columnIds.add(field.columnId);
                columnTypes.add(field.type);
            }
        }
        return hreferences;
    }

    /**
     * Delegation version: the first op stands for every op with the same source. Sources touching
     * another table go to aggMultiSource.
     */
    private void handleAggregates(Map<String, HAggregatesData> haggregates) {
        for (HAggregatesData hAggData : haggregates.values()) {
            List<AggregateOp> ops = hAggData.getOps();
            AggregateOp op = ops.get(0);
            // An op outside the main table, compared by schema and name, makes the source
            // multi-table.
            boolean multiTable = ops.stream().anyMatch(o -> !o.isInTable(sql.vtable.getSchema().getName(), sql.vtable.getName()));
            String quotedSource = hAggData.getQuotedSource();
            if (!multiTable) {
                sql.aggSource.put(quotedSource, op);
            } else {
                sql.aggMultiSource.put(quotedSource, op);
            }
        }
    }

    /**
     * Creates one Result per aggregate source and gives all its ops that result's index. When no
     * store is needed and the index precomputes the source, the result reads that aggregate id.
     * Otherwise the operand is registered with addAggregate and computed at query time. Example:
     * the first source gets result id 0, the second 1.
     */
    private void handleAggregates(Map<String, HAggregatesData> haggregates, List<RefTree> usedReferences, Set<Field> hreferences, boolean needStore) throws StandardException {
        for (HAggregatesData hAggData : haggregates.values()) {
            Result res = new ResultFull();
            List<AggregateOp> ops = hAggData.getOps();
            // The first op represents the source; the others share its result.
            AggregateOp op = ops.get(0);
            res.algos = op.getAlgorithm();
            if (op.getType() == SQL.Type.STRING) {
                res.setStr(ValStr.NULL);
                res.setHasStr(true);
            }
            for (AggregateOp nop : ops) {
                // All ops of a source point at the slot about to be appended.
                nop.setResultId(results.size());
            }
            // Id of the source precomputed in the index; null when the index does not hold it.
            Integer aggId = sql.table.haggs.get(hAggData.getSource());
            //@set need store@
            List<RefTree> vrefAgg = new ArrayList<>();
            op.getDeepReferences(vrefAgg, null);
            for (RefTree ref : vrefAgg) {
                setupField(ref, usedReferences);
            }

            // Precomputed path: DISTINCT uses a bitmap result, light types get a typed result that
            // can also evaluate the op's condition.
            if (!needStore && aggId != null) {
                res.id = aggId.shortValue();
                // A count distinct result collects values in a RoaringBitmap.
                if (op.op1 != null && op.is(AggregateOp.Funct.DISTINCT)) {
                    res.setBits(new RoaringBitmap());
                    res.setHasCountDistinct(true);
                    op.setResultId(results.size());
                } else if (op.op1 != null && Result.isLightTypeHandled(op.op1.getType())) {
                    //for light store, ensure that it can compute aggregate with condition if it's grouped to use it
                    res = Result.build(op.op1.getType(), false, op.getCondition() != null ? op : null);
                    res.id = aggId.shortValue();
                    res.algos = op.getAlgorithm();
                }
            } else if (op.op1 != null) {
                // Computed path: the operand is evaluated per row, and the returned index becomes
                // the result id.
                int index = sql.addAggregate(op.op1);
                res.id = (short) index;
                res.setType(op.op1.getType());
                if (op.is(AggregateOp.Funct.DISTINCT)) {
                    res.setHasHashBits(true);
                    res.setResultDistinct(new ResultDistinct());
                }
                // Dimensions used only by this aggregate are appended to nextDimIds so the rows
                // carry them.
                if (!needStore) {
                    //@contains test@
                    Set<Field> otherReferences = getSetReferences(vrefAgg);
                    for (Field field : otherReferences) {
                        if (!hreferences.contains(field)) {
                            //unknown dimensions are added to nextDimIds
                            if (field.isDim) {
                                // Only dimensions not already referenced elsewhere are added.
                                nextDimIds.add(field.getDimIdentifier());
                            }
                        }
                    }
                }

                //this systematically creates a a new result object for the light store aggregates, even when not grouped
                //anyway, ensure it can compute condition on aggregate
                if (!op.is(AggregateOp.Funct.DISTINCT) && Result.isLightTypeHandled(op.op1.getType())) {
                    // For light types a typed result replaces the generic one, keeping its
                    // algorithms and id.
                    Result tmp = Result.build(op.op1.getType(), true, op.getCondition() != null ? op : null);
                    tmp.algos = res.algos;
                    tmp.id = res.id;
                    res = tmp;
                }

            }
            // Registered in this order, so results and result ids stay aligned.
            sql.addResultAggregate(res.id, op);
            results.add(res);
            // Same single-table or multi-table split as in the delegation version.
            boolean multiTable = ops.stream().anyMatch(o -> !o.isInTable(sql.vtable.getSchema().getName(), sql.vtable.getName()));
            String quotedSource = hAggData.getQuotedSource();
            if (!multiTable) {
                sql.aggSource.put(quotedSource, op);
            } else {
                sql.aggMultiSource.put(quotedSource, op);
            }
        }
    }


    /**
     * Handle the fact that an expressed calculated field may have dim ids that
     * are not the same as the ones in the index descriptor (the ones that are
     * in the VTable)
     *
     * @param field
     * @param dimIds
     */
    private void handleDimIdsForExpression(Field field, ArrayInt dimIds) {
        // Only for expression fields missing from the index. The dimensions referenced by their
        // calculation are added once each. Example: an expression over dimensions 2 and 5 and one
        // value column adds 2 and 5.
        if (field.isExpression() && !sql.table.hfields.containsKey(field.getName())) {
            ArrayList<RefTree> refs = new ArrayList<RefTree>();
            field.getCalculationTree().getReferences(refs, null);
            HashSet<Integer> set = new HashSet<Integer>();
            for (RefTree ref : refs) {
                // Non-dimension references add nothing.
                if (ref.field.isDim)
                    set.add(ref.field.getDimIdentifier());
            }
            for (Integer i : set)
                dimIds.add(i);
        }
    }

    String handleFieldForSelect(String col, Tree tree, List<RefTree> vrefLeft, List<RefTree> vrefRight, Map<String, HAggregatesData> haggregates,
                                Set<RefTree> vrefSelect) {
        return handleFieldForSelect(col, tree, vrefLeft, vrefRight, haggregates, vrefSelect, false);
    }

    /**
     * @param col                : col name
     * @param tree               :tree
     * @param vrefLeft
     * @param vrefRight
     * @param haggregates
     * @param vrefSelect
     * @param maskGroupByColumn: special parameter
     * @return
     */
    String handleFieldForSelect(String col, Tree tree, List<RefTree> vrefLeft, List<RefTree> vrefRight, Map<String, HAggregatesData> haggregates,
                                Set<RefTree> vrefSelect, boolean maskGroupByColumn) {

        // Appends the tree and one entry to each parallel list. With grouping and no aggregate
        // inside, the tree becomes a group key and a dimension column; otherwise it stays a value
        // column and its non-aggregate parts are fixed. Its references feed vrefLeft, vrefRight
        // and vrefSelect, and aggregate condition references count as left ones.
        select.add(tree);

        // The masked position is the index just appended.
        if (maskGroupByColumn) {
            //used for masking group by columns that are added to select but shouldn't exposed on output
            maskGroupByColumns.add(select.size() - 1);

        }


        List<RefTree> left = new ArrayList<>();
        List<RefTree> right = new ArrayList<>();
        tree.getReferences(left, right);
        // Condition references make sure the index provides the columns the aggregate filter
        // reads.
        AggregateOp op = SafeCast.as(AggregateOp.class, tree);
        if (op != null) {
            //Add all index references
            op.getConditionReferences(left);
        }

        vrefLeft.addAll(left);
        vrefRight.addAll(right);
        vrefSelect.addAll(left);
        vrefSelect.addAll(right);

        // Read before getAggregates, which may alter the tree.
        Field.Type fiType = tree.getFieldType();
        //Add aggregates
        boolean noAggregates = tree.getAggregates(sql.vtable.getName(), haggregates, true) == 0;
        // getAggregates registers the tree's aggregates in haggregates and returns how many it
        // found.
        if (sql.isGroup && noAggregates) {
            group.add(tree);
            selectDim.add(true);
        } else {
            if (!noAggregates)
                tree.fixNonAggregate(sql.vtable.getName(), haggregates);
            selectDim.add(false);
        }
        selectType.add(tree.getType());
        selectFieldType.add(fiType);
        // Names are stored lower-case; a null name stays null.
        String colName = col != null ? col.toLowerCase() : null;
        selectName.add(colName);
        return colName;
    }


    /**
     * Works on identity sets, so distinct reference objects are kept separately. Expression
     * references missing from the index are removed. The references inside calculated dimensions
     * are removed as well, while fields behind calculated values are protected from RefAgg
     * removal. The remaining references' fields are returned in an equality-based set.
     */
    public Set<Field> filterFields(List<RefTree> vrefLeft) {
        //hash set identity instead of default one (uses equals and hashcodes)
        Set<RefTree> fields = Collections.newSetFromMap(new IdentityHashMap<>());
        // Fields that must stay so that calculated value columns are re-mapped correctly.
        Set<Field> toKeep = Collections.newSetFromMap(new IdentityHashMap<>());
        vrefLeft.forEach(r -> fields.add(r));
        List<RefTree> references = new ArrayList<>();
        // Only references already bound to a field are handled.
        for (RefTree ref : vrefLeft) {
            //this will simplify the filter by removing calculated fields that are not in the current index, but keeping their references
            //TODO : does this require adding them to the column list for storage ? We need to test this thoroughly
            if (ref.field.isExpression() && sql.table.getField(ref.field) == null) {
                //not in index, but has references to fields that are in index
                references.add(ref);
            } else if (ref.field.calcSource != null) {
                // Inner references of the calculated field.
                List<RefTree> refs = new ArrayList<>();
                ref.field.calcTree.getReferences(refs, null);
                if (ref.field.isVal) {
                    //need to keep its values if it's a value field, so that column ID are re-mapped properly.
                    //if it's a dim, anyway it's already in the index else it would go to the sql.table != null branch
                    refs.stream().map(r -> r.field).forEach(f -> toKeep.add(f));
                }
                if (ref.field.isDim) {
                    //these dims are necessarily in the index
                    references.addAll(refs);
                }
                //TODO : handles aggregates in expressions ?
            }
        }
        // RefAgg entries are removed by field identity unless protected by toKeep; plain
        // references are removed directly.
        for (RefTree ref : references) {
            //skip aggregates in the filter as they don't have any dims or value associated anyway
            if (ref instanceof RefAgg) {
                // Every aggregate reference on the same field is removed, not only the one listed.
                Set<RefTree> list = fields.stream().filter(f -> f instanceof RefAgg && f.field == ((RefAgg) ref).field && !toKeep
                        .contains(f.field))
                        .collect(Collectors.toSet());
                for (RefTree rt : list) {
                    fields.remove(rt);
                }
            } else
                fields.remove(ref);
        }

        // Fields collected through Collectors.toSet, so equal fields merge.
        return fields.stream().map(f -> f.field).collect(Collectors.toSet());
    }

    /**
     * Flattens nested AND and multi-AND nodes into a list of conjuncts. Example: a AND (b AND c)
     * gives [a, b, c]; an OR stays one entry.
     */
    public static List<Tree> getWhereAnd(Tree where) {
        List<Tree> list = new ArrayList<>();
        listWhereAnd(where, list);
        return list;
    }

    /**
     * Recursive worker for getWhereAnd; anything that is not an AND is a leaf.
     */
    static void listWhereAnd(Tree where, List<Tree> list) {
        if (where instanceof BoolAnd) {
            listWhereAnd(((BoolAnd) where).op1, list);
            listWhereAnd(((BoolAnd) where).op2, list);
        } else if (where instanceof BoolAnds) {
            BoolAnds ands = (BoolAnds) where;
            for (Tree tree : ands.ops)
                listWhereAnd(tree, list);
        } else
            list.add(where);
    }

    /**
     * Always returns a BoolAnds holding the where (if any) and each filter that has a where;
     * filters without a where are skipped.
     */
    static Tree addWhereFilters(Tree where, List<VTable.Filter> filters) {
        ArrayList<Tree> list = new ArrayList<>();
        if (where != null)
            list.add(where);

        for (VTable.Filter filter : filters) {
            if (filter.where != null)
                list.add(filter.where);
        }
        // Even a single condition is wrapped, so callers receive an AND node.
        BoolAnds ands = new BoolAnds();
        ands.setOps(list);
        return ands;
    }

    /**
     * Convenience form for one extra condition.
     */
    static Tree addWhere(Tree where, Tree wherePushup) {
        return addWhere(where, Collections.singletonList(wherePushup));
    }

    /**
     * Like addWhereFilters, but for push-up conditions, which are all appended as given.
     */
    static Tree addWhere(Tree where, List<Tree> wherePushup) {
        ArrayList<Tree> list = new ArrayList<>();
        if (where != null)
            list.add(where);
        list.addAll(wherePushup);
        BoolAnds ands = new BoolAnds();
        ands.ops = list;
        return ands;
    }


    /**
     * Maps field name to field; on duplicate names the later reference wins.
     */
    public static Map<String, Field> getMapReferences(List<RefTree> vreferences) {
        Map<String, Field> hreferences = new HashMap<>();
        for (RefTree ref : vreferences)
            hreferences.put(ref.fieldName, ref.field);
        return hreferences;
    }

    /**
     * Field-equality set, so several references to one field give one entry.
     */
    public static Set<Field> getSetReferences(Collection<RefTree> vreferences) {
        Set<Field> hreferences = new HashSet<>();
        for (RefTree ref : vreferences)
            hreferences.add(ref.field);
        return hreferences;
    }

    /**
     * Left-hand join columns, kept only when they belong to the main vtable or to the real table
     * behind it.
     */
    List<RefTree> getLeftJoinReferences() throws StandardException {
        ArrayList<RefTree> vreferences = new ArrayList<>();
        for (Join join : joins) {
            if (join.getLeftCols() != null) {
                for (Tree left : join.getLeftCols()) {
                    left.getReferences(vreferences, null);
                }
            }
        }
        // References to other tables are dropped here.
        return vreferences.stream().filter(rt -> rt.getVTable() == sql.getRealVTable() || rt.getVTable() == sql.getVTable()).collect(Collectors.toList());
    }

    /**
     * Translates ORDER BY <n> into the select name, counting from 1. Example: select a, b order by
     * 2 gives b. A non-numeric node returns null; a number outside 1 to size raises an error.
     */
    private String orderByColumnPosition(ValueNode node) throws StandardException {
        if (!(node instanceof NumericConstantNode)) {
            return null;
        }
        // Use the column position from result list to find the column name rather than the tree because of group by (allow to group by)
        NumericConstantNode numericConstantNode = (NumericConstantNode) node;
        int columnPosition = ((Number) numericConstantNode.getValue()).intValue();
        // Position 0 and negative positions fall through to the error.
        if (columnPosition > 0 && columnPosition <= selectName.size()) {
            return selectName.get(columnPosition - 1);
        }
        throw new StandardException("The column position " + columnPosition + " is larger than select clause");

    }

    /**
     * ORDER BY isnull(col) is matched by the column name. Other functions return null because
     * coalesce and similar functions generate isnull calls of their own.
     */
    private String checkIsNull(ValueNode node) throws StandardException {
        if (node instanceof JavaToSQLValueNode) {
            JavaValueNode java = ((JavaToSQLValueNode) node).getJavaValueNode();
            if (java instanceof StaticMethodCallNode) {
                StaticMethodCallNode method = (StaticMethodCallNode) java;
                String name = method.getMethodName();
                // Only isnull calls are handled.
                if (!name.equalsIgnoreCase("isnull")) {
                    // Some function using isnull (like coalesce) will add some isnull calls to handle null cases
                    return null;
                }
                JavaValueNode[] params = method.getMethodParameters();
                // The argument must be a plain column for a name to come back.
                Tree t = parseExpression(((SQLToJavaValueNode) params[0]).getSQLValueNode(), ParseContext.GENERAL);
                return t instanceof RefTree ? ((RefTree) t).getField().getName() : null;
            }
        }
        return null;
    }

    /**
     * Tries the column name, then a numeric position, then isnull(col). Otherwise it looks for an
     * equal tree in the select list and returns its name, or null.
     */
    private String getOrderByName(OrderByColumn col) throws StandardException {
        String asName;
        asName = col.getExpression().getColumnName();
        // Expressions have no column name.
        if (asName == null)
            asName = orderByColumnPosition(col.getExpression());
        if (asName == null)
            asName = checkIsNull(col.getExpression());
        if (asName != null) {
            return asName;
        }
        // Parsed without constant caching, so it compares equal to the select tree.
        Tree orderByTree = parseBaseExpression(col.getExpression(), ParseContext.GENERAL);
        int position = select.indexOf(orderByTree);
        if (position != -1 && selectName.size() > position) {
            return selectName.get(position);
        }
        return null;
    }


    /**
     * GROUP BY <n> maps to position n-1 without a range check. An expression maps to the position
     * of an equal select tree with the same alias. Masked positions become -1, and no match also
     * gives -1.
     */
    private int getGroupByIndex(GroupByColumn groupByColumn, Tree expressionTree) {
        ValueNode expression = groupByColumn.getColumnExpression();
        if (expression instanceof NumericConstantNode) {
            NumericConstantNode numericConstantNode = (NumericConstantNode) expression;
            // Example: GROUP BY 2 gives 1.
            int selectPosition = ((Number) numericConstantNode.getValue()).intValue();
            return selectPosition - 1;
        }

        // Search by tree equality plus table alias.
        int selectIndex = getSelectPositionForGroupBy(expressionTree);


        // Masked columns are not output, so they have no visible position.
        return maskGroupByColumns.contains(selectIndex) ? -1 : selectIndex;

    }

    /**
     * The first match wins when the same expression appears twice.
     */
    private int getSelectPositionForGroupBy(Tree expressionTree) {
        for (int i = 0; i < select.size(); i++) {
            Tree select = this.select.get(i);
            // The alias check separates the same column taken from two aliases of one table.
            if (expressionTree.equals(select) && Objects.equals(expressionTree.getTableAlias(), select.getTableAlias())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each ORDER BY column needs a name. If the name is not among the select names it is still
     * accepted when a sub-request or column alias has it, but it is not added to orders then.
     */
    void parseOrderBy(OrderByList list) throws StandardException {
        for (int n = 0; n < list.size(); n++) {
            OrderByColumn col = list.get(n);
            SQL.Order order = new SQL.Order();
            order.isAsc = col.isAscending();
            order.nullFirst = col.isNullsOrderedLow();
            // Null means neither a name nor a select expression match was found.
            String asName = getOrderByName(col);
            if (asName == null) {
                throw new StandardException("Order by clause is supported only with column or alias name");
            }
            order.asName = asName;

            // Fills the order's position and type from the select list.
            boolean findName = buildOrder(order, selectName, selectType, selectDim, select);
            if (findName) {
                orders.add(order);
                orderNames.add(asName);
            } else if (!checkAlias(asName) && getColumnAlias(asName.toLowerCase()) == null) //Used in subrequest joins
                throw new StandardException("Column " + asName + " is not found");
        }
    }

    /**
     * Matches asName against each select name or the field name behind a reference. For a
     * dimension column, id is its index among dimension columns; otherwise it is the select
     * position; isel is always the select position. Example: select a (dim), sum(x), b (dim)
     * ordered by b gives id 1, isel 2.
     */
    boolean buildOrder(SQL.Order order, List<String> selectName, List<SQL.Type> selectType, List<Boolean> selectDim, List<Tree> select) {
        boolean findName = false;
        int i = 0;
        int idim = 0;
        while (i < selectName.size()) {
            SQL.Type type = selectType.get(i);
            String name = selectName.get(i);
            // The field name lets ORDER BY use the raw column name when the select column has an
            // alias.
            String fname = select.get(i) instanceof RefTree ? ((RefTree) select.get(i)).getField().getName() : null;
            if (name != null && (order.asName.equalsIgnoreCase(name) || order.asName.equalsIgnoreCase(fname))) {
                order.type = type;
                // Dimension columns are numbered separately from value columns.
                if (selectDim.get(i)) {
                    order.id = idim;
                    order.isDim = true;
                } else {
                    order.id = i;
                    order.isDim = false;
                }
                order.isel = i;
                findName = true;
                break;
            }
            if (selectDim.get(i)) {
                idim++;
            }
            i++;
        }
        return findName;
    }

    /**
     * Looks through sub-request output names. Only the top parser has sub-requests, so on a
     * sub-parser this finds nothing.
     */
    private boolean checkAlias(String colName) {
        return subs.stream().anyMatch(sql -> findAlias(sql.selectName, colName));
    }

    /**
     * Case-insensitive.
     */
    private boolean findAlias(String[] names, String colName) {
        for (String s : names) {
            if (s.equalsIgnoreCase(colName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * HAVING count(...) > 0 is dropped, because every group has at least one row.
     */
    Tree parseHaving(ValueNode node) throws StandardException {
        Tree tree = implicitCast(parseExpression(node, ParseContext.GENERAL));

        // Only a plain comparison at the top level is simplified.
        if (tree instanceof BoolSup) {
            BoolSup sup = ((BoolSup) tree);
            if (sup.op1 instanceof AggregateOp && ((AggregateOp) sup.op1).is(AggregateOp.Funct.COUNT) && sup.op2 instanceof ValNum && ((ValNum) sup.op2).number.intValue() == 0) {
                // having count(...) > 0 is always true for a group
                return null;
            }
        }
        return tree;
    }

    /**
     * True when every character is a Java identifier part: "a_1" passes, "a-1" fails.
     */
    static boolean isColumnName(String s) {
        for (char c : s.toCharArray()) {
            if (!Character.isJavaIdentifierPart(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clones tree and runs AliasUpdater with a map of the plain, non-expression references found
     * in from, so the clone's references can take the aliases used there.
     */
    private Tree cloneWithAlias(Tree from, Tree tree) {
        ArrayList<RefTree> vrefs = new ArrayList<>();
        from.getDeepReferences(vrefs, vrefs);
        Map<RefTree, RefTree> map = new HashMap<>();
        for (RefTree vref : vrefs) {
            // Expression references are left out of the map.
            if (!vref.getField().isExpression()) {
                map.put(vref, vref);
            }
        }
        Tree clone = (Tree) tree.clone();
        // The clone is updated; the field's shared calculation tree is not touched.
        clone.visit(new RefTree.AliasUpdater(map));
        return clone;
    }

    /**
     * Wraps constant results in a ConstantTree in GENERAL context, so they are computed once.
     * Outside index creation, a non-reference expression whose source text matches a calculated
     * field of the table is replaced by a reference to a clone of that field. Example: calc field
     * total with source a*b turns a parsed a*b into a reference to total.
     */
    public Tree parseExpression(ValueNode node, ParseContext ctx) throws StandardException {
        Tree tree = parseBaseExpression(node, ctx);
        if (tree == null)
            return null;
        // Constant nodes are already cheap to evaluate.
        if (tree.isConstant()) {
            //Cache the result because it doesn't change
            if (!(tree instanceof Constant) && ctx == ParseContext.GENERAL) {
                // Wrapped only when not already a Constant and in GENERAL context.
                tree = new ConstantTree(tree);
            }
        }
        // A lookup key built from the tree's source text for this table.
        if (!isCreate && sql != null && sql.vtable != null && !sql.vtable.hcalcs.isEmpty() && !tree.isReference()) {
            // No calculated field has this source, so the tree is kept.
            Field fi = sql.vtable.hcalcs.get(tree.getSource(sql.vtable.getName(), true, false));
            if (fi == null) {
                return tree;
            }
            // A cloned field carries its own calculation tree, so references bound later do not
            // change the table's field.
            RefTree ref = new RefTree(sql.vtable, fi.clone());
            // External tables keep the aliases used in the query on the calculation tree.
            if (sql.vtable != null && sql.vtable.hasFlag(VTable.Flag.EXTERNAL)) {
                // An alias is possible in a subquery, so keep the aliases on the columns
                ref.field.setCalcTree(cloneWithAlias(tree, fi.calcTree));
            } else {
                ref.field.setCalcTree((Tree) fi.calcTree.clone());
            }
            // The reference type follows the calculated field's type.
            ref.type = SQL.getType(fi.type);
            return ref;
        }
        return tree; //handle expression and parenthesis
    }

    /**
     * The operand is parsed first. Aggregates, EXTRACT, window functions, date casts and all other
     * unary operators are then turned into trees. Window functions force pushdown to the data
     * source.
     */
    private Tree handleUnary(UnaryOperatorNode node) throws StandardException {
        // Parsed for every branch, including window functions.
        Tree left = parseExpression(node.getOperand(), ParseContext.GENERAL);
        //AggregateNode must be before
        if (node instanceof AggregateNode) {
            AggregateNode agg = (AggregateNode) node;
            return ParseAggregate.handleAggregate(sql, agg.getAggregateName(), agg.isDistinct(), parseExpression(node.getOperand(), ParseContext.GENERAL));
        } else if (node instanceof ExtractOperatorNode) {
            ExtractOperatorNode ext = (ExtractOperatorNode) node;
            // EXTRACT maps to a function class named after the method, with the operand as its
            // only argument.
            FuncTree func = getFunc(ext.getMethodName());
            func.ops = new Tree[1];
            func.ops[0] = left;
            return func;
        // Check if node is a rank function (rank() over(...))
        } else if (node instanceof RankFunctionNode) {
            RankFunctionNode rankNode = (RankFunctionNode) node;
            // Window functions are built by ParseWindowFunction and force pushdown.
            WindowFunctionTree rankTree = ParseWindowFunction.parse(this, new RankTree(), rankNode);
            setPushdown(rankTree, true);
            return rankTree;
        // Check if node is a dense_rank function
        } else if (node instanceof DenseRankFunctionNode) {
            DenseRankFunctionNode denseRankNode = (DenseRankFunctionNode) node;
            WindowFunctionTree denseRankTree = ParseWindowFunction.parse(this, new DenseRankTree(), denseRankNode);
            setPushdown(denseRankTree, true);
            return denseRankTree;
        // Check if node is a row_number function
        } else if (node instanceof RowNumberFunctionNode) {
            RowNumberFunctionNode rowNumberNode = (RowNumberFunctionNode) node;
            WindowFunctionTree rowNumberTree = ParseWindowFunction.parse(this, new RowNumberTree(), rowNumberNode);
            setPushdown(rowNumberTree, true);
            return rowNumberTree;
        } else if (node instanceof UnaryDateTimestampOperatorNode) {
            // Date or timestamp operators become a cast of the operand to that type.
            String type = node.getOperator();
            return OpCast.createCast(left, toFieldType(type), false);
        } else if (node instanceof AggregateWindowFunctionNode) {
            AggregateWindowFunctionNode windowFunctionNode = (AggregateWindowFunctionNode) node;
            // An aggregate used with OVER becomes an AggregateOverTree for that aggregate name.
            String aggName = windowFunctionNode.getAggregateFunction().getAggregateName();
            WindowFunctionTree aggOverTree = ParseWindowFunction.parse(this, new AggregateOverTree(aggName), windowFunctionNode);
            setPushdown(aggOverTree, true);
            return aggOverTree;
        } else {
            // Other unary operators, such as unary minus, become a one-argument function named
            // after the operator.
            FuncTree func = getFunc(node.getOperator());
            func.ops = new Tree[1];
            func.ops[0] = left;
            return func;

        }
    }

    /**
     * Arithmetic operators without a dedicated class become a function named after the operator,
     * with one or two arguments.
     */
    private FuncTree handleBinaryOperatorFunction(BinaryArithmeticOperatorNode node, Tree left, Tree right) throws StandardException {
        FuncTree func = getFunc(node.getOperator());
        // A missing right operand gives a single-argument function.
        int size = right != null ? 2 : 1;
        func.ops = new Tree[size];
        func.ops[0] = left;
        if (right != null)
            func.ops[1] = right;
        return func;
    }

    /**
     * Maps +, -, *, / and mod or % to arithmetic nodes; any other operator returns null.
     */
    private OpTree handleBinaryOperator(String name) {
        OpTree res = null;
        switch (name) {
            case "+":
                res = new ArithPlus();
                break;
            case "-":
                res = new ArithMinus();
                break;
            case "*":
                res = new ArithMult();
                break;
            case "/":
                res = new ArithDiv();
                break;
            case "mod":
            case "%":
                res = new ArithModulo();
                break;
        }

        return res;
    }

    /**
     * Converts one library node into a Tree. Branches are tested in order, and any node no branch
     * handles raises "Unknown expression".
     */
    Tree parseBaseExpression(ValueNode node, ParseContext ctx) throws StandardException {
        if (node == null)
            return null;
        if (node instanceof UnaryOperatorNode) {
            return handleUnary((UnaryOperatorNode) node);
        } else if (node instanceof BinaryOperatorNode) {
            BinaryOperatorNode op = (BinaryOperatorNode) node;
            Tree left = parseExpression(op.getLeftOperand(), ctx);
            // A binary node may lack a right operand.
            Tree right = op.getRightOperand() != null ? parseExpression(op.getRightOperand(), ctx) : null;
            SQL.Type type = left.getType();
            String name = op.getOperator();
            OpTree res = null;
            if (node instanceof BinaryRelationalOperatorNode) {
                // A comparison with the impersonation column is replaced by that marker tree
                // itself, not a comparison.
                if (left instanceof PowerBiImpersonate) {
                    return left;
                } else if (right instanceof PowerBiImpersonate) {
                    return right;
                }
                // The comparison takes the left operand's type.
                if ("=".equals(name)) {
                    res = new BoolEqual();
                } else if ("<".equals(name)) {
                    res = new BoolInf();
                } else if ("<=".equals(name)) {
                    res = new BoolInfEqual();
                } else if (">".equals(name)) {
                    res = new BoolSup();
                } else if (">=".equals(name)) {
                    res = new BoolSupEqual();
                } else if ("<>".equals(name)) {
                    res = new BoolDiff();
                }
                // Only the six listed comparison operators are accepted here.
                if (res != null)
                    res.type = type;
            } else if (node instanceof BinaryLogicalOperatorNode) {
                if ("or".equals(name)) {
                    res = new BoolOr();
                } else if ("and".equals(name)) {
                    res = new BoolAnd();
                }
            } else if (node instanceof BinaryArithmeticOperatorNode) {
                // Falls back to a function class for operators without a dedicated node.
                res = handleBinaryOperator(name);
                if (res == null) {
                    return handleBinaryOperatorFunction((BinaryArithmeticOperatorNode) node, left, right);
                }
            } else if (node instanceof TrimOperatorNode) {
                // TRIM, LTRIM or RTRIM
                FuncTree func = getFunc(name);
                // TRIM, LTRIM and RTRIM take only the left operand.
                func.ops = new Tree[1];
                func.ops[0] = parseExpression(((TrimOperatorNode) node).getLeftOperand(), ctx);
                return func;
            }
            // Covers relational and logical operators not matched above.
            if (res == null)
                throw new StandardException("Unknown binary operator " + name);
            res.op1 = left;
            res.op2 = right;
            return res;
        } else if (node instanceof TernaryOperatorNode) {
            TernaryOperatorNode op = (TernaryOperatorNode) node;
            String name = op.getMethodName();
            // SUBSTRING and SUBSTR share one function with three arguments.
            if ("substring".equals(name) || "substr".equals(name)) {
                FuncTree func = getFunc("substring");
                func.ops = new Tree[3];
                func.ops[0] = parseExpression(op.getReceiver(), ctx);
                func.ops[1] = parseExpression(op.getLeftOperand(), ctx);
                func.ops[2] = parseExpression(op.getRightOperand(), ctx);
                return func;
            } else if ("like".equals(name)) {
                // The pattern is op.getLeftOperand() and the tested value is the receiver.
                Tree tree = parseExpression(op.getLeftOperand(), ctx);
                //If the pattern has no reference, it is a constant pattern
                List<RefTree> vrefs = new ArrayList<>();
                tree.getReferences(vrefs, vrefs);


                Like like;

                // A pattern without references is evaluated now and compiled once. Otherwise it is
                // evaluated per row as the second argument.
                if (vrefs.size() == 0) {
                    //A constant pattern is built once instead of being computed each time
                    like = new Like(tree.evalStr(null));
                    like.ops = new Tree[1];
                } else {
                    // The value is always argument 0, so both forms share that position.
                    like = new Like();
                    like.ops = new Tree[2];
                    like.ops[1] = tree;
                }
                // Example: name LIKE 'a%' builds Like("a%") with ops [name].
                like.ops[0] = parseExpression(op.getReceiver(), ctx);
                return like;
            } else if ("locate".equals(name)) {
                FuncTree func = getFunc("locate");
                func.ops = new Tree[3];
                func.ops[0] = parseExpression(op.getReceiver(), ctx);
                func.ops[1] = parseExpression(op.getLeftOperand(), ctx);
                func.ops[2] = parseExpression(op.getRightOperand(), ctx);
                return func;
            } else {
                throw new StandardException("Unknown ternary operator " + name);
            }
        } else if ("current_database".equalsIgnoreCase(node.getColumnName())) {
            // current_database arrives as a column-like node with no arguments.
            FuncTree func = getFunc("current_database");
            func.ops = new Tree[0];
            return func;
        } else if (node instanceof ColumnReference) {
            // Column resolution: table qualifier through aliases, schema from the alias or the
            // current schema, then a reference built by getRefTree.
            ColumnReference refNode = (ColumnReference) node;
            String colName = refNode.getColumnName().toLowerCase();
            // A bare column named nan means the double NaN.
            if (colName.equals("nan")) {
                return new ValNum(Double.NaN);
            }

            // The configured impersonation column becomes a marker tree.
            String powerBiImpersonate = ConfDatavizOptions.POWERBI_IMPERSONATE.getString();
            if (colName.equalsIgnoreCase(powerBiImpersonate)) {
                return new PowerBiImpersonate();
            }

            // The qualifier exactly as written, lower-cased, is kept for computeJoinId.
            String refNodeTable = refNode.getTableName() != null ? refNode.getTableName().toLowerCase() : null;

            String tableName = refNodeTable;
            // Without an explicit schema, the schema of the table behind the alias is used.
            String schema = (refNode.getSchemaName() == null) ? getSchemaRealName(refNode.getTableName()) : refNode.getSchemaName();

            // Only ON clauses search sub-parsers for the alias.
            TableAlias tAlias = (tableName != null) ? getAlias(tableName.toLowerCase(), ctx == ParseContext.ON_CLAUSE) : null;

            // The real table and schema replace the alias.
            if (tAlias != null) {
                tableName = tAlias.getTable().getName();
                schema = tAlias.getTable().getSchema().getName();
            }

            // With no schema known, a join to a table of the same name in another schema is
            // treated as ambiguous.
            if (schema == null) {
                String tName = tableName;
                // Counts joins whose table name matches both the qualifier and the main table but
                // whose schema differs.
                long count = joins.stream().filter(join -> join.getTableName().equalsIgnoreCase(tName))
                        .filter(join -> join.getTableName().equalsIgnoreCase(sql.vtable.getName()))
                        .filter(join -> !join.getSchemaName().equalsIgnoreCase(sql.vtable.getSchema().getName())).count();
                if (count != 0) {
                    throw new StandardException("You can't query tables with same name and different schemas without specifying schemas");
                }
                // Otherwise the current schema applies.
                schema = getCurrentSchema(hiveSessionId).getName();
            }

            // May be a RefTree or, through a column alias, another tree.
            Tree ref = getRefTree(schema, tableName, tAlias, colName);



            //also set join index here, it's the only place we have simultaneously
            //the full column name and the join index which fieldFromName does not have
            new ParseJoin(this).computeJoinId(ref, schema, tableName, refNodeTable, colName);

            return ref;
        } else if (node instanceof NumericConstantNode) {
            // The library's Number is kept as is.
            NumericConstantNode num = (NumericConstantNode) node;
            return new ValNum((Number) num.getValue());
        } else if (node instanceof CharConstantNode) {
            CharConstantNode str = (CharConstantNode) node;
            // String literal.
            ValStr val = new ValStr();
            val.setStr(str.getValue().toString());
            return val;
        } else if (node instanceof JavaToSQLValueNode) {
            // A null result falls through to the later checks and ends in "Unknown expression".
            Tree t = handleJavaNode((JavaToSQLValueNode) node, ctx);
            if (t != null)
                return t;
        } else if (node instanceof ConditionalNode) {
            // CASE WHEN becomes an if function: condition, then-value and, when present,
            // else-value.
            ConditionalNode cond = (ConditionalNode) node;
            ValueNodeList thenElse = cond.getThenElseList();
            FuncTree func = getFunc("if");
            // Two arguments when there is no ELSE.
            func.ops = new Tree[thenElse.size() >= 2 ? 3 : 2];
            func.ops[0] = parseExpression(cond.getTestCondition(), ctx);
            func.ops[1] = parseExpression(thenElse.get(0), ctx);
            if (thenElse.size() >= 2) {
                func.ops[2] = parseExpression(thenElse.get(1), ctx);
            }
            return func;
        } else if (node instanceof CastNode) {
            return parseCastNode((CastNode) node, ctx);
        } else if (node instanceof UserTypeConstantNode) {
            return parseUserTypeConstantNode(node);
        } else if (node instanceof CoalesceFunctionNode) {
            // Every COALESCE argument becomes a function operand, in order.
            CoalesceFunctionNode coal = (CoalesceFunctionNode) node;
            FuncTree func = getFunc("coalesce");
            func.ops = new Tree[coal.getArgumentsList().size()];
            for (int n = 0; n < func.ops.length; n++) {
                func.ops[n] = parseExpression(coal.getArgumentsList().get(n), ctx);
            }
            return func;
        } else if (node instanceof InListOperatorNode) {
            InListOperatorNode in = (InListOperatorNode) node;
            //Left is a reference
            ValueNodeList list = in.getRightOperandList().getNodeList();
            // IN with a value list: argument 0 is the tested value, followed by each list element.
            // Example: a IN (1,2) gives [a, 1, 2].
            FuncTree func = getFunc("in");
            func.ops = new Tree[1 + list.size()];
            // Only the first left operand is used.
            func.ops[0] = parseExpression(in.getLeftOperand().getNodeList().get(0), ctx);
            for (int n = 0; n < list.size(); n++) {
                func.ops[1 + n] = parseExpression(list.get(n), ctx);
            }
            return func;
        } else if (node instanceof BetweenOperatorNode) {
            // BETWEEN stores the value and both bounds; its type comes from the value.
            BetweenOperatorNode between = (BetweenOperatorNode) node;
            //Left is a reference
            ValueNodeList list = between.getRightOperandList();
            OpBool func = new Between();
            func.op1 = parseExpression(between.getLeftOperand(), ctx);
            // The bounds are parsed with parseBaseExpression, so they are not cached as constants
            // or replaced by calculated fields.
            func.op2 = parseBaseExpression(list.get(0), ctx);
            func.op3 = parseBaseExpression(list.get(1), ctx);
            func.type = func.op1.getType();
            return func;
        } else if (node instanceof UntypedNullConstantNode) {
            // NULL without a type.
            return new ValNull();
        } else if (node instanceof BooleanConstantNode) {
            return new ValBoolean(node.isBooleanTrue());
        } else if (node instanceof SubqueryNode) {
            // EXISTS, NOT EXISTS and IN subqueries are parsed as separate sub-join requests with a
            // table, because optimizeSubQuery refuses sub-joins.
            SubqueryNode sub = (SubqueryNode) node;
            SubqueryNode.SubqueryType subqueryType = sub.getSubqueryType();
            // Both EXISTS and NOT EXISTS produce an Exists tree over the subquery table.
            boolean isExistsSubQuery = SubqueryNode.SubqueryType.EXISTS.equals(subqueryType) || SubqueryNode.SubqueryType.NOT_EXISTS.equals(subqueryType);
            ValueNode fetchFirst = sub.getFetchFirst();
            // For existence, one row is enough, so the limit is forced to 1.
            if (isExistsSubQuery)
                fetchFirst = generateLimit(sub, 1);

            // The subquery is named TEMP_IN, which creates its table while leaving no alias inside
            // it.
            Table table = parseSubQuery(sub.getResultSet(), sub.getOrderByList(), fetchFirst, TEMP_IN, true).getMain();

            // Any other subquery kind is refused.
            if (isExistsSubQuery) {
                return new Exists(table);
            } else if (SubqueryNode.SubqueryType.IN.equals(subqueryType)) {
                //Left is a reference
                In func = (In) getFunc("in");
                // IN (subquery) reads its values from the subquery's table.
                func.ops = new Tree[1];
                func.ops[0] = parseExpression(sub.getLeftOperand(), ctx);
                // The tested expression is required.
                if (func.ops[0] == null)
                    throw new StandardException(I18n.getCaption("parsing.unsupported.subquery"));
                func.setTable(table);
                return func;
            } else
                throw new StandardException(I18n.getCaption("parsing.unsupported.subquery"));

        } else if (node instanceof SpecialFunctionNode && node.getNodeType() == 109) {
            // This special function node becomes current_user with no arguments.
            FuncTree func = getFunc("current_user");
            func.ops = new Tree[0];
            return func;
        }
        // CURRENT_DATE maps to current_date; any other field maps to current_timestamp.
        if (node instanceof CurrentDatetimeOperatorNode) {
            CurrentDatetimeOperatorNode.Field f = ((CurrentDatetimeOperatorNode) node).getField();
            FuncTree func;
            if (f == CurrentDatetimeOperatorNode.Field.DATE)
                func = getFunc("current_date");
            else
                func = getFunc("current_timestamp");
            func.ops = new Tree[0];
            return func;
        }
        throw new StandardException("Unknown expression " + node);
    }


    /**
     * Possible Java has to be handled
     *
     * @param node
     * @return Tree or null if we have java BigDecimal
     * @throws StandardException
     */
    private Tree handleJavaNode(JavaToSQLValueNode node, ParseContext ctx) throws StandardException {
        // Static method calls: FIX becomes an aggregate, STRING a cast, and everything else a
        // function class with parsed arguments. Only a CAST is accepted inside SQLToJavaValueNode.
        // Any other Java node returns null.
        JavaValueNode java = node.getJavaValueNode();
        if (java instanceof StaticMethodCallNode) {
            StaticMethodCallNode method = (StaticMethodCallNode) java;
            String name = method.getMethodName();
            JavaValueNode[] params = method.getMethodParameters();
            // FIX is handled as an aggregate over its first argument.
            if (name.equalsIgnoreCase("FIX")) {
                Tree t = parseExpression(((SQLToJavaValueNode) params[0]).getSQLValueNode(), ctx);
                return ParseAggregate.handleAggregate(sql, "FIX", false, t);
            } else if (name.equalsIgnoreCase("STRING")) {
                // STRING(x) is a cast to STRING.
                Tree t = parseExpression(((SQLToJavaValueNode) params[0]).getSQLValueNode(), ctx);
                return OpCast.createCast(t, Field.Type.STRING, false);
            } else {
                // Arguments are parsed in order.
                FuncTree func = getFunc(name);
                func.ops = new Tree[params.length];
                for (int n = 0; n < params.length; n++) {
                    func.ops[n] = parseExpression(((SQLToJavaValueNode) params[n]).getSQLValueNode(), ctx);
                }
                // The regexp pattern is the second argument, evaluated with no row, so it must be
                // constant.
                if (name.equals("regexp_replace")) {
                    ((Regexp_replace) func).setPattern(func.ops[1].evalStr(null).toString());

                } else if (name.equals("regexp_extract")) {
                    // REGEXP_EXTRACT needs a third argument; a shorter call fails after the
                    // pattern is set.
                    String pattern = func.ops[1].evalStr(null).toString();
                    Regexp_extract regexpExtractFunction = (Regexp_extract) func;
                    regexpExtractFunction.setPattern(pattern);

                    // Checked after setPattern, so fewer than two arguments fail earlier.
                    if (func.getOperands().length <= 2) {
                        throw new StandardException("REGEXP_EXTRACT function requires 3 arguments.");
                    }

                }
                // An OVER clause requires a window-capable function and forces pushdown.
                if (ParserHelper.getWindow(method) != null) {
                    if (!func.isWindowFunction()) {
                        throw new StandardException("Function " + name.toUpperCase() + " doesn't support OVER clause");
                    }
                    WindowDefinitionNode window = ParserHelper.getWindow(method);
                    WindowFunctionTree windowTree = ParseWindowFunction.parse(this, (WindowFunctionTree)func, window);
                    setPushdown(windowTree, true);
                }
                return func;
            }
        } else if (java instanceof SQLToJavaValueNode) {
            // Only a CAST is handled inside SQLToJavaValueNode.
            ValueNode value = ((SQLToJavaValueNode) java).getSQLValueNode();
            if (value instanceof CastNode)
                return parseCastNode((CastNode) value, ctx);
            else
                throw new StandardException("Unknown SQLToJavaValueNode");
        }
        return null;
    }

    /**
     * Maps a type name to a field type, ignoring case. DECIMAL with precision, such as
     * DECIMAL(10,2), becomes DOUBLE; unknown names become STRING with a warning.
     */
    private Field.Type toFieldType(String dbType) {
        String target = dbType.toUpperCase();

        switch(target) {
            case "TIMESTAMP":
                return Field.Type.TIMESTAMP;
            case "DATE":
                return Field.Type.DATE;
            case "STRING":
                return Field.Type.STRING;
            case "DOUBLE":
            case "DECIMAL":
                return Field.Type.DOUBLE;
            case "FLOAT":
                return Field.Type.FLOAT;
            case "INT":
            case "INTEGER":
                return Field.Type.INT;
            case "LONG":
            case "BIGINT":
                return Field.Type.BIGINT;
            case "SMALLINT":
                return Field.Type.SMALLINT;
            case "TINYINT":
                return Field.Type.TINYINT;
            case "BOOLEAN":
                return Field.Type.BOOLEAN;
            default:
                // Catches precision forms the exact cases miss.
                if (target.startsWith("DECIMAL")) {
                    return Field.Type.DOUBLE;
                }
                // If not identified, then put a STRING even if should not happen
                LOGGER.warn("Unknown type cast '" + dbType + "', using STRING cast");

                return Field.Type.STRING;
        }
    }
    /**
     * CAST(x AS t): the target type is taken from the node's type text.
     */
    Tree parseCastNode(CastNode cast, ParseContext ctx) throws StandardException {
        String target = cast.getType().toString();
        Field.Type type = toFieldType(target);
        return OpCast.createCast(parseExpression(cast.getCastOperand(), ctx), type, false);
    }

    /**
     * Handles {ts '...'} and {d '...'} style constants by formatting the value and casting the
     * string to TIMESTAMP or DATE. Time-only and other constants are refused.
     */
    Tree parseUserTypeConstantNode(ValueNode cast) throws StandardException {
        String target = cast.getType().toString().toLowerCase();
        Field.Type ftypeOut = Field.Type.BIGINT;
        ValStr val = new ValStr();
        Object obj = ((UserTypeConstantNode) cast).getValue();
        // Timestamp is tested before date, and time after date; each branch casts obj to the
        // matching java.sql type.
        if (target != null) {
            if (target.startsWith("timestamp")) {
                ftypeOut = Field.Type.TIMESTAMP;
                val.setStr(TimestampParser.format((Timestamp) obj));
            } else if (target.startsWith("date")) {
                ftypeOut = Field.Type.DATE;
                val.setStr(TimestampParser.format((Date) obj));
            } else if (target.startsWith("time")) {
                throw new StandardException("SQL: expression {t 'hh:mm:ss'} not supported");
            } else {
                throw new StandardException("SQL: expression {" + target + "} not  supported");
            }
        }
        // The formatted text is cast back, so the value has the proper field type.
        return OpCast.createCast(val, ftypeOut, false);
    }


    /**
     * Builds an integer constant node for an injected limit. It copies the parser context and user
     * data from fromNode so the library treats it like a parsed node.
     */
    private ValueNode generateLimit(ValueNode fromNode, int value) throws StandardException {
        NumericConstantNode node = new NumericConstantNode();
        node.setType(DataTypeDescriptor.INTEGER_NOT_NULL);
        node.setNullability(false);
        node.setValue(value);
        node.setParserContext(fromNode.getParserContext());
        node.setUserData(fromNode.getUserData());
        return node;
    }

    /**
     * Turns a SHOW ... LIKE pattern into a regex group. Quotes are removed, % becomes *, a leading
     * * gets a dot before it, and a trailing * becomes .*. Example: 'sales%' gives (sales.*); '%x'
     * gives (.*x).
     */
    public static String parseLikeSyntax(String pattern) {
        // Both quote kinds are removed everywhere in the pattern.
        pattern = pattern.replace("\"", "").replace("'", "").replace("%", "*");
        // Prefixing a dot makes the leading wildcard match any text.
        if (pattern.charAt(0) == '*')
            pattern = "." + pattern;
        pattern = "(" + pattern;
        // The trailing star is rewritten to .*.
        if (pattern.charAt(pattern.length() - 1) == '*')
            pattern = pattern.substring(0, pattern.length() - 1) + ".*";
        pattern = pattern + ")";
        return pattern;
    }

    /**
     * Looks in the chosen index first. A field found only on the vtable is returned when it is
     * calculated; otherwise the result is null.
     */
    public Field getField(RefTree rt) {

        Field fi = sql.table.getField(rt);
        if (fi == null) {
            fi = sql.vtable.getField(rt);
            if (fi != null && fi.calcSource != null) {
                return fi;
            } else
                return null;
        } else
            return fi;
    }

    /**
     * Unresolved columns raise errors, because doCheck is false.
     */
    Tree getRefTree(String schema, String tableName, TableAlias tableAlias, String colName) throws StandardException {
        return getRefTree(schema, tableName, tableAlias, colName, false);
    }

    /**
     * Resolution order: an unqualified column inside a named subquery through its alias; a
     * qualified column through its table; a column of the main table or a column alias; a column
     * of a joined table. Anything else is "Unknown column".
     */
    private Tree getRefTree(String schema, String tableName, TableAlias tableAlias, String colName, boolean doCheck) throws StandardException {
        //Handle subquery case
        if (tableName == null) {
            // Inside a named subquery, an unqualified column is first tried on the table behind
            // the subquery's alias, without raising errors.
            if (aliasName != null) {
                TableAlias tAlias = (aliasName != null) ? getAlias(aliasName.toLowerCase(), false) : null;
                if (tAlias != null) {
                    String tName = tAlias.getTable().getName();
                    String sName = tAlias.getTable().getSchema().getName();
                    Tree t = getRefTree(sName, tName, tAlias, colName, true);
                    if (t != null) {
                        return t;
                    }
                }
            }
        }
        // A qualified column not found on its table falls through to the searches below.
        if (tableName != null) {
            VTable vt = getVTable(schema, tableName);
            Tree t = createReference(vt, tableAlias, colName, true);
            if (t != null) {
                return t;
            }
        }
        // Searches the main table and its aliases, throwing on ambiguity.
        VTable vt = null;
        vt = getVTableByColumn(colName);
        if (vt != null) {
            return createReference(vt, tableAlias, colName, doCheck);
        } else {
            // Falls back to joins; the join's alias is attached to the reference.
            Join j = getJoinByColumn(colName);
            if (j == null) {
                throw new StandardException("Unknown column " + colName);
            }
            vt = j.getVTable().get();
            tableAlias = j.getAlias();
            return createReference(vt, tableAlias, colName, doCheck);
        }
    }

    /**
     * The field is searched on vt, then on its subquery table, then among column aliases. With
     * doCheck, null replaces the "Unknown column" error. Example: an output alias total from the
     * select list resolves to its tree.
     */
    private Tree createReference(VTable vt, TableAlias tableAlias, String colName, boolean doCheck) throws StandardException {
        Field f = vt.getField(colName);
        // Subquery tables hold the columns of models and views.
        if (f == null && vt.getSubQueryTable() != null)
            f = vt.getSubQueryTable().getField(colName);
        // Column aliases let WHERE and ORDER BY use select names.
        if (f == null) {
            //FIXME Use column replacement otherwise
            Tree tree = getColumnAlias(colName);
            if (tree == null) {
                if (doCheck)
                    return null;
                else
                    throw new StandardException("Unknown column " + colName);
            } else {
                return tree;
            }
        }

        // During index creation references are RefAgg, so aggregates can use them.
        RefTree ref = isCreate ? new RefAgg(vt, tableAlias, f) : new RefTree(vt, tableAlias, f);
        ref.type = SQL.getType(ref.field.type);
        return ref;
    }


    /**
     * Functions are classes in io.lornelix.tree.func named from the SQL name: spaces become
     * underscores, - becomes minus, then the first letter is upper-cased and the rest lower-cased.
     * Example: regexp_replace gives Regexp_replace; unary - gives Minus. Delegated functions set
     * pushdown.
     */
    private FuncTree getFunc(String name) throws StandardException {
        // Maps the operator character to a word so it can form a class name.
        name = name.replace(" ", "_").replace("-", "minus");
        FuncTree func = null;
        try {
            String functionName = name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
            // Any reflection failure is only logged; the null check below turns it into "Unknown
            // function".
            func = (FuncTree) Class.forName("io.lornelix.tree.func." + functionName).newInstance();

        } catch (Exception e) {
            LOGGER.error("Error instantiating.", e);
        }
        if (func == null)
            throw new StandardException("Unknown function " + name);

        // Functions that must run at the source mark the query for pushdown.
        if (func.hasToBeDelegated())
            //mark parsedQuery to be pushed down to data source
            setPushdown((DelegationTree) func, true);
        return func;

    }

    /**
     * Aliases win over real tables. Schema and name are lower-cased, and an unknown name returns
     * null.
     */
    private VTable checkVTable(String schema, String name) {
        if (schema == null)
            schema = getCurrentSchema(hiveSessionId).getName();
        schema = (schema != null) ? schema.toLowerCase() : null;
        name = (name != null) ? name.toLowerCase() : null;
        // An alias is looked up by name only, whatever schema was given.
        TableAlias atable = getAlias(name);
        if (atable != null) {
            return atable.getTable();
        }
        return Schemas.getVTable(schema, name);
    }

    public VTable getVTable(String schema, String name) throws StandardException {
        return getVTable(schema, name, false);
    }

    public VTable getVTable(String schema, String name, boolean allowUnknownTable) throws StandardException {
        if (schema == null)
            schema = getCurrentSchema(hiveSessionId).getName();
        VTable vtable = checkVTable(schema, name);
        // The table being parsed counts even if it is not yet registered, as during creation.
        if (vtable == null && sql.vtable != null && sql.vtable.getName().equalsIgnoreCase(name) && sql.vtable.getSchema().getName().equalsIgnoreCase(schema))
            return sql.vtable;
        Schemas.SchemaTable schemaTable = new Schemas.SchemaTable(schema, name);
        if (vtable == null) {
            if (allowUnknownTable) {
                vtable = new VTable(name, Schemas.get(schema));
                vtable.fields = new Field[0];
                boolean tableExists = false;
                boolean loadRights = false;
                try {
                    // Failures while loading rights are ignored here; the checks below decide.
                    loadRights = vtable.loadPrivilegesOnly();
                } catch (Exception e) {
                    //Ignore all exception and check just after
                }
                // Without rights, the table still counts as existing when the schema recorded a
                // load failure.
                if (!loadRights) {
                    if (Schemas.get(schema).isTableNotCorrectlyLoaded(name)) {
                        //If the table failed to be loaded, we grant all rights in order to let this operation be handled without
                        // an error because of right (this previous message will be thrown later)
                        vtable.grant(users[0], 16, vtable.hfields.keySet());
                        tableExists = true;
                    }
                } else {
                    tableExists = true;
                }
                if (!tableExists) {
                    throw new StandardException("Unknown table " + schemaTable);
                }
            } else {
                throw new StandardException("Unknown table " + schemaTable);
            }
        }

        return vtable;
    }

    /**
     * A direct field of the main table wins at once. Otherwise the candidates come from its
     * subquery table and from the table behind a matching column alias. More than one candidate is
     * ambiguous; none returns null.
     */
    public VTable getVTableByColumn(String column) throws StandardException {
        Set<VTable> vtables = new HashSet<>();
        VTable vtable = sql.getVTable();
        // Main-table columns shadow columns of the subquery table and aliases.
        if (vtable.hfields.containsKey(column)) {
            return vtable;
        }
        // Subquery table columns are only candidates.
        VTable subQ = vtable.getSubQueryTable();
        if (subQ != null && subQ.hfields.containsKey(column)) {
            vtables.add(subQ);
        }
        // A column alias points to the table of the reference at the bottom of its tree.
        Tree tree = getColumnAlias(column);
        if (tree != null) {
            // An average is stored as a division, and its second operand is followed.
            if (isAvg(tree)) {
                tree = getOpTreeFromAvg(tree);
            }
            // Descends first operands until it reaches something other than an operator.
            while (tree instanceof OpTree) {
                tree = ((OpTree) tree).op1;
            }
            if (tree instanceof RefTree) {
                RefTree refTree = ((RefTree) tree);
                VTable vt = refTree.getField().getVTable();
                if (vt == null) {
                    vt = refTree.getVTable();
                }
                vtables.add(vt);
            } else {
                vtables.add(sql.vtable);
            }
        }

        // External tables may have renamed columns, so the filtered name is tried once when it
        // differs.
        if (vtables.isEmpty() && vtable.isExternal()) {
            // We can have renamed columns, so we should test with the filtered column name in this case
            String fName = DelegateTableStructureHelper.filterColumnName(column);
            if (!fName.equals(column)) {
                return getVTableByColumn(fName);
            }
        }
        // Table names are listed in the ambiguity error.
        if (vtables.size() > 1) {
            String collisions = vtables.stream().map(v -> v.getName()).collect(Collectors.joining(","));
            throw new StandardException("Ambiguous column name " + column + " present in tables: " + collisions);

        }
        return vtables.stream().findFirst().orElse(null);
    }

    /**
     * Filter joins are skipped. The first join whose table has the column is returned; several
     * distinct tables raise an ambiguity error, and no match returns null.
     */
    public Join getJoinByColumn(String column) throws StandardException {
        List<Join> list = new ArrayList<>();
        Set<VTable> vtables = new HashSet<>();
        for (Join join : joins) {
            // Filter joins do not expose columns.
            if (join.isFilter())
                continue;
            VTable current = join.getVTable().orElse(null);
            if (current != null && current.hfields.containsKey(column)) {
                list.add(join);
                vtables.add(current);
            }
        }
        if (vtables.size() > 1) {
            String collisions = vtables.stream().map(v -> v.getName()).collect(Collectors.joining(","));
            throw new StandardException("Ambiguous column name " + column + " present in tables: " + collisions);
        }
        return list.stream().findFirst().orElse(null);
    }

    /**
     * Resolves an alias to its table name; any other name is returned unchanged.
     */
    public String getTableRealName(String name) {
        TableAlias vtable = getAlias(name);
        if (vtable != null) {
            return vtable.getTable().getName();
        } else
            return name;
    }

    /**
     * Null when the name is not an alias.
     */
    String getSchemaRealName(String tableName) {
        TableAlias vTable = getAlias(tableName);
        return vTable == null ? null : vTable.getTable().getSchema().getName();
    }

    /**
     * Metadata is written for sql.vtable; an IOException is logged and rethrown as
     * StandardException.
     */
    public void saveFields() throws StandardException {
        try {
            this.sql.vtable.saveMetadata(false);
        } catch (IOException e) {
            LOGGER.error("Error while saving fields", e);
            throw new StandardException("Error while saving fields");
        }
    }

    /**
     * Null-tolerant: applies implicit casts in place and returns the same tree.
     */
    static Tree implicitCast(Tree tree) {
        if (tree != null)
            tree.implicitCast();
        return tree;
    }


    /**
     * Stands in for a computed union column and keeps the tree that produces it.
     */
    static class FakeField extends Field {
        private final Tree field;

        public FakeField(Tree field) {
            super();
            this.field = field;
        }

        public Tree getField() {
            return field;
        }

    }

    /**
     * Averages are division nodes flagged as average.
     */
    public static boolean isAvg(Tree tree) {
        return (tree instanceof ArithDiv && ((ArithDiv) tree).isAverage());
    }

    /**
     * Returns the divisor when it is an operator tree, otherwise null.
     */
    public OpTree getOpTreeFromAvg(Tree tree) {
        if (isAvg(tree)) {
            ArithDiv t  = (ArithDiv) tree;
            if (t.op2 != null && t.op2 instanceof OpTree) {
                return (OpTree) t.op2;
            }
        }
        return null;
    }

    /**
     * "'abc'" gives "abc"; other text is returned unchanged.
     */
    public static String removeSurroundingSimpleQuotes(String data) {
        if (data.startsWith("'") && data.endsWith("'")) {
            return data.substring(1, data.length() - 1);
        }
        return data;

    }

    /**
     * Defaults to true.
     */
    public boolean isAddIndexDefinition() {
        return addIndexDefinition;
    }

    /**
     * Returns this, so calls can be chained.
     */
    public Parser setAddIndexDefinition(boolean value) {
        addIndexDefinition = value;
        return this;
    }

    /**
     * Called from a field initialiser during construction, before any subclass field is set, so an
     * override must not read subclass state.
     */
    protected SQL buildSQL() {
        return new SQL();
    }
}
