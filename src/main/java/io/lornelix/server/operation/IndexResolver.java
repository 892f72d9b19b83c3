package io.lornelix.server.operation;

import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the index a streamed insert record names by its id, using the id-to-name map that opened
 * the stream. Found indexes are kept, since every record of a stream asks again.
 */
public class IndexResolver {

    private final String schemaName;
    private final String tableName;
    private final Map<Integer, String> indexNames;
    private final Map<Integer, Table> indexes = new HashMap<>();

    public IndexResolver(String schemaName, String tableName, Map<Integer, String> indexNames) {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.indexNames = indexNames;
    }

    public Table resolveIndex(int indexId) throws IOException {
        Table table = indexes.get(indexId);
        if (table != null) {
            return table;
        }
        String indexName = indexNames.get(indexId);
        if (indexName == null) {
            throw new IOException(String.format("Unknown index id %d for table `%s`.`%s`", indexId, schemaName, tableName));
        }
        VTable vTable = Schemas.getVTable(schemaName, tableName);
        if (vTable == null) {
            throw new IOException(String.format("Table `%s`.`%s` not found", schemaName, tableName));
        }
        table = vTable.getTable(indexName);
        if (table == null) {
            throw new IOException(String.format("Index %s not found in table `%s`.`%s`", indexName, schemaName, tableName));
        }
        indexes.put(indexId, table);
        return table;
    }
}
