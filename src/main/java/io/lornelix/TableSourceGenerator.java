/*
 * Builds the DDL text that recreates a VTable. It writes a CREATE statement with its type keyword,
 * name, optional JDBC source, parenthesised column list, optional inline indexes, partitions,
 * properties and view body, then a semicolon. After that it adds separate ALTER TABLE statements
 * for calculated columns, indexes, filters and alias. The constructor settles once whether the
 * table is JDBC-backed, which column prefix to use and whether indexes go inline. For JDBC-backed
 * tables every column and index line is prefixed with "-- ", so the column list becomes SQL line
 * comments.
 */
package io.lornelix;

import io.lornelix.jdbc.Drivers;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Build DDL script to create a VTable.
 */
class TableSourceGenerator {

    private final VTable vTable;
    private final boolean maskPassword;
    private final boolean useQuotedName;
    private final boolean isFromJDBC;
    private final String comment;
    private final boolean addIndexes;

    TableSourceGenerator(VTable vTable, boolean maskPassword, boolean useQuotedName) {
        this.vTable = vTable;
        this.maskPassword = maskPassword;
        this.useQuotedName = useQuotedName;
        // Must be assigned before comment and addIndexes, because both read this field;
        // canDisplayIndexes sees false if the order is swapped.
        this.isFromJDBC = isFromJDBC(vTable);
        // Written after each newline in the column list, so each column of an external or
        // synchronized table becomes a "-- " line comment.
        this.comment = isFromJDBC ? "-- " : "";
        this.addIndexes = canDisplayIndexes();
    }

    /**
     * Must we display indexes in CREATE TABLE or in ALTER TABLE ADD ?
     */
    private boolean canDisplayIndexes() {
        // Views never get inline index definitions.
        if(vTable.isView()) {
            return false;
        }
        // JDBC-backed tables get their indexes as ALTER TABLE ADD statements in
        // appendAlterAddIndex, and only when they are neither dimension nor temporary.
        if(isFromJDBC) {
            return false;
        }
        if(vTable.isLimited()) {
            // a limited table shows its indexes only when one of them uses a JOIN
            return vTable.getTables().stream().anyMatch(table -> table.hasJoin());
        }
        return true;
    }

    /**
     * Generate the script to create the table.
     *
     * @return the DDL
     */
    String generate() {
        // Order of output: the CREATE text, then the view body after the closing parenthesis,
        // partitions and properties, then one ';', then ALTER statements and alias, each ending
        // with its own ";\n".
        StringBuilder sb = generateCreate();
        if (vTable instanceof View) {
            appendViewStatement(sb);
        }
        sb.append(';');
        appendAlterStatements(sb);
        appendAliases(sb);
        return sb.toString();
    }

    private StringBuilder generateCreate() {
        final StringBuilder sb = new StringBuilder(64);

        final String tableType = computeTableType(vTable);
        final String ifNotExists = generateIfNotExists(vTable);

        // tableType carries its own leading space and ifNotExists its trailing space, so a
        // temporary non-view table gives "CREATE TEMPORARY <keyword> IF NOT EXISTS <name>".
        sb.append("CREATE").append(tableType).append(" ").append(vTable.getSourceKeyword());
        sb.append(" ").append(ifNotExists);
        sb.append(useQuotedName ? vTable.getQuotedFullName() : vTable.getFullName());
        if (isFromJDBC) {
            appendFromJDBC(sb);
        }

        sb.append("\n(");
        appendFieldsAndIndexes(sb);
        sb.append("\n)");
        appendPartitions(sb);
        appendProperties(sb);
        return sb;
    }

    private void appendFromJDBC(StringBuilder sb) {
        String uri = vTable.getJdbcUri();
        // The password is masked only when requested and a URI exists.
        if (maskPassword && vTable.getJdbcUri() != null) {
            uri = Drivers.maskPassword(vTable.getJdbcUri());
        }
        sb.append(" FROM ").append(vTable.getJdbcTableFullName());
        // The URI is single-quoted and followed by a space before the "\n(" that opens the column
        // list.
        sb.append(" IN '").append(uri).append("' ");
    }

    private void appendFieldsAndIndexes(StringBuilder sb) {
        final Field[] fields = vTable.getFields();
        // With no field array, the parentheses stay empty and no inline indexes are written, since
        // the return comes before the index step.
        if (fields == null) {
            return;
        }
        for (int n = 0; n < fields.length; n++) {
            // Each comma goes before a later entry, so the list never ends with a trailing comma.
            if (n>0) {
                sb.append(',');
            }
            sb.append('\n').append(comment);
            final Field field = fields[n];
            // A calculated column is written as "name AS source" with no type.
            if (field.calcSource != null) {
                sb.append(field.name).append(" AS ").append(field.calcSource);
            } else {
                sb.append(field.name).append(" ").append(field.type.name());
                // -1 means no precision; precision 10 with scale 2 appends "(10,2)" after the type
                // name.
                if (field.precision != -1) {
                    sb.append("(").append(field.precision).append(",").append(field.scale).append(")");
                }
                // Checked separately from precision, so a TIMESTAMP gets its precision enum name
                // in parentheses, e.g. TIMESTAMP(<name>).
                if (field.type == Field.Type.TIMESTAMP && field.getTimestampPrecision() != null) {
                    sb.append("(").append(field.getTimestampPrecision().name()).append(")");
                }
            }
        }
        if (addIndexes) {
            appendIndexes(sb);
        }
    }

    private void appendIndexes(StringBuilder sb) {
        List<Table> tables = vTable.getTables();
        for (Table table : tables) {
            // skip an index holding all the main fields of a dimension table
            if (vTable.hasAllMainFields(table)
              && vTable.isDimensionTable()) {
                // ignore it
                continue;
            }
            // This comma separates each index written from the field or index before it, so
            // appendIndexes is only called after at least one field has been written.
            sb.append(',');
            sb.append('\n').append(comment);
            // The Table writes its own index definition into the same builder.
            table.getSource(sb);
        }
    }

    private void appendFilters(StringBuilder sb) {
        List<VTable.Filter> filters = vTable.getFilters();
        // No filters means no output at all, not even the separating newline.
        if (filters.isEmpty()) {
            return;
        }
        sb.append("\n");
        for (VTable.Filter filter : filters) {
            // Each filter is its own ALTER TABLE ... ADD FILTER statement ending in ";\n".
            sb.append("ALTER TABLE ").append(vTable.getFullName()).append(" ADD FILTER ");
            sb.append(filter.name).append(" ( ").append(filter.source).append(");\n");
        }
    }

    private void appendPartitions(StringBuilder sb) {
        Collection<Field> partitions = vTable.getPartitionsFields();
        if (!partitions.isEmpty()) {
            sb.append(" PARTITIONED BY (");
            // Names are joined in collection order; fields a and b give " PARTITIONED BY (a,
            // b)\n".
            String names = partitions.stream().map(Field::getName).collect(Collectors.joining(", "));
            sb.append(names);
            sb.append(")\n");
        }
    }

    private void appendProperties(StringBuilder sb) {
        Map<String, String> properties = vTable.getProperties();
        if (!properties.isEmpty()) {
            sb.append(" PROPERTIES (");
            // Pairs are written unquoted as key=value; a single entry k→v gives " PROPERTIES
            // (k=v)\n".
            String props = properties.entrySet().stream().map(x -> x.getKey() + "=" + x.getValue()).collect(Collectors.joining(", "));
            sb.append(props);
            sb.append(")\n");
        }
    }

    private void appendAlterStatements(StringBuilder sb) {
        // Calculated columns and indexes are emitted as ALTER statements only for JDBC-backed
        // tables that are neither dimension nor temporary; filters are emitted for every table.
        if (isFromJDBC && !vTable.isDimensionTable() && !vTable.isTemporaryTable()) {
            appendCalculatedField(sb);
            appendAlterAddIndex(sb);
        }
        appendFilters(sb);
    }

    private void appendCalculatedField(StringBuilder sb) {
        List<Field> calculatedFields = vTable.getCalculatedFields();
        if (calculatedFields.isEmpty()) {
            return;
        }
        sb.append("\n");
        for (Field field : calculatedFields) {
            // Each calculated field gets its own ALTER TABLE ... ADD COLUMNS statement.
            sb.append("ALTER TABLE ").append(vTable.getFullName()).append(" ADD COLUMNS (");
            sb.append(field.getName()).append(" AS ").append(field.getCalculationSource());
            sb.append(");\n");
        }
    }

    private void appendAlterAddIndex(StringBuilder sb) {
        List<Table> tables = vTable.getTables();
        if (tables.isEmpty()) {
            return;
        }
        sb.append("\n");
        for (Table table : tables) {
            // For limited tables, the index named "default_index" is left out.
            if (vTable.isLimited() && table.getName().equals("default_index")) {
                continue;
            }
            sb.append("ALTER TABLE ").append(vTable.getFullName()).append(" ADD ");
            table.getSource(sb);
            sb.append(";\n");
        }
    }

    private void appendAliases(StringBuilder sb) {
        // alias
        String alias = vTable.getAliasName();
        // A null, empty or whitespace-only alias writes nothing.
        if (StringUtils.isNotBlank(alias)) {
            sb.append("\n");
            sb.append("ALTER TABLE ").append(vTable.getFullName());
            sb.append(" SET ALIAS ").append(vTable.getAliasName());
            sb.append(";\n");
        }
    }

    private void appendViewStatement(StringBuilder sb) {
        // generate only calls this after an instanceof View check, so the cast holds.
        View view = (View) vTable;
        sb.append(" AS (");
        sb.append(view.getStatement());
        sb.append(")");
    }

    private static String computeTableType(VTable vTable) {
        // Checks run in a fixed order (temporary, then dimension, then external), so at most one
        // keyword is written even if several flags are set.
        if (vTable.isTemporaryTable()) {
            return " TEMPORARY";
        }
        if (vTable.isDimensionTable()) {
            return " DIMENSION";
        }
        if (vTable.isExternal()) {
            return " EXTERNAL";
        }
        return "";
    }

    private static String generateIfNotExists(VTable vTable) {
        // Views are created without IF NOT EXISTS.
        if (vTable.isView()) {
            return "";
        }
        return "IF NOT EXISTS ";
    }

    private static boolean isFromJDBC(VTable vTable) {
       return ( vTable.isExternal() || vTable.isSynchronizedTable());
    }
}
