/*
 * Builds Snowflake connections with its own dialect, turns on database support, lists tables with
 * SHOW statements, and puts the database in the URL as db.
 */
package io.lornelix.jdbc.external.snowflake;

import io.lornelix.jdbc.JDBCDelegation;

import java.util.Map;

/**
 * Snowflake: database.schema.table, tables listed with SHOW TABLES and SHOW VIEWS.
 */
public class SnowflakeDelegation extends JDBCDelegation {

    public SnowflakeDelegation() {
        super(new SnowflakeDialect());
    }

    @Override
    public boolean hasDatabaseSupport() {
        return true;
    }

    @Override
    protected boolean useShowStatements() {
        return true;
    }

    @Override
    public String generateJDBCUrl(String url, String externalSource, String database, Map<String, String> parameters) {
        return "jdbc:snowflake://" + url + "/?db=" + database + parameters("&", "&", parameters);
    }
}
