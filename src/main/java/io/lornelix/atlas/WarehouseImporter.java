/*
 * Pushes the local warehouse into Atlas: each schema from the Schemas registry is announced
 * through the connector, followed by each of its tables and views, each with importer-tagged
 * properties carrying its source and creation time. The same object also serves as the
 * AtlasWarehouse whose existence checks answer from that registry.
 */
package io.lornelix.atlas;

import io.lornelix.AbstractTable;
import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WarehouseImporter implements AtlasWarehouse {

	private final static Logger LOGGER = LogManager.getLogger(WarehouseImporter.class);

	private final AtlasConnector connector;

	public WarehouseImporter(AtlasConnector connector) {
		this.connector = connector;
	}

	public void importWarehouse(boolean deleteNonExisting) {
		if (deleteNonExisting) {
			// Runs before any import and hands over this object, so its existSchema and existTable
			// answer from the local registry.
			connector.deleteNonExisting(this);
		}
		List<Schema> all = Schemas.getAll();
		LOGGER.info(String.format("Importing warehouse in Atlas (%d schemas)", all.size()));
		all.forEach(this::importSchema);
	}

	private void importSchema(Schema schema) {
		LOGGER.info(String.format("Importing schema %s in Atlas ...", schema.getName()));
		// The schema's creation time is the earliest creation time among its VTables, e.g. 1000
		// for tables created at 1000 and 2500, or 0 when it has none.
		long creationTimestamp = schema
				.getAllVTables()
				.stream()
				.mapToLong(AbstractTable::getCreationTimeStamp)
				.min()
				.orElse(0);
		AtlasProperties props = new AtlasProperties("importer", schema.getSource(), creationTimestamp);
		connector.notifySchemaCreation(schema, props);
		// the tables and the views
		schema.getAll().forEach(this::importTable);
	}

	private void importTable(VTable vTable) {
		AtlasProperties props = new AtlasProperties("importer", vTable.getSource(), vTable.getCreationTimeStamp());
		connector.notifyTableCreation(vTable, props);
	}

	@Override
	public boolean existSchema(String schemaName) {
		return Schemas.get(schemaName) != null;
	}

	@Override
	public boolean existTable(String schemaName, String tableName) {
		return Schemas.existVTable(new Schemas.SchemaTable(schemaName, tableName));
	}

}
