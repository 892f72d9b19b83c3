/*
 * Reads Hive table metadata over JDBC and turns it into a HiveTableInfo: a map from partition
 * names to storage locations, plus the input format, field delimiter and serialization format.
 * getHiveTableInfo runs the work inside the Hadoop user's doAs when HadoopFile supplies a UGI, and
 * turns any failure into a StandardException. doGetHiveTableInfo first runs "describe formatted"
 * on the table. For a partitioned table it then lists partitions with SHOW PARTITIONS, optionally
 * filtered by the selected key/values. It issues one "describe formatted ... partition(...)" per
 * listed partition to read its location, on the same connection.
 */
package io.lornelix.server.operation.synchronize.hive;

import com.foundationdb.sql.StandardException;

import io.lornelix.Delegate;
import io.lornelix.file.HadoopFile;
import io.lornelix.file.PartFile;

import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class JdbcHiveRequestsHelper implements HiveRequestsHelper {
    private static final Logger LOGGER = LogManager.getLogger(JdbcHiveRequestsHelper.class);
    /**
     * Fetch size handed to Delegate.createStatement for every statement this helper opens.
     */
    private static final int FETCH_SIZE = 32768;


    @Override
    public HiveTableInfo getHiveTableInfo(String jdbc, String driverVersion, String table, String user, List<PartFile.KeyValue> selectedPartitions) throws StandardException {
        try {
            // A non-null UGI makes the JDBC work run as that Hadoop user through doAs; a null one
            // runs it directly in the caller's current context.
            UserGroupInformation ugi= HadoopFile.getUGI();
            if(ugi!=null){
                return ugi.doAs((PrivilegedExceptionAction<HiveTableInfo>) () -> {
                    try {
                        return doGetHiveTableInfo(jdbc, driverVersion, table, user, selectedPartitions);
                    } catch (Exception e) {
                        // Logged inside the privileged action before rethrowing; the outer catch
                        // logs the failure again with the JDBC string.
                        LOGGER.error(e);
                        throw e;
                    }
                });
            }
            else {
                return doGetHiveTableInfo(jdbc, driverVersion, table, user, selectedPartitions);
            }
        }
        catch (Exception e){
            // Every failure, whether SQLException, an exception from doAs or a runtime error,
            // becomes a StandardException carrying only this message; the original cause survives
            // only in the log.
            String msg = "Fail synchronizing the table from JDBC, metadata are not reachable : " +jdbc;
            LOGGER.error(msg, e);
            throw new StandardException(msg);
        }
    }

    private static HiveTableInfo doGetHiveTableInfo(String jdbc, String driverVersion, String table, String user, List<PartFile.KeyValue> selectedPartitions) throws SQLException {
        // Keys are partition strings as SHOW PARTITIONS returns them, such as "k=3/region=eu",
        // each mapped to a set of locations; a non-partitioned table gets a single entry under the
        // empty-string key.
        Map<String,Set<String>> partitions = new HashMap<>();
        // The one connection serves the table describe, the partition listing and every
        // per-partition describe, and is closed when the method returns or throws.
        try (final Connection con = Delegate.getConnection(jdbc, user, driverVersion)) {
            DescribeTable describeTable = describeTable(con, table);
            // isPartition is set when the describe output contains a row starting with "#
            // Partition".
            if(describeTable.isPartition()) {
                try (final Statement statement = Delegate.createStatement(con, FETCH_SIZE)) {
                    try (final ResultSet resultSet = Delegate.executeQuery(statement, buildShowPartition(table, selectedPartitions), true)) {
                            while (resultSet.next()) {
                                final String partition = resultSet.getString(1);
                                // A partition whose location lookup fails or finds no Location row
                                // is left out of the map, so a listed partition can be missing
                                // from the result.
                                findPartitionLocation(con, table, partition).ifPresent(location -> {
                                    partitions.computeIfAbsent(partition, key -> new HashSet<>()).add(location);
                                });
                            }
                    }
                }
            }
            else {
                // not a partitioned table
                partitions.computeIfAbsent("", key -> new HashSet<>()).add(describeTable.location());
            }
            return new HiveTableInfo(partitions, describeTable.inputFormat(), describeTable.delimiter(), describeTable.serializationFormat());
        }
    }

    private static DescribeTable describeTable(Connection connection, String table) throws SQLException {
        // Each describe row is read as name, value and comment columns; a field with no matching
        // row stays null.
        String location=null, inputFormat=null, delimiter=null;boolean isPartition=false, isStorage=false;String serializationFormat = null;
        try (final Statement statement = Delegate.createStatement(connection,FETCH_SIZE)) {
            try (final ResultSet resultSet = Delegate.executeQuery(statement, "describe formatted " + table, true)) {
                while(resultSet.next()){
                    String col = resultSet.getString(1);
                    String val = resultSet.getString(2);
                    String comment = resultSet.getString(3);
                    if (col.startsWith("Location:")) {
                        location = val;
                    } else if (col.startsWith("InputFormat:")) {
                        inputFormat = val;
                    } else if (col.startsWith("# Partition")) {
                        isPartition = true;
                    } else if (col.startsWith("# Storage")) {
                        isStorage = true;
                    } else if (isStorage && val!=null && val.startsWith("field.delim")) {
                        delimiter = comment;
                    }
                    // Runs for every row, header rows included. A field.delim row after "#
                    // Storage" sets the delimiter here too, while serialization.format is taken
                    // wherever it appears.
                    if(val!=null) {
                        if (val.startsWith("field.delim") && isStorage) {
                            delimiter = comment;
                        } else if (val.startsWith("serialization.format")) {
                            serializationFormat = comment;
                        }
                    }
                    // Every describe row is logged at info level, whether or not it matched.
                    LOGGER.info("describe : {}|{}|{}", col, val, comment);
                }
            }
        }
        return new DescribeTable(location, inputFormat, delimiter, serializationFormat, isPartition, isStorage);
    }

    /**
     * Returns the second column of the first row whose first column starts with "Location:". It is
     * empty when there is no such row, when that value is null, or when the query throws an
     * SQLException, which is swallowed.
     */
    private static Optional<String> findPartitionLocation(Connection connection, String table, String partition){
        LOGGER.info("Find partition '{}' for '{}'", partition, table);

        // The path form from SHOW PARTITIONS, e.g. "k=3/region=eu", is rewritten by getPartition
        // into "k=3,region='eu'".
        String sql = "describe formatted " + table + " partition(" + getPartition(partition) + ")";
        try (final Statement statement = Delegate.createStatement(connection,FETCH_SIZE)) {
            try (final ResultSet resultSet = Delegate.executeQuery(statement, sql, true)) {
                while(resultSet.next()){
                    if (resultSet.getString(1).startsWith("Location:")) {
                        return Optional.ofNullable(resultSet.getString(2));
                    }
                }
            }
        } catch (SQLException ignored) {
        }
        return Optional.empty();
    }

    /**
     * Turns a slash-separated partition path into a comma-separated spec. A value made only of
     * digits and dots stays bare, and any other value is quoted; e.g. "a=1.5/b=x'y" gives
     * "a=1.5,b='x\'y'". A segment without '=' is copied unchanged.
     */
    private static String getPartition(String s){
        StringBuilder sb = new StringBuilder(s.length());
        String[] parts = s.split("/");

        for(int n=0; n<parts.length;n++) {
            if(n>0) {
                sb.append(",");
            }
            int i = parts[n].indexOf('=');
            if(i==-1){
                sb.append(parts[n]);
            }
            else{
                // Copies the key together with its '=' (characters 0 to i inclusive).
                sb.append(parts[n], 0, i +1);
                String val = parts[n].substring(i +1);
                boolean isStr=false;
                for(int m=0; m<val.length(); m++){
                    // One character other than a digit or '.' is enough to quote the value; the
                    // loop keeps scanning, but the result cannot change back.
                    if(!Character.isDigit(val.charAt(m)) && val.charAt(m)!='.'){
                        isStr=true;
                    }
                }
                if(isStr){
                    sb.append(quoteLiteral(val));
                }
                else{
                    sb.append(val);
                }
            }
        }
        return sb.toString();
    }

    /**
     * With no selected partitions every partition is listed. Otherwise a PARTITION filter is
     * appended, quoting every value, numbers included; e.g. [(region, eu), (k, 3)] on t gives
     * "SHOW PARTITIONS t PARTITION (region='eu', k='3')".
     */
    private static String buildShowPartition(String table, List<PartFile.KeyValue> keyValues) {
        final String showPartitions = "SHOW PARTITIONS " + table;
        if(keyValues.isEmpty()) {
            return showPartitions;
        } else {
            final String partitionsFilter = keyValues.stream().map(entry -> entry.getField() + "=" + quoteLiteral(String.valueOf(entry.getValue()))).collect(Collectors.joining(", ", " PARTITION (", ")"));
            return showPartitions + partitionsFilter;
        }
    }

    private static String quoteLiteral(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: x'y becomes 'x\'y' and a\b becomes 'a\\b'.
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
