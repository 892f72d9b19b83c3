/*
 * Hive rules under a name chosen by the caller, so the same dialect serves HIVE and IMPALA;
 * newInstance carries that name into the copy, expressions are written by a HiveConverter, and
 * booleans are supported.
 */
package io.lornelix.jdbc.external.hive;

import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;

/**
 * Hive SQL (also spoken by Impala): identifiers between back quotes.
 */
public class HiveDialect extends Dialect {

    /**
     * Returned by getName and handed on to every copy that newInstance makes.
     */
    private final String name;

    public HiveDialect(String name) {
        this.name = name;
    }

    @Override
    public Dialect newInstance() {
        return new HiveDialect(name);
    }

    @Override
    public AbstractConverter getConverter(ExternalTable table) {
        return new HiveConverter(this, table);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean supportBoolean() {
        return true;
    }
}
