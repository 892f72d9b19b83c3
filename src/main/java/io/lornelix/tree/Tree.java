package io.lornelix.tree;

import io.lornelix.ConvertUtils;
import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.admin.AnalyserFunctionCostHint;
import io.lornelix.admin.AnalyserFunctionHint;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.parsers.HAggregatesData;
import io.lornelix.util.TimestampParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Node of an SQL expression. A node is evaluated on a Line in its native type (getType) and the
 * other eval methods convert from it; null values are the sentinels of Constants.
 */
public abstract class Tree implements Cloneable {

    /**
     * How the SQL text of a tree is written. fromtableName is the table whose columns are written
     * without table prefix; expression writes expression fields as their calculation; quoted puts
     * identifiers in backquotes; withJoinId marks references to joined tables; withAlias writes the
     * table alias of a reference before its column.
     */
    public static class SourceGeneration {
        private final String fromtableName;
        private final boolean expression;
        private final boolean quoted;
        private final boolean withJoinId;
        private final boolean withAlias;

        public SourceGeneration(String fromtableName, boolean expression, boolean quoted) {
            this(fromtableName, expression, quoted, false, false);
        }

        public SourceGeneration(String fromtableName, boolean expression, boolean quoted, boolean withJoinId, boolean withAlias) {
            this.fromtableName = fromtableName;
            this.expression = expression;
            this.quoted = quoted;
            this.withJoinId = withJoinId;
            this.withAlias = withAlias;
        }

        public String getFromtableName() {
            return fromtableName;
        }

        public boolean isExpression() {
            return expression;
        }

        public boolean isQuoted() {
            return quoted;
        }

        public boolean isWithJoinId() {
            return withJoinId;
        }

        public boolean isWithAlias() {
            return withAlias;
        }
    }

    /** Identifier of the join whose table this tree reads, -1 for the main table. */
    protected int joinIdentifier = -1;

    public abstract SQL.Type getType();

    public abstract void getSource(StringBuilder sb, SourceGeneration generation);

    public Field.Type getFieldType() {
        return toFieldType(getType());
    }

    public static Field.Type toFieldType(SQL.Type type) {
        if (type == null) {
            return Field.Type.BIGINT;
        }
        switch (type) {
            case DOUBLE:
                return Field.Type.DOUBLE;
            case STRING:
                return Field.Type.STRING;
            default:
                return Field.Type.BIGINT;
        }
    }

    protected boolean isTemporal() {
        Field.Type ft = getFieldType();
        return ft == Field.Type.TIMESTAMP || ft == Field.Type.DATE;
    }

    ////////////////////////////////////////////////////////////////////////
    // EVALUATION

    public long evalLong(Line line) {
        switch (getType()) {
            case DOUBLE: {
                double d = evalDouble(line);
                return Constants.isNullValue(d) ? Constants.NULL_LONG : (long) d;
            }
            case STRING: {
                if (isTemporal()) {
                    Instant t = evalTimestamp(line);
                    return Constants.isNullValue(t) ? Constants.NULL_LONG : t.toEpochMilli();
                }
                return parseLong(evalStr(line));
            }
            default:
                throw new UnsupportedOperationException(getClass().getSimpleName() + " has no long evaluation");
        }
    }

    public double evalDouble(Line line) {
        switch (getType()) {
            case LONG: {
                long l = evalLong(line);
                return Constants.isNullValue(l) ? Constants.NULL_DOUBLE : l;
            }
            case STRING: {
                if (isTemporal()) {
                    Instant t = evalTimestamp(line);
                    return Constants.isNullValue(t) ? Constants.NULL_DOUBLE : t.toEpochMilli();
                }
                return parseDouble(evalStr(line));
            }
            default:
                throw new UnsupportedOperationException(getClass().getSimpleName() + " has no double evaluation");
        }
    }

    public Str evalStr(Line line) {
        switch (getType()) {
            case LONG:
                return ConvertUtils.longToStr(evalLong(line));
            case DOUBLE:
                return ConvertUtils.doubleToStr(evalDouble(line));
            default:
                if (isTemporal()) {
                    Instant t = evalTimestamp(line);
                    if (Constants.isNullValue(t)) {
                        return Constants.NULL_STR;
                    }
                    return new Str(getFieldType() == Field.Type.DATE ? TimestampParser.formatDate(t) : TimestampParser.formatDateTime(t));
                }
                throw new UnsupportedOperationException(getClass().getSimpleName() + " has no string evaluation");
        }
    }

    public Instant evalTimestamp(Line line) {
        switch (getType()) {
            case LONG:
                return ConvertUtils.convertTimestamp(evalLong(line));
            case DOUBLE: {
                double d = evalDouble(line);
                return Constants.isNullValue(d) ? Constants.NULL_INSTANT : Instant.ofEpochMilli((long) d);
            }
            default: {
                Str s = evalStr(line);
                if (Constants.isNullValue(s)) {
                    return Constants.NULL_INSTANT;
                }
                try {
                    return TimestampParser.turnToInstant(s.toString());
                } catch (Exception e) {
                    return Constants.NULL_INSTANT;
                }
            }
        }
    }

    /**
     * The value as a join key of the given type: Long, Double or Str.
     */
    public Object evalObject(Line line, SQL.Type type) {
        switch (type == null ? getType() : type) {
            case LONG:
                return evalLong(line);
            case DOUBLE:
                return evalDouble(line);
            default:
                return evalStr(line);
        }
    }

    public static long parseLong(Str s) {
        if (Constants.isNullValue(s)) {
            return Constants.NULL_LONG;
        }
        String v = s.toString().trim();
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            try {
                double d = Double.parseDouble(v);
                return Double.isNaN(d) ? Constants.NULL_LONG : (long) d;
            } catch (NumberFormatException e2) {
                if ("true".equalsIgnoreCase(v)) return 1;
                if ("false".equalsIgnoreCase(v)) return 0;
                return Constants.NULL_LONG;
            }
        }
    }

    public static double parseDouble(Str s) {
        if (Constants.isNullValue(s)) {
            return Constants.NULL_DOUBLE;
        }
        try {
            return Double.parseDouble(s.toString().trim());
        } catch (NumberFormatException e) {
            return Constants.NULL_DOUBLE;
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // SOURCE

    public String getSource() {
        return getSource(new SourceGeneration(null, false, false));
    }

    public String getSource(SourceGeneration generation) {
        StringBuilder sb = new StringBuilder();
        getSource(sb, generation);
        return sb.toString();
    }

    public String getSource(String fromtableName, boolean expression, boolean quoted) {
        return getSource(new SourceGeneration(fromtableName, expression, quoted));
    }

    /**
     * Same as getSource, with string literals in lower case.
     */
    public void getSourceLowerCase(StringBuilder sb, String fromtableName) {
        getSource(sb, new SourceGeneration(fromtableName, false, false));
    }

    @Override
    public String toString() {
        return getSource();
    }

    /** Trees are equal when they are of the same class and write the same SQL. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        return identitySource().equals(((Tree) o).identitySource());
    }

    @Override
    public int hashCode() {
        return identitySource().hashCode();
    }

    /** The source with every column qualified by its table. */
    private String identitySource() {
        return getSource(new SourceGeneration("", false, true, true, false));
    }

    ////////////////////////////////////////////////////////////////////////
    // STRUCTURE

    /** The operands of this node, nulls left out. */
    public List<Tree> getChildren() {
        return Collections.emptyList();
    }

    public boolean isConstant() {
        List<Tree> children = getChildren();
        if (children.isEmpty()) {
            return false;
        }
        for (Tree t : children) {
            if (!t.isConstant()) {
                return false;
            }
        }
        return true;
    }

    /** True for an aggregate, or a tree over one; a division over one is an aggregate only as an average (ArithDiv). */
    public boolean isAggregate() {
        for (Tree t : getChildren()) {
            if (t.isAggregate()) {
                return true;
            }
        }
        return false;
    }

    /** True for an aggregate at any depth, a division over one included. */
    public boolean hasAggregate() {
        return isAggregate() || getChildren().stream().anyMatch(Tree::hasAggregate);
    }

    public boolean isReference() {
        return false;
    }

    public boolean isFunction() {
        return false;
    }

    /** True for a function whose result is a date or a timestamp. */
    public boolean isDateFunction() {
        return false;
    }

    /** A name for messages: the column of a reference, else the source. */
    public String getFullName() {
        return getSource();
    }

    /** The referenced field, for a reference. */
    public Field getField() {
        return null;
    }

    public TableAlias getTableAlias() {
        return null;
    }

    public boolean isCachable() {
        for (Tree t : getChildren()) {
            if (!t.isCachable()) {
                return false;
            }
        }
        return true;
    }

    public boolean hasToBeDelegated() {
        for (Tree t : getChildren()) {
            if (t.hasToBeDelegated()) {
                return true;
            }
        }
        return false;
    }

    /** A hint to the index analyser, null when none. */
    public AnalyserFunctionHint getFunctionHint() {
        return null;
    }

    public AnalyserFunctionCostHint getFunctionCostHint() {
        return null;
    }

    /**
     * Deep copy of the node structure; fields of references are shared (see CloneTree).
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Calls the visitor on this node then on every node below.
     */
    public void visit(TreeVisitor visitor) {
        visitor.visit(this);
        for (Tree t : getChildren()) {
            t.visit(visitor);
        }
    }

    /** Adds implicit casts where operand types differ, in the whole tree. */
    public void implicitCast() {
        for (Tree t : getChildren()) {
            t.implicitCast();
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // REFERENCES

    /**
     * Adds the references of this tree: those of the main table to vleft, those of joined tables
     * to vright. A null list drops them.
     */
    public void getReferences(List<RefTree> vleft, List<RefTree> vright) {
        for (Tree t : getChildren()) {
            t.getReferences(vleft, vright);
        }
    }

    /** Like getReferences, aggregates included. */
    public void forceGetReferences(List<RefTree> vleft, List<RefTree> vright) {
        for (Tree t : getChildren()) {
            t.forceGetReferences(vleft, vright);
        }
    }

    /** Like getReferences, references of calculated fields followed down to stored fields. */
    public void getDeepReferences(List<RefTree> vleft, List<RefTree> vright) {
        for (Tree t : getChildren()) {
            t.getDeepReferences(vleft, vright);
        }
    }

    /**
     * References as the index of table holds them: a calculated field that the index does not
     * hold is replaced by the references of its calculation.
     */
    public void getDimReferencesOrRef(Table table, List<RefTree> vleft, List<RefTree> vright) {
        for (Tree t : getChildren()) {
            t.getDimReferencesOrRef(table, vleft, vright);
        }
    }

    public void getReferencesOrAggregates(List<Tree> vleft) {
        for (Tree t : getChildren()) {
            t.getReferencesOrAggregates(vleft);
        }
    }

    /** Adds the function nodes and references of this tree. */
    public void getExpressionsOrRef(List<Tree> vleft) {
        if (isFunction()) {
            vleft.add(this);
            return;
        }
        for (Tree t : getChildren()) {
            t.getExpressionsOrRef(vleft);
        }
    }

    /** True when the tree holds a reference, which is added to refs. */
    public boolean hasRefTree(List<RefTree> refs) {
        int before = refs.size();
        getReferences(refs, refs);
        return refs.size() > before;
    }

    /** True when every column the tree reads (aggregates included) is on the given table. */
    public boolean isInTable(String schema, String table) {
        List<RefTree> refs = new ArrayList<>();
        forceGetReferences(refs, refs);
        for (RefTree ref : refs) {
            if (!ref.isInTable(schema, table)) {
                return false;
            }
        }
        return true;
    }

    public boolean isInTable(VTable vtable) {
        return isInTable(vtable.getSchema() != null ? vtable.getSchema().getName() : null, vtable.getName());
    }

    /** The names of the columns read, by table. */
    public Map<VTable, Set<String>> getFieldsName() {
        Map<VTable, Set<String>> map = new HashMap<>();
        List<RefTree> refs = new ArrayList<>();
        forceGetReferences(refs, refs);
        for (RefTree ref : refs) {
            VTable vt = ref.getVTable();
            if (vt != null && ref.fieldName != null) {
                map.computeIfAbsent(vt, k -> new HashSet<>()).add(ref.fieldName);
            }
        }
        return map;
    }

    /** True when a reference names a field of the set (a calculated field using itself). */
    public boolean hasFieldWithCircularity(Set<String> fields) {
        for (Tree t : getChildren()) {
            if (t.hasFieldWithCircularity(fields)) {
                return true;
            }
        }
        return false;
    }

    /** Resolves the references on the fields of table; unresolved ones are added to notFound. */
    public void setUp(Table t, List<RefTree> notFound) {
        for (Tree tree : getChildren()) {
            tree.setUp(t, notFound);
        }
    }

    /** Removes empty references; null when nothing is left. */
    public Tree pruneEmptyReferences() {
        return this;
    }

    public int getJoinIdentifier() {
        return joinIdentifier;
    }

    /** Sets the join identifier of this tree from its references: the highest one. */
    public void computeJoinIdentifier() {
        List<RefTree> refs = new ArrayList<>();
        getReferences(refs, refs);
        int id = -1;
        for (RefTree ref : refs) {
            id = Math.max(id, ref.getJoinIdentifier());
        }
        joinIdentifier = id;
    }

    ////////////////////////////////////////////////////////////////////////
    // AGGREGATES

    /**
     * Registers the aggregates of this tree in aggregates, keyed by source; returns their count.
     */
    public int getAggregates(String tableName, Map<String, HAggregatesData> aggregates, boolean withJoinId) {
        int n = 0;
        for (Tree t : getChildren()) {
            n += t.getAggregates(tableName, aggregates, withJoinId);
        }
        return n;
    }

    public int getAggregates(String tableName, Map<String, HAggregatesData> aggregates) {
        return getAggregates(tableName, aggregates, false);
    }

    /**
     * Called on a tree that holds aggregates: the parts that are not aggregates are wrapped in FIX
     * aggregates so that they can be evaluated on a group. Returns the replacement of this node,
     * or null when it stays.
     */
    public Tree fixNonAggregate(String tableName, Map<String, HAggregatesData> aggregates) {
        return null;
    }
}
