/*
 * Sets the writing rules for BigQuery: newInstance returns a separate BigQueryDialect each time,
 * getConverter binds a BigQueryConverter to the external table being queried, the name is
 * BIGQUERY, and booleans are written natively.
 */
package io.lornelix.jdbc.external.bigquery;

import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;

/**
 * BigQuery standard SQL: project.dataset.table, identifiers between back quotes.
 */
public class BigQueryDialect extends Dialect {

  @Override
  public Dialect newInstance() {
    return new BigQueryDialect();
  }

  @Override
  public AbstractConverter getConverter(ExternalTable table) {
    return new BigQueryConverter(this, table);
  }

  @Override
  public String getName() {
    return "BIGQUERY";
  }

  @Override
  public boolean supportBoolean() {
    return true;
  }
}
