/*
 * Resolves a column reference and evaluates it against a Line through four typed evaluators, each
 * trying the same sources in order: the calculation tree of a calculated field the index lacks,
 * the arrays of a row being inserted, the joined row named by the inherited joinIdentifier, the
 * current index key for a dimension, and the line values for a measure. Static helpers convert
 * between the stored field type and the requested type and share the Constants null sentinels. The
 * same reference also prints itself back as SQL, sorts itself into left or right reference lists
 * by join, and is rebound to a table's own field by setUp.
 */
package io.lornelix.tree;

import io.lornelix.Field;
import io.lornelix.Index;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.util.TimestampParser;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Reference to a column. Its value is read from the line: the row being inserted (insertKeys by
 * dimension id, insertValues by column id), else the current key of the index for a dimension,
 * the line values for a measure, or the row of a joined table. A calculated field that the index
 * does not hold is computed from its calculation tree.
 */
public class RefTree extends Tree {
    /**
     * Replaced by setUp with the table's own field, or by set; when null, every evaluator returns
     * the null sentinel of its type.
     */
    public Field field;
    /**
     * Taken from the field at construction only; set and setUp leave it alone, so source output,
     * equality and circularity checks keep the parsed name.
     */
    public String fieldName;
    /**
     * Cached SQL type of the field, refreshed by set and setUp; STRING when built without a field.
     */
    public SQL.Type type;
    private VTable vtable;
    /**
     * Never changes, while vtable may be moved by setVTable or set.
     */
    private final VTable originalVTable;
    private TableAlias alias;
    /** The field as the index of a joined table holds it, looked up on first use. */
    private transient Field joinField;
    /**
     * Key of the joinField cache, compared by identity, so a lookup is redone only when the joined
     * table changes.
     */
    private transient Table joinFieldTable;

    public RefTree(VTable vtable, Field field) {
        this(vtable, null, field);
    }

    public RefTree(VTable vtable, TableAlias alias, Field field) {
        this.vtable = vtable;
        this.originalVTable = vtable;
        this.alias = alias;
        this.field = field;
        // A null field leaves fieldName null and the type STRING.
        this.fieldName = field != null ? field.getName() : null;
        this.type = field != null ? SQL.getType(field.type) : SQL.Type.STRING;
    }

    /**
     * Gives the references of a cloned tree the table alias and join of the equal reference of
     * the map.
     */
    public static class AliasUpdater extends TreeVisitor {
        private final Map<RefTree, RefTree> map;

        public AliasUpdater(Map<RefTree, RefTree> map) {
            this.map = map;
        }

        @Override
        public void visit(RefTree tree) {
            // The lookup goes through equals and hashCode, which ignore the alias, so a cloned
            // reference finds the entry for the same column and table even when its alias differs.
            RefTree ref = map.get(tree);
            if (ref != null) {
                tree.alias = ref.alias;
                tree.joinIdentifier = ref.joinIdentifier;
            }
        }
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public String getFullName() {
        return field != null ? field.getFullName() : fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public VTable getVTable() {
        return vtable;
    }

    public void setVTable(VTable vtable) {
        this.vtable = vtable;
    }

    /** Binds the reference to field of vtable (a pre-join table holding the joined column). */
    public void set(VTable vtable, Field field) {
        // fieldName is kept, and field must be non-null since its type is read.
        this.vtable = vtable;
        this.field = field;
        this.type = SQL.getType(field.type);
    }

    /** The table the reference was parsed on. */
    public VTable getOriginalVTable() {
        return originalVTable;
    }

    public String getTableName() {
        // The bound table's name wins over the table the field itself names.
        if (vtable != null) {
            return vtable.getName();
        }
        return field != null ? field.getTableName() : null;
    }

    @Override
    public TableAlias getTableAlias() {
        return alias;
    }

    public String getTableAliasName() {
        return alias != null ? alias.getAlias() : null;
    }

    public void setJoinIdentifier(int joinIdentifier) {
        this.joinIdentifier = joinIdentifier;
    }

    @Override
    public void computeJoinIdentifier() {
        // set by the join parser
    }

    /** True when the alias of the reference is the alias of one of the joins. */
    public boolean hasJoinAlias(List<Join> joins) {
        if (alias == null || alias.getAlias() == null) {
            return false;
        }
        for (Join j : joins) {
            // Alias names are compared case-insensitively.
            if (j.getAlias() != null && alias.getAlias().equalsIgnoreCase(j.getAlias().getAlias())) {
                return true;
            }
        }
        return false;
    }

    public boolean matchAlias(TableAlias a) {
        // A null or unnamed alias matches only a reference that has no alias.
        if (a == null || a.getAlias() == null) {
            return alias == null;
        }
        return alias != null && a.getAlias().equalsIgnoreCase(alias.getAlias());
    }

    @Override
    public boolean isInTable(String schema, String table) {
        if (vtable == null) {
            // A null schema matches any schema; with a bound table that has no schema, any schema
            // matches too.
            return field != null && table.equalsIgnoreCase(field.getTableName())
                    && (schema == null || schema.equalsIgnoreCase(field.getSchemaName()));
        }
        return table.equalsIgnoreCase(vtable.getName())
                && (schema == null || vtable.getSchema() == null || schema.equalsIgnoreCase(vtable.getSchema().getName()));
    }

    /** Same column of the same table through the same alias. */
    public boolean isSameField(RefTree t) {
        // equals ignores aliases, so the alias names are compared here; two unaliased references
        // match since both names are null.
        return equals(t) && Objects.equals(getTableAliasName(), t.getTableAliasName());
    }

    @Override
    public boolean isReference() {
        return true;
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    public SQL.Type getType() {
        if (type != null) {
            return type;
        }
        return field != null ? SQL.getType(field.type) : SQL.Type.STRING;
    }

    @Override
    public Field.Type getFieldType() {
        return field != null && field.type != null ? field.type : toFieldType(getType());
    }

    @Override
    public boolean isCachable() {
        // Only a calculated field whose tree is not cachable makes the reference not cachable.
        return field == null || field.calcTree == null || field.calcTree.isCachable();
    }

    ////////////////////////////////////////////////////////////////////////
    // EVALUATION

    private boolean isComputed() {
        // A calculated field held by the index is read like a stored column; only one the index
        // lacks is recomputed from its tree.
        return field.calcTree != null && !field.isIndexField();
    }

    private static boolean isInsert(Line line) {
        // Either array being set selects the insert path, even when the reference needs the other
        // one; insertValue then yields null.
        return line.insertKeys != null || line.insertValues != null;
    }

    private Object insertValue(Line line) {
        // Dimensions are placed by dimension identifier, measures by column id; a null array or an
        // id outside it, such as id 5 in a 3-element array, gives null.
        Object[] array = field.isDim ? line.insertKeys : line.insertValues;
        int id = field.isDim ? field.getDimIdentifier() : field.columnId;
        return array != null && id >= 0 && id < array.length ? array[id] : null;
    }

    /** The joined row to read, or null when the reference is on the main table. */
    private Line.JoinIndex joinIndex(Line line) {
        // A negative identifier means the main table; an identifier past the joins array also
        // falls back to the main table.
        if (joinIdentifier < 0 || line.joins == null || joinIdentifier >= line.joins.length) {
            return null;
        }
        return line.joins[joinIdentifier];
    }

    /** The field in the index of the joined row, null when that index does not hold it. */
    private Field joinField(Index index) {
        Table t = index.table;
        if (t != joinFieldTable) {
            Field f = t.getField(field);
            // Only a dimension of the joined index is kept; a measure or a missing column caches
            // null, so join reads return the null sentinel.
            joinField = f != null && f.isDim ? f : null;
            joinFieldTable = t;
        }
        return joinField;
    }

    @Override
    public long evalLong(Line line) {
        if (line == null || field == null) {
            return Constants.NULL_LONG;
        }
        // Order matters: a recomputed field is evaluated before the insert check so inserted rows
        // use its tree too, and the join check precedes the main key so a joined reference never
        // reads the main table's key.
        if (isComputed()) {
            return field.calcTree.evalLong(line);
        }
        if (isInsert(line)) {
            return toLong(insertValue(line), field.type);
        }
        Line.JoinIndex ji = joinIndex(line);
        if (ji != null) {
            Field f = ji.getIndex() == null ? null : joinField(ji.getIndex());
            // A negative pkey on the joined row, or a joined index lacking the column, gives the
            // null sentinel.
            return f == null || ji.pkey < 0 ? Constants.NULL_LONG : dimLong(ji.getIndex(), f, ji.key, ji.pkey);
        }
        if (field.isDim) {
            return dimLong(line.getIndex(), field, line.key, line.pkey);
        }
        return valueLong(line.values, field);
    }

    @Override
    public double evalDouble(Line line) {
        if (line == null || field == null) {
            return Constants.NULL_DOUBLE;
        }
        // Same source order as evalLong, converting to double.
        if (isComputed()) {
            return field.calcTree.evalDouble(line);
        }
        if (isInsert(line)) {
            return toDouble(insertValue(line), field.type);
        }
        Line.JoinIndex ji = joinIndex(line);
        if (ji != null) {
            Field f = ji.getIndex() == null ? null : joinField(ji.getIndex());
            return f == null || ji.pkey < 0 ? Constants.NULL_DOUBLE : dimDouble(ji.getIndex(), f, ji.key, ji.pkey);
        }
        if (field.isDim) {
            return dimDouble(line.getIndex(), field, line.key, line.pkey);
        }
        return valueDouble(line.values, field);
    }

    @Override
    public Str evalStr(Line line) {
        if (line == null || field == null) {
            return Constants.NULL_STR;
        }
        if (isComputed()) {
            return field.calcTree.evalStr(line);
        }
        if (isInsert(line)) {
            return toStr(insertValue(line), field.type);
        }
        Line.JoinIndex ji = joinIndex(line);
        if (ji != null) {
            Field f = ji.getIndex() == null ? null : joinField(ji.getIndex());
            // Strings are read straight from the joined index, sized by the joined row's own
            // dimension size.
            return f == null || ji.pkey < 0 ? Constants.NULL_STR
                    : ji.getIndex().getStr(f.getDimIdentifier(), ji.key, ji.pkey, ji.getDimensionSize(f.getDimIdentifier()));
        }
        if (field.isDim) {
            return line.getIndex().getStr(field.getDimIdentifier(), line.key, line.pkey, line.getDimensionSize(field.getDimIdentifier()));
        }
        // Measures are read by column id with the field's type.
        return line.values.getStr(field.columnId, field.type);
    }

    @Override
    public Instant evalTimestamp(Line line) {
        if (line == null || field == null) {
            return Constants.NULL_INSTANT;
        }
        if (isComputed()) {
            return field.calcTree.evalTimestamp(line);
        }
        if (isInsert(line)) {
            // The field is passed so its format can guide parsing of text values.
            return toInstant(insertValue(line), field);
        }
        Line.JoinIndex ji = joinIndex(line);
        if (ji != null) {
            Field f = ji.getIndex() == null ? null : joinField(ji.getIndex());
            return f == null || ji.pkey < 0 ? Constants.NULL_INSTANT : dimInstant(ji.getIndex(), f, ji.key, ji.pkey);
        }
        if (field.isDim) {
            return dimInstant(line.getIndex(), field, line.key, line.pkey);
        }
        return valueInstant(line.values, field);
    }

    private static boolean isTemporal(Field.Type t) {
        return t == Field.Type.TIMESTAMP || t == Field.Type.DATE;
    }

    private static boolean isFloating(Field.Type t) {
        return t == Field.Type.DOUBLE || t == Field.Type.FLOAT;
    }

    private static long millis(Instant t) {
        // A null instant maps to the long null sentinel instead of epoch millis.
        return Constants.isNullValue(t) ? Constants.NULL_LONG : t.toEpochMilli();
    }

    private static long dimLong(Index index, Field f, byte[] key, int pkey) {
        int dim = f.getDimIdentifier();
        // Floating values are truncated toward zero when cast: 2.9 gives 2 and -2.9 gives -2; the
        // null sentinel is kept.
        if (isFloating(f.type)) {
            double d = index.getDouble(dim, key, pkey);
            return Constants.isNullValue(d) ? Constants.NULL_LONG : (long) d;
        }
        if (isTemporal(f.type)) {
            // Dates and timestamps become epoch milliseconds at the field's precision.
            return millis(index.getTimestamp(dim, key, pkey, f.getTimestampPrecision()));
        }
        if (f.type == Field.Type.STRING) {
            return parseLong(index.getStr(dim, key, pkey, index.getDimensionSize(dim)));
        }
        return index.getLong(dim, key, pkey);
    }

    private static double dimDouble(Index index, Field f, byte[] key, int pkey) {
        int dim = f.getDimIdentifier();
        if (isFloating(f.type)) {
            return index.getDouble(dim, key, pkey);
        }
        if (f.type == Field.Type.STRING) {
            return parseDouble(index.getStr(dim, key, pkey, index.getDimensionSize(dim)));
        }
        // Other types go through dimLong and are widened, so a timestamp gives its epoch millis as
        // a double and the null sentinel survives the change.
        long l = dimLong(index, f, key, pkey);
        return Constants.isNullValue(l) ? Constants.NULL_DOUBLE : l;
    }

    private static Instant dimInstant(Index index, Field f, byte[] key, int pkey) {
        int dim = f.getDimIdentifier();
        if (isTemporal(f.type)) {
            return index.getTimestamp(dim, key, pkey, f.getTimestampPrecision());
        }
        if (f.type == Field.Type.STRING) {
            return toInstant(index.getStr(dim, key, pkey, index.getDimensionSize(dim)), f);
        }
        long l = dimLong(index, f, key, pkey);
        // An integer is read as epoch milliseconds, so 0 gives 1970-01-01T00:00:00Z.
        return Constants.isNullValue(l) ? Constants.NULL_INSTANT : Instant.ofEpochMilli(l);
    }

    private static long valueLong(Values values, Field f) {
        // Mirrors dimLong on the measure values of the line, addressed by column id.
        if (isFloating(f.type)) {
            double d = values.getDouble(f.columnId);
            return Constants.isNullValue(d) ? Constants.NULL_LONG : (long) d;
        }
        if (isTemporal(f.type)) {
            return millis(values.getInstant(f.columnId));
        }
        if (f.type == Field.Type.STRING) {
            return parseLong(values.getStr(f.columnId, f.type));
        }
        return values.getLong(f.columnId);
    }

    private static double valueDouble(Values values, Field f) {
        if (isFloating(f.type)) {
            return values.getDouble(f.columnId);
        }
        if (f.type == Field.Type.STRING) {
            return parseDouble(values.getStr(f.columnId, f.type));
        }
        long l = valueLong(values, f);
        return Constants.isNullValue(l) ? Constants.NULL_DOUBLE : l;
    }

    private static Instant valueInstant(Values values, Field f) {
        if (isTemporal(f.type)) {
            return values.getInstant(f.columnId);
        }
        if (f.type == Field.Type.STRING) {
            return toInstant(values.getStr(f.columnId, f.type), f);
        }
        long l = valueLong(values, f);
        return Constants.isNullValue(l) ? Constants.NULL_INSTANT : Instant.ofEpochMilli(l);
    }

    /** A value of a row being inserted, as a long. */
    static long toLong(Object o, Field.Type t) {
        if (Constants.isNullValue(o)) {
            return Constants.NULL_LONG;
        }
        // Numbers are taken before the temporal check so a numeric value is never parsed as text;
        // true gives 1 and false 0.
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? 1 : 0;
        }
        if (o instanceof Instant) {
            return ((Instant) o).toEpochMilli();
        }
        if (isTemporal(t)) {
            // Text of a temporal field is parsed without the field, then turned into epoch millis.
            return millis(toInstant(o, null));
        }
        return parseLong(o instanceof Str ? (Str) o : new Str(o.toString()));
    }

    static double toDouble(Object o, Field.Type t) {
        if (Constants.isNullValue(o)) {
            return Constants.NULL_DOUBLE;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        // Text is parsed as a double unless the field is temporal; temporal text, booleans and
        // instants go through toLong, so true gives 1.0.
        if (o instanceof Str || o instanceof String) {
            if (!isTemporal(t)) {
                return parseDouble(o instanceof Str ? (Str) o : new Str(o.toString()));
            }
        }
        long l = toLong(o, t);
        return Constants.isNullValue(l) ? Constants.NULL_DOUBLE : l;
    }

    static Str toStr(Object o, Field.Type t) {
        if (Constants.isNullValue(o)) {
            return Constants.NULL_STR;
        }
        if (o instanceof Str) {
            return (Str) o;
        }
        if (o instanceof Instant) {
            Instant i = (Instant) o;
            // DATE fields print only the date, any other type the full date-time.
            return new Str(t == Field.Type.DATE ? TimestampParser.formatDate(i) : TimestampParser.formatDateTime(i));
        }
        return new Str(o.toString());
    }

    static Instant toInstant(Object o, Field f) {
        if (Constants.isNullValue(o)) {
            return Constants.NULL_INSTANT;
        }
        if (o instanceof Instant) {
            return (Instant) o;
        }
        if (o instanceof Number) {
            // A number is taken as epoch milliseconds.
            return Instant.ofEpochMilli(((Number) o).longValue());
        }
        try {
            return TimestampParser.turnToInstant(o.toString(), f);
        } catch (Exception e) {
            // Unparseable text gives the null instant rather than an exception.
            return Constants.NULL_INSTANT;
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // SOURCE

    private static void name(StringBuilder sb, String name, boolean quoted) {
        if (quoted) {
            sb.append('`').append(name).append('`');
        } else {
            sb.append(name);
        }
    }

    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        // In expression output, a calculated expression field prints its whole tree in place of
        // its name.
        if (generation.isExpression() && field != null && field.isExpression() && field.calcTree != null) {
            field.calcTree.getSource(sb, generation);
            return;
        }
        boolean quoted = generation.isQuoted();
        String from = generation.getFromtableName();
        // An alias prefix wins; otherwise the table is named only when it differs from the FROM
        // table, case-insensitively, with its schema when known, e.g. from a, table b in schema s,
        // quoted: `s`.`b`.`col`.
        if (generation.isWithAlias() && alias != null) {
            name(sb, alias.getAlias(), quoted);
            sb.append('.');
        } else if (from != null && vtable != null && !from.equalsIgnoreCase(vtable.getName())) {
            if (vtable.getSchema() != null) {
                name(sb, vtable.getSchema().getName(), quoted);
                sb.append('.');
            }
            name(sb, vtable.getName(), quoted);
            sb.append('.');
        }
        name(sb, fieldName, quoted);
        // With join ids, a joined reference prints a suffix, e.g. col#2.
        if (generation.isWithJoinId() && joinIdentifier >= 0) {
            sb.append('#').append(joinIdentifier);
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // REFERENCES

    @Override
    public void getReferences(List<RefTree> vleft, List<RefTree> vright) {
        // References on a joined row go to the right list, the others to the left; a null list
        // drops the reference.
        List<RefTree> list = joinIdentifier >= 0 ? vright : vleft;
        if (list != null) {
            list.add(this);
        }
    }

    @Override
    public void forceGetReferences(List<RefTree> vleft, List<RefTree> vright) {
        getReferences(vleft, vright);
    }

    @Override
    public void getDeepReferences(List<RefTree> vleft, List<RefTree> vright) {
        getReferences(vleft, vright);
        // Deep collection also gathers what the calculated field is built from.
        if (field != null && field.calcTree != null) {
            field.calcTree.getDeepReferences(vleft, vright);
        }
    }

    @Override
    public void getDimReferencesOrRef(Table table, List<RefTree> vleft, List<RefTree> vright) {
        // When the table does not hold the calculated field, the references its tree is built from
        // are collected instead of the field itself.
        if (table != null && field != null && field.calcTree != null && table.getField(this) == null) {
            field.calcTree.getDimReferencesOrRef(table, vleft, vright);
        } else {
            getReferences(vleft, vright);
        }
    }

    @Override
    public void getReferencesOrAggregates(List<Tree> vleft) {
        vleft.add(this);
    }

    @Override
    public void getExpressionsOrRef(List<Tree> vleft) {
        vleft.add(this);
    }

    @Override
    public boolean hasFieldWithCircularity(Set<String> fields) {
        // A name already on the current path means a cycle.
        if (fieldName != null && fields.contains(fieldName)) {
            return true;
        }
        if (field != null && field.calcTree != null && fieldName != null) {
            // The name is added before the recursion and removed after, so only a cycle along one
            // path counts: with a = b + c and b = c, c is reached twice but no cycle is reported.
            fields.add(fieldName);
            boolean b = field.calcTree.hasFieldWithCircularity(fields);
            fields.remove(fieldName);
            return b;
        }
        return false;
    }

    /**
     * Resolves the field on the fields of table. A field the table does not hold is added to
     * notFound; it stays as it was (a calculated field is then computed from its tree).
     */
    @Override
    public void setUp(Table t, List<RefTree> notFound) {
        if (t == null || field == null) {
            // Nothing is resolved without a table or a field, and nothing is added to notFound.
            return;
        }
        Field f = t.getField(this);
        if (f != null) {
            field = f;
            type = SQL.getType(f.type);
        } else {
            notFound.add(this);
        }
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void visit(TreeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public Object clone() {
        RefTree t = (RefTree) super.clone();
        // The join cache is cleared so the copy looks up its own joined field on first use.
        t.joinField = null;
        t.joinFieldTable = null;
        return t;
    }

    /** Same column of the same table, whatever the alias. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RefTree)) {
            return false;
        }
        RefTree r = (RefTree) o;
        // Column name, table name and schema decide equality, never the alias; hashCode uses name
        // and table only, which equal references always share.
        return Objects.equals(fieldName, r.fieldName) && Objects.equals(getTableName(), r.getTableName())
                && Objects.equals(schemaName(), r.schemaName());
    }

    private String schemaName() {
        // The bound table's schema wins over the schema the field names.
        if (vtable != null && vtable.getSchema() != null) {
            return vtable.getSchema().getName();
        }
        return field != null ? field.getSchemaName() : null;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldName, getTableName());
    }
}
