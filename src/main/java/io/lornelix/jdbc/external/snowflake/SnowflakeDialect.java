package io.lornelix.jdbc.external.snowflake;

import io.lornelix.Field;
import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalShowTable;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.tree.Tree;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class SnowflakeDialect extends Dialect {

    @Override
    public Dialect newInstance() {
        return new SnowflakeDialect();
    }

    @Override
    public AbstractConverter getConverter(ExternalTable t) {
        return new SnowflakeConverter(this, t);
    }

    @Override
    public String getName() {
        return "SNOWFLAKE";
    }

    @Override
    public char getQuoteToUse() {
        // Identifiers are quoted with double quotes.
        return '\"';
    }

    @Override
    public boolean supportBoolean() {
        return true;
    }

    /**
     * Adds condition for sampling
     *
     * @param limit percentage of the dataset
     */
    @Override
    public void addSamplingCondition(long limit) {
        // RANDOM() % 100 can be negative, and ABS maps it into 0..99; with a limit of 10, values 0
        // through 9 pass.
        addExpression("ABS(RANDOM() % 100) < " + limit);
    }

    @Override
    public void addFieldSuffix(Field f, StringBuilder field) {
        if (f.getJdbcColumnType() == Types.TIMESTAMP) {
            // Appended directly to the column name, with no parentheses, unlike the converter's
            // prefix/suffix pair.
            field.append("::timestamp");
        }
    }

    @Override
    public boolean needPositionInGroupBy() {
        return true;
    }

    @Override
    public ExternalShowTable formatShowTable(String database, ResultSet resultSet) throws SQLException {
        //database, schema and table name are read from columns 3, 4 and 2 of the 'SHOW TABLES' result
        database = resultSet.getString(3);
        String schema = resultSet.getString(4);
        String table = resultSet.getString(2);

        return new ExternalShowTable(database, schema, table);
    }

    @Override
    public ExternalShowTable formatShowView(String database, ResultSet resultSet) throws SQLException {
        //database, schema and view name are read from columns 4, 5 and 2 of the 'SHOW VIEWS' result
        database = resultSet.getString(4);
        String schema = resultSet.getString(5);
        String table = resultSet.getString(2);

        // The trailing true marks the entry as a view.
        return new ExternalShowTable(database, schema,
        table, true);
    }

    @Override
    public boolean shouldPerformShowViews() {
        return true;
    }

    /**
     * Grouping can be delegated only if the tree contains no aggregate.
     *
     * @param tree the tree to check
     */
    @Override
    protected boolean canGroupByForDelegation(Tree tree) {
        // One aggregate anywhere in the subtree blocks delegation.
        return !containsAggregate(tree);
    }

    private static boolean containsAggregate(Tree tree) {
        if (tree.isAggregate()) {
            return true;
        }
        // Depth-first search over all children; it stops at the first aggregate found.
        return tree.getChildren().stream().anyMatch(SnowflakeDialect::containsAggregate);

    }
}
