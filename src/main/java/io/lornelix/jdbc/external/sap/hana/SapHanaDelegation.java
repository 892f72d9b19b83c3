/*
 * Speaks standard SQL under the SAP_HANA tag and builds a HANA URL that names the database as a
 * query parameter.
 */
package io.lornelix.jdbc.external.sap.hana;

import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.jdbc.external.sql.SQLDialect;

import java.util.Map;

/**
 * SAP HANA, in standard SQL.
 */
public class SapHanaDelegation extends JDBCDelegation {

    public SapHanaDelegation() {
        super(new SQLDialect("SAP_HANA"));
    }

    @Override
    public String generateJDBCUrl(String url, String externalSource, String database, Map<String, String> parameters) {
        // The parameters are joined with & because they follow the query string that starts with
        // ?databaseName=.
        return "jdbc:sap://" + url + "/?databaseName=" + database + parameters("&", "&", parameters);
    }
}
