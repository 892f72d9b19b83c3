/*
 * Builds BigQuery connections with its own dialect and turns on database support, so the database
 * given to the URL builder is the project.
 */
package io.lornelix.jdbc.external.bigquery;

import io.lornelix.jdbc.JDBCDelegation;

import java.util.Map;

/**
 * BigQuery: the database of a URL is the project.
 */
public class BigQueryDelegation extends JDBCDelegation {

  public BigQueryDelegation() {
    super(new BigQueryDialect());
  }

  @Override
  public boolean hasDatabaseSupport() {
    return true;
  }

  @Override
  public String generateJDBCUrl(String url, String externalSource, String database, Map<String, String> parameters) {
    return "jdbc:bigquery://" + url + ";ProjectId=" + database + parameters(";", ";", parameters);
  }
}
