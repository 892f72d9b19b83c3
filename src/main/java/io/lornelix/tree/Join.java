package io.lornelix.tree;

import com.foundationdb.sql.parser.ValueNode;

import io.lornelix.AbstractTable;
import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.tree.func.Concat;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A join relationship between tables.
 *
 *
 * A join can be a SQL join or a cross join
 */
public class Join extends GenericJoin {
    private final static Logger LOGGER = LogManager.getLogger(Join.class);
    // the join identifier
    private int identifier;
    // the keys from the left part
    private List<Tree> leftCols;
    // the keys from the right part
    private List<Tree> rightCols;
    // the type of the left key
    private SQL.Type type;
    // the query index, i.e. the main table
    public Table index;
    // is this the old format table or not
    private boolean isOldFormat = false;
    // is this join a filter only
    private boolean isFilter = false;
    private ValueNode joinClause;
    private String rightSource;

    /**
     * Sets the table only the first time. A table that is already set is kept.
     */
    public void ensureLoaded(Table from) {
        if (table != null)
            return;
        setTable(from.getVTable());
    }

    public ValueNode getJoinClause() {
        return joinClause;
    }

    public void setJoinClause(ValueNode joinClause) {
        this.joinClause = joinClause;
    }



    /**
     * Get the join identifier.
     *
     * @return the identifier
     */
    public int getIdentifier() {
        return identifier;
    }

    /**
     * Set the join identifier.
     *
     * @param i the new identifier
     */
    public void setIdentifier(int i) {
        identifier = i;
    }

    /**
     * Test if the current join is to join a given table, i.e. if its
     * index table is on that table.
     *
     * @param vt the table to compare with
     * @return true if the joint table match.
     */
    public boolean isJoinOn(VTable vt) {
        Table t = getIndex();
        return t == null ? false : t.getVTable().equals(vt);
    }


    /**
     * Get the index table of the join, resolved on first call.
     *
     * @return the index table, or null
     */
    public Table getIndex() {
        // Resolved on first use and cached. A null result is not cached and is tried again on the
        // next call.
        if (index == null) {
            if (table != null && table.isDimensionTable()) {
                // For a dimension table, the index is the first main table that does not need
                // storing. Otherwise it is the table's main, or null when there is no table or it
                // has no tables.
                index = table.getMains()
                        .stream()
                        .filter(t -> !t.isNeedStore()).findFirst().orElse(null);
            }
            else {
                index = table == null || table.getTables().isEmpty() ? null : table.getMain();
            }
        }
        return index;
    }

    /**
     * Set the index table of the join.
     *
     * @param index the index table
     */
    public void setIndex(Table index) {
        this.index = index;
    }

    public boolean isOldFormat() {
        return isOldFormat;
    }

    public void setIsOldFormat(boolean isOldFormat) {
        this.isOldFormat = isOldFormat;
    }

    public boolean isFilter() {
        return isFilter;
    }

    public void setIsFilter(boolean isFilter) {
        this.isFilter = isFilter;
    }

    public SQL.Type getType() {
        return type;
    }

    public List<Tree> getLeftCols() {
        return leftCols;
    }

    public List<Tree> getRightCols() {
        return rightCols;
    }


    public void switchTable(VTable table, TableAlias alias) {
        setTable(table);
        setAlias(alias);
    }

    /**
     * Test if the joined table is a dimension table, searching through subqueries.
     *
     * @return are all tables in the join dimension tables or not.
     */
    public boolean isDimensionTable() {
        return deepSearchDimension(table);
    }

    // return true if the table is a dimension table and all tables
    // under it are also dimension tables.
    private static boolean deepSearchDimension(AbstractTable t) {
        // Follows the subquery chain down to the innermost VTable and tests only that one. A null
        // or non-VTable counts as dimension.
        if (t == null  || !t.isVTable())
           return true;
        if (((VTable)t).getSubQuery() == null)
            return ((VTable)t).isDimensionTable();
        VTable vt = ((VTable)t).getSubQuery().getVTable();
        return deepSearchDimension(vt);
    }
    /**
     * Test if table to be joined is an external table.
     *
     * @return true if the joined table is an external table
     */
    public boolean isExternalTable() {
        // False when no table is set or the table is not a VTable.
        return table == null || !table.isVTable() ? false : table.isExternal();
    }

    /**
     * Retrieve the fields of a given table referenced by the join keys.
     *
     * @param t the table whose fields are searched
     * @return the referenced fields of that table
     */
    public List<Field> getFields(VTable t) {
        String schema = t.getSchema().getName();
        String tabName = t.getName();

        List<RefTree> toAdd = new LinkedList<>();
        leftCols.stream().forEach(tree -> tree.getReferences(toAdd, toAdd));
        rightCols.stream().forEach(tree -> tree.getReferences(toAdd, toAdd));
        return toAdd.stream()
                .filter(ref -> ref.isInTable(schema, tabName))
                .map(ref -> ref.field)
                .collect(Collectors.toList());
    }

    public List<RefTree> getAllFields() {
        List<RefTree> toAdd = new LinkedList<>();
        leftCols.stream().forEach(tree -> tree.getReferences(toAdd, toAdd));
        rightCols.stream().forEach(tree -> tree.getReferences(toAdd, toAdd));
        return toAdd;
    }

    /**
     * Transform each side of join keys into a single tree.
     */
    public void concatTrees() {
        // left is assigned directly, but right goes through setRight so that rightSource is
        // refreshed.
        left = concatTree(leftCols);
        setRight(concatTree(rightCols));
        // type follows the left key. It keeps its previous value when there are no left keys.
        if (left != null)
            type = left.getType();
    }

    private Tree concatTree(List<Tree> ltree) {
        if (ltree == null)
            return null;
        // A single key is used as is. An empty list yields a Concat with no operands.
        if (ltree.size() == 1)
            return ltree.get(0);


        // so transform it into a concat expression
        FuncTree concat = new Concat();
        concat.ops = new Tree[ltree.size()];
        for(int n=0; n < concat.ops.length; n++) {
            Tree tree = ltree.get(n);
            // Non-string keys are cast to STRING so that Concat gets only strings. For example,
            // keys id (LONG) and name (STRING) become Concat(cast(id), name).
            if (tree.getType() != SQL.Type.STRING)
                concat.ops[n] = OpCast.createCast( tree, Field.Type.STRING, false);
            else
                concat.ops[n] = tree;
        }
        return concat;
    }

    /**
     * Collect the references of a table needed by this join: the join references matching the alias,
     * the keys of the other joins on that table and the right side references on that table.
     *
     * @param table the table whose references are collected
     * @param joinRefs the list of reference from the join part
     * @param duplicateRefs receives the references already collected
     * @param joins all the joins of the query
     * @return the references to be added
     */
    public List<RefTree> collectFields(Table table, List<RefTree> joinRefs, List<RefTree> duplicateRefs, List<Join> joins) {
        // Both filters below match the table by name only, not by schema.
        VTable vt = table.vtable;
// all refs which must be add to the row loading query
        List<RefTree> joinRefWithKey = joinRefs.stream()
                .filter(ref -> ref.matchAlias(alias) && ref.getVTable().getName().equals(vt.getName())).collect(Collectors.toList());
// add refs used to join data from this join side
        List<RefTree> others = findJoinKey(table, this, joins);
        others.stream()
                .forEach(t -> {
                    // A reference already collected goes to duplicateRefs instead, so each field
                    // appears once in the result.
                    if (!contains(t, joinRefWithKey)) joinRefWithKey.add(t);
                    else duplicateRefs.add(t);
                });
// not a cross join, add right side references too
        if (rightCols == null) return joinRefWithKey;

        // collect all refs of the right part
        List<RefTree> rights = new LinkedList<>();
        rightCols.forEach(tree -> tree.getReferences(rights, null));
// keep only the ones of the given table
        List<RefTree> toAdd = rights.stream().filter(t -> t.getVTable().getName().equals(vt.getName())).collect(Collectors.toList());
        toAdd.stream().forEach(t -> {
            if (!contains(t, joinRefWithKey)) joinRefWithKey.add(t);
            else duplicateRefs.add(t);
        });
        return joinRefWithKey;
    }

    // find the left keys of the other non cross joins that are in the given table
    private List<RefTree> findJoinKey(Table t, Join current, List<Join> joins) {
        List<RefTree> toAdd = new LinkedList<>();
        for (Join j : joins) {
            // The leftCols of every other non-cross join must be non-null here.
            if (j == current || j.isCross()) continue;
            j.leftCols.stream()
                    .filter(tree -> tree.isInTable(t.vtable.getSchema().getName(), t.vtable.getName()))
                    .forEach(tree -> tree.getReferences(null, toAdd));
        }
        return toAdd;
    }

    private boolean contains(RefTree t, List<RefTree> list) {
        for (RefTree tt : list) {
            // Membership is decided by isSameField, not by object identity.
            if (t.isSameField(tt)) return true;
        }
        return false;
    }

    public Tree getJoinTree() {
        return joinTree;
    }

    public void setJoinTree(Tree joinTree) {
        // Setting a join tree resets both key lists to empty, which drops any keys set before.
        this.joinTree = joinTree;
        leftCols = new ArrayList<>();
        rightCols = new ArrayList<>();

    }

    public String getRightSource() {
        return rightSource;
    }

    @Override
    public void setRight(Tree tree) {
        this.right = tree;
        // rightSource caches the right side's source text. Setting null keeps the previous text.
        if (right != null)
            rightSource = right.getSource();
    }



}
