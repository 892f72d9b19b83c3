/*
 * Sets the writing rules for Denodo: newInstance returns a separate DenodoDialect, getConverter
 * binds a DenodoConverter to the external table being queried, the name is DENODO, and identifiers
 * are quoted with the double quote character.
 */
package io.lornelix.jdbc.external.denodo;

import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;

/**
 * Denodo VQL: identifiers between double quotes.
 */
public class DenodoDialect extends Dialect {

    @Override
    public Dialect newInstance() {
        return new DenodoDialect();
    }

    @Override
    public AbstractConverter getConverter(ExternalTable table) {
        return new DenodoConverter(this, table);
    }

    @Override
    public String getName() {
        return "DENODO";
    }

    @Override
    public char getQuoteToUse() {
        return '"';
    }
}
