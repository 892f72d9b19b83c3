package io.lornelix;

import io.lornelix.conf.ConfJdbcOptions;
import io.lornelix.jdbc.JDBCConnectionPools;
import io.lornelix.tree.SParse;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DelegateTableStructureHelper {
    private final static Logger LOGGER = LogManager.getLogger(DelegateTableStructureHelper.class);

    /**
     * Retrieve the table structure from Jdbc
     *
     * @param jdbc          jdbc url
     * @param tableName     the table name
     * @param user          the user
     * @param driverVersion the driver version
     * @return the table structure
     * @throws SQLException SQL error
     */
    static TableStructure retrieveTableStructure(String jdbc, String tableName, String user, String driverVersion) throws SQLException {
        // Dispatch is by URL prefix, and user and driverVersion are used only for Hive. Impala
        // looks up partition names separately first; every other database gets no partition
        // columns.
        if (jdbc.startsWith("jdbc:hive")) {
            return retrieveTableStructureFromHive(jdbc, tableName, user, driverVersion);
        } else if (jdbc.startsWith("jdbc:impala")) {
            ImpalaGetPartitions impalaGetPartitions = new ImpalaGetPartitions(jdbc, tableName);
            Set<String> partitionedColumns = impalaGetPartitions.execute();
            return retrieveTableStructureFromSql(jdbc, tableName, partitionedColumns);
        }

        return retrieveTableStructureFromSql(jdbc, tableName, Collections.emptySet());
    }

    /**
     * Retrieve the table structure from Hive
     *
     * @param jdbc          jdbc url
     * @param tableName     the table name
     * @param user          the user
     * @param driverVersion the driver version
     * @return the table structure
     * @throws SQLException SQL error
     */
    private static TableStructure retrieveTableStructureFromHive(String jdbc, String tableName, String user, String driverVersion) throws SQLException {
        List<TableColumn> allColumns = new ArrayList<>();
        List<TableColumn> partitionColumns = new ArrayList<>();
        boolean isPartition = false;
        try (Connection connection = Delegate.getConnection(jdbc, user, driverVersion);
             Statement statement = connection.createStatement();
             ResultSet resultSet = Delegate.executeQuery(statement, "desc " + tableName, true)) {

            while (resultSet.next()) {
                String externalName = resultSet.getString(1);

                // The first row whose first field is null, empty or starts with '#' is skipped and
                // switches isPartition on for the rest of the result. Nothing switches it back, so
                // every later column row goes only to partitionColumns. A column listed both
                // before and after that row lands in both lists.
                if (externalName == null || externalName.isEmpty() || externalName.startsWith("#")) {
                    isPartition = true;
                    continue;
                }

                String typeName = resultSet.getString(2).toUpperCase(Locale.ROOT);
                int precision = -1;
                int scale = -1;
                if (isHiveTypeDouble(typeName)) {
                    // Precision and scale come from the parenthesised part. "DECIMAL(12,4)" gives
                    // 12 and 4, "DECIMAL(7)" gives 7 and 0, and a bare "DECIMAL" takes 10 and 0
                    // below. The column is typed DOUBLE whatever the scale.
                    if (typeName.contains("(")) {
                        SParse stype = new SParse(typeName);
                        stype.next("(");
                        if (typeName.contains(",")) {
                            precision = Integer.parseInt(stype.nextTrim(","));
                            scale = Integer.parseInt(stype.nextTrim(")"));
                        } else {
                            precision = Integer.parseInt(stype.nextTrim(")"));
                            scale = 0;
                        }
                    } else {
                        precision = 10;
                        scale = 0;
                    }

                    typeName = "DOUBLE";
                } else if (isHiveTypeString(typeName)) {
                    typeName = "STRING";
                }

                // After the mappings above, the upper-cased Hive type name must name a Field.Type
                // constant for valueOf to accept it. This path has no JDBC type code, so -1 is
                // stored for it.
                TableColumn tableColumn = new TableColumn(externalName.toLowerCase(Locale.ROOT), externalName, -1,
                        Field.Type.valueOf(typeName), precision, scale);
                if (isPartition) {
                    partitionColumns.add(tableColumn);
                } else {
                    allColumns.add(tableColumn);
                }
                LOGGER.info("Hive column (partition={}): {}", isPartition, tableColumn);
            }
        }

        return new TableStructure(allColumns, partitionColumns);
    }

    /**
     * Retrieve the table structure with sql query (select * from ... limit 0 or equivalent)
     *
     * @param jdbc                jdbc url
     * @param tableName           the table name
     * @param partitionedColumns  partition columns
     * @return the table structure
     * @throws SQLException SQL error
     */
    private static TableStructure retrieveTableStructureFromSql(String jdbc, String tableName, Set<String> partitionedColumns) throws SQLException {
        String select = getQueryDiscoverTableStructure(jdbc, tableName);
        boolean forceDoubleForNumericWithScale0 = forceDoubleForNumericWithScale(jdbc);
        boolean restrictName = ConfJdbcOptions.FIELD_RESTRICTION.getBoolean();

        List<TableColumn> allColumns = new ArrayList<>();
        List<TableColumn> partitionColumns = new ArrayList<>();
        try (Connection connection = JDBCConnectionPools.getInstance().getOrCreate(jdbc);
             Statement statement = Delegate.createStatement(connection);
             ResultSet resultSet = Delegate.executeQuery(statement, select, true)) {
            ResultSetMetaData meta = resultSet.getMetaData();

            for (int n = 1; n <= meta.getColumnCount(); n++) {
                String extName = meta.getColumnName(n);
                String typeName = meta.getColumnTypeName(n);

                // The lower-cased name becomes the internal name, while the original is kept as
                // externalName. With field restriction on, the lower-cased name is also normalised
                // by filterColumnName.
                String name = extName.toLowerCase();
                String colName = restrictName ? filterColumnName(name) : name;

                int columnType = meta.getColumnType(n);
                Field.Type sqlType = getSQLInputType(
                        columnType,
                        typeName,
                        meta.getPrecision(n),
                        meta.getScale(n),
                        forceDoubleForNumericWithScale0);

                // Precision and scale are not kept on this path (-1); they only feed the type
                // choice above.
                TableColumn tableColumn = new TableColumn(colName, extName, columnType, sqlType, -1, -1);
                allColumns.add(tableColumn);

                // Partition names are matched against the column name exactly as the driver
                // reports it, before lower-casing or filtering, so the case in partitionedColumns
                // must match it.
                if (partitionedColumns.contains(extName)) {
                    partitionColumns.add(tableColumn);
                }

                LOGGER.info("Jdbc column (partition={}): {}", partitionedColumns.contains(extName), tableColumn);
            }
        }

        return new TableStructure(allColumns, partitionColumns);
    }

    /**
     * Build query to discover table structure (limit fetched rows)
     *
     * @param jdbc      jdbc url
     * @param fromTable the table name
     * @return the query
     */
    private static String getQueryDiscoverTableStructure(String jdbc, String fromTable) {
        // Each dialect gets a query that returns no rows, so only the result metadata is read. The
        // DB2 form fetches at most one row instead.
        if (jdbc.startsWith("jdbc:sqlserver")) {
            return "select top 0 * from " + fromTable;
        } else if (jdbc.startsWith("jdbc:oracle")) {
            return "select * from " + fromTable + " WHERE ROWNUM <= 0";
        } else if (jdbc.startsWith("jdbc:db2")) {
            return "select * from " + fromTable + " FETCH FIRST 1 ROWS ONLY";
        } else if (jdbc.startsWith("jdbc:ingres") || jdbc.startsWith("jdbc:informix-sqli")) {
            return "select first 0 * from " + fromTable;
        } else if (jdbc.startsWith("jdbc:teradata") || jdbc.startsWith("jdbc:sybase:Tds") || jdbc.startsWith("jdbc:jtds")) {
            return "select * from " + fromTable + " where 1=0";
        } else if (jdbc.startsWith("jdbc:sap")) {
            return "select * from " + fromTable + " where 1 = 0 limit 0";
        } else {
            return "select * from " + fromTable + " limit 0";
        }
    }

    /**
     * Check databases where double must be preferred to Int when scale == 0
     *
     * @param jdbc the jdbc url
     * @return true if database needs to prefer double
     */
    private static boolean forceDoubleForNumericWithScale(String jdbc) {
        // For these URLs, NUMERIC with scale 0 is still typed DOUBLE rather than an integer type;
        // see getSQLInputType.
        return jdbc.startsWith("jdbc:redshift") ||
                jdbc.startsWith("jdbc:postgres");
    }

    /**
     * Check if source table matches with VTable
     *
     * @param vTable      the VTable
     * @param user        the user
     * @throws SQLException SQL error
     */
    static void checkColumnsFromSource(VTable vTable, String user) throws SQLException {
        TableStructure tableStructure = retrieveTableStructure(vTable.getJdbcUri(), vTable.getJdbcTableFullName(), user,
                vTable.getDriverVersion());
        Field[] vTableColumns = vTable.getRealColumns();
        // The counts must match exactly, so an extra or missing column fails here before any
        // per-column check.
        if (tableStructure.allColumns().size() != vTableColumns.length) {
            throw new IllegalArgumentException(String.format("Table %s has %s columns but source table has %s columns.",
                    vTable.getQuotedFullName(), vTableColumns.length, tableStructure.allColumns().size()));
        }
        // Source columns are matched to the VTable by position: partition columns first, then the
        // remaining columns in source order. The size check above only lines up with this walk
        // when every partition column also appears in allColumns.
        int fieldIndex = 0;
        for (TableColumn tableColumn : tableStructure.partitionColumns()) {
            Field vTableColumn = vTableColumns[fieldIndex];
            checkColumn(tableColumn, vTableColumn);
            fieldIndex++;
        }
        List<TableColumn> nonPartitionColumns = new ArrayList<>(tableStructure.allColumns());
        // removeAll relies on TableColumn.equals, which compares only name. A partition column is
        // therefore dropped here by name, even when it is a different instance from the one held
        // in allColumns.
        nonPartitionColumns.removeAll(tableStructure.partitionColumns());
        for (TableColumn tableColumn : nonPartitionColumns) {
            Field vTableColumn = vTableColumns[fieldIndex];
            checkColumn(tableColumn, vTableColumn);
            fieldIndex++;
        }
    }

    private static void checkColumn(TableColumn tableColumn, Field vTableColumn) {
        // Names are compared ignoring case, while types must be identical.
        if (!tableColumn.name().equalsIgnoreCase(vTableColumn.getName())) {
            throw new IllegalArgumentException(String.format("Column in Lornelix: '%s' isn't at the same position as source column: '%s'",
                    vTableColumn.getName(), tableColumn.name()));
        }
        if (tableColumn.type() != vTableColumn.getType()) {
            throw new IllegalArgumentException(String.format("Column in Lornelix: '%s' (type=%s) doesn't have the same type as source column: '%s' (type=%s)",
                    vTableColumn.getName(), vTableColumn.getType(), tableColumn.name(), tableColumn.type()));
        }
    }

    /**
     * Determine column type from sql data type, precision, scale and typeName
     *
     * @param sqlType                         sql data type - java.sql.Types
     * @param typeName                        column type name
     * @param precision                       column precision
     * @param scale                           column scale
     * @param forceDoubleForNumericWithScale0 use double for numeric columns even when scale is 0
     * @return sql input type
     */
    static Field.Type getSQLInputType(int sqlType, String typeName, int precision, int scale,
                                               boolean forceDoubleForNumericWithScale0) {
        switch (sqlType) {
            case Types.BIT:
                // Only a BIT column whose type name starts with "bool", in any case, becomes
                // BOOLEAN. Any other BIT becomes TINYINT.
                if (typeName != null && StringUtils.startsWithIgnoreCase(typeName, "bool")) {
                    return Field.Type.BOOLEAN;
                }
                return Field.Type.TINYINT;
            case Types.TINYINT: return Field.Type.TINYINT;
            case Types.SMALLINT: return Field.Type.SMALLINT;
            case Types.INTEGER: return Field.Type.INT;
            case Types.BIGINT: return Field.Type.BIGINT;
            case Types.FLOAT: return Field.Type.FLOAT;
            case Types.DECIMAL:
            case Types.REAL:
            case Types.DOUBLE:
                return Field.Type.DOUBLE;
            // DECIMAL above is always DOUBLE. NUMERIC keeps an integer type when its scale is 0,
            // unless forceDoubleForNumericWithScale0 is set for the URL.
            case Types.NUMERIC:
                if (scale != 0 || forceDoubleForNumericWithScale0) {
                    return Field.Type.DOUBLE;
                }
                return getIntTypeFromPrecision(precision);
            case Types.BOOLEAN: return Field.Type.BOOLEAN;
            case Types.DATE: return Field.Type.DATE;
            // TIME has no Field type of its own here and is widened to TIMESTAMP.
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return Field.Type.TIMESTAMP;
            default: return getByTypeName(typeName);
        }
    }

    /**
     * Get integer/bigint from column precision (precision is the maximum number of digits in the data)
     *
     * @param precision the column precision
     * @return int/bigint
     */
    private static Field.Type getIntTypeFromPrecision(int precision) {
        // Precision is a count of decimal digits, and zero or less means the driver reported none,
        // so the widest type is used. Each limit fits its type: 2 digits (99) fit TINYINT, 4
        // (9999) SMALLINT, 9 (999,999,999) INT. NUMERIC(10,0) goes to BIGINT, since 10 digits can
        // exceed 2,147,483,647.
        if (precision <= 0) {
            return Field.Type.BIGINT;
        } else if (precision <= 2) {
            return Field.Type.TINYINT;
        } else if (precision <= 4) {
            return Field.Type.SMALLINT;
        } else if (precision <= 9) {
            return Field.Type.INT;
        } else {
            return Field.Type.BIGINT;
        }
    }

    /**
     * Determine the Field type from type name
     *
     * @param typeName type name
     * @return sql input type
     */
    private static Field.Type getByTypeName(String typeName) {
        // A missing type name, and any name not listed below, falls back to STRING, so
        // unrecognised vendor types are read as text.
        if (StringUtils.isEmpty(typeName)) {
            return Field.Type.STRING;
        } else if (typeName.equalsIgnoreCase("BINARY_FLOAT")) {
            return Field.Type.FLOAT;
        } else if (typeName.equalsIgnoreCase("BINARY_DOUBLE")) {
            return Field.Type.DOUBLE;
        } else if (typeName.equalsIgnoreCase("datetimeoffset")) {
            return Field.Type.TIMESTAMP;
        } else {
            return Field.Type.STRING;
        }
    }

    /**
     * Normalize fields names
     *
     * @param columnName the column name
     * @return normalized column name
     */
    public static String filterColumnName(String columnName) {
        // Replacements are regex-based, hence the escaped '.', '(' and ')'. Example: "unit price
        // (u.s.)" becomes "unit_price_(u.s.)", then "unit_price_(us)", then "unit_price_us".
        return columnName
                .replaceAll(" ", "_")
                .replaceAll("'", "_")
                .replaceAll("\\.", "")
                .replaceAll(",", "")
                .replaceAll("/", "-")
                .replaceAll("\\(", "")
                .replaceAll("\\)", "");
    }

    /**
     * Check if the current Hive data type is a double
     *
     * @param typeName type name
     * @return boolean
     */
    private static boolean isHiveTypeDouble(String typeName) {
        // Only DECIMAL is mapped here. Other numeric Hive types keep their own upper-cased name
        // for Field.Type.valueOf.
        return typeName.startsWith("DECIMAL");
    }

    /**
     * Check if the current Hive data type is a string
     *
     * @param typeName type name
     * @return boolean
     */
    private static boolean isHiveTypeString(String typeName) {
        // Collection types (ARRAY, MAP, STRUCT, UNIONTYPE) are flattened to STRING along with
        // character types. Matching is by prefix, so "CHAR" covers any type name starting with it.
        return typeName.startsWith("VARCHAR") ||
                typeName.startsWith("CHAR") ||
                typeName.startsWith("ARRAY") ||
                typeName.startsWith("MAP") ||
                typeName.startsWith("STRUCT") ||
                typeName.startsWith("UNIONTYPE");
    }

    /**
     * Table column representation
     */
    static class TableColumn {
        private final String name;
        private final String externalName;
        private final int jdbcColumnType;
        private final Field.Type type;
        private final int precision;
        private final int scale;

        TableColumn(String name, String externalName, int jdbcColumnType, Field.Type type, int precision, int scale) {
            this.name = name;
            this.externalName = externalName;
            this.jdbcColumnType = jdbcColumnType;
            this.type = type;
            this.precision = precision;
            this.scale = scale;
        }

        /**
         * @return restricted column name
         */
        String name() {
            return name;
        }

        /**
         * @return database column name
         */
        String externalName() {
            return externalName;
        }

        /**
         * @return Jdbc column type
         */
        int jdbcColumnType() {
            return jdbcColumnType;
        }

        /**
         * @return internal column type
         */
        Field.Type type() {
            return type;
        }

        int precision() {
            return precision;
        }

        int scale() {
            return scale;
        }

        /**
         * Equality and hashCode use only name. externalName, type, precision and scale are
         * ignored, so columns with the same name are interchangeable in lists and sets.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof TableColumn) {
                TableColumn other = (TableColumn) obj;
                return Objects.equals(name, other.name);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(name);
        }

        @Override
        public String toString() {
            return "TableColumn{" +
                    "name='" + name + '\'' +
                    ", externalName='" + externalName + '\'' +
                    ", jdbcColumnType=" + jdbcColumnType +
                    ", type=" + type +
                    ", precision=" + precision +
                    ", scale=" + scale +
                    '}';
        }
    }

    /**
     * Table structure representation
     */
    static class TableStructure {
        private final List<TableColumn> allColumns;
        private final List<TableColumn> partitionColumns;

        /**
         * The lists are stored as passed, not copied, so the caller and this object share them.
         */
        TableStructure(List<TableColumn> allColumns, List<TableColumn> partitionColumns) {
            this.allColumns = allColumns;
            this.partitionColumns = partitionColumns;
        }

        /**
         * @return all columns (partition columns + normal columns)
         * for actual hive table order is partition columns first, then normal columns
         */
        List<TableColumn> allColumns() {
            return allColumns;
        }

        /**
         * Only partition columns
         *
         * @return list of table columns
         */
        List<TableColumn> partitionColumns() {
            return partitionColumns;
        }
    }
}
