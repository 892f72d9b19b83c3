/*
 * Connects to Oracle with the Oracle dialect through the thin driver's //host/database form, e.g.
 * "h:1521" and "orcl" give "jdbc:oracle:thin:@//h:1521/orcl", with parameters joined by "?" and
 * "&".
 */
package io.lornelix.jdbc.external.oracle;

import io.lornelix.jdbc.JDBCDelegation;

import java.util.Map;

/**
 * Oracle, through the thin driver.
 */
public class OracleDelegation extends JDBCDelegation {

  public OracleDelegation() {
    super(new OracleDialect());
  }

  @Override
  public String generateJDBCUrl(String url, String externalSource, String database, Map<String, String> parameters) {
    return "jdbc:oracle:thin:@//" + url + "/" + database + parameters("?", "&", parameters);
  }
}
