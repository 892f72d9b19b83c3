/*
 * Turns an index definition string into a new index table on a virtual table and registers it
 * there. addIndex splits the definition into elements and sorts each one: a pre-join clause goes
 * to handleJoin, a plain or all() column becomes an IndexField, and anything else is parsed by
 * handleAggregate, which either records an aggregate source in vaggs or adds an expression field.
 * handleField then resolves every IndexField into vfields, and completeJoins adds the join key
 * fields and computes join ids before the partition check and vtable.addTableAndInit. The instance
 * fields hold this per-index state, and clear() resets part of it at the start of each addIndex
 * call. loadJoinFromSql reuses handleJoin and completeJoins to rebuild only the joins of an
 * existing table.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.CursorNode;
import com.foundationdb.sql.parser.FromBaseTable;
import com.foundationdb.sql.parser.HalfOuterJoinNode;
import com.foundationdb.sql.parser.JoinNode;
import com.foundationdb.sql.parser.Visitable;
import com.foundationdb.sql.parser.Visitor;
import com.google.common.collect.ImmutableSet;

import io.lornelix.AliasField;
import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.exception.IndexAlreadyExistException;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.ArithDiv;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Join;
import io.lornelix.tree.OpCast;
import io.lornelix.tree.OpTree;
import io.lornelix.tree.Parser;
import io.lornelix.tree.ParserHelper;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;
import io.lornelix.tree.TableAlias;
import io.lornelix.tree.Tree;
import io.lornelix.util.FieldEscaper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Here are all manipulation related with index parsing and construction.
 */
public class ParseIndex {
    /**
     * Uses matches(), so the whole name must fit, ignoring case: "EXPRESSION_12" matches but
     * "expression_12x" does not; handleAggregate generates names of this shape from
     * EXPRESSION_PREFIX.
     */
    private static final Pattern EXPRESSION = Pattern.compile("expression_\\d+", Pattern.CASE_INSENSITIVE);
    private static final String EXPRESSION_PREFIX = "expression_";
    private static final Logger LOGGER = LogManager.getLogger(ParseIndex.class);
    /**
     * Carriage return, newline and tab, joined with other delimiters in the SParse.next calls
     * below.
     */
    private static final String SEP = "\r\n\t";
    /**
     * Compared with the first whitespace-separated word of an element, upper-cased, to spot the
     * start of a pre-join clause such as "left join dim d on ...".
     */
    private static final Set<String> JOIN = ImmutableSet.of("LEFT", "JOIN", "INNER");
    /**
     * Matched by plain substring containment; an element containing any of these is treated as an
     * expression rather than a plain column, unless another rule in addIndex claims it as a field.
     */
    private static final Set<String> EXPRESSION_CHARACTERS = ImmutableSet.of("+", "-", "*", "/", "\\", "<", ">", ">=",
            "<=", "=");

    /**
     * All keywords which can't be used in index due to their transitory state
     * (like current timestamp/user etc.)
     */
    private static final Set<String> RESERVED_KEYWORDS = ImmutableSet.of("current_user", "current_database", "current_timestamp", "current_date");
    /**
     * Must come after RESERVED_KEYWORDS, because static initializers run in textual order and the
     * keyword set would otherwise still be null here.
     */
    private static final Set<String> RESERVED_FUNCTIONS = createReservedFunctions(RESERVED_KEYWORDS);

    /**
     * Supplies the SQL context, the alias registry and the shared joins list that handleJoin
     * fills.
     */
    private final Parser owner;
    private final SQL sql;
    private final VTable vtable;

    /**
     * Set from the caller, from the definition header or by generation; set back to null before a
     * duplicate-name exception is thrown.
     */
    private String tableName;
    /**
     * Lookup of the base table's fields, keyed by lower-case name.
     */
    private final Map<String, Field> hfields;

    //virtual fields & aggregates for index
    private final Set<String> vfieldNames = new HashSet<>();
    /**
     * Owned by the caller and only appended to here; clear() does not empty it, so a list reused
     * across calls keeps the earlier fields.
     */
    private final List<Field> vfields;
    /**
     * Aggregate sources in the order they will be stored, with "count(*)" always added first;
     * handleAVG works on positions in this list.
     */
    private final List<String> vaggs = new ArrayList<>();
    private final List<Join> vjoins = new ArrayList<>();

    /**
     * Set when an all() value column is present or when addValueIfMissing adds a value field, and
     * passed to addTableAndInit.
     */
    private boolean needStore = false;
    /**
     * Number of expression fields generated during one addIndex call; it is used for both the
     * column id and the generated name.
     */
    private int nbExpression = 0;

    /**
     * sql is read from owner once here, so later assignments to sql.vtable go to that same object.
     */
    public ParseIndex(Parser owner, VTable vtable, Map<String, Field> hfields, List<Field> vfields) {
        this.owner = owner;
        this.sql = owner.getSql();
        this.vtable = vtable;
        this.hfields = hfields;
        this.vfields = vfields;
    }

    public String getIndexName() {
        return tableName;
    }

    /**
     * For example "expression_3" returns true and "price" returns false.
     */
    public static boolean isExpressionColumn(String columnName) {
        return EXPRESSION.matcher(columnName).matches();
    }

    /**
     * Resets the aggregates, joins and counters, including the owner's join list; vfields,
     * vfieldNames and tableName are left as they are.
     */
    private void clear() {
        vaggs.clear();
        vjoins.clear();
        owner.getJoins().clear();
        nbExpression = 0;
        needStore = false;
    }

    /**
     * Create this index and add the new table in the table list.
     *
     * @param colDef           the definition of index
     * @param name             the name of index
     * @param createMainIndex  true if we want to create the main index
     * @param forceIndex       true to create the index even if some partition columns are missing
     * @return the created table
     */
    public Table addIndex(String colDef, String name, boolean createMainIndex, boolean forceIndex) throws StandardException {
        // Checked before any state is reset, so a rejected main index leaves the previous state
        // untouched.
        if (createMainIndex && vtable.isDimensionTable()) {
            throw new StandardException("You can not create a dimension table with the MAIN INDEX syntax.");
        }
        clear();
        this.tableName = name;
        // Every index starts with count(*); a COUNT(*) written by the user is removed from aggs
        // below, so it is not stored twice.
        vaggs.add("count(*)");

        SParse index = new SParse(colDef);
        // The text before the first "(", e.g. "MAIN INDEX sales", which extractIndexName turns
        // into a name.
        String indexName = index.first("(");

        if (this.tableName == null) {
            this.tableName = extractIndexName(indexName);
        }
        // Checked against the vtable before any field is built, so a duplicate name fails early.
        if (vtable.hasAlreadyUsedThisIndexName(tableName)) {
            String msg = "Index " + tableName + " already exists. You can't duplicate name during index creation.";
            tableName = null;
            throw new IndexAlreadyExistException(msg);
        }

        String preJoinExp = null, exp;
        // A separate Parser bound to the vtable, used to parse the aggregate expressions and
        // calculated field sources.
        Parser parserAgg = new Parser(vtable, owner);

        // Linked sets keep the declaration order and drop duplicates: IndexField compares by
        // unquoted name, and IndexAggregate compares ignoring case.
        Set<IndexField> fields = new LinkedHashSet<>();
        Set<IndexAggregate> aggs = new LinkedHashSet<>();

        // Each pass yields one top-level element of the definition, for example "a", "sum(b)" or
        // "left join dim d on ...".
        while ((exp = index.next(SEP + ",)", "(", ")")) != null) {
            String colIndex = ParserUtils.unquote(exp).trim();
            // Empty elements, such as those left by consecutive separators, are skipped.
            if (StringUtils.isBlank(colIndex)) {
                continue;
            }

            final String expJoin = exp;
            boolean isPrejoin = JOIN.stream()
                    .anyMatch(s -> expJoin.trim().toUpperCase().split("\\s+")[0].equals(s));
            if (isPrejoin) {
                // The join text is joined with what index.nextEnd() returns, and handleJoin parses
                // the combined clause.
                preJoinExp = expJoin + " " + index.nextEnd();
                handleJoin(preJoinExp);
                continue;
            }
            boolean isAll = false;
            boolean isDim = true;

            SParse agg = new SParse(exp);
            // The word before any "(" picks a special form: "top" is rejected, and for "all(x)"
            // the inner column x becomes a non-dimension value column that needs storage.
            String func = agg.next(SEP + "(").trim();
            if ("top".equalsIgnoreCase(func)) {
                throw new StandardException("TOP feature isn't supported anymore.");
            } else if ("all".equalsIgnoreCase(func)) {
                colIndex = agg.next(SEP + ")");
                isDim = false;
                needStore = true;
                isAll = true;
            }

            String expression = exp;
            boolean hasParenthesis = exp.contains("(");
            long nbMatchingChar = EXPRESSION_CHARACTERS.stream().filter(character -> expression.contains(character)).count();

            // Takes the element as a column when it is all(), has no operator and no parenthesis,
            // names an existing field, or is backquoted without a parenthesis. For example "price"
            // and "all(price)" are columns, while "sum(price)" and "a+b" go on to aggs.
            if ((isAll || (nbMatchingChar == 0 && !hasParenthesis)) || hfields.containsKey(colIndex.toLowerCase()) ||
                    (exp.trim().startsWith("`") && !hasParenthesis)) {
                IndexField field = new IndexField(colIndex, null, isDim);
                // Equality is by name, so when both a and all(a) are listed, only the one written
                // first is kept.
                if (fields.contains(field)) {
                    LOGGER.warn("Field " + field.name + " is already added in the index. We won't add the same column many times in the same index.");
                    continue;
                }
                if (isAll) {
                    // This check runs after the duplicate check, so an all() column skipped as a
                    // duplicate is never rejected here.
                    if (vtable.isDimensionTable()) {
                        throw new StandardException("all() fields are not supported by dimension tables [all(`" + field.getName() + "`)]");
                    }
                }
                fields.add(field);
                continue;
            }
            // Anything that is not a column is stored with its original text; case-insensitive
            // equality drops the same aggregate written twice.
            aggs.add(new IndexAggregate(exp.trim()));
        }

        //remove count(*) from aggregates
        aggs.remove(new IndexAggregate("COUNT(*)"));

        // Holds the sources already accounted for, so an aggregate is added to vaggs only once; it
        // is seeded with "COUNT(*)" to match the count(*) already in vaggs.
        Set<String> aggregatesDuplicates = new LinkedHashSet<>();
        aggregatesDuplicates.add("COUNT(*)");
        // Aggregates are handled before fields because handleAggregate can add expression fields
        // to the fields set.
        for (IndexAggregate aggregate : aggs) {
            handleAggregate(parserAgg, aggregate.getExpression(), fields, aggregatesDuplicates);
        }

        // handleField appends to vfields, so the index columns follow the order of the fields set.
        for (IndexField ind : fields) {
            handleField(ind);
        }

        // Runs after the fields are resolved, so join keys already listed in vfieldNames are not
        // added a second time.
        completeJoins();

        // Collects the names of the table's partition fields that are not in vfields; forceIndex
        // turns the failure into a log message.
        List<String> missing = vtable.getPartitionsFields()
                .stream()
                .filter(f -> !vfields.contains(f))
                .map(f -> f.getName()).collect(Collectors.toList());
        if (!missing.isEmpty()) {
            if (forceIndex) {
                LOGGER.info("Forcing an index without all partitions fields [" + String.join(",", missing) + "])");
            } else {
                throw new StandardException("Some partition columns [" + String.join(",", missing) + "] are not defined in the index.");
            }
        }
        // A main index without joins also stores every other non-calculated table field as a value
        // field.
        if (createMainIndex && vjoins.isEmpty()) {
            Arrays.stream(vtable.getFields()).forEach(f -> addValueIfMissing(f));
        }

        // A name is generated only when the caller gave none and the header held none.
        if (this.tableName == null) {
            this.tableName = this.vtable.generateNewIndexName();
        }

        // needStore reaches this point after every step that can set it.
        Table table = vtable.addTableAndInit(tableName, vfields.toArray(new Field[0]), vaggs.toArray(new String[0]),
                vjoins, needStore, owner);

        if (!owner.isMasterParsing()) {
            vtable.releaseReservedTableName(table.getName(), false);
        }
        // The SQL of each join is joined with a space after it, e.g. "J1 J2 ".
        if (!vjoins.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Join join : vjoins) {
                sb.append(join.getSql()).append(" ");
            }
            table.setSqlJoin(sb.toString());
        }

        // Runs on the created table, because the parsed AggregateOp trees exist only after
        // addTableAndInit.
        validateAggregate(table);

        table.calcFieldIds();

        // Removes the aliases that handleJoin registered for this index.
        owner.clearTemporaryAlias();
        return table;
    }

    /**
     * Check if all referenced tables in aggregates are joined by pre-join.
     *
     * @param table the table to check
     * @throws StandardException
     */
    private void validateAggregate(Table table) throws StandardException {
        // The allowed tables are the base table plus every joined table whose VTable could be
        // resolved.
        AggregateOp[] aggregates = table.getAggregates();
        Set<VTable> tables = new HashSet<>();
        tables.add(table.getVTable());
        if (table.hasJoin()) {
            table.getJoins().forEach(join -> {
                join.getVTable().ifPresent(tables::add);
            });
        }
        for (AggregateOp agg : aggregates) {
            List<RefTree> references = new ArrayList<>();
            // Collects every column reference inside the aggregate, nested ones included, into one
            // list.
            agg.getDeepReferences(references, references);
            for (RefTree ref: references) {
                // For example sum(d.price) on a table with no join to d fails here; sql.vtable is
                // cleared before the exception is thrown.
                if (!tables.contains(ref.getVTable())) {
                    sql.vtable = null;
                    throw new StandardException("Aggregate " + agg.getSource() + " references table " + ref.getVTable().getFullName() + " but there is no relation / prejoin with it from table " + table.getVTable().getFullName());
                }
            }
        }
    }

    /**
     * Add a dimension field of the table as a value field in the index
     * but only if this field is not present in the index.
     * If this field is calculated, we do not add it as field of the index.
     */
    private void addValueIfMissing(Field f) {
        // Calculated fields are never added, and a field already in vfields is left alone;
        // otherwise a value clone is appended and storage is flagged.
        if (!vfields.contains(f)) {
            if (f.isCalculatedField()) {
                return;
            }
            this.needStore = true;
            Field fi = f.clone();
            fi.setAsValue();
            vfields.add(fi);
        }
    }

    /**
     * Example: "MAIN  INDEX My Idx" becomes "MAIN INDEX My Idx", then "INDEX My Idx"; with no "("
     * the end is the string length, the first five characters are skipped to give "My Idx", and
     * the result is "my_idx". Without MAIN, the first five characters are skipped without checking
     * that they read INDEX.
     */
    public static String extractIndexName(String colDef) {
        if (StringUtils.isBlank(colDef)) {
            return null;
        }

        colDef = StringUtils.normalizeSpace(colDef);

        if (colDef.toUpperCase().startsWith("MAIN")) {
            colDef = colDef.substring("MAIN".length());
            colDef = colDef.trim();
        }

        int firstParenthesisPos = colDef.indexOf('(');
        if (firstParenthesisPos == -1) {
            firstParenthesisPos = colDef.length();
        }

        // Requires at least five characters before any "(", otherwise substring throws.
        String indexName = colDef.substring("INDEX".length(), firstParenthesisPos).trim();
        if (StringUtils.isBlank(indexName)) {
            return null;
        }

        // Spaces become underscores after lower-casing; normalizeSpace has already reduced runs of
        // spaces to one.
        return indexName.trim().toLowerCase().replaceAll(" ", "_");
    }

    /**
     * Compute all joins fields to be able to add them as new fields
     *
     * @throws StandardException
     */
    void completeJoins() throws StandardException {
        // Each join clause is parsed in ON-clause context and attached through the JoinPlanBuilder
        // before concatTrees combines the join's trees.
        JoinPlanBuilder builder = new JoinPlanBuilder(owner);
        for (Join j : vjoins) {
            builder.setJoinClause(j, owner.parseExpression(j.getJoinClause(), Parser.ParseContext.ON_CLAUSE));
            j.concatTrees();
        }
        Set<VTable> tables = new HashSet<>();
        tables.add(vtable);
        // A join whose VTable is absent puts null into the set, so a reference with a null table
        // passes the check below.
        vjoins.stream().forEach(join -> tables.add(join.getVTable().orElse(null)));
        for (Join j : vjoins) {
            for (RefTree f : j.getAllFields()) {
                // For example, an ON clause that refers to a table neither the base nor joined
                // makes the whole index definition fail.
                if (!tables.contains(f.getVTable())) {
                    throw new StandardException("Join field '" + f.getFieldName() + "' cannot participate in the join, table '" + f.getVTable().getName() + "' not joined.");
                }
            }
        }
        // Join fields must be checked after the clauses are parsed, because getFields reads the
        // parsed trees.
        vjoins.stream().forEach(join -> {
            join.getFields(vtable).stream().forEach(field -> checkJoinField(field, join));
        });
        vjoins.stream().forEach(join -> computeJoinIds(join.getLeft(), join.getRight(), join));
    }

    /**
     * Fields with no table name are given the base table first, because the full name used as the
     * dedupe key depends on the table.
     */
    private void checkJoinField(Field f, Join j) {
        if (StringUtils.isEmpty(f.getTableName())) {
            f.setTable(vtable);
        }
        if (!vfieldNames.contains(f.getFullName())) {
            Field key = f.clone();
            // Join keys are always stored as values, not dimensions, and only fields from another
            // table are linked to the join.
            key.isDim = false;
            key.isVal = true;
            if (!f.getTableName().equals(vtable.getName())) {
                key.setJoin(j);
            }
            vfields.add(key);
            vfieldNames.add(f.getFullName());
            key.setIsJoinKey(true);
        }
    }

    /**
     * Only references in the left tree are walked; each failure is logged and does not stop the
     * remaining references.
     */
    private void computeJoinIds(Tree left, Tree right, Join j) {
        List<RefTree> refs = new ArrayList<>();
        left.getReferences(refs, refs);
        for (RefTree r : refs) {
            String tableName = owner.getTableRealName(r.getTableName());
            try {
                // Each reference's schema comes from its own VTable, and the table name is
                // resolved through the owner's aliases.
                new ParseJoin(owner).computeJoinId(r, r.getVTable().getSchema().getName(), tableName, null, r.fieldName);
            } catch (StandardException ex) {
                LOGGER.error("Unable to compute Join identifiers", ex);
            }
        }
    }

    /**
     * Turns one IndexField into a Field in vfields, with its table set and its dimension or value
     * flag set.
     */
    private void handleField(IndexField ind) throws StandardException {
        // Expression fields built by handleAggregate already carry a Field and are taken as they
        // are.
        if (ind.getField() != null) {
            vfields.add(ind.getField());
            vfieldNames.add(ind.getField().getFullName()); //to take table prefix into account
            return;
        }
        VTable fieldTable = vtable;
        String col = ind.getName();
        // Catches the bare forms, such as "current_date" or "CURRENT_DATE()", before any field
        // lookup.
        if (isReservedKeyword(col)) {
            throw new StandardException(col + " can't be indexed because it's an expression which depends on current timestamp, user or database");
        }

        Field field = hfields.get(FieldEscaper.unQuoteFieldName(col).toLowerCase());
        // A calculated field is rejected if its formula refers back to itself or depends on a
        // non-cachable value.
        if (field != null && field.calcTree != null) {
            if (field.calcTree.hasFieldWithCircularity(new HashSet<>()))
                throw new StandardException("Field " + field.getName() + " contains circularity references on other fields");
            if (!field.calcTree.isCachable()) {
                throw new StandardException(col + " can't be indexed because it's an expression which depends on current timestamp, user or database");
            }
        }
        if (field == null && col.contains(".")) {
            //check prejoined tables
            String[] split = col.split("\\.");
            // "t.col" gives table 0 and field 1; "schema.t.col" gives table 1 and field 2; any
            // other part count uses indexes 0 and 1.
            int tableNameIndex = split.length == 3 ? 1 : 0;
            int fieldIndex = split.length == 3 ? 2 : 1;
            String tableName = split[tableNameIndex];
            if (tableName.equalsIgnoreCase(vtable.getName())) {
                field = hfields.get(split[fieldIndex].toLowerCase());
            } else {
                // A join alias is matched before the joined table's name, so "d.price" resolves
                // through the join aliased d.
                Optional<Join> join = vjoins.stream().filter(j -> (j.getAlias() != null && tableName.equalsIgnoreCase(j.getAlias().getAlias()))).findAny();
                if (!join.isPresent()) {
                    join = vjoins.stream().filter(j -> tableName.equalsIgnoreCase(j.getTableName())).findAny();
                }
                if (!join.isPresent() || !join.get().getVTable().isPresent()) {
                    throw new StandardException("Unknown column " + col + " in index");
                }
                VTable vt = join.get().getVTable().get();
                Field f = vt.getField(split[fieldIndex]);
                if (f == null) {
                    throw new StandardException("Unknown column " + split[fieldIndex] + " in index");
                }
                TableAlias alias = join.get().getAlias();
                // An AliasField keeps the alias, so the same column from two joins can stay
                // distinct.
                field = AliasField.createFrom(f, alias);
                fieldTable = vt;
                field.setJoin(join.get());
            }
        }

        if (field == null) {
            throw new StandardException("Unknown column " + col + " in index");
        }
        // Fields taken from hfields are cloned so the flags set below do not change the table's
        // own field objects.
        if (!(field instanceof AliasField)) {
            field = field.clone();
        }
        field.setTable(fieldTable);
        // isDim and isVal are always set as opposites here.
        field.isDim = ind.isDim();
        field.isVal = !ind.isDim();
        vfields.add(field);
        vfieldNames.add(field.getFullName());
    }

    /**
     * Places the sum and count parts of an AVG next to each other in vaggs, sum first. Positions
     * are read from the aggregates set but applied to vaggs, so the two must list the same sources
     * in the same order.
     */
    private void handleAVG(String sumSource, String countSource, Set<String> aggregates) {
        List<String> aggAlreadyPresent = new ArrayList<>(aggregates);
        int sumPosition = aggAlreadyPresent.indexOf(sumSource);
        int countPosition = aggAlreadyPresent.indexOf(countSource);

        if (sumPosition != -1 && countPosition != -1) {
            //both aggregates already exist in the index, we move them to the end, sum then count
            vaggs.remove(sumPosition);
            // Example: vaggs [count(*), sum(x), count(x)] has sum at 1 and count at 2; removing
            // index 1 shifts count to 1, both are removed, and then they are added back at the
            // end. If count came first, its index would not move.
            countPosition = sumPosition > countPosition ? countPosition : countPosition - 1;
            vaggs.remove(countPosition);
            vaggs.add(sumSource);
            vaggs.add(countSource);
        } else if (sumPosition != -1) {
            //Sum aggregates is already present in the index, we only add the count right after the sum
            vaggs.add(sumPosition + 1, countSource);
        } else if (countPosition != -1) {
            //Count aggregates is already present in the index, we only add the sum right before the count
            vaggs.add(countPosition, sumSource);
        } else {
            //None of them is present, we add the sum then the count agg
            vaggs.add(sumSource);
            vaggs.add(countSource);
        }
    }

    /**
     * Only function and operator trees are handled; any other parsed tree adds neither an
     * aggregate nor a field.
     */
    private void handleAggregate(Parser parserAgg, String exp, Set<IndexField> fields, Set<String> aggregates) throws StandardException {
        Tree treeAgg = parserAgg.parseExpression(exp, vtable);
        if (!treeAgg.isCachable()) {
            throw new StandardException(exp + " can't be indexed because it's an expression which depends on current timestamp, user or database");
        }
        if (treeAgg instanceof FuncTree || treeAgg instanceof OpTree) {
            // A normalised source for the vtable, used as the dedupe key for aggregates.
            String treeAggSource = treeAgg.getSource(new Tree.SourceGeneration(vtable.getName(), true, false, false, true));
            if (treeAgg instanceof AggregateOp) {
                if (!aggregates.contains(treeAggSource)) {
                    this.vaggs.add(treeAggSource);
                    aggregates.add(treeAggSource);
                }
                return;
            } else if (Parser.isAvg(treeAgg)) {
                // An AVG parses to a division whose numerator is a cast of the sum and whose
                // denominator is the count; their sources are stored in place of the average.
                String sumSource = ((OpCast) ((ArithDiv) treeAgg).op1).op1.getSource(vtable.getName(), true, false);
                String countSource = ((ArithDiv) treeAgg).op2.getSource(vtable.getName(), true, false);
                handleAVG(sumSource, countSource, aggregates);
                aggregates.add(treeAggSource);
                aggregates.add(sumSource);
                aggregates.add(countSource);
                return;
            }
            // From here the element is a plain expression, which becomes a dimension column only
            // if it contains no aggregate.
            errorIfAggregateInExpression(treeAgg);
            String source = treeAgg.getSource(vtable.getName(), true, false);
            // An existing calculated field with the same source is reused: first by exact key in
            // hcalcs, then by comparing each field's normalised calculation source, ignoring case.
            Field expressionField = sql.vtable.hcalcs.get(source);
            if (expressionField == null) {
                for (Field field : sql.vtable.fields) {
                    if (field.calcSource != null) {
                        String fieldSource = field.calcSource;
                        if (field.isCalculatedField()) {
                            fieldSource = parserAgg.parseExpression(field.calcSource, sql.vtable).getSource(vtable.getName(), true, false);
                        }
                        if (source.equalsIgnoreCase(fieldSource)) {
                            expressionField = field;
                            break;
                        }
                    }
                }
            }
            if (expressionField != null) {
                Field clone = expressionField.clone();
                clone.isDim = true;
                fields.add(new IndexField(clone));
                return;
            }

            // The column id is taken before the counter is increased and does not change when the
            // name loop below skips names already used.
            int columnId = hfields.size() + nbExpression;
            ++nbExpression;
            String fieldName;
            //find the first expression name not yet used by the table
            do {
                fieldName = EXPRESSION_PREFIX + nbExpression;
                if (vtable.hfields.containsKey(fieldName)) {
                    nbExpression += 1;
                }
            } while (vtable.hfields.containsKey(fieldName));
            Field field = new Field().init(fieldName, treeAgg.getFieldType(), false, false);
            field.setExpression(true);
            field.setCalculationSource(source);
            field.setCalcTree(treeAgg);
            field.columnId = columnId;
            // The new field is registered on the vtable, and a dimension clone of it joins the
            // index fields.
            sql.vtable.addField(field);
            Field clone = field.clone();
            clone.isDim = true;
            fields.add(new IndexField(clone));
        }
    }

    /**
     * Returns true when there are no joins or every reference belongs to the base table. Otherwise
     * it adds the first foreign reference as an aliased dimension field and returns false.
     */
    private boolean checkJoinInExpressions(Tree treeAgg, Set<IndexField> fields) {
        if (vjoins.isEmpty()) {
            return true;
        }
        List<RefTree> refs = new ArrayList<>();
        treeAgg.getReferences(refs, refs);
        for (RefTree r : refs) {
            if (!r.isInTable(vtable.getSchema().getName(), vtable.getName())) {
                fields.add(new IndexField(r.getField().getFullName(), r.getTableAliasName(), true));
                return false;
            }
        }
        return true;
    }

    private void errorIfAggregateInExpression(Tree tr) throws StandardException {
        // Counts the aggregate calls anywhere in the tree; one is enough to reject the expression.
        int nbAgg = tr.getAggregates(sql.vtable.getName(), new HashMap<>());
        if (nbAgg > 0) {
            throw new StandardException("You can't use aggregate in expression function");
        }
    }

    /**
     * Parses the clause wrapped as "SELECT * from <base table> <clause>" and builds a Join from
     * each join node found. For example "LEFT JOIN dim d ON t.k = d.k" gives one outer join on dim
     * with alias d.
     */
    private void handleJoin(String joinExpression) throws StandardException {
        CursorNode node = (CursorNode) ParserHelper.parseStatementNode("SELECT * from " + vtable.getQuotedFullName() + " " + joinExpression);

        JoinVisitor visitor = new JoinVisitor();
        node.accept(visitor);
        for (JoinNode joinFound : visitor.joins) {
            Join join = new Join();
            if (joinFound instanceof HalfOuterJoinNode) {
                join.setIsInner(false);
            }
            // The right side of each join is cast to a base table, and an unqualified name falls
            // back to the owner's current schema.
            FromBaseTable fromBase = (FromBaseTable) joinFound.getRightResultSet();
            String schemaName = fromBase.getOrigTableName().getSchemaName();
            schemaName = schemaName == null ? owner.getCurrentSchema().getName() : schemaName;
            String tableName = fromBase.getOrigTableName().getTableName();
            VTable vt = owner.getVTable(schemaName, tableName);
            join.setTable(vt);
            VTable current = join.getVTable().orElse(null);
            if (current == null) {
                throw new StandardException("Join creation fail, table '" + schemaName + "'.'" + tableName + "' cannot be retrieved");
            }
            // Only dimension or external tables may be pre-joined.
            if (!current.isDimensionTable() && !current.isExternal()) {
                throw new StandardException("You cannot create a pre-join index on a non-dimension table.");
            }
            if (!StringUtils.isEmpty(fromBase.getCorrelationName())) {
                TableAlias tAlias = new TableAlias(current, fromBase.getCorrelationName());
                join.setAlias(tAlias);
                owner.addTemporaryAlias(tAlias);
            }
            // The base table is registered under both its short and full names, so references in
            // the ON clause can resolve when completeJoins parses them.
            owner.addAlias(vtable.getName(), vtable);
            owner.addAlias(vtable.getFullName(), vtable);
            vjoins.add(join);
            // Added to both lists: vjoins builds the index, and the owner's list lets the
            // ON-clause parsing see the join.
            owner.getJoins().add(join);
            join.setJoinClause(joinFound.getJoinClause());
        }
        // Once the joins are listed, external base tables are checked for consistency with the
        // joined tables.
        if (vtable != null && vtable.isExternal()) {
            ParseJoin.checkTablesAreAllExternalOrNot(this.vtable, vjoins);
        }
    }

    /**
     * Rebuilds the joins of an existing table from their SQL, using a fresh Parser and a throwaway
     * field list; only the joins are copied to the table.
     */
    public static void loadJoinFromSql(Table t, String sql) throws StandardException {
        Parser owner = new Parser();
        ParseIndex pi = new ParseIndex(owner, t.vtable, t.vtable.hfields, new ArrayList<>());
        // sql.vtable must be set before handleJoin, because the ON-clause parsing in completeJoins
        // reads it.
        owner.getSql().vtable = t.vtable;
        pi.handleJoin(sql);
        pi.completeJoins();
        owner.clearTemporaryAlias();
        t.addJoins(pi.vjoins);
    }

    /**
     * Visitor used to find node of type join in the parsing tree.
     */
    private static class JoinVisitor implements Visitor {
        /**
         * Children are visited before their parent, so in a left-nested chain such as (A JOIN B)
         * JOIN C the join to B is listed before the join to C.
         */
        List<JoinNode> joins = new LinkedList<>();

        public Visitable visit(Visitable node) throws StandardException {
            if (node instanceof JoinNode) {
                this.joins.add((JoinNode) node);
            }
            return node;
        }

        public boolean visitChildrenFirst(Visitable node) {
            return true;
        }

        public boolean stopTraversal() {
            return false;
        }

        public boolean skipChildren(Visitable node) throws StandardException {
            return false;
        }
    }


    /**
     * A field of the index.
     */
    private static class IndexField {
        /**
         * Holds either a bare column name with an optional alias, or a prebuilt Field such as a
         * generated expression field.
         */
        private Field field;
        private String alias;
        private String name;
        private boolean isDim;

        public IndexField(String name, String alias, boolean isDim) {
            // The name is unquoted, so `price` and price count as the same column.
            this.name = FieldEscaper.unQuoteFieldName(name, true);
            this.alias = alias;
            this.isDim = isDim;
        }

        public IndexField(Field field) {
            this.field = field;
            // With a null Field the name stays null, and two such instances compare equal.
            if (field != null) {
                this.name = FieldEscaper.unQuoteFieldName(field.name, true);
                this.isDim = field.isDim;
            }
        }

        public Field getField() {
            return field;
        }

        public String getName() {
            return name;
        }

        public boolean isDim() {
            return this.isDim;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            IndexField that = (IndexField) o;
            // Only the name is compared; alias, dimension flag and Field are ignored, so the first
            // entry added wins in a set.
            return Objects.equals(name, that.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.name);
        }
    }

    /**
     * An aggregate element's text, compared ignoring case so "COUNT(*)" and "count(*)" are one
     * entry.
     */
    private static class IndexAggregate {
        private String exp;

        public IndexAggregate(String exp) {
            this.exp = exp;
        }

        public String getExpression() {
            return this.exp;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            IndexAggregate that = (IndexAggregate) obj;
            return that.exp.equalsIgnoreCase(this.exp);
        }

        @Override
        public int hashCode() {
            // Hashing the lower-cased text keeps hashCode consistent with the case-insensitive
            // equals.
            return Objects.hash(exp.toLowerCase());
        }
    }

    /**
     * Indicates whether the expression is a reserved keyword or function
     * which can't be part of the index
     *
     * @return true whether the expression is a reserved keyword or function
     */
    private static boolean isReservedKeyword(String expression) {
        if (expression == null) {
            return false;
        }
        // Only exact matches count after lower-casing: "CURRENT_DATE" and "current_date()" are
        // reserved, but a spaced form such as "current_date ()" is not.
        boolean isReserved = RESERVED_KEYWORDS.contains(expression.toLowerCase());
        if (isReserved) {
            return true;
        }
        return RESERVED_FUNCTIONS.contains(expression.toLowerCase());
    }

    /**
     * Builds the call forms of the keywords, e.g. "current_user" gives "current_user()".
     */
    private static Set<String> createReservedFunctions(Set<String> reservedKeywords) {
        Set<String> functions = new HashSet<>();
        for (String keyword: reservedKeywords) {
            functions.add(keyword + "()");
        }
        return ImmutableSet.copyOf(functions);
    }
}
