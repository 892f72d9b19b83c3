/*
 * Parses CREATE statements for users, schemas or databases, views and the table kinds (plain,
 * dimension, temporary, external), filling the shared SQL object taken from the owning Parser.
 * parseCreate reads the object kind and hands users, views and schemas to dedicated routines. For
 * tables it splits the statement at the first '(' into a head (name, optional FROM ... IN source
 * or AS select) and a tail of column, index, partition and property definitions. Columns build up
 * in vfields by position and hfields by lowercase name, and are published onto the VTable by
 * completeFields before indexes or calculated-field trees are built. The main index chosen while
 * parsing then decides whether the table is created as limited, dimension, temporary or external,
 * or has its columns stored against that index.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.DelegateFactory;
import io.lornelix.Field;
import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.admin.HiveAuthProvider;
import io.lornelix.i18n.I18n;
import io.lornelix.jdbc.external.ExternalWatcher;
import io.lornelix.tree.Join;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ParseCreate {
    /**
     * Column names parseColumn refuses, compared in lowercase; the set is unmodifiable, so any
     * attempt to add to it throws.
     */
    public static final Set<String> RESERVED_COLUMN_NAME = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("partition")));

    /**
     * Fallback names used by handleType only when the upper-cased type is not itself a Field.Type
     * constant; e.g. VARCHAR(20) loses its arguments, fails valueOf, and maps to STRING.
     */
    private static final Map<String, String> TYPE_ALIASES = createAliases();

    private static Map<String, String> createAliases() {
        Map<String, String> map = new HashMap<>();
        map.put("INTEGER", "INT");
        map.put("VARCHAR", "STRING");
        map.put("CHAR", "STRING");
        map.put("DECIMAL", "DOUBLE");
        map.put("NUMBER", "DOUBLE");
        map.put("BOOL", "BOOLEAN");
        return map;
    }

    private final Parser owner;
    private final SQL sql;
    private enum Type { TABLE, DIMENSION, TEMPORARY, SCHEMA, DATABASE, EXTERNAL, VIEW , USER }
    /**
     * Columns in declaration order; each field's columnId is set to its index in this list when it
     * is added.
     */
    private final ArrayList<Field> vfields = new ArrayList<>();
    /**
     * The same fields keyed by lowercase name; used for duplicate checks, PARTITIONED BY lookups,
     * index parsing and the final grants.
     */
    private final HashMap<String, Field> hfields = new HashMap<>();
    /**
     * Calculated columns whose expression trees are built later by completeCalcFields, once every
     * column is known.
     */
    private final List<Field> calculatedFields = new ArrayList<>();
    /**
     * Maps trimmed, lowercased expression text to the first field that used it, so a second
     * calculated field with the same expression is refused.
     */
    private final Map<String, String> calcFieldsSource = new HashMap<>();
    /**
     * Property names and values are parallel lists: entry i of propNames goes with entry i of
     * propValues, both handed to setProperties.
     */
    private final ArrayList<String> propNames = new ArrayList<>();
    private final ArrayList<String> propValues = new ArrayList<>();
    /**
     * True while only indexes with joins have been declared; cleared as soon as a join-free index
     * becomes the main one.
     */
    private boolean hasOnlyPrejoin = false;
    private boolean createTableAs = false;
    /**
     * Set by parseName when the name is preceded by IF NOT EXISTS.
     */
    private  boolean ifNotExists = false;
    private String schemaName;
    private String tableName;
    private Type tableType;
    // implicit index that will contain all dimensions
    private Table mainTable = null;
    // keep the size of the found main table, allows to choose a bigger next one automatically.
    private long mainFieldsCount = 0;


    public ParseCreate(Parser owner) {
        this.owner = owner;
        this.sql = owner.getSql();
    }

    public void parseCreate(String s) throws StandardException {
        sql.operation = SQL.Operation.CREATE;
        // Remove DBVisualizer comment
        s = ParserUtils.removeTag(s, "--", 0);
        SParse src = new SParse(s);

        // Skips the CREATE keyword; the next token is the object kind.
        src.next(" \r\n\t");
        String what = src.next(" \r\n\t");
        try {
            // The kind is matched case-insensitively against the enum, so "table" and "TEMPORARY"
            // both work and words like "index" end in a parse error.
            tableType = Type.valueOf(what.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new StandardException(I18n.getCaption("parse.error.unknown-object-type", what));
        }

        if (tableType == Type.USER) {
            createUser(src);
            return;
        }

        boolean isTemporary = tableType == Type.TEMPORARY;
        boolean isDimensionTable = tableType == Type.DIMENSION;
        boolean isExternal = tableType == Type.EXTERNAL;
        // DIMENSION, TEMPORARY and EXTERNAL must be followed by TABLE; EXTERNAL may also be
        // followed by DIMENSION TABLE, which sets both the dimension and external flags.
        if (isDimensionTable || isTemporary || isExternal) {
            String table = src.next(" \r\n\t");
            if (isExternal && Type.DIMENSION.name().equalsIgnoreCase(table)) {
                isDimensionTable = true;
                isExternal = true;
                table = src.next(" \r\n\t");
            }

            if (!Type.TABLE.name().equalsIgnoreCase(table)) {
                throw new StandardException(I18n.getCaption("parse.error.cannot-create", what));
            }
        }

        if (tableType == Type.VIEW) {
            // Rebuilds only the view name, prefixed with the two IF NOT EXISTS words when the next
            // token is "if", stopping at whitespace or '(' so parseName can read it; the rest of
            // src goes to ParseCreateView.
            String head = (src.testNext(" \r\n\t", "if") ? "if " + src.next(" \r\n\t") + " " + src.next(" \r\n\t") + " " : "") + src.next(" \r\n\t (");
            SParse shead = new SParse(head);
            parseName(shead);
            ParseCreateView createView = new ParseCreateView();
            createView.parse(owner, sql, schemaName, tableName, ifNotExists, src);
            sql.view.setCreationDate(LocalDateTime.now());
            return;
        }

        // Cut the part with the column names
        int stop = src.indexOf('(');
        // head keeps the text before the first '(' and resumes at the current position; tail holds
        // everything from the '('. E.g. "create table t (a int)" gives a head still holding "t "
        // and a tail of "(a int)". Without '(' head is src itself and tail is null.
        SParse head = stop >= 0 ? new SParse(src.getString().substring(0, stop), src.getCurrentPosition()): src;
        SParse tail = stop >= 0 ? new SParse(src.getString().substring(stop)): null;

        parseName(head);
        // SCHEMA and DATABASE are synonyms here; the parsed table name is used as the schema name.
        boolean isSchema = this.tableType == Type.SCHEMA || this.tableType == Type.DATABASE;
        if (isSchema) {
            parseCreateSchema(tableName, ifNotExists);
            return;
        }

        if("indexima_dummy".equalsIgnoreCase(tableName)) {
            throw new StandardException(I18n.getCaption("parse.error.reserved-table-name", tableName));
        }
        // An existing table with IF NOT EXISTS turns the operation into NONE, so nothing is
        // created.
        if (Schemas.getTable(schemaName, this.tableName) != null) {
            if (ifNotExists) {
                sql.operation = SQL.Operation.NONE;
                return;
            } else {
                throw new StandardException(I18n.getCaption("parse.error.table-already-exists", tableName));
            }
        }
        Schema schema = Schemas.get(schemaName);
        if (schema != null) {
            // A schema that knows the name but failed to load that table also blocks creating it
            // again.
            if (schema.isTableNotCorrectlyLoaded(tableName)) {
                throw new StandardException(I18n.getCaption("parse.error.table-not-correctly-loaded", tableName));
            }
        }

        // After the name the head may hold FROM or AS; external tables cannot be built from a
        // SELECT.
        String from = head.next(" \r\n\t");
        if (isExternal && from != null && from.equalsIgnoreCase("as")) {
            throw new StandardException(I18n.getCaption("parse.error.external-table-as"));
        }

        // The VTable must exist before parseFrom, parseAs and parseColumns run, since they attach
        // fields, indexes and partitions to it.
        sql.vtable = new VTable(tableName, ParserUtils.parseSchema(schemaName));
        owner.setCurrentSchema(sql.vtable.getSchema());
        sql.vtable.setCreationDate(LocalDateTime.now());

        if (tableType == Type.EXTERNAL) {
            sql.vtable.touch();
        }

        if (sql.vtable != null) {
            sql.vtable.setFlag(VTable.Flag.TEMPORARY, isTemporary);
            sql.vtable.setFlag(VTable.Flag.DIMENSION, isDimensionTable);
            sql.vtable.setFlag(VTable.Flag.EXTERNAL, isExternal);
        }
        // With no keyword only the column list defines the table; FROM reads an external source,
        // and AS re-parses the whole statement s from its SELECT.
        if (from != null) {
            if ("from".equalsIgnoreCase(from)) {
                parseFrom(head);
            } else if ("as".equalsIgnoreCase(from)) {
                // For dimension or temporary tables parseAs returns null, so mainTable stays null.
                mainTable = parseAs(s, isDimensionTable || isTemporary);
                createTableAs = true;
            }  else {
                throw new StandardException(I18n.getCaption("parse.error.from-or-as-expected", from));
            }
        }

        // With AS the parenthesised part belongs to the SELECT and is not read as a column list;
        // otherwise the head must be used up after the name and FROM clause.
        if (!createTableAs) {
            String end = head.next(" \r\n\t");
            if (end != null) {
                throw new StandardException(I18n.getCaption("parse.error.create-list-expected", end));
            }

            // End of the "create table" line
            if (tail != null) {
                parseColumns(tail);
            }
        }

        if (this.hfields.isEmpty()) {
            sql.vtable = null;
            throw new StandardException(I18n.getCaption("parse.error.table-without-column-forbidden"));
        }
        // A table is limited when no main index was found and it is not a dimension, temporary or
        // external table; a limited table whose only indexes are pre-join ones is refused.
        boolean isLimited = mainTable == null && !isDimensionTable && !isTemporary && !isExternal;
        if (isLimited && hasOnlyPrejoin) {
            sql.vtable = null;
            throw new StandardException(I18n.getCaption("parse.error.limited-table-with-only-pre-join"));
        }
        sql.vtable.setLimitedTable(isLimited);

        if (isTemporary) {
            // Temporary tables take their table from createTemporaryTable, which makes mainTable
            // non-null and skips the storeAllColumns branch below.
            mainTable = sql.vtable.createTemporaryTable(vfields);
        }

        sql.vtable.setProperties(propNames, propValues);

        if (isExternal) {
            sql.vtable.initializeExternal(vfields);
        } else if (mainTable == null) {
            // If there is no main index, this is a limited or a dimension table
            // we must add those dimensions
            if (isLimited) {
                sql.vtable.createLimitedTable(vfields);
            } else {
                sql.vtable.createDimensionTable(vfields);
            }
            // Calculated-field trees are built here only for limited or dimension tables; when
            // indexes were declared, parseIndex has already built them.
            completeCalcFields(calculatedFields);
        } else if (!isTemporary) {
            // else, check if all columns are here, otherwise store them
            sql.vtable.storeAllColumns(mainTable);
        }

        sql.vtable.parseFilters();
        // The first user of the owner gets two grants over every column name.
        sql.vtable.grant(owner.getUsers()[0], 16, hfields.keySet());
        sql.vtable.grant(owner.getUsers()[0], 15, hfields.keySet());
        sql.vtable.updateTimestampFieldPrecision();
        // The table is registered with the external watcher except during master parsing.
        if(!owner.isMasterParsing()) {
            ExternalWatcher.getInstance().add(sql.vtable);
        }

    }

    /**
     * Grammar is USER name IDENTIFIED BY password; the password token is passed on as read,
     * without unquoting.
     */
    private void createUser(SParse src) throws StandardException {
        sql.operation = SQL.Operation.CREATE_USER;
        String name = src.next(" \r\n\t");

        String identified = src.next(" \r\n\t");
        if (!"IDENTIFIED".equalsIgnoreCase(identified)) {
            throw new StandardException("Expected keyword IDENTIFIED");
        }

        String by = src.next(" \r\n\t");
        if (!"BY".equalsIgnoreCase(by)) {
            throw new StandardException("Expected keyword BY");
        }

        String password = src.next(" \r\n\t");
        sql.setCreateUser(new HiveAuthProvider.User(name, password, false));
    }

    /**
     * Parse the list of columns and alter properties
     * Do not parse fields, this will be done later because those fields are shared with FROM clause
     */
    private void parseColumns (SParse src) throws StandardException {
        // Peeks at the first token to check it opens with '(', then restores the mark so eat can
        // consume the parenthesis itself.
        src.setRestoreMark();
        String what = src.next(" \r\n\t");
        if (what == null) {
            return;
        }
        if (!what.startsWith("(")) {
            throw new StandardException(I18n.getCaption("parse.error.create-list-expected", what));
        }
        src.restore();
        src.eat('(');

        String colDef;
        // Definitions are split on ',' or ')'; the parenthesis arguments keep nested lists such as
        // decimal(10,2) in one definition.
        while ((colDef = src.next(",)", "(", ")")) != null) {
            SParse col = new SParse(colDef);
            String colName = col.next(" \r\n\t(");
            if (colName == null) {
                continue;
            }
            colName = colName.toLowerCase();
            // A definition whose first word is MAIN, INDEX, PARTITIONED, PROPERTIES or WITH is a
            // clause, not a column, so no column can be declared under one of those names.
            switch (colName) {
                case "main":
                    colName = col.next(" \r\n\t(").toLowerCase();
                    if (!"index".equalsIgnoreCase(colName)) {
                        throw new StandardException("Alter table , expected 'INDEX' after 'MAIN'");
                    }
                    parseIndex(colDef, true);
                    break;
                case "index":
                    parseIndex(colDef, false);
                    break;
                case "partitioned":
                    parsePartitioned(colDef);
                    break;
                case "properties":
                case "with":
                    String propDef;
                    // Each entry has the form name=value; names are unquoted and lowercased,
                    // values only unquoted, then kept in order for setProperties.
                    while ((propDef = col.next(",)")) != null) {
                        SParse prop = new SParse(propDef);
                        String name = prop.nextTrim("=");
                        String value = prop.nextTrim("\0");
                        name = ParserUtils.unquoteAll(name).toLowerCase();
                        value = ParserUtils.unquoteAll(value);
                        propNames.add(name);
                        propValues.add(value);
                    }
                    break;
                default:
                    parseColumn(colName, col);

            }
        }
    }

    /**
     * Builds an index from its definition and decides whether it becomes the table's main index.
     */
    private void parseIndex(String colDef, boolean isMain) throws StandardException {
        if (tableType == Type.EXTERNAL) {
            throw new StandardException("You cannot add an index during external table creation. You should add it with ALTER TABLE.");
        }
        final boolean isDimensionTable = tableType == Type.DIMENSION;
        if (isMain && isDimensionTable) {
            throw new StandardException("You cannot add a main index to a dimension table.");
        }
        // In case of index creation, some fields may have already been added
        // So in case of any other index creation, we need to complete them here
        // so the vfields array is ready to use
        completeFields(vfields, hfields);
        completeCalcFields(calculatedFields);

        List<Field> fields = new ArrayList<>();
        Table table = new ParseIndex(owner, sql.vtable, hfields, fields)
            .addIndex(colDef, null, isMain, false);

        // count the fields of the index, we don't want expression fields here
        long currentMainFieldsCount = table.getFields().stream()
            .filter(field -> field.calcSource == null)
            .count();

        // Consider this index to be the main index if it is not a dimension table index and
        // if it is the first index to be created, or if it contains more fields than the
        // previous defined main indexes.
        if (!isDimensionTable && table.getJoins().isEmpty()) {
            // E.g. a first index with 3 columns becomes main; a later one with 3 does not replace
            // it, one with 4 does. Indexes with joins and dimension-table indexes are never
            // chosen.
            if ((mainTable == null || currentMainFieldsCount > mainFieldsCount)) {
                mainTable = table;
                mainFieldsCount = currentMainFieldsCount;
                hasOnlyPrejoin = false;
            }
        }

        // remember if we have somme pre-join index, but no main
        if (mainTable == null && !table.getJoins().isEmpty()) {
            hasOnlyPrejoin = true;
        }
    }

    /**
     * Reads "PARTITIONED BY (a, b)"; each name must belong to a column declared before this
     * clause.
     */
    private void parsePartitioned(String def) throws StandardException {
        SParse src = new SParse(def);
        // skip PARTITIONED keyword
        src.next(" \r\n\t");
        String by = src.next(" \r\n\t");
        if (!by.equalsIgnoreCase("by")) {
            throw new StandardException("Expected BY after PARTITIONED.");
        }

        String exp;
        // Splitting on whitespace, commas and parentheses yields one column name per token.
        while ((exp = src.next(" \r\n\t,)(", "(", ")")) != null) {
            String colName = ParserUtils.unquote(exp).trim().toLowerCase();
            Field f = hfields.get(colName);
            if (f == null) {
                throw new StandardException("Field '" + colName + "' does not exist, cannot be used as partition");
            }
            sql.vtable.addPartitionByField(f);
        }
    }

    /**
     * Reads an optional IF NOT EXISTS and a possibly schema-qualified name, resolved against the
     * owner's session.
     */
    private void parseName(SParse shead) throws StandardException {
        String tableWithSchemaName = shead.next(" \r\n\t");
        if ("if".equalsIgnoreCase(tableWithSchemaName)) {
            ifNotExists = true;
            if (!"not".equalsIgnoreCase(shead.next(" \r\n\t"))
                    || !"exists".equalsIgnoreCase(shead.next(" \r\n\t"))) {
                throw new StandardException("If syntax should be followed with not exists");
            }
            tableWithSchemaName = shead.next(" \r\n\t");
        }
        Schemas.SchemaTable tableFromName = Schemas.getTableFromName(tableWithSchemaName, owner.getHiveSessionId());
        this.schemaName = tableFromName.getSchema();
        this.tableName = tableFromName.getTable();
    }

    /**
     * Returns the text from the first case-insensitive SELECT. When a '(' comes before it, the
     * text is cut at the last ')': "create table t as (select a from x)" gives "select a from x".
     */
    private String extractSelectQuery(String s) throws StandardException {
        int select = StringUtils.indexOfIgnoreCase(s, "SELECT");
        if (select == -1) {
            throw new StandardException("You can only create table from a SELECT query.");
        }
        String selectQuery;
        int firstParenthesis = s.indexOf('(');
        boolean hasParenthesisToRemove = (firstParenthesis != -1) && (firstParenthesis < select);
        if (hasParenthesisToRemove) {
            int lastParenthesisPosition = s.lastIndexOf(')');
            selectQuery = s.substring(select, lastParenthesisPosition); // As we are not parsing the full select query, we don't want that the closing parenthesis was included in the query.
        } else {
            selectQuery = s.substring(select);
        }
        return selectQuery;
    }

    /**
     * Used by 'create dimension table t as (select ...)' or 'create table t as (select ...)'
     */
    private Table parseAs(String s, boolean isDimensionOrTemporary) throws StandardException {
        String query = extractSelectQuery(s);

        // Parse the SELECT query, and get its SQL and columns type
        String user = owner.getUsers()[owner.getUsers().length - 1];
        Parser parser = new Parser(query, null, owner.isMasterParsing(), user, owner.isBypassPrivileges(), owner.getHiveSessionId());
        parser.parse();
        SQL sqlFromSource = parser.getSql();
        if (StringUtils.isNotEmpty(sqlFromSource.error)) {
            throw new StandardException(sqlFromSource.error);
        }
        if (sqlFromSource.operation != SQL.Operation.SELECT) {
            throw new StandardException("You can only create table from a SELECT query.");
        }
        sql.vtable.setAsSource(query);

        // Create the local fields

        // map alias to real field name
        Map<String, String> aliasToFieldName = new HashMap<>();

        // Each SELECT column becomes a local field at the same position; an unnamed column is
        // refused.
        for (int i = 0; i < sqlFromSource.selectName.length; i++) {
            String realFieldName = sqlFromSource.selectName[i];
            if (realFieldName == null) {
                throw new StandardException("All fields must be named with at least an alias");
            }

            // Get the real field name (without alias)
            final Tree tree = parser.getColumnAlias(sqlFromSource.selectName[i]);
            if (tree != null && tree.getField() != null && StringUtils.isNotEmpty(tree.getField().name)) {
                realFieldName = tree.getField().name;
            }

            aliasToFieldName.put(realFieldName, sqlFromSource.selectName[i]);

            Field field = new Field().init(sqlFromSource.selectName[i], parser.getSelectFieldType(i), false, false);
            field.columnId = vfields.size();
            vfields.add(field);
            hfields.put(field.getName().toLowerCase(), field);
        }
        // Fields are published now because no column list follows an AS clause.
        completeFields(vfields, hfields);

        if (isDimensionOrTemporary) {
            return null;
        }

        return createIndexFromQuery(sqlFromSource, aliasToFieldName);
    }

    /**
     * Builds the main index from the SELECT's columns, clearing expression marks and calcSource on
     * the clones so each becomes a plain column of the index.
     */
    private Table createIndexFromQuery(SQL sqlFromSource, Map<String, String> aliasToFieldName) throws StandardException {
        PreparedFields preparedFields = prepareField(sqlFromSource, aliasToFieldName);

        for (Field f : preparedFields.fields()) {
            f.setExpression(false);
            f.calcSource = null;
        }

        final Table table = sql.vtable.addTableAndInit(
            null,
            preparedFields.fields(),
            new String[]{"count(*)"},
            Collections.emptyList(),
            preparedFields.needStore(),
            owner
        );
        table.calcFieldIds();
        return table;
    }

    /**
     * Gathers the SELECT's dimension, value and join fields as clones renamed to their SELECT
     * names; fields with no alias entry are dropped.
     */
    private static PreparedFields prepareField(SQL sqlFromSource, Map<String, String> aliasToFieldName) {
        Map<String, Field> fields = new HashMap<>();
        for (int dimId : sqlFromSource.dimIds) {
            Field field = sqlFromSource.table.dimFields[dimId].clone(false);
            field.name = aliasToFieldName.get(field.name);
            if (field.name != null) {
                fields.put(field.name, field);
            }
        }
        boolean needStore = false;
        for (int colId: sqlFromSource.columnIds) {
            Field field = sqlFromSource.table.valFields[colId].clone(false);
            field.name = aliasToFieldName.get(field.name);
            if (field.name != null) {
                fields.put(field.name, field);
                // needStore becomes true as soon as any selected value column is kept.
                needStore = true;
            }
        }

        for (Join join : sqlFromSource.joins) {
            for (Field joinField : join.index.hfields.values()) {
                final String joinFieldInSelectName = aliasToFieldName.get(joinField.name);
                if (joinFieldInSelectName == null) {
                    continue;
                }
                Field field = joinField.clone(false);
                field.name = joinFieldInSelectName;
                // Keys are SELECT names, so a join field with the same name overwrites an earlier
                // entry.
                fields.put(field.name, field);
            }
        }

        // Sorting by full name gives a stable order regardless of HashMap iteration order.
        final Field[] fieldArray = fields.values().stream().sorted(Comparator.comparing(Field::getFullName)).toArray(Field[]::new);
        return new PreparedFields(fieldArray, needStore);
    }

    /**
     * Carries the prepared index fields together with the needStore flag.
     */
    private static class PreparedFields {
        private final Field[] fields;
        private final boolean needStore;

        private PreparedFields(Field[] fields, boolean needStore) {
            this.fields = fields;
            this.needStore = needStore;
        }

        private Field[] fields() {
            return fields;
        }

        private boolean needStore() {
            return needStore;
        }
    }

    /**
     * Used by 'create table ... from ... in ...'
     * This will also fill vfields / hfields properly
     */
    private void parseFrom (SParse src) throws StandardException {
        String fromName = src.next(" \r\n\t");
        // 'in' keyword is optional
        src.testNext(" \r\n\t", "in");
        String jdbc = src.next(" \r\n\t");

        // Unquote
        jdbc = ParserUtils.unquoteStartEnd(jdbc);
        fromName = ParserUtils.unquoteByDot(fromName);
        String driverVersion = parseDriverVersion(src);
        VTable vt = sql.getVTable();
        DelegateFactory.getInstance().createDelegate().createFrom(jdbc, vt, fromName, sql.getUser(), vfields, hfields, driverVersion);
        vt.setJdbcTableName(fromName);
        vt.setJdbcUri(jdbc);
        vt.setDriverVersion(driverVersion);
    }

    /**
     * Returns the optional DRIVERVERSION value with single quotes removed, or null. If the keyword
     * is absent the token is restored, so parseCreate's end check still sees it.
     */
    private String parseDriverVersion(SParse src) {
        src.setRestoreMark();
        String next = src.next(" \r\n\t");
        if (next != null && "driverversion".equalsIgnoreCase(next)) {
            next = src.next(" \r\n\t");
            if (next != null) {
                return Parser.removeSurroundingSimpleQuotes(next);
            }
        } else {
            src.restore();
        }
        return null;
    }

    /**
     * Adds one declared column, or a calculated column when the type starts with AS.
     */
    private void parseColumn (String colName, SParse col) throws StandardException {
        // The reserved-prefix check runs on the raw name, before quotes are stripped.
        if (ParseIndex.isExpressionColumn(colName)) {
            throw new StandardException("You cannot create a field starting with our reserved expression keyword: " + colName);
        }
        // Strips one leading and one trailing single quote or backtick, e.g. `id` becomes id.
        colName = colName.replaceAll("^'|'$", "").replaceAll("^`|`$", "");
        if (hfields.containsKey(colName.toLowerCase())) {
            throw new StandardException("You can't create a table with duplicate field name '" + colName + "'.");
        }

        if (RESERVED_COLUMN_NAME.contains(colName.toLowerCase())) {
            throw new StandardException(I18n.getCaption("parse.error.reserved-column-name", colName, RESERVED_COLUMN_NAME));
        }
        String type = col.nextTrim(",)", "(", ")");
        String typeName = type.toUpperCase();
        String comment = null;

        // E.g. "string comment 'user id'" gives type STRING and comment "user id"; the first and
        // last characters of the comment token are dropped.
        if (typeName.contains("COMMENT")) {
            SParse stype = new SParse(type);
            typeName = stype.next(" \r\n\t").toUpperCase();
            stype.testNext(" \r\n\t", "comment");
            comment = stype.next(" \r\n\t");
            comment = comment.substring(1, comment.length() - 1).trim();
        }

        if (typeName.equals("INTEGER")) {
            typeName = "INT";
        }

        // Tested on the upper-cased text, so "as a+b" is calculated.
        boolean isCalc = typeName.startsWith("AS");
        Field field = handleType(typeName, colName, isCalc);
        field.columnId = vfields.size();
        field.setComment(comment);
        field.setTable(sql.vtable);
        vfields.add(field);
        hfields.put(colName.toLowerCase(), field);

        if (isCalc) {
            // Keep field expression to be parsed later with the complete 'hfields'
            field.calcSource = type.substring(3);
            // Expressions are compared trimmed and in lowercase, so "A+B" and "a+b " count as the
            // same.
            final String sourceLowerCase = field.calcSource.toLowerCase().trim();
            final String fieldName = calcFieldsSource.get(sourceLowerCase);
            if (fieldName != null) {
                throw new StandardException("The field " + colName + " as the same expression as " + fieldName + ". You can't create multiple calculated field with the same expression");
            }
            calcFieldsSource.put(sourceLowerCase, field.name);
            calculatedFields.add(field);
        }
    }

    // This method handles the basic massive initialization
    // we need vfields / hfields by column number and by name, for all fields numbers based code
    private void completeFields(List<Field> vfields, Map<String, Field> hfields) {
        // Runs only while the VTable has no field array; later calls leave the array as first
        // published.
        if (sql.vtable.fields == null) {
            sql.vtable.fields = vfields.toArray(new Field[vfields.size()]);
            sql.vtable.hfields = hfields;
            for (Field field : sql.vtable.fields) {
                if (StringUtils.isEmpty(field.getTableName())) {
                    field.setTable(sql.vtable);
                }
            }
        }
    }

    /**
     * Parses every unparsed expression against the table, then checks circularity only after all
     * trees exist, since a field may refer to one parsed after it.
     */
    private void completeCalcFields(List<Field> calculatedFields) throws StandardException {
        Parser createParser = new Parser(sql.vtable);
        for (Field f : calculatedFields) {
            if (f.calcTree == null) {
                // If the calculated field has not been parsed, we do it now
                Tree tree = createParser.parseExpression(f.calcSource, sql.vtable);
                f.setCalcTree(tree);
            }
        }
        for (Field field : calculatedFields) {
            if (field.calcTree.hasFieldWithCircularity(new HashSet<>())) {
                throw new StandardException("Field " + field.getName() + " contains circularity references on other fields");
            }
        }
    }

    void parseCreateSchema(String name, boolean ifNotExists) throws StandardException {
        sql.operation = SQL.Operation.CREATE_SCHEMA;
        // A null result from parseSchema means no schema has that name yet, so it is created.
        if (ParserUtils.parseSchema(name) == null) {
            sql.setSchema(name);
        } else {
            if (ifNotExists) {
                sql.operation = SQL.Operation.PAUSE; // that's a no op
                sql.pause = 1;
            } else {
                throw new StandardException("Schema " + name + " already exists");
            }
        }
    }

    /**
     * Maps a type text to a Field with precision and scale, both left at -1 unless given.
     */
    private Field handleType(String typeName, String colName, boolean isCalc) throws StandardException {
        int precision = -1;
        int scale = -1;
        Field.TimeStampPrecision pres = null;
        if (isCalc) {
            // All calculated fields are STRING by default
            typeName = "STRING";
        }
        String[] args = new String[]{};
        // E.g. "DECIMAL(10,2)" gives type name DECIMAL and args ["10","2"], which the alias table
        // maps to DOUBLE.
        if (typeName.contains("(") && !isCalc) {
            SParse stype = new SParse(typeName);
            typeName = stype.nextTrim("(");
            String arg = stype.nextTrim(")");
            if (arg != null) {
                args = arg.split(",");
            }
        }
        Field.Type t = null;
        try {
            t = Field.Type.valueOf(typeName);
        } catch (IllegalArgumentException exc) {
            final String alias = TYPE_ALIASES.get(typeName);
            if (alias == null) {
                throw new StandardException("Unsupported type in CREATE TABLE '" + typeName + "'");
            }
            t = Field.Type.valueOf(alias);
        }

        // With two arguments DOUBLE keeps precision and scale; "DECIMAL(10,0)" has scale 0 and
        // becomes BIGINT with precision 10.
        if (t == Field.Type.DOUBLE && args.length == 2) {
            precision = Integer.parseInt(args[0].trim());
            scale = Integer.parseInt(args[1].trim());
            if (scale == 0) {
                t = Field.Type.BIGINT;
            }
        }
        Field field = new Field().init(colName, t, false, false);

        // The first argument of TIMESTAMP must match a TimeStampPrecision constant name exactly;
        // it is not trimmed.
        if (t == Field.Type.TIMESTAMP && args.length > 0) {
            pres = Field.TimeStampPrecision.valueOf(args[0]);
            field.setTimestampPrecision(pres);
        }

        field.precision = precision;
        field.scale = scale;
        return field;
    }
}
