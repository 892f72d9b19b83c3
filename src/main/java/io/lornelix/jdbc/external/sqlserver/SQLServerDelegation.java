/*
 * Builds SQL Server connections with its own dialect, turns on database support, and names the
 * database in the URL.
 */
package io.lornelix.jdbc.external.sqlserver;

import io.lornelix.jdbc.JDBCDelegation;

import java.util.Map;

/**
 * SQL Server.
 */
public class SQLServerDelegation extends JDBCDelegation {

    public SQLServerDelegation() {
        super(new SQLServerDialect());
    }

    @Override
    public boolean hasDatabaseSupport() {
        return true;
    }

    @Override
    public String generateJDBCUrl(String url, String externalSource, String database, Map<String, String> parameters) {
        return "jdbc:sqlserver://" + url + ";databaseName=" + database + parameters(";", ";", parameters);
    }
}
