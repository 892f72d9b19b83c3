/*
 * Pairs a HiveDialect tagged HIVE with a HiveServer2 URL builder.
 */
package io.lornelix.jdbc.external.hive;

import io.lornelix.jdbc.JDBCDelegation;

import java.util.Map;

/**
 * An external Hive, through HiveServer2.
 */
public class HiveDelegation extends JDBCDelegation {

    public HiveDelegation() {
        super(new HiveDialect("HIVE"));
    }

    @Override
    public String generateJDBCUrl(String url, String externalSource, String database, Map<String, String> parameters) {
        return "jdbc:hive2://" + url + "/" + database + parameters(";", ";", parameters);
    }
}
