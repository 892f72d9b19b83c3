package io.lornelix.joins;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.ValueConverter;

import java.io.IOException;

/**
 * Inserts a row into an index, once its joins are computed.
 */
@FunctionalInterface
public interface InsertRowFunction {

    void doInsert(VTable vtable, Table table, Object[] row, Object[] aggregates, Object[] countDistinct, int requestId,
        ValueConverter valueConverter) throws IOException;
}
