/*
 * Writes Oracle SQL: limits and sampling conditions are added to the dialect itself through
 * addExpression, and dates coarser than a second are cut with TRUNC and a format from the
 * converter.
 */
package io.lornelix.jdbc.external.oracle;

import io.lornelix.Field;
import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;

/**
 * Oracle: identifiers between double quotes of at most 30 characters, FETCH FIRST for limits.
 */
public class OracleDialect extends Dialect {

  @Override
  public Dialect newInstance() {
    return new OracleDialect();
  }

  @Override
  public AbstractConverter getConverter(ExternalTable table) {
    return new OracleConverter(this, table);
  }

  @Override
  public String getName() {
    return "ORACLE";
  }

  @Override
  public char getQuoteToUse() {
    return '"';
  }

  @Override
  public int aliasMaxLength() {
    return 30;
  }

  @Override
  public Dialect addLimit(int limit) {
    // Integer.MAX_VALUE means no limit, so nothing is added; a limit of 10 adds " FETCH FIRST 10
    // ROWS ONLY". The dialect is returned so calls can be chained.
    if (Integer.MAX_VALUE != limit) {
      addExpression(" FETCH FIRST " + limit + " ROWS ONLY");
    }
    return this;
  }

  /**
   * Oracle truncates dates with TRUNC(value, 'format').
   */
  @Override
  protected void doTruncTimeStamp(AbstractConverter converter, String fieldTimestampPrecision, StringBuilder sb,
      String evalFieldName) {
    // Second or millisecond precision leaves the value untouched; any coarser precision writes
    // TRUNC(field, 'format') with the format that converter.formatDate gives for it.
    if (Field.TimeStampPrecision.isSecondOrMS(fieldTimestampPrecision)) {
      sb.append(evalFieldName);
    } else {
      sb.append("TRUNC(").append(evalFieldName).append(", '").append(converter.formatDate(fieldTimestampPrecision)).append("')");
    }
  }

  @Override
  public void addSamplingCondition(long limit) {
    // DBMS_RANDOM.VALUE lies in [0, 1), so a limit of 10 keeps rows whose value times 100 is at
    // most 10, about a tenth of them.
    addExpression("DBMS_RANDOM.VALUE * 100 <= " + limit);
  }
}
