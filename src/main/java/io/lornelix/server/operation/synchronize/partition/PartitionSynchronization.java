package io.lornelix.server.operation.synchronize.partition;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.file.PartFile;
import io.lornelix.jdbc.Drivers;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.load.LoadContext;
import io.lornelix.server.operation.load.LoadMasterOperation;
import io.lornelix.server.operation.synchronize.SynchronizeHelper;
import io.lornelix.tree.LoadParameters;
import io.lornelix.tree.SQL;

import java.sql.JDBCType;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Synchronizes an external table with its source, by partition: the rows of the partitions asked
 * (or of the whole table for ALL) are removed, then read again from the source and loaded on the
 * nodes, and the table is committed.
 */
public class PartitionSynchronization {

    private static final Logger LOGGER = LogManager.getLogger(PartitionSynchronization.class);

    public static void synchronize(Request request) throws Exception {
        SQL sql = request.getSql();
        List<PartFile.KeyValue> partition = sql.getSynchro().isAll() ? new ArrayList<>() : sql.getSynchro().getDataPartition();
        synchronize(request, partition);
    }

    /**
     * @param partition the partition values to synchronize; empty for the whole table
     */
    public static void synchronize(Request request, List<PartFile.KeyValue> partition) throws Exception {
        SQL sql = request.getSql();
        VTable vTable = sql.getVTable();
        LOGGER.info("Partition synchronization of {} for {}", vTable.getFullName(), partition.isEmpty() ? "all rows" : partition);

        String condition = buildCondition(vTable, partition);
        if (partition.isEmpty()) {
            RequestHelper.executeHiddenRequestAndCheckError(request, "TRUNCATE TABLE " + vTable.getQuotedFullName());
        } else {
            RequestHelper.executeHiddenRequestAndCheckError(request, "DELETE FROM " + vTable.getQuotedFullName() + " WHERE " + condition);
        }

        LoadParameters parameters = sql.getLoadParameters();
        parameters.setDataJdbc(Drivers.parse(vTable.getJdbcUri(), vTable.getDriverVersion()));
        parameters.setDataFormat(LoadContext.Format.JDBC);
        parameters.setDataPrefix(buildSourceQuery(vTable, partition, parameters));
        parameters.setDataSample("");
        LoadMasterOperation.execute(request);
        RequestHelper.checkRequestError(request);
        RequestHelper.executeHiddenRequestAndCheckError(request, "COMMIT " + vTable.getQuotedFullName());
    }

    /**
     * The columns the loader reads, in the order of the fields that are not calculated; the
     * partition values are parameters of the query, bound with the type of their column.
     */
    static String buildSourceQuery(VTable vTable, List<PartFile.KeyValue> partition, LoadParameters parameters) {
        String columns = Arrays.stream(vTable.getFields())
                .filter(field -> !field.isCalculatedField())
                .map(Field::getName)
                .collect(Collectors.joining(", "));
        // a stream synchronization runs one query a partition on the same request
        parameters.getJdbcParameters().clear();
        parameters.getJdbcParameterTypes().clear();
        List<String> conditions = new ArrayList<>();
        for (PartFile.KeyValue keyValue : partition) {
            Field field = vTable.getField(keyValue.getField());
            String literal = SynchronizeHelper.getValue(field == null ? Field.Type.STRING : field.getType(), keyValue.getValue());
            if ("NULL".equals(literal)) {
                conditions.add(keyValue.getField() + (isNull(keyValue) ? " IS NULL" : " = NULL"));
            } else {
                conditions.add(keyValue.getField() + " = ?");
                // a quoted literal is a text value: it is bound as it came
                parameters.addJdbcParameter(literal.startsWith("'") ? keyValue.getValue() : literal, sqlType(field));
            }
        }
        String query = "SELECT " + columns + " FROM " + vTable.getJdbcTableFullName();
        return conditions.isEmpty() ? query : query + " WHERE " + String.join(" AND ", conditions);
    }

    /** The SQL type of the column's values: the source type is not kept when the table is reloaded. */
    private static int sqlType(Field field) {
        if (field == null || field.getType() == Field.Type.STRING) {
            return Types.VARCHAR;
        }
        return field.getType() == Field.Type.INT ? Types.INTEGER : JDBCType.valueOf(field.getType().name()).getVendorTypeNumber();
    }

    /** The partition of the NULL value: a Java null, or \N as SynchronizeHelper.getValue reads it. */
    private static boolean isNull(PartFile.KeyValue keyValue) {
        return keyValue.getValue() == null || "\\N".equals(keyValue.getValue());
    }

    private static String buildCondition(VTable vTable, List<PartFile.KeyValue> partition) {
        List<String> conditions = new ArrayList<>();
        for (PartFile.KeyValue keyValue : partition) {
            Field field = vTable.getField(keyValue.getField());
            Field.Type type = field == null ? Field.Type.STRING : field.getType();
            conditions.add(keyValue.getField() + (isNull(keyValue) ? " IS NULL" : " = " + SynchronizeHelper.getValue(type, keyValue.getValue())));
        }
        return String.join(" AND ", conditions);
    }
}
