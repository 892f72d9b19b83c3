/*
 * Resolves the JOIN parts of a parsed query for the owning Parser and writes the results onto its
 * SQL object. prepareJoin runs first: it numbers the owner's joins, prepends pushed-up joins,
 * binds WHERE column references to joins through computeJoinId and searchJoin, and for comma-style
 * syntax moves equality conjuncts into join clauses. completeJoins then checks that the joined
 * tables are of compatible kinds and rewrites some joined tables into projection sub-queries. It
 * resolves the fields of join references and, when a pre-join index was set, tries to replace the
 * joins that index covers. The owner's join list is changed in place, and identifiers set in
 * prepareJoin are what transformPreJoin later matches on.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.tree.BoolAnds;
import io.lornelix.tree.BoolEqual;
import io.lornelix.tree.Join;
import io.lornelix.tree.Parser;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ParseJoin {

    /**
     * Supplies the join lists, tables, select list and column lookups; its join list is edited in
     * place by prepareJoin, buildJoins and transformPreJoin.
     */
    private final Parser owner;

    /**
     * Query object that receives hasJoin, parsedJoins, joins and the WHERE conjuncts left after
     * join clauses are taken out.
     */
    private final SQL sql;

    /**
     * Optional pre-join table; when non-null, buildJoins skips the joins it already contains and
     * completeJoins tries transformPreJoin.
     */
    private Table preJoinIndex;

    /**
     * Fails on mixed kinds: a non-external FROM table with any external join, or an external FROM
     * table where not every join is external; e.g. external FROM with 3 joins of which 2 are
     * external gives 2 != 3 and throws, while an empty join list always passes.
     */
    public static void checkTablesAreAllExternalOrNot(VTable vtable, List<Join> joins) throws StandardException {
        long countExternal = joins.stream().filter(j -> j.isExternalTable()).count();
        if ((!vtable.isExternal() && countExternal > 0) || (vtable.isExternal() && countExternal != joins.size())) {
            throw new StandardException("You cannot do a JOIN. All tables must be from the same kind (external or not external)");
        }
    }

    public ParseJoin(Parser owner) {
        this.owner = owner;
        // The SQL object is read once here, so every method works on the instance the owner held
        // at construction.
        this.sql = owner.getSql();
    }

    public void setPreJoinIndex(Table t) {
        this.preJoinIndex = t;
    }

    public void prepareJoin(Tree where, List<Tree> whereAnds, boolean isOldSyntax) throws StandardException {
        List<Join> joins = owner.getJoins();
        List<Join> joinsPushup = owner.getJoinsPushup();
        // Identifiers are numbered after the pushed-up joins that are prepended below, so that each
        // is the join's position in the final list, as searchJoin gives the references.
        int joinIdx = joinsPushup == null ? 0 : joinsPushup.size();
        for (Join j : joins) {
            j.setIdentifier(joinIdx++);
        }
        // Inserting at index 0 from the last pushed-up join backwards keeps their order: pushups
        // [A,B] before [C] give [A,B,C], with C numbered 2.
        if (joinsPushup != null) {
            for (int n = joinsPushup.size() - 1; n >= 0; n--) {
                joins.add(0, joinsPushup.get(n));
            }
            // hasJoin is refreshed here only when pushed-up joins exist; completeJoins sets it
            // again in every case.
            sql.hasJoin = joins.size() > 0;
        }
        if (where != null) {
            List<RefTree> refs = new ArrayList<>();
            where.getDeepReferences(refs, refs);

            for (RefTree r : refs) {
                // The reference's table name is mapped to the real table name before the join
                // lookup, so an alias in the query still reaches the right table.
                String tableName = owner.getTableRealName(r.getTableName());
                computeJoinId(r, r.getVTable().getSchema().getName(),
                        tableName, r.getTableAliasName(), r.fieldName);
            }
        }
        if (isOldSyntax) {
            parseOldJoinsWhere(whereAnds);
        }
        // concatTrees runs last, after old-syntax clauses have been attached to their joins.
        owner.getJoins().stream().forEach(j -> j.concatTrees());
    }

    /**
     * Returns true only when transformPreJoin removed all the query's joins in favour of the
     * pre-join index.
     */
    public boolean completeJoins(List<RefTree> vrefRight, List<Tree> whereAnds) throws StandardException {
        List<Join> joins = owner.getJoins();
        if (joins.size() > 0) {
            // A dimension FROM table may only be joined to dimension tables; a single
            // non-dimension join throws.
            if (sql.vtable.isDimensionTable()) {
                long count = joins.stream().filter(j -> j.isDimensionTable()).count();
                if (count != joins.size()) {
                    throw new StandardException("You cannot do a JOIN if the FROM table is a dimension table and not all tables are dimension tables.");
                }
            }
            checkTablesAreAllExternalOrNot(sql.vtable, joins);
            buildJoins(vrefRight, whereAnds);
        }
        // Snapshot taken before transformPreJoin can empty the list, so parsedJoins keeps every
        // join that was parsed.
        sql.parsedJoins = new ArrayList<>(joins);
        boolean preJoinUsed = false;
        if (preJoinIndex != null) {
            // initJoins runs before transformPreJoin, which reads the index's joins.
            preJoinIndex.initJoins();
            preJoinUsed = transformPreJoin();
        }
        sql.joins = joins.toArray(new Join[joins.size()]);
        sql.hasJoin = joins.size() > 0;
        return preJoinUsed;
    }

    /**
     * Points each non-external join at the table it should read, using a field-projection
     * sub-query when the data is not all on one node. It then resolves field and type for every
     * join reference, including those it appended to joinRefs.
     */
    private void buildJoins(List<RefTree> joinRefs, List<Tree> whereAnds) throws StandardException {
        List<Join> joins = owner.getJoins();
        int i = 0;
        // Snapshot of the incoming references; each join's field set starts from this, not from
        // joinRefs, which grows with the select references added for earlier joins.
        List<RefTree> original = new LinkedList<>(joinRefs);
        for (Join join : joins) {
            VTable current = owner.getVTable(join.getSchemaName(), join.getTableName());
            // A join that already has an index reads from that index's table, not from the named
            // table.
            if (join.getIndex() != null) {
                current = join.getIndex().getVTable();
            }
            if (current != null && !current.isExternal()) {
                // Joins already covered by the pre-join index are skipped
                if (preJoinIndex != null) {
                    long nbPrejoinMatch = preJoinIndex.getJoins().stream().filter(j -> j.equalsWithoutAlias(join)).count(); 
                    if (nbPrejoinMatch > 0) {
                        continue;
                    }
                }
                // current.tables empty means there is no main table; the join is then given a null
                // index below.
                Table table = current.tables.isEmpty() ? null : current.getMain();
                // Tables flagged ALL_DATA_ON_NODE keep their own main table; only the others are
                // replaced by a sub-query.
                if (table != null && !table.hasFlag(Table.Flag.ALL_DATA_ON_NODE)) {
                    // Replace the joined table by a sub-query selecting only the needed fields
                    List<RefTree> copy = new LinkedList<>(original);
                    List<RefTree> toAdd = new LinkedList<>();
                    List<RefTree> duplicates = new LinkedList<>();
                    for (Tree t: owner.getSelect()) {
                        t.forceGetReferences(null, toAdd);
                    }
                    // Only select references whose table name equals this join's table name are
                    // kept, so the sub-query also projects the columns the select list reads.
                    toAdd = toAdd.stream().filter(t -> t.getVTable().getName().equals(join.getTableName()))
                            .collect(Collectors.toList());
                    copy.addAll(toAdd);
                    joinRefs.addAll(toAdd);
                    List<RefTree> fields = join.collectFields(table, copy, duplicates, joins);
                    // Columns of this table used in single-table WHERE conjuncts are projected
                    // too, so those filters still find their fields.
                    addCrossJoinWhereClause(fields, whereAnds, current);
                    if (!fields.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        for (RefTree ref : fields) {
                            if (sb.length() > 0) {
                                sb.append(',');
                            }
                            join.addQuotedName(sb); 
                            sb.append(".").append("`").append(ref.fieldName).append("`"); 
                        }
                        // Builds e.g. "select <join name>.`a`,<join name>.`b` from `s`.`orders`",
                        // with the join name written by addQuotedName and a pushed-down filter
                        // appended when one is found.
                        sb.append(" from `").append(join.getSchemaName()).append("`.`").append(join.getTableName()).append("`");
                        String swhere = getWherePushDown(join.getLeftCols(), join.getRightCols());
                        if (swhere.length() > 0) {
                            sb.append(" where ").append(swhere);
                        }
                        VTable vtable = owner.createFactJoinSubQuery("select " + sb,
                                "select_" + join.getTableName() + i, current);
                        table = vtable.getMain();
                        for (RefTree ref : fields) {
                            updateJoinField(vtable, table, ref);
                        }
                        // References in duplicates are also pointed at the sub-query so none of
                        // them is left on the replaced table.
                        for (RefTree ref : duplicates) {
                            updateJoinField(vtable, table, ref);
                        }
                    }
                }
                join.setIndex(table);
                // i counts only joins that reach this point, so joins skipped above or external
                // ones use no number.
                i++;
            }
        }

        List<RefTree> all = new ArrayList<>();
        all.addAll(joinRefs);
        for (RefTree ref : joinRefs) {
            ref.getDeepReferences(all, all);
        }
        // Lookup order is the table's main table, then the table itself, then the table behind the
        // reference's alias; the first non-null field wins.
        for (RefTree ref: all) {
            Field f = null;
            VTable joinRefTable = ref.getVTable();
            if (joinRefTable.getMain() != null) {
                f = joinRefTable.getMain().getField(ref);
            }
            if (f == null) {
                f = joinRefTable.getField(ref);
            }
            if (f == null && ref.getTableAlias() != null) {
                f = ref.getTableAlias().getTable().getField(ref);
            }
            ref.field = f;
            ref.type = SQL.getType(ref.field.type);
        }
    }

    /**
     * Points a reference at the sub-query's field and table; if the aliased table defines the
     * column as a calculated field, its calculation source, tree and expression flag are copied
     * onto the new field.
     */
    private void updateJoinField(VTable table, Table index, RefTree ref) {
        ref.field = index.getFieldNoCheck(ref);
        ref.type = SQL.getType(ref.field.type);
        ref.setVTable(table);
        if (ref.getTableAlias() != null) {
            VTable aliasTable = ref.getTableAlias().getTable();
            Field aliasField = aliasTable.getField(ref.fieldName);
            if (aliasField != null && aliasField.calcSource != null) {
                ref.field.setCalculationSource(aliasField.getCalculationSource());
                ref.field.setCalcTree(aliasField.getCalculationTree());
                ref.field.setExpression(aliasField.isExpression());
            }
        }
    }

    /**
     * Adds to fields each reference on the given table from WHERE conjuncts that touch one table
     * only, skipping references already present; null whereAnds or an empty field list leave
     * fields unchanged.
     */
    private void addCrossJoinWhereClause(List<RefTree> fields, List<Tree> whereAnds, VTable table) {
        if (whereAnds == null || fields.isEmpty()) {
            return;
        }
        for (Tree tree : whereAnds) {
            List<RefTree> references = new ArrayList<>();
            tree.getReferences(references, references);
            if (isOldJoin(references)) {
                continue;
            }
            for (RefTree where : references) {
                if (fields.contains(where)) {
                    continue;
                }
                if (table.equals(where.getVTable())) {
                    fields.add(where);
                }
            }
        }
    }

    /**
     * A conjunct over two or more distinct non-null tables, such as a.x = b.y, counts as a join
     * condition rather than a filter.
     */
    private boolean isOldJoin(List<RefTree> references) {
        long nbDifferentTables = references.stream().map(r -> r.getVTable()).filter(Objects::nonNull).distinct().count();
        return nbDifferentTables >= 2;
    }

    /**
     * For each position whose left and right join columns are both plain references, looks up
     * trees tied to the left column name in the WHERE tree, and only when exactly one is found
     * emits "<right column>=<its source>". Parts are joined by " and ", e.g. "tid=5"; right is
     * read at the same positions as left.
     */
    private String getWherePushDown(List<Tree> left, List<Tree> right) {
        if (left == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < left.size(); n++) {
            if (left.get(n) instanceof RefTree && right.get(n) instanceof RefTree) {
                RefTree refLeft = (RefTree) left.get(n);
                RefTree refRight = (RefTree) right.get(n);
                List<Tree> equals = new ArrayList<>();
                ParserUtils.findEqualRef(sql.getWhere().getTree(), refLeft.fieldName, equals);
                if (equals.size() == 1) {
                    if (sb.length() > 0) {
                        sb.append(" and ");
                    }
                    sb.append(refRight.fieldName + '=');
                    equals.get(0).getSource(sb, new Tree.SourceGeneration(null, false, false));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Adds the tree once, at the first reference whose join identifier equals this join's, and
     * then stops.
     */
    private void searchClause(Join join, Tree tree, List<RefTree> refs, List<Tree> clauses) {
        for (RefTree ref : refs) {
            if (ref.getJoinIdentifier() == join.getIdentifier()) {
                clauses.add(tree);
                return;
            }
        }
    }

    /**
     * Returns -1 for an empty list; e.g. identifiers 0 and 2 give 2, so a comparison across joins
     * is attached to the latest join it mentions.
     */
    public int getMaxJoinId(List<RefTree> refs) {
        int max = -1;
        for (RefTree ref : refs) {
            if (ref.getJoinIdentifier() > max) {
                max = ref.getJoinIdentifier();
            }
        }
        return max;
    }

    /**
     * For each old-format join, collects the BoolEqual conjuncts that belong to it, attaches their
     * AND as the join clause and removes them from whereAnds. A conjunct therefore goes to at most
     * one join, and later joins only scan what is left.
     */
    private void parseOldJoinsWhere(List<Tree> whereAnds) throws StandardException {
        List<Join> joins = owner.getJoins();
        JoinPlanBuilder builder = new JoinPlanBuilder(owner);
        if (whereAnds != null) {
            for (int n = 0; n < joins.size(); n++) {
                Join join = joins.get(n);
                if (!join.isOldFormat()) {
                    continue;
                }
                List<Tree> clauses = new ArrayList<>();
                for (Tree tree : whereAnds) {
                    if (tree instanceof BoolEqual) {
                        List<RefTree> vrefLeft = new ArrayList<>();
                        List<RefTree> vrefRight = new ArrayList<>();
                        tree.getReferences(vrefLeft, vrefRight);
                        // When the left side has references, the clause belongs to this join if
                        // any right-side reference is bound to it.
                        if (vrefLeft.size() > 0) {
                            searchClause(join, tree, vrefRight, clauses);
                        } else if (vrefRight.size() < 2) {
                            // Not an old JOIN
                            continue;
                        } else {
                            int id = getMaxJoinId(vrefRight);
                            if (id == join.getIdentifier()) {
                                searchClause(join, tree, vrefRight, clauses);
                            }
                        }
                    }
                }
                if (clauses.size() > 0) {
                    BoolAnds ands = new BoolAnds();
                    ands.setOps(clauses);
                    builder.setJoinClause(join, ands);
                    for (Tree clause : clauses) {
                        whereAnds.remove(clause);
                    }
                } else {
                    builder.setJoinClause(join, null);
                }
            }
            // Whatever was not taken as a join clause becomes the WHERE without join clauses.
            sql.getWhereWithoutJoinClauses().addAll(whereAnds);
        }
        else {
            // With no WHERE conjuncts, every join gets a null clause.
            for (Join join: joins) {
                builder.setJoinClause(join, null);
            }
        }
    }

    /**
     * Binds a reference to a join by setting its join identifier, table and field; non-reference
     * trees and queries without joins are left unchanged. With no table name, a join that has the
     * column takes precedence over a plain table lookup, and the join's alias is used.
     */
    public void computeJoinId(Tree ref, String schema, String tableName, String aliasName, String colName) throws StandardException {
        List<Join> joins = owner.getJoins();
        if (!(ref instanceof RefTree) || joins.isEmpty()) {
            return;
        }
        RefTree refTree = (RefTree)ref;
        VTable vTable;
        if (tableName == null) {
            vTable = owner.getVTableByColumn(colName);
            Join j = owner.getJoinByColumn(colName);
            if (vTable == null && j == null) {
                throw new StandardException("Unknown column " + colName);
            }
            if (j != null) {
                vTable = j.getVTable().get();
                aliasName = j.getAlias() != null ? j.getAlias().getAlias() : null;
            }
        }
        else {
            vTable = owner.getVTable(schema, tableName);
        }
        // A reference with no join alias that resolves to the FROM table of the same schema stays
        // unbound.
        if (!refTree.hasJoinAlias(owner.getJoins())) {
            if (vTable.getName().equals(sql.vtable.getName()) && sql.vtable.getSchema().getName().equals(schema)) {
                return;
            }
        }
        // An alias match is tried before a match by table name, so a self-join through an alias
        // binds to the aliased join.
        if (searchJoin(refTree, vTable, tableName, aliasName, colName, true)) {
            return;
        }
        searchJoin(refTree, vTable, tableName, aliasName, colName, false);

    }

    /**
     * Scans joins of the same schema by alias or by table name, and accepts a match only for a
     * cross join or a join whose table has the column. The identifier set is the join's position n
     * in the list.
     */
    public boolean searchJoin(RefTree refTree, VTable vTable, String tableName, String aliasName, String colName, boolean byAlias) {
        List<Join> joins = owner.getJoins();
        for (int n = 0; n < joins.size(); n++) {
            Join join = joins.get(n);
            if (vTable.getSchema().getName().equals(join.getSchemaName())) {
                String joinAlias = join.getAlias() != null ? join.getAlias().getAlias() : null;
                boolean found;
                if (byAlias) {
                    found = aliasName != null && aliasName.equals(joinAlias);
                }
                else {
                    found = vTable.getName().equals(joins.get(n).getTableName());
                }
                VTable vt = join.getVTable().orElse(null);
                if (found && (join.isCross() || (vt != null && vt.getField(colName) != null))) {
                    // Analyze field associated to join
                    refTree.setJoinIdentifier(n);
                    refTree.setVTable(vTable);
                    Field f = getFieldFromJoin(colName, vTable);
                    // Returns false when no field is found; the identifier and table set just
                    // above are not reverted.
                    if (f == null) {
                        return false;
                    }
                    refTree.field = f;
                    refTree.type = SQL.getType(refTree.field.type);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks in the main table's fields, or the table's own fields when it has no tables, then in
     * the table's own fields when it is external, and finally in the field of a column alias with
     * that name; otherwise returns null.
     */
    private Field getFieldFromJoin(String colName, VTable vTable) {
        Map<String, Field> hfields = vTable.tables.isEmpty() ? vTable.hfields : vTable.getMain().hfields;
        Field f = hfields.get(colName);
        if (f == null) {
            if (vTable.hasFlag(VTable.Flag.EXTERNAL)) {
                f = vTable.hfields.get(colName);
                if (f != null) {
                    return f;
                }
            }
            Tree t = owner.getColumnAlias(colName);
            if (t == null) {
                return null;
            }
            f = t.getField();
        }
        return f;
    }

    /**
     * True only when every join of t matches a different query join, no query join is left over
     * and t has an explicit field for every other reference. For example, t with joins [A] against
     * query joins [A,B] leaves B unmatched and gives false.
     */
    public boolean matchJoin(Table t, List<RefTree> otherJoinRreferences) {
        if (t.getJoins().isEmpty()) {
            return false;
        }
        List<Join> joins = new ArrayList<>(owner.getJoins());
        // Pushed-up joins are used only when the owner's join list is empty.
        if (joins.isEmpty() && owner.getJoinsPushup() != null) {
            joins.addAll(owner.getJoinsPushup());
        }
        for (Join j: t.getJoins()) {
            Join found = joins.stream().filter(jj -> jj.match(j)).findFirst().orElse(null);
            if (found == null) {
                return false;
            }
            joins.remove(found);
        }
        long missing = otherJoinRreferences.stream().filter(rt -> t.getExplicitField(rt) == null).count();
        return missing == 0 && joins.isEmpty();
    }

    /**
     * For each pre-join join, gathers references from the select list, aggregates and WHERE that
     * carry its identifier and rewrites them onto the index. It then removes the query joins
     * matched by the covered joins, but only when that set is as large as the query's join list.
     */
    public boolean transformPreJoin() {
        if (preJoinIndex == null) {
            return false;
        }
        List<Join> selectJoins = owner.getJoins();
        Set<Join> joinsToRemove = new HashSet<>();
        for (Join j: preJoinIndex.getJoins()) {
            List<RefTree> joinRefs = new ArrayList<>();
            List<RefTree> refs = new ArrayList<>();
            owner.getSelect().stream().forEach(t -> t.getReferences(refs, refs));
            owner.getSql().getAggregates().forEach(t -> t.getReferences(refs, refs));
            sql.getWhere().getReferences(refs);
            // The reference lists are rebuilt for each pre-join join, and only references carrying
            // that join's identifier are checked.
            refs.stream().filter(rt -> rt.getJoinIdentifier() == j.getIdentifier()).forEach(joinRefs::add);
            boolean doRemove = check(j, joinRefs);
            if (doRemove) {
                selectJoins.stream().filter(sj -> sj.match(j)).forEach(joinsToRemove::add);
            }
        }
        // Nothing is removed unless every query join is covered; references already rewritten by
        // check are not restored.
        if (selectJoins.size() != joinsToRemove.size()) {
            return false;
        }
        joinsToRemove.stream().forEach(j -> selectJoins.remove(j));
        return true;
    }

    /**
     * Do all the join fields exist in the pre-join
     * 
     * @param refs references used for the join
     */
    private boolean check(Join j, List<RefTree> refs) {
        // If any reference has no field in the pre-join index, false is returned before any
        // reference is rewritten.
        long missing = refs.stream().filter(rt -> preJoinIndex.getField(rt) == null).count();
        if (missing > 0) {
            return false;
        }
        // Transform references in order to use prejoin
        for (RefTree rt: refs) {
            rt.set(preJoinIndex.vtable, preJoinIndex.getField(rt));
            // Identifier -1 leaves the reference bound to no join, so later steps read it from the
            // pre-join table.
            rt.setJoinIdentifier(-1);
            owner.getDimIdentifiers().add(rt.field.getDimIdentifier());
            owner.getNextDimIdentifiers().add(rt.field.getDimIdentifier());
            owner.addPrejoinUpdate(rt);
        }
        return true;
    }

}
