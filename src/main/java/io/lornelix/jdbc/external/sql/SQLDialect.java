/*
 * Standard SQL under a name chosen by the caller, such as H2 or POSTGRESQL; it writes through
 * SQLConverter, quotes identifiers with double quotes, supports booleans and samples with
 * RANDOM().
 */
package io.lornelix.jdbc.external.sql;

import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;

/**
 * Standard SQL: identifiers between double quotes, LIMIT, the standard converter.
 */
public class SQLDialect extends Dialect {

  /**
   * Returned by getName and handed on to every copy that newInstance makes.
   */
  private final String name;

  public SQLDialect(final String name) {
    this.name = name;
  }

  @Override
  public Dialect newInstance() {
    return new SQLDialect(name);
  }

  @Override
  public AbstractConverter getConverter(final ExternalTable table) {
    return new SQLConverter(this, table);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public char getQuoteToUse() {
    return '"';
  }

  @Override
  public boolean supportBoolean() {
    return true;
  }

  @Override
  public void addSamplingCondition(final long limit) {
    // With RANDOM() in [0, 1), a limit of 10 keeps rows whose value times 100 is at most 10, about
    // a tenth of them.
    addExpression("RANDOM() * 100 <= " + limit);
  }
}
