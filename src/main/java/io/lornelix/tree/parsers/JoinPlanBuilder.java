/*
 * Turns the FROM list of a parsed SELECT into Join objects on the owning Parser and sets the
 * query's main table. createJoins runs a fixed order. buildJoinNodes collects the JoinNode tree
 * and picks start, and initAllJoins makes one Join per collected node. setUpFromTable makes start
 * the select table, and parseOldJoin handles comma-separated tables. JoinExchange may then replace
 * the main table, addJoinFilters appends joins declared by the main table's filters, and
 * setJoinClause finally binds every ON clause. Subquery items are parsed once, and their VTable is
 * cached as the node's user data so later steps skip reparsing.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.FromBaseTable;
import com.foundationdb.sql.parser.FromList;
import com.foundationdb.sql.parser.FromSubquery;
import com.foundationdb.sql.parser.FromTable;
import com.foundationdb.sql.parser.FullOuterJoinNode;
import com.foundationdb.sql.parser.HalfOuterJoinNode;
import com.foundationdb.sql.parser.IndexHintList;
import com.foundationdb.sql.parser.JoinNode;
import com.foundationdb.sql.parser.ResultSetNode;
import com.foundationdb.sql.parser.TableName;

import io.lornelix.AbstractTable;
import io.lornelix.Field;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.tree.Join;
import io.lornelix.tree.Parser;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SQL;
import io.lornelix.tree.TableAlias;
import io.lornelix.tree.Tree;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JoinPlanBuilder {
    private static final Logger LOGGER = LogManager.getLogger(JoinPlanBuilder.class);

    private final Parser owner;
    private final SQL sql;
    /**
     * Set while buildJoinNodes walks the tree; it becomes the main table.
     */
    private FromTable start;
    /**
     * JoinNodes gathered by findJoinNodes, outermost first for a left-deep tree; also the list
     * createJoins returns.
     */
    private final List<JoinNode> nodes = new ArrayList<>();

    public JoinPlanBuilder(Parser owner) {
        this.owner = owner;
        this.sql = owner.getSql();
    }

    /**
     * A subquery start only becomes the select table. Alias, index hint and alias registration
     * apply to the other kinds, and the correlation name is registered even when it is null.
     */
    private void setUpFromTable() throws StandardException {
        if (start instanceof FromSubquery) // we rewrite subquery
        {
            VTable table = (VTable) start.getUserData();
            owner.setSelectTable(table);
            return;
        }

        TableName origTableName = start.getOrigTableName();
        VTable table = origTableName != null ? owner.getVTable(origTableName.getSchemaName(), origTableName.getTableName()) : null;
        owner.setSelectTable(table);
        if (start.getCorrelationName() != null) {
            sql.setFromAlias(new TableAlias(sql.vtable, start.getCorrelationName()));
        }
        useIndex(sql.vtable, start);
        owner.addAlias(start.getCorrelationName(), sql.vtable);
    }

    public List<JoinNode> createJoins(FromList node) throws StandardException {
        FromTable from = node.get(0);

        buildJoinNodes(from);

        // The start subquery is parsed and cached before initAllJoins, so initJoinWithFromTable
        // sees its user data and builds no Join for it, and setUpFromTable can read it.
        if (start instanceof FromSubquery) // we rewrite subquery
        {
            VTable table = (VTable) start.getUserData();
            if (table == null) {
                VTable vt = owner.parseSubQuery((FromSubquery) start, false);
                start.setUserData(vt);
            }
        }

        initAllJoins();
        setUpFromTable();

        // More than one FROM item means comma syntax, with the joined tables following the first
        // item.
        boolean oldSyntax = node.size() > 1;
        if (oldSyntax) {
            parseOldJoin(node);
        }

        // JoinExchange
        JoinExchange optim = new JoinExchange(owner, sql, start);
        // Runs once the main table and all joins exist, and may replace sql.vtable.
        optim.checkOptimize();

        addJoinFilters();

        // ON clauses are bound last, so generatetOnClause receives the main table as it stands
        // after the exchange.
        for (Join j : owner.getJoins()) {
            setJoinClause(j, owner.parseExpression(j.getJoinClause(), Parser.ParseContext.ON_CLAUSE));
        }

        return nodes;
    }

    /**
     * When the first FROM item holds no JoinNode, start is still null after the walk, and the item
     * itself becomes start.
     */
    private void buildJoinNodes(ResultSetNode root) {
        findJoinNodes((FromTable) root);
        if (start == null) {
            start = (FromTable) root;
        }
    }

    /**
     * Records each join whose children are not both joins, and recurses into nested joins.
     * Example: for ((A JOIN B) JOIN C), the outer node is added, then the inner one, and start
     * becomes A because the inner node joins two plain tables. For A JOIN (B JOIN C), the outer
     * node is added, start becomes A if A is a base table, then B JOIN C is added. A node with
     * joins on both sides is not added itself.
     */
    private void findJoinNodes(FromTable node) {
        if (!(node instanceof JoinNode)) {
            return;
        }
        boolean subJoin = false;
        JoinNode joinNode = (JoinNode) node;
        boolean joinOnLeft = joinNode.getLeftResultSet() instanceof JoinNode;
        boolean joinOnRight = joinNode.getRightResultSet() instanceof JoinNode;
        if (joinOnLeft) {
            if (!joinOnRight) {
                nodes.add(joinNode);
            }
            findJoinNodes((FromTable) joinNode.getLeftResultSet());
            subJoin = true;
        }
        if (joinOnRight) {
            if (!joinOnLeft) {
                nodes.add(joinNode);
                if (start == null && (joinNode.getLeftResultSet() instanceof FromBaseTable)) {
                    start = (FromBaseTable) joinNode.getLeftResultSet();
                }
            }
            findJoinNodes((FromTable) joinNode.getRightResultSet());
            subJoin = true;
        }
        if (!subJoin) {
            // the join is on the two tables
            nodes.add(joinNode);
            if (start == null) {
                start = (FromTable) joinNode.getLeftResultSet();
            }
        }

    }

    /**
     * Joins are appended to owner.getJoins() in the order of nodes.
     */
    private void initAllJoins() throws StandardException {
        for (JoinNode j : nodes) {
            walkThroughJoinNode(j, owner.getJoins());
        }
    }

    /**
     * Returns null for an already parsed subquery, such as the start, and for items that are
     * neither subqueries nor base tables, so callers add no Join for them. Base table schema and
     * table names are lowercased, and a missing schema falls back to the current schema. The alias
     * is registered on owner only when the table resolves.
     */
    private Join initJoinWithFromTable(FromTable fromTable, boolean isInnerJoin) throws StandardException {
        Join join = new Join();
        join.setIsInner(isInnerJoin);
        if (fromTable instanceof FromSubquery) {
            VTable table = (VTable) fromTable.getUserData();
            if (table != null) {
                return null;
            }
            table = owner.parseSubQuery((FromSubquery) fromTable, true);
            join.setTable(table);

            if (!StringUtils.isEmpty(fromTable.getCorrelationName())) {
                join.setAlias(new TableAlias(table, fromTable.getCorrelationName()));
            }
            fromTable.setUserData(table);
            return join;
        }

        if (fromTable instanceof FromBaseTable) {
            FromBaseTable fromBase = (FromBaseTable) fromTable;
            String schemaName = fromBase.getOrigTableName().getSchemaName();
            schemaName = schemaName == null ? owner.getCurrentSchema().getName() : schemaName.toLowerCase();
            VTable vt = owner.getVTable(schemaName, fromBase.getOrigTableName().getTableName().toLowerCase());
            join.setTable(vt);

            VTable current = join.getVTable().orElse(null);
            if (current != null) {
                if (!StringUtils.isEmpty(fromBase.getCorrelationName())) {
                    TableAlias tAlias = new TableAlias(current, fromBase.getCorrelationName());
                    join.setAlias(tAlias);
                    owner.addAlias(tAlias);
                }
            }
            return join;
        }

        return null;
    }

    /**
     * Left outer joins become non-inner joins; right and full outer joins throw before any Join is
     * built.
     */
    private void walkThroughJoinNode(JoinNode node, List<Join> results) throws StandardException {
        boolean isInnerJoin = true;

        if (node instanceof HalfOuterJoinNode) {
            //only left outer join is allow
            isInnerJoin = false;
            if (((HalfOuterJoinNode) node).isRightOuterJoin()) {
                throw new StandardException("Right joins are currently not supported.");
            }
        }

        if (node instanceof FullOuterJoinNode) {
            //full outer join not allowed
            throw new StandardException("Full outer joins are currently not supported.");
        }
        lookFor(node, results, isInnerJoin);
    }

    /**
     * The right side is tried first, and an unparsed left subquery yields its own Join that
     * replaces j. Only when neither gives a Join, because the right side is a nested join or an
     * already parsed subquery, is the leftmost table of the right side joined instead. Example: A
     * JOIN (B JOIN C) joins B here.
     */
    private void lookFor(JoinNode node, List<Join> results, boolean isInnerJoin) throws StandardException {
        Join j = lookForFromJoinTable(node, node.getRightResultSet(), results, isInnerJoin);
        lookForTableAliases(node.getLeftResultSet());
        if (node.getLeftResultSet() instanceof FromSubquery) {
            Join subq = createJoin(node, (FromSubquery) node.getLeftResultSet(), results, isInnerJoin);
            if (subq != null) {
                j = subq;
            }
        }
        if (j == null) {
            ResultSetNode joinTable = getLeftMostTable(node.getRightResultSet());
            lookForFromJoinTable(node, joinTable, results, isInnerJoin);
            lookForTableAliases(node.getRightResultSet());
        }
    }

    public ResultSetNode getLeftMostTable(ResultSetNode node) {
        if (node instanceof JoinNode) {
            return getLeftMostTable(((JoinNode) node).getLeftResultSet());
        }
        return node;
    }

    /**
     * Looks the table up through Schemas directly, not through owner, and registers the alias only
     * for a VTable result.
     */
    private void lookForTableAliases(ResultSetNode node) throws StandardException {
        if (!(node instanceof FromBaseTable)) {
            return;
        }
        FromBaseTable fromBase = (FromBaseTable) node;
        String schemaName = fromBase.getOrigTableName().getSchemaName();
        schemaName = schemaName == null ? owner.getCurrentSchema().getName() : schemaName.toLowerCase();
        AbstractTable vt = Schemas.getTable(schemaName, fromBase.getOrigTableName().getTableName().toLowerCase());
        if (vt != null && vt instanceof VTable) {
            owner.addAlias(fromBase.getCorrelationName(), (VTable) vt);
        }
    }

    private Join lookForFromJoinTable(JoinNode jnode, ResultSetNode node, List<Join> results, boolean isInnerJoin) throws StandardException {

        if (!((node instanceof FromBaseTable) || (node instanceof FromSubquery))) {
            return null;
        }

        return createJoin(jnode, (FromTable) node, results, isInnerJoin);

    }

    /**
     * The Join gets the JoinNode's raw ON clause, which createJoins parses later.
     */
    private Join createJoin(JoinNode jnode, FromTable node, List<Join> results, boolean isInnerJoin) throws StandardException {
        Join result = initJoinWithFromTable(node, isInnerJoin);
        if (result == null) {
            return null;
        }
        result.setJoinClause(jnode.getJoinClause());
        results.add(result);
        return result;
    }

    /**
     * Items after the first become inner old-format joins with no ON clause. If sql.vtable is
     * still null, the first later item takes its place, and failing that item 0 is parsed by name.
     * Joins are added to owner's list only after the loop, so a JOIN item mixed into the list
     * throws before any of them is added.
     */
    private void parseOldJoin(FromList node) throws StandardException {
        sql.setOldJoinSyntax();
        ArrayList<Join> vjoins = new ArrayList<>();
        for (int n = 1; n < node.size(); n++) {
            if (node.get(n) instanceof JoinNode) {
                throw new StandardException("Join with multiple syntax isn't supported yet. You can only use JOIN or WHERE syntax");
            }
            String alias = node.get(n).getCorrelationName();
            VTable vtable;
            if (node.get(n) instanceof FromSubquery) {
                vtable = (VTable) node.get(n).getUserData();
                if (vtable == null) {
                    vtable = owner.parseSubQuery((FromSubquery) node.get(n), true);
                    node.get(n).setUserData(vtable);
                }
            } else {
                String name = node.get(n).getOrigTableName() != null ? node.get(n).getOrigTableName().getFullTableName() : null;
                vtable = name != null ? owner.parseTableName(name) : null;
            }
            if (sql.vtable == null) {
                sql.vtable = vtable;
            } else {
                Join join = new Join();
                vjoins.add(join);
                join.setIsOldFormat(true);
                join.setIsInner(true);
                join.setTable(vtable);
                if (alias != null) {
                    join.setAlias(new TableAlias(vtable, alias));
                }
            }
            owner.addAlias(alias, vtable);
        }
        if (sql.vtable == null) {
            sql.vtable = owner.parseTableName(node.get(0).getOrigTableName().getFullTableName());
        }
        for (Join join : vjoins) {
            owner.getJoins().add(join);
        }
    }

    /**
     * A null tree marks a cross join. Otherwise the clause is rendered against sql.vtable and
     * split by listJoinAnd into left and right column lists, and it may use only AND and equality.
     * Every right-side reference gets join identifier -1. When the joined table is unresolved,
     * binding stops there.
     */
    public void setJoinClause(Join join, Tree joinTree) throws StandardException {
        sql.hasJoin = true;
        if (joinTree == null) {// it is a cross join
            join.setIsCross(true);
            return;
        }

        join.setIsCross(false);
        join.setJoinTree(joinTree);
        join.generatetOnClause(sql.vtable);

        VTable current = join.getVTable().orElse(null);

        if (!owner.listJoinAnd(joinTree, join.getLeftCols(), join.getRightCols(), join.getTableName(), join.getSchemaName())) {
            throw new StandardException("Join clauses support only AND/EQUAL operators");
        }

        // collect the references of the right-hand columns
        ArrayList<RefTree> vrefs = new ArrayList<>();
        for (Tree tree : join.getRightCols()) {
            tree.getReferences(vrefs, vrefs);
        }
        if (current == null) {
            for (RefTree ref : vrefs) {
                ref.setJoinIdentifier(-1);
            }
            return;
        }

        recreateSubQueryTableIfNeeded(current, vrefs);

        for (RefTree ref : vrefs) {
            ref.setJoinIdentifier(-1);
            // Fields are looked up first on the joined table's first physical table, falling back
            // to the VTable itself.
            Table t = current.tables.isEmpty() ? null : current.tables.get(0);
            Field f = t != null ? t.getField(ref) : current.getField(ref);
            if (f != null) {
                ref.field = f;
                ref.type = SQL.getType(f.type);
            }
            // The fallback takes the first resolvable clause column of the joined table, left
            // columns before right ones.
            if (ref.field == null) {
                // we take the first column
                List<RefTree> joined = lookFor(current, join);
                for (RefTree rt : joined) {
                    if ((f = current.getField(rt)) != null) {
                        ref.field = f;
                        ref.type = SQL.getType(f.type);
                        break;
                    }
                }
            }
        }
    }

    /**
     * For a subquery joined table, right-hand refs that carry the subquery's name but are not
     * exposed by it are collected. Example: if the clause uses q.c and q lacks c, a new sub table
     * is built with c followed by the first table's existing fields, created, and installed on the
     * subquery. Nothing changes when every ref resolves.
     */
    private void recreateSubQueryTableIfNeeded(VTable joinTable, ArrayList<RefTree> refs) throws StandardException {
        if (!joinTable.isSubQuery()) {
            return;
        }
        List<Field> fields = new ArrayList<>();
        refs.stream()
                .filter(f -> joinTable.getField(f) == null)
                .filter(f -> f.getTableName().equals(joinTable.getName()))
                .forEach(f -> {
                    fields.add(f.getField());
                });
        if (!fields.isEmpty()) {
            Table previous = joinTable.getTables().get(0);
            fields.addAll(previous.getFields());

            Table subTable = joinTable.createSubQueryTable(fields);
            subTable.create();
            joinTable.getSubQuery().setSubTable(subTable);
        }
    }

    /**
     * Matches references to t by table name, left columns first; that order decides which field
     * the fallback in setJoinClause picks.
     */
    private List<RefTree> lookFor(VTable t, Join j) {
        List<RefTree> list = new ArrayList<>();
        for (Tree item : j.getLeftCols()) {
            if (item instanceof RefTree) {
                RefTree r = (RefTree) item;
                if (r.getVTable().getName().equals(t.getName())) {
                    list.add(r);
                }
            }
        }
        for (Tree item : j.getRightCols()) {
            if (item instanceof RefTree) {
                RefTree r = (RefTree) item;
                if (r.getVTable().getName().equals(t.getName())) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    /**
     * Builds a filter join from a JoinNode declared by a table filter; it is inner unless the node
     * is a half outer join. Unlike the FROM-list path, a subquery is always parsed anew, and base
     * table names are passed without lowercasing. The clause is bound before the Join is added to
     * owner's list, so a binding exception leaves it out.
     */
    private void parseJoinFilter(JoinNode node) throws StandardException {
        Join join = new Join();
        join.setIsFilter(true);
        join.setIsInner(!(node instanceof HalfOuterJoinNode));
        ResultSetNode rightNode = node.getRightResultSet();
        if (rightNode instanceof FromSubquery) {
            VTable table = owner.parseSubQuery((FromSubquery) rightNode, true);
            join.setTable(table);
        } else {
            FromBaseTable fromBase = (FromBaseTable) rightNode;
            String schemaName = fromBase.getOrigTableName().getSchemaName();
            schemaName = schemaName == null ? owner.getCurrentSchema().getName() : schemaName;
            VTable vt = owner.getVTable(schemaName, (fromBase).getOrigTableName().getTableName());
            join.setTable(vt);
            VTable current = join.getVTable().orElse(null);
            if (current != null) {
                owner.addAlias(fromBase.getCorrelationName(), current);
            }
        }

        setJoinClause(join, owner.parseExpression(node.getJoinClause(), Parser.ParseContext.ON_CLAUSE));
        join.setJoinClause(node.getJoinClause());
        owner.getJoins().add(join);
    }

    /**
     * Skipped when owner itself is parsing a filter. A failing filter join marks the main table's
     * filters as unparsed and is logged, and the remaining filter joins are still tried.
     */
    public void addJoinFilters() throws StandardException {
        if (owner.isFilter()) {
            return;
        }
        sql.vtable.parseFilters();
        for (VTable.Filter filter : sql.getVTable().getFilters()) {
            if (filter.joins != null) {
                for (JoinNode joinNode : filter.joins) {
                    try {
                        parseJoinFilter(joinNode);
                    } catch (StandardException e) {
                        sql.vtable.setFiltersParsed(false);
                        LOGGER.error("Error during parsing join filter " + filter.name + " from table " + sql.vtable.getFullName(), e);
                    }
                }
            }
        }
    }

    /**
     * Only the first hint and its first index are used: sql.table becomes that index table and the
     * select is flagged as on-index. A hint naming no index, or naming an unknown one, throws.
     */
    private void useIndex(VTable vTable, FromTable from) throws StandardException {
        if (from instanceof FromBaseTable) {
            FromBaseTable fromBaseTable = (FromBaseTable) from;
            IndexHintList indexHints = fromBaseTable.getIndexHints();
            if (indexHints == null || indexHints.isEmpty()) {
                return;
            }
            List<String> chosenIndexes = indexHints.get(0).getIndexes();
            if (chosenIndexes == null || chosenIndexes.isEmpty()) {
                throw new StandardException("You have to choose an index from the table " + vTable);
            }

            sql.table = vTable.getTable(chosenIndexes.get(0));
            if (sql.table == null) {
                throw new StandardException("Index " + chosenIndexes.get(0) + " doesn't exists in table " + vTable);
            }
            sql.setSelectOnIndex(true);
        }
    }


}
