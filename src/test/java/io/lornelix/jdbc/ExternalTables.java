/*
 * Defines in this JVM's warehouse an external table ext.orders bound to a given JDBC URL and
 * remote table, and parses statements in delegation mode, so tests can run a Delegate or a
 * converter without a node.
 */
package io.lornelix.jdbc;

import io.lornelix.Field;
import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SQL;

import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/** An external table ext.orders (city STRING, amount BIGINT) and statements parsed for delegation. */
public final class ExternalTables {
    private ExternalTables() {
    }

    /**
     * Sets the warehouse and returns ext.orders with city STRING and amount BIGINT at column ids 0
     * and 1.
     */
    public static VTable orders(Path warehouse, String jdbcUrl, String jdbcTable) throws Exception {
        ConfBaseOptions.WAREHOUSE.setOverride(warehouse.toString());
        WarehouseConfiguration.getInstance().init();
        Schema ext = Schemas.create("ext");
        // An ext.orders from an earlier call is removed first, as tests redefine it with another
        // URL or remote table.
        VTable old = Schemas.getVTable("ext", "orders");
        if (old != null) {
            ext.remove(old);
        }
        VTable vt = new VTable("orders", ext);
        vt.setFlag(VTable.Flag.EXTERNAL, true);
        vt.setJdbcUri(jdbcUrl);
        vt.setJdbcTableName(jdbcTable);
        List<Field> fields = new ArrayList<>();
        fields.add(field(vt, "city", Field.Type.STRING, Types.VARCHAR, 0));
        fields.add(field(vt, "amount", Field.Type.BIGINT, Types.BIGINT, 1));
        vt.initializeExternal(fields);
        vt.addToSchema();
        return vt;
    }

    private static Field field(VTable vt, String name, Field.Type type, int jdbcType, int id) {
        Field f = new Field().init(name, type, false, false);
        f.setTable(vt);
        // Upper-case names match the CITY and AMOUNT columns that the tests create remotely.
        f.setExternalName(name.toUpperCase());
        f.setJdbcColumnType(jdbcType);
        f.setColumnId(id);
        return f;
    }

    /** The statement as Request parses it for a delegation. */
    public static SQL parse(String statement) {
        Parser parser = new Parser(statement, null, true, "admin", true, "session");
        parser.setDelegationMode();
        return SQL.parse(parser, false);
    }
}
