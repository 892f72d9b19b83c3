package io.lornelix.atlas;

/**
 * The warehouse as Atlas sees it: what exists, so that stale Atlas entities can be removed.
 */
public interface AtlasWarehouse {

	boolean existSchema(String schemaName);

	boolean existTable(String schemaName, String tableName);
}
