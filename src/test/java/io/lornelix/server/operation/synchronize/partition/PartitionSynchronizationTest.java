/*
 * Checks that buildSourceQuery writes each partition key of an external table as a placeholder in
 * the WHERE clause, and records each value and its JDBC type in the LoadParameters. The
 * quote-laden city value therefore stays out of the SQL text.
 */
package io.lornelix.server.operation.synchronize.partition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.VTable;
import io.lornelix.file.PartFile;
import io.lornelix.jdbc.ExternalTables;
import io.lornelix.tree.LoadParameters;

import java.nio.file.Path;
import java.sql.Types;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PartitionSynchronizationTest {

    @Test
    void partitionValuesAreParametersOfTheSourceQueryWithTheTypesOfTheirColumns(@TempDir Path tmp) throws Exception {
        // The expected query below shows this table selecting city and amount from ORDERS.
        VTable orders = ExternalTables.orders(tmp, "jdbc:h2:mem:orders", "ORDERS");
        LoadParameters parameters = new LoadParameters();
        String query = PartitionSynchronization.buildSourceQuery(orders,
                List.of(new PartFile.KeyValue("city", "it's' OR '1'='1"), new PartFile.KeyValue("amount", " 42")), parameters);
        assertEquals("SELECT city, amount FROM ORDERS WHERE city = ? AND amount = ?", query);
        // The city value is kept as written because it is bound, not inlined, while the amount "
        // 42" is stored trimmed as "42".
        assertEquals(List.of("it's' OR '1'='1", "42"), parameters.getJdbcParameters());
        // The types follow the columns: VARCHAR for city, BIGINT for amount.
        assertEquals(List.of(Types.VARCHAR, Types.BIGINT), parameters.getJdbcParameterTypes());

        // a value that its column can't hold matches nothing; each partition's query has its own parameters
        query = PartitionSynchronization.buildSourceQuery(orders, List.of(new PartFile.KeyValue("amount", "x")), parameters);
        assertEquals("SELECT city, amount FROM ORDERS WHERE amount = NULL", query);
        // The same LoadParameters object is reused, and its lists hold nothing from the previous
        // call and nothing for the rejected value.
        assertTrue(parameters.getJdbcParameters().isEmpty() && parameters.getJdbcParameterTypes().isEmpty());
    }
}
