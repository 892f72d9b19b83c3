/*
 * Writes for Redshift through a RedshiftConverter, with double-quoted identifiers, native booleans
 * and a random sampling condition; newInstance gives a separate dialect each time.
 */
package io.lornelix.jdbc.external.redshift;

import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;

/**
 * Redshift: identifiers between double quotes.
 */
public class RedshiftDialect extends Dialect {

    @Override
    public Dialect newInstance() {
        return new RedshiftDialect();
    }

    @Override
    public AbstractConverter getConverter(ExternalTable table) {
        return new RedshiftConverter(this, table);
    }

    @Override
    public String getName() {
        return "REDSHIFT";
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
    public void addSamplingCondition(long limit) {
        // RANDOM() returns a value in [0, 1), so a limit of 25 keeps rows whose value times 100 is
        // at most 25, about a quarter of them.
        addExpression("RANDOM() * 100 <= " + limit);
    }
}
