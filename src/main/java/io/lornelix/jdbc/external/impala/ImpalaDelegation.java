/*
 * Reuses the Hive dialect under the IMPALA tag and builds an Impala driver URL.
 */
package io.lornelix.jdbc.external.impala;

import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.jdbc.external.hive.HiveDialect;

import java.util.Map;

/**
 * Impala, which speaks Hive SQL.
 */
public class ImpalaDelegation extends JDBCDelegation {

    public ImpalaDelegation() {
        // Only the tag passed here sets this dialect apart from the Hive one.
        super(new HiveDialect("IMPALA"));
    }

    @Override
    public String generateJDBCUrl(String url, String externalSource, String database, Map<String, String> parameters) {
        return "jdbc:impala://" + url + "/" + database + parameters(";", ";", parameters);
    }
}
