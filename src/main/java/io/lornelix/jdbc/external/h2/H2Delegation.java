package io.lornelix.jdbc.external.h2;

import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.jdbc.external.sql.SQLDialect;

import java.util.Map;

/**
 * H2, in standard SQL.
 */
public class H2Delegation extends JDBCDelegation {

    public H2Delegation() {
        super(new SQLDialect("H2"));
    }

    /**
     * jdbc:h2:host/database;key=value, where host is a server (tcp://host:port) or a directory.
     */
    @Override
    public String generateJDBCUrl(String url, String externalSource, String database, Map<String, String> parameters) {
        return "jdbc:h2:" + url + "/" + database + parameters(";", ";", parameters);
    }
}
