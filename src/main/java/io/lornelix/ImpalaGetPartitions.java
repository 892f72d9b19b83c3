package io.lornelix;

import io.lornelix.jdbc.JDBCConnectionPools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds the partition columns of an Impala table: SHOW PARTITIONS lists them first, before its
 * statistics columns starting with "#Rows".
 */
class ImpalaGetPartitions {

    private static final Logger LOGGER = LogManager.getLogger(ImpalaGetPartitions.class);
    private static final String FIRST_STAT_COLUMN = "#Rows";

    private final String jdbc;
    private final String tableName;

    ImpalaGetPartitions(String jdbc, String tableName) {
        this.jdbc = jdbc;
        this.tableName = tableName;
    }

    /**
     * @return the partition column names as the driver gives them; none for a table without
     *         partitions.
     */
    Set<String> execute() throws SQLException {
        Set<String> columns = new LinkedHashSet<>();
        Connection connection = JDBCConnectionPools.getInstance().getOrCreate(jdbc);
        try (Statement statement = Delegate.createStatement(connection);
             ResultSet resultSet = Delegate.executeQuery(statement, "SHOW PARTITIONS " + tableName, true)) {
            ResultSetMetaData meta = resultSet.getMetaData();
            for (int n = 1; n <= meta.getColumnCount(); n++) {
                String name = meta.getColumnName(n);
                if (FIRST_STAT_COLUMN.equalsIgnoreCase(name)) {
                    break;
                }
                columns.add(name);
            }
        } catch (SQLException e) {
            // Impala refuses SHOW PARTITIONS on a table without partitions
            LOGGER.info("No partition found for " + tableName + ": " + e.getMessage());
            columns.clear();
        } finally {
            connection.close();
        }
        return columns;
    }
}
