/*
 * Sends PostgreSQL the standard SQL dialect under the name POSTGRESQL, keeping the base
 * delegation's URL building.
 */
package io.lornelix.jdbc.external.postgresql;

import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.jdbc.external.sql.SQLDialect;

/**
 * PostgreSQL, in standard SQL.
 */
public class PostgresDelegation extends JDBCDelegation {

    public PostgresDelegation() {
        super(new SQLDialect("POSTGRESQL"));
    }
}
