package io.lornelix;

import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.server.Cluster;
import io.lornelix.server.PartitionManager;

import java.nio.file.Path;
import java.util.StringJoiner;

/**
 * The storage of a node in a test folder: its warehouse, the node as primary node 0, and tables made
 * by the storage classes as CREATE TABLE makes them.
 */
public final class TestWarehouse {

    private TestWarehouse() {
    }

    /** The warehouse in folder; this node is the primary node 0 with nbParts partitions. */
    public static void init(Path folder, int nbParts) {
        ConfBaseOptions.WAREHOUSE.setOverride(folder.toString());
        WarehouseConfiguration.getInstance().init();
        Cluster.getInstance().getHost().setHostIdentifier(0);
        Cluster.getInstance().getHost().setPrimaryMaster(true);
        PartitionManager.resetNbPartsByNode(nbParts);
    }

    /** The table name of schema default with these columns, and its index name0 with these aggregates. */
    public static Table createTable(String name, String[] aggregates, Field... fields) throws Exception {
        VTable vt = new VTable(name, Schemas.create("default"));
        vt.fields = fields;
        StringJoiner columns = new StringJoiner(", ");
        for (Field field : fields) {
            vt.addField(field);
            columns.add(field.getName() + " " + field.getType());
        }
        Field[] indexFields = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            indexFields[i] = fields[i].clone();
        }
        Table table = vt.addTableAndInit(name + "0", indexFields, aggregates, null, true, null);
        vt.create("test", "CREATE TABLE " + name + " (" + columns + ")");
        return table;
    }
}
