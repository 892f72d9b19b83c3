/*
 * Builds an index of an external table by running one SELECT on its database and turning each
 * result row into a line for a consumer. buildIndex splits the table's aggregates into plain ones
 * and count distincts and allocates three reusable line buffers. It hands a Builder, those buffers
 * and a per-row callback to the delegate's fetchLines. Builder supplies the query text through
 * build and writes a result row into the buffers through fill. The callback passes copies on,
 * raises any insert failure and stops on a kill. The SELECT order and the order fill reads columns
 * must match: read fields, then aggregate operands, then count-distinct operands.
 */
package io.lornelix.jdbc;

import io.lornelix.Delegate;
import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.collection.Constants;
import io.lornelix.exec.UserExecutor;
import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.server.Client;
import io.lornelix.server.events.QueryExternalInformation;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.SQL;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Fills an index of an external table from its database: one row of the external table a line,
 * with the columns of the index, the operands of its aggregates and of its count distincts.
 */
public class IndexFiller {

    /**
     * Takes one line of the index; the arrays are the line's own.
     */
    @FunctionalInterface
    public interface LineConsumer {
        /**
         * The same ctx is passed for every line of a build; an insert error it records stops the
         * build once that line is handed over.
         */
        void accept(String[] line, Object[] aggregates, Object[] countDistinct, Client.LineInsertContext ctx);
    }

    private final Delegate delegate;
    private final Table table;
    /**
     * Its vtable is the external table queried, its where tree the filter and its user the one
     * fetchLines is given.
     */
    private final SQL sql;
    /**
     * Polled after every line; once it is killed the callback returns false.
     */
    private final UserExecutor query;
    private final QueryExternalInformation infos;

    public IndexFiller(Delegate delegate, Table table, SQL sql, UserExecutor query, QueryExternalInformation infos) {
        this.delegate = delegate;
        this.table = table;
        this.sql = sql;
        this.query = query;
        this.infos = infos;
    }

    public Table getTable() {
        return table;
    }

    /**
     * Reads the external table and hands each line to the consumer, until the end, a kill or an
     * insert error. A failure is left in the delegate's error.
     */
    public void buildIndex(LineConsumer consumer) throws Exception {
        final Field[] fields = table.getFieldArray();
        final List<AggregateOp> aggregates = new ArrayList<>();
        final List<AggregateOp> distincts = new ArrayList<>();
        // With aggOps null only the index columns are read and both aggregate buffers have length
        // 0.
        if (table.aggOps != null) {
            // Count distincts go to distincts and every other aggregate to aggregates; this split
            // fixes the order of both buffers and of their SELECT columns.
            for (AggregateOp op : table.aggOps) {
                (op.is(AggregateOp.Funct.DISTINCT) ? distincts : aggregates).add(op);
            }
        }
        // One set of buffers serves every row; fill overwrites them each time.
        final String[] insLine = new String[fields.length];
        final Object[] aggLine = new Object[aggregates.size()];
        final Object[] countLine = new Object[distincts.size()];
        final Builder builder = new Builder(fields, aggregates, distincts);

        final AtomicReference<Exception> insertError = new AtomicReference<>();
        // compareAndSet keeps only the first insert error, so a later one cannot replace it.
        final Client.LineInsertContext ctx = new Client.LineInsertContext(false, e -> insertError.compareAndSet(null, e));
        delegate.fetchLines(builder, insLine, aggLine, countLine, infos, () -> {
            // Clones keep the consumer's arrays apart from the buffers that the next fill
            // overwrites.
            consumer.accept(insLine.clone(), aggLine.clone(), countLine.clone(), ctx);
            ctx.checkException();
            // A recorded insert error aborts the fetch by being thrown out of the callback.
            if (insertError.get() != null) {
                throw insertError.get();
            }
            return !query.isKilled();
        }, sql.getUser());
    }

    /**
     * SELECT the columns of the index (calculated ones are computed at insert), then the
     * aggregates' operands, then the count distincts' operands, FROM the external table WHERE the
     * statement's filter.
     */
    private final class Builder implements JDBCDelegation.SQLBuilder {
        private final Field[] fields;
        private final List<AggregateOp> aggregates;
        private final List<AggregateOp> distincts;
        private final JDBC2TypeConverter converter = new JDBC2TypeConverter();
        /**
         * JDBC types of the result columns, read from the metadata on the first row and reused for
         * the rest.
         */
        private int[] types;

        Builder(Field[] fields, List<AggregateOp> aggregates, List<AggregateOp> distincts) {
            this.fields = fields;
            this.aggregates = aggregates;
            this.distincts = distincts;
        }

        @Override
        public String build(Dialect dialect) {
            final VTable vTable = sql.vtable;
            final ExternalTable ext = new ExternalTable(vTable);
            final AbstractConverter conv = dialect.getConverter(ext);
            dialect.select();
            for (Field f : fields) {
                // A calculated field gets no SELECT column; fill skips the same fields so that the
                // columns stay aligned.
                if (isRead(f)) {
                    // The external table's field of the same name is used when it exists, else the
                    // index field itself.
                    final Field source = vTable.getField(f.getName());
                    dialect.addField(conv, source != null ? source : f);
                }
            }
            for (AggregateOp op : aggregates) {
                addOperand(dialect, conv, op);
            }
            for (AggregateOp op : distincts) {
                addOperand(dialect, conv, op);
            }
            dialect.addFrom(ext);
            if (sql.getWhere().getTree() != null) {
                conv.getContext().setWhere(true);
                dialect.addWhereClause(conv, sql.getWhere().getTree(), sql);
            }
            return dialect.getSQL();
        }

        private void addOperand(Dialect dialect, AbstractConverter conv, AggregateOp op) {
            if (op.getOperand1() == null) {
                // COUNT(*): every row counts.
                dialect.addField("1");
            } else {
                dialect.addField(conv, op.getOperand1(), Dialect.Status.SELECT_CLAUSE);
            }
        }

        @Override
        public void fill(ResultSet resultSet, String[] insLine, Object[] aggLine, Object[] countLine) throws SQLException {
            if (types == null) {
                types = JDBC2TypeConverter.columnTypes(resultSet);
            }
            // column walks the SELECT list from 1 while types is 0-based. Example: fields a, b
            // (calculated) and c with one aggregate and one distinct give a=1, c=2, aggregate=3,
            // distinct=4, and insLine[1] stays null.
            int column = 1;
            for (int i = 0; i < fields.length; i++) {
                if (isRead(fields[i])) {
                    insLine[i] = converter.asString(resultSet, column, types[column - 1]);
                    column++;
                }
            }
            for (int i = 0; i < aggLine.length; i++) {
                aggLine[i] = aggregateValue(resultSet, column, aggregates.get(i));
                column++;
            }
            for (int i = 0; i < countLine.length; i++) {
                final String s = converter.asString(resultSet, column, types[column - 1]);
                // A SQL NULL operand is stored as Constants.NULL_VALUE rather than null.
                countLine[i] = s == null ? Constants.NULL_VALUE : s;
                column++;
            }
        }

        private Object aggregateValue(ResultSet resultSet, int column, AggregateOp op) throws SQLException {
            // A COUNT(*) operand is the literal 1, so it is read as BIGINT.
            final Field.Type type = op.getOperand1() == null ? Field.Type.BIGINT : op.getOperand1().getFieldType();
            final Object o;
            switch (type) {
                case STRING:
                case DATE:
                case TIMESTAMP:
                    o = converter.asString(resultSet, column, types[column - 1]);
                    break;
                case FLOAT:
                case DOUBLE:
                    o = resultSet.getDouble(column);
                    break;
                default:
                    o = resultSet.getLong(column);
            }
            // wasNull is needed because getLong and getDouble return 0 for SQL NULL; either form
            // of null becomes Constants.NULL_VALUE.
            return o == null || resultSet.wasNull() ? Constants.NULL_VALUE : o;
        }
    }

    private static boolean isRead(Field f) {
        return f.calcSource == null;
    }
}
