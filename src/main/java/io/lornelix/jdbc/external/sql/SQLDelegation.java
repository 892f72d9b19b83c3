package io.lornelix.jdbc.external.sql;

import io.lornelix.jdbc.Drivers;
import io.lornelix.jdbc.JDBCDelegation;

/**
 * A database of supported_dbs.json that has no delegation of its own, spoken to in standard SQL.
 */
public class SQLDelegation extends JDBCDelegation {

    public SQLDelegation(Drivers driver) {
        super(new SQLDialect(driver == Drivers.OTHER ? "SQL" : driver.name()));
    }
}
