/*
 * Writes T-SQL with the standard SQLConverter for expressions and double-quoted identifiers; the
 * row limit goes into the SELECT clause instead of the end of the statement, and sampling is done
 * through NEWID.
 */
package io.lornelix.jdbc.external.sqlserver;

import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.jdbc.external.sql.SQLConverter;

/**
 * SQL Server (T-SQL): identifiers between double quotes, limits as SELECT TOP n.
 */
public class SQLServerDialect extends Dialect {

    @Override
    public Dialect newInstance() {
        return new SQLServerDialect();
    }

    @Override
    public AbstractConverter getConverter(ExternalTable table) {
        return new SQLConverter(this, table);
    }

    @Override
    public String getName() {
        return "SQLSERVER";
    }

    @Override
    public char getQuoteToUse() {
        return '"';
    }

    @Override
    public boolean isLimitInSelectClause() {
        return true;
    }

    @Override
    public void addLimitInSelectClause(int limit) {
        // The trailing space keeps TOP 10 apart from the column list that follows it.
        addExpression("TOP " + limit + " ");
    }

    @Override
    public void addSamplingCondition(long limit) {
        // NEWID gives a new value for each row, so ABS(CHECKSUM(...)) % 100 runs from 0 to 99; a
        // limit of 10 keeps values 0 to 9, about a tenth of the rows.
        addExpression("ABS(CHECKSUM(NEWID())) % 100 < " + limit);
    }
}
