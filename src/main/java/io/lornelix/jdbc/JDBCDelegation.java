/*
 * Turns a warehouse statement tree into SQL for an external database and runs it over JDBC, and
 * also serves index fills, samplings, row counts and table listings. buildStatement drives a
 * Dialect through the clauses in a fixed order: select list, FROM and joins, WHERE, GROUP BY,
 * HAVING, ORDER BY, LIMIT. An AbstractConverter from that dialect writes each expression. toSQL,
 * fetchLines, fetchSampling, countLines and show write on a fresh copy from newInstance(), so the
 * stored dialect stays a model. Each run opens a connection on the table's JDBC URL, runs one
 * statement and closes everything through try-with-resources; subclasses change the URL form,
 * database naming and how tables are listed.
 */
package io.lornelix.jdbc;

import io.lornelix.Delegate;
import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.conf.ConfJdbcOptions;
import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalShowTable;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.server.events.QueryExternalInformation;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.result.ResultSink;
import io.lornelix.tree.Join;
import io.lornelix.tree.SQL;
import io.lornelix.tree.TableAlias;
import io.lornelix.tree.Tree;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs statements of the warehouse on an external database: the dialect of that database writes
 * the SQL, and the rows come back to a result, to an index or to a sampling.
 */
public abstract class JDBCDelegation {

    /**
     * Every delegated, index or sampling statement is logged at info level with the dialect's name
     * before it runs.
     */
    private static final Logger LOGGER = LogManager.getLogger(JDBCDelegation.class);

    /**
     * Writes the statement that fills an index, and copies each row of its result into the line.
     */
    public interface SQLBuilder {
        /**
         * Called once per fetchLines call, on the fresh dialect it creates; fill is then called
         * for each row, before the LineFetcher.
         */
        String build(Dialect dialect);

        /**
         * fetchLines passes the same three arrays on every row, so a row's values are only in them
         * until the next call.
         */
        void fill(ResultSet resultSet, String[] insLine, Object[] aggLine, Object[] countLine) throws SQLException;
    }

    /**
     * Called once the current row is in the line; false stops the fetch.
     */
    @FunctionalInterface
    public interface LineFetcher {
        /**
         * Returning false makes the fetch loops cancel the running statement and leave the loop.
         */
        boolean fetchLine() throws Exception;
    }

    /**
     * Reads the rows of a delegated statement; returns how many it read.
     */
    @FunctionalInterface
    public interface ResultConsumer {
        /**
         * The count returned is what execute records as rows fetched and returns to its caller.
         */
        long consume(ResultSet resultSet) throws Exception;
    }

    /**
     * Statement text is never written on this instance here; it only answers getName and
     * shouldPerformShowViews and hands out copies through newInstance().
     */
    private final Dialect dialect;

    protected JDBCDelegation(Dialect dialect) {
        this.dialect = dialect;
    }

    /**
     * The dialect of this database (a model: statements are written on newInstance()).
     */
    public Dialect getDialect() {
        return dialect;
    }

    /**
     * Whether tables are named database.schema.table.
     */
    public boolean hasDatabaseSupport() {
        // With the default false, showTables leaves each table's catalog null; a subclass
        // returning true keeps TABLE_CAT as the database.
        return false;
    }

    // ---------------------------------------------------------------- statements

    /**
     * Writes a SELECT or a UNION of the warehouse in the dialect.
     */
    public static void buildStatement(Dialect dialect, SQL sql) {
        // A UNION is written only from its root sub-queries plus an optional limit; no FROM,
        // WHERE, GROUP BY or ORDER BY of the outer statement is added.
        if (sql.operation == SQL.Operation.UNION) {
            // Without ALL, a union removes duplicate rows: the parser marks it as a grouping.
            for (SQL sub : sql.getRootSubQueries()) {
                dialect.addUnion(sub, !sql.isGroup());
            }
            if (hasLimit(sql)) {
                dialect.addLimit(sql.limit);
            }
            return;
        }

        // Wraps the virtual table so the dialect can name it in FROM and carry its alias.
        final ExternalTable table = new ExternalTable(sql.vtable);
        TableAlias alias = sql.getFromAlias();
        // A sub-query in FROM with no alias gets one named after the virtual table itself.
        if (alias == null && sql.vtable.isSubQuery()) {
            alias = new TableAlias(sql.vtable, sql.vtable.getName());
        }
        // The join aliases go through the same rewrite, with the return value discarded, before
        // the converter is made and before it learns of any table.
        table.setAlias(dialect.rewriteTableAliasIfNeeded(alias));
        if (sql.joins != null) {
            for (Join join : sql.joins) {
                if (join != null && join.getAlias() != null) {
                    dialect.rewriteTableAliasIfNeeded(join.getAlias());
                }
            }
        }
        final AbstractConverter converter = dialect.getConverter(table);
        // The joined tables' aliases are known before the select list refers to their columns.
        if (sql.joins != null) {
            for (Join join : sql.joins) {
                // Only joins whose virtual table is present are registered with the converter;
                // other joins keep their alias but get no table entry.
                if (join != null && join.getAlias() != null && join.getVTable().isPresent()) {
                    final ExternalTable joined = new ExternalTable(join.getVTable().get());
                    joined.setAlias(join.getAlias());
                    converter.addAlias(joined);
                }
            }
        }

        // SELECT
        dialect.select();
        if (sql.isDistinct()) {
            dialect.addDistinct();
        }
        if (dialect.isLimitInSelectClause() && hasLimit(sql)) {
            dialect.addLimitInSelectClause(sql.limit);
        }
        // Masked columns are select positions left out of the SELECT; getConsumer drops the same
        // positions from the types, so result columns and types line up.
        final List<Integer> masked = sql.getMaskGroupByColumns() == null ? Collections.emptyList() : sql.getMaskGroupByColumns();
        // output holds the trees actually written, in order, for position() to give their column
        // number; notAggregates goes to the dialect, which collects into it while writing the
        // select list.
        final List<Tree> output = new ArrayList<>();
        final List<Tree> notAggregates = new ArrayList<>();
        // With select-all written as *, output stays empty, so position() gives -1 for every GROUP
        // BY and ORDER BY tree.
        if (sql.isAll && !converter.sendFieldNameForSelectAll()) {
            dialect.addAllFields();
        } else {
            for (int n = 0; n < sql.select.length; n++) {
                if (masked.contains(n)) {
                    continue;
                }
                final Tree t = sql.select[n];
                // A field keeps a name only when the select is not select-all and a name exists at
                // index n; e.g. with three fields and two names, the third goes with a null name.
                final String name = sql.isAll || sql.selectName == null || n >= sql.selectName.length ? null : sql.selectName[n];
                dialect.addSelectField(converter, t, name, notAggregates);
                output.add(t);
            }
        }

        // FROM, JOIN
        if (sql.vtable.isSubQuery() && sql.vtable.getSubQuery() != null) {
            // A sub-query table that has its query writes that query in FROM; otherwise, a
            // sub-query flag without a query included, the plain table is named.
            dialect.addSubQueryFrom(table, sql.vtable.getSubQuery());
        } else {
            dialect.addFrom(table);
        }
        // A null from addJoins means the joins could not be put in an order; the build then stops
        // with an exception and the dialect's text is left unfinished.
        if (sql.joins != null && sql.joins.length > 0 && dialect.addJoins(converter, table, sql.joins) == null) {
            throw new IllegalArgumentException("The joins of this statement can't be ordered for the external database.");
        }

        // WHERE
        converter.getContext().setWhere(true);
        // The converter's where flag is on only while the condition is written and is off again
        // before GROUP BY.
        dialect.addWhereClause(converter, sql.getWhere().getTree(), sql);
        converter.getContext().setWhere(false);

        // GROUP BY
        Tree[] groups = sql.getGroupBy() != null && sql.getGroupBy().length > 0 ? sql.getGroupBy()
                : sql.isGroup() && !sql.isDistinct() ? notAggregates.stream().filter(t -> !t.hasAggregate()).toArray(Tree[]::new) : new Tree[0];
        // groups takes the explicit GROUP BY when there is one; else a grouping statement that is
        // not DISTINCT groups by the collected trees without aggregates; else nothing. The dialect
        // may then add select expressions to that list.
        groups = dialect.addExpressionInGroupBy(output.toArray(new Tree[0]), groups);
        // Constant trees are dropped for databases that reject them; if every group is a constant,
        // no GROUP BY clause is written at all.
        if (!dialect.supportGroupByOnConstant()) {
            groups = Arrays.stream(groups).filter(g -> !g.isConstant()).toArray(Tree[]::new);
        }
        if (groups.length > 0) {
            dialect.groupBy();
            for (Tree g : groups) {
                // Each group tree goes with its 1-based select position, or -1 when it is not
                // among the written fields.
                dialect.addField(converter, g, null, position(output, g), Dialect.Status.GROUP_BY);
            }
        }

        // HAVING
        if (sql.getHaving() != null) {
            dialect.having();
            converter.getContext().setWhere(true);
            // HAVING is written as a condition, with the same where flag as the WHERE clause.
            dialect.addField(converter, sql.getHaving(), Dialect.Status.HAVING);
            converter.getContext().setWhere(false);
        }

        // ORDER BY
        if (sql.orders != null && sql.orders.length > 0) {
            dialect.orderBy();
            for (SQL.Order order : sql.orders) {
                // order.isel indexes the full select list, masked columns included, so position()
                // looks the tree up among the written ones; an order on a masked column gets -1.
                final Tree t = sql.select[order.isel];
                dialect.addField(converter, t, null, position(output, t), Dialect.Status.ORDER_BY);
                if (order.isAsc) {
                    dialect.asc();
                } else {
                    dialect.desc();
                }
            }
        }

        // LIMIT
        if (hasLimit(sql) && !dialect.isLimitInWhereClause() && !dialect.isLimitInSelectClause()) {
            // A select-clause limit was already written after DISTINCT, and a where-clause dialect
            // gets none from this method, so only the remaining dialects get a trailing limit.
            dialect.addLimit(sql.limit);
        }
    }

    private static boolean hasLimit(SQL sql) {
        // A negative limit or Integer.MAX_VALUE means no limit; a limit of 0 counts and is
        // written.
        return sql.limit >= 0 && sql.limit != Integer.MAX_VALUE;
    }

    /**
     * The 1-based position of the tree in the select list, or -1.
     */
    private static int position(List<Tree> output, Tree t) {
        for (int i = 0; i < output.size(); i++) {
            // Identity is checked first, then equal source text, so a repeated expression gives
            // its first position: output [a, b, a] and tree a give 1.
            if (output.get(i) == t || output.get(i).getSource().equals(t.getSource())) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * The statement of a SELECT or a UNION, as sent to the database.
     */
    public String toSQL(SQL sql) {
        // Builds on a fresh copy from newInstance(), not on the model; the alias rewrite then runs
        // over the finished text.
        final Dialect d = dialect.newInstance();
        buildStatement(d, sql);
        return d.rewriteAliasesIfNeeded(d.getSQL(), sql);
    }

    // ---------------------------------------------------------------- execution

    /**
     * The rows of the statement's result, converted to the types of its select list, into the sink.
     */
    public ResultConsumer getConsumer(SQL sql, ResultSink sink) {
        // Same masking as buildStatement, so the types match the columns actually selected.
        final List<Integer> masked = sql.getMaskGroupByColumns() == null ? Collections.emptyList() : sql.getMaskGroupByColumns();
        final List<Field.Type> types = new ArrayList<>();
        for (int n = 0; n < sql.selectFieldType.length; n++) {
            if (!masked.contains(n)) {
                types.add(sql.selectFieldType[n]);
            }
        }
        return resultSet -> {
            // The converter is made on each consume call, when the rows are read, not when the
            // consumer is built.
            final JDBC2TypeConverter converter = new JDBC2TypeConverter();
            // Only the smaller column count is read: 3 types and 2 result columns leave line[2]
            // null, while 2 types and 3 columns ignore the third.
            final int count = Math.min(types.size(), resultSet.getMetaData().getColumnCount());
            long rows = 0;
            while (resultSet.next()) {
                // A new array per row, so a row already handed to the sink is not overwritten by
                // the next one.
                final Object[] line = new Object[types.size()];
                for (int i = 0; i < count; i++) {
                    line[i] = converter.convert(resultSet, i + 1, types.get(i));
                }
                sink.acceptResult(line);
                rows++;
            }
            return rows;
        };
    }

    /**
     * Runs the statement on the database of its table and hands the result to the consumer.
     *
     * @return the number of rows read
     */
    public long execute(SQL sql, ResultConsumer consumer, QueryInfo info) throws Exception {
        final VTable vTable = sql.vtable;
        final String statement = toSQL(sql);
        // The run is registered on the query info before connecting, so a failure while connecting
        // is recorded too.
        final QueryExternalInformation external = info.createExternalExecution(vTable.getJdbcTableFullName());
        external.setDialect(dialect.getName());
        LOGGER.info("Delegated to " + dialect.getName() + ": " + statement);
        final long start = System.currentTimeMillis();
        try (Connection connection = Delegate.getConnection(vTable.getJdbcUri(), sql.getUser(), vTable.getDriverVersion());
             Statement s = Delegate.createStatement(connection, ConfJdbcOptions.FETCH_SIZE.getInt())) {
            // The statement is registered for killing while it runs; the finally clears it on
            // success and on failure alike.
            sql.setDelegatedStatementToKill(s);
            try (ResultSet resultSet = Delegate.executeQuery(s, statement, true)) {
                // This duration ends once the result set is open, before any row is read;
                // setDuration in the finally covers the whole call, fetching included.
                external.setQueryExecutionDuration(System.currentTimeMillis() - start);
                final long rows = consumer.consume(resultSet);
                external.setNbRowsFetched(rows);
                return rows;
            }
        } catch (Exception e) {
            // The error message is recorded and the same exception is rethrown unchanged.
            external.setError(e.getMessage());
            throw e;
        } finally {
            sql.clearDelegatedStatementToKill();
            external.setDuration(System.currentTimeMillis() - start);
        }
    }

    /**
     * Fills an index: each row of the builder's statement goes to the line, then to the fetcher.
     */
    public void fetchLines(VTable vTable, SQLBuilder builder, String[] insLine, Object[] aggLine, Object[] countLine,
                           QueryExternalInformation infos, LineFetcher line, String user) throws Exception {
        // The builder writes its statement on a fresh copy of the dialect, whose name is what gets
        // recorded.
        final Dialect d = dialect.newInstance();
        final String statement = builder.build(d);
        infos.setDialect(d.getName());
        LOGGER.info("Fetching index rows from " + d.getName() + ": " + statement);
        final long start = System.currentTimeMillis();
        long rows = 0;
        // Connection, statement and result set close in reverse order when the block ends, whether
        // normally, on break or on an exception.
        try (Connection connection = Delegate.getConnection(vTable.getJdbcUri(), user, vTable.getDriverVersion());
             Statement s = Delegate.createStatement(connection, ConfJdbcOptions.FETCH_SIZE.getInt());
             ResultSet resultSet = Delegate.executeQuery(s, statement, true)) {
            infos.setQueryExecutionDuration(System.currentTimeMillis() - start);
            while (resultSet.next()) {
                builder.fill(resultSet, insLine, aggLine, countLine);
                // rows is raised before fetchLine, so the row that makes the fetcher stop is
                // counted as well.
                rows++;
                if (!line.fetchLine()) {
                    // Cancelling asks the database to stop the statement before the result set is
                    // closed with rows still unread.
                    s.cancel();
                    break;
                }
            }
        } catch (Exception e) {
            infos.setError(e.getMessage());
            throw e;
        } finally {
            // Recorded in the finally, so a failed fetch still reports how many rows reached the
            // line.
            infos.setNbRowsFetched(rows);
            infos.setDuration(System.currentTimeMillis() - start);
        }
    }

    /**
     * Reads a sample of the fields (at most sampling.external.max rows, picked at random when the
     * table has more and the sampling condition is on) into the line.
     */
    public void fetchSampling(VTable vTable, Field[] fields, String[] insLine, LineFetcher line,
                              boolean disableSamplingCondition, String user) throws Exception {
        // max bounds the sample twice: as the row limit and in the sampling percentage.
        final int max = ConfAnalyserOptions.SAMPLING_EXTERNAL_MAX.getInt();
        final ExternalTable table = new ExternalTable(vTable);
        final Dialect d = dialect.newInstance();
        d.select();
        if (d.isLimitInSelectClause()) {
            d.addLimitInSelectClause(max);
        }
        for (Field f : fields) {
            final StringBuilder name = new StringBuilder();
            // Each field is qualified with the non-null parts of the table name, each quoted by
            // the dialect and followed by its dot: schema s, table t and field f give s.t.f.
            for (String part : new String[] {table.getDb(), table.getSchema(), table.getTable()}) {
                if (part != null) {
                    d.addName(name, part);
                    name.append(d.getDot());
                }
            }
            d.addName(name, f.getExternalName());
            d.addField(name.toString());
        }
        d.addFrom(table);
        boolean where = false;
        // The count query, one more statement on its own connection, runs only when the sampling
        // condition is enabled and the dialect supports it.
        if (!disableSamplingCondition && d.supportSamplingCondition()) {
            final long count = countLines(vTable, user);
            if (count > max) {
                d.addExpression(" WHERE ");
                // The percentage is max*100/count in long arithmetic, at least 1: max 1000 over
                // 50000 rows gives 2, and over 500000 rows gives 0, raised to 1.
                d.addSamplingCondition(Math.max(1L, max * 100L / count));
                where = true;
            }
        }
        // A where-clause limit joins an existing sampling condition with AND, else it opens WHERE;
        // a select-clause limit is already written, so only the other dialects get a trailing
        // limit.
        if (d.isLimitInWhereClause()) {
            d.addExpression(where ? " AND " : " WHERE ");
            d.addLimitInWhereClause(max);
        } else if (!d.isLimitInSelectClause()) {
            d.addLimit(max);
        }
        final String statement = d.getSQL();
        LOGGER.info("Sampling " + vTable.getFullName() + ": " + statement);
        final JDBC2TypeConverter converter = new JDBC2TypeConverter();
        try (Connection connection = Delegate.getConnection(vTable.getJdbcUri(), user, vTable.getDriverVersion());
             Statement s = Delegate.createStatement(connection, ConfJdbcOptions.FETCH_SIZE.getInt());
             ResultSet resultSet = Delegate.executeQuery(s, statement, true)) {
            // Column types come from the result's metadata, and each value is written to the line
            // as a string according to them.
            final int[] types = JDBC2TypeConverter.columnTypes(resultSet);
            while (resultSet.next()) {
                // Only as many columns as both the line and the result have are written; extra
                // entries of insLine keep what they held before.
                for (int i = 0; i < insLine.length && i < types.length; i++) {
                    insLine[i] = converter.asString(resultSet, i + 1, types[i]);
                }
                if (!line.fetchLine()) {
                    s.cancel();
                    break;
                }
            }
        }
    }

    /**
     * The number of rows of the external table.
     */
    public long countLines(VTable vTable, String user) throws SQLException {
        final Dialect d = dialect.newInstance();
        d.select().addField("COUNT(*)");
        d.addFrom(new ExternalTable(vTable));
        try (Connection connection = Delegate.getConnection(vTable.getJdbcUri(), user, vTable.getDriverVersion());
             Statement s = Delegate.createStatement(connection);
             ResultSet resultSet = Delegate.executeQuery(s, d.getSQL(), true)) {
            // An empty result gives 0.
            return resultSet.next() ? resultSet.getLong(1) : 0L;
        }
    }

    // ---------------------------------------------------------------- discovery

    /**
     * The URL of a database on a host: jdbc:scheme://host/database?key=value&... by default.
     */
    public String generateJDBCUrl(String url, String externalSource, String database, Map<String, String> parameters) {
        return "jdbc:" + externalSource + "://" + url + "/" + (database == null ? "" : database) + parameters("?", "&", parameters);
    }

    /**
     * The parameters, after the prefix and separated by sep; empty when there are none.
     */
    protected static String parameters(String prefix, String sep, Map<String, String> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return "";
        }
        // Entries follow the map's iteration order, with no escaping of keys or values: prefix ?,
        // sep & and a=1, b=2 give ?a=1&b=2.
        return parameters.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(sep, prefix, ""));
    }

    /**
     * The tables and views of a schema (of every schema for null, "default" or the URL's database).
     */
    public List<ExternalShowTable> showTables(String url, String database, String user) throws SQLException {
        final List<ExternalShowTable> tables = new ArrayList<>();
        // Opened from the URL and user only, without a driver version, unlike the other
        // connections in this class.
        try (Connection connection = Delegate.getConnection(url, user)) {
            // Subclasses that list through SHOW statements return tables, then views if the
            // dialect asks for them, and skip the driver's metadata.
            if (useShowStatements()) {
                tables.addAll(show(connection, database, false));
                if (dialect.shouldPerformShowViews()) {
                    tables.addAll(show(connection, database, true));
                }
                return tables;
            }
            final DatabaseMetaData meta = connection.getMetaData();
            // null, empty and default in any case all mean every schema.
            String schemaPattern = database == null || database.isEmpty() || "default".equalsIgnoreCase(database) ? null : database;
            if (schemaPattern != null) {
                // A database that is no schema here is the database of the URL (jdbc:postgresql://host/database).
                try (ResultSet rs = meta.getSchemas(null, schemaPattern)) {
                    // A name that matches no schema falls back to every schema rather than to
                    // none.
                    schemaPattern = rs.next() ? schemaPattern : null;
                }
            }
            try (ResultSet rs = meta.getTables(null, schemaPattern, "%", null)) {
                while (rs.next()) {
                    final String type = rs.getString("TABLE_TYPE");
                    final String schema = rs.getString("TABLE_SCHEM");
                    // Skipped: rows with no type, any SYSTEM type, the INFORMATION_SCHEMA and
                    // pg_catalog schemas, and types naming neither TABLE nor exactly VIEW; BASE
                    // TABLE and VIEW pass, SYSTEM TABLE and SEQUENCE do not.
                    if (type == null || type.toUpperCase(Locale.ROOT).contains("SYSTEM") || isSystemSchema(schema)
                        || !(type.toUpperCase(Locale.ROOT).contains("TABLE") || type.equalsIgnoreCase("VIEW"))) {
                        continue;
                    }
                    final String catalog = hasDatabaseSupport() ? rs.getString("TABLE_CAT") : null;
                    // Only a type equal to VIEW, in any case, marks the entry as a view.
                    tables.add(new ExternalShowTable(catalog, schema, rs.getString("TABLE_NAME"), type.equalsIgnoreCase("VIEW")));
                }
            }
        }
        return tables;
    }

    /**
     * Whether tables are listed with the dialect's SHOW statements rather than the driver's
     * metadata.
     */
    protected boolean useShowStatements() {
        return false;
    }

    private List<ExternalShowTable> show(Connection connection, String database, boolean views) throws SQLException {
        final Dialect d = dialect.newInstance();
        // The dialect writes the SHOW statement and then turns each row into a table of the same
        // database.
        final String statement = (views ? d.showViews(database) : d.showTables(database)).getSQL();
        final List<ExternalShowTable> tables = new ArrayList<>();
        try (Statement s = Delegate.createStatement(connection);
             ResultSet rs = Delegate.executeQuery(s, statement, true)) {
            while (rs.next()) {
                tables.add(views ? d.formatShowView(database, rs) : d.formatShowTable(database, rs));
            }
        }
        return tables;
    }

    private static boolean isSystemSchema(String schema) {
        // Compared ignoring case; a null schema is never a system one.
        return schema != null && (schema.equalsIgnoreCase("INFORMATION_SCHEMA") || schema.equalsIgnoreCase("pg_catalog"));
    }
}
