/*
 * Registers a sales table in the default schema: id and city are STRING, price is DOUBLE. Each
 * test feeds statements through Parser and checks the SQL object that results: its operation,
 * modifier, target table and statement-specific details. Parse problems are reported through
 * getError on that object rather than thrown, so ok asserts there is no error and fails asserts
 * the error contains a fragment. Because the table stays in the shared default schema, every test
 * resolves sales and treats other names as unknown.
 */
package io.lornelix.tree.parsers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.Field;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.export.storage.ExportType;
import io.lornelix.server.load.LoadContext;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SQL;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What each kind of statement parses into, as the master reads it.
 */
class StatementParsersTest {

    @BeforeAll
    static void table() {
        // price is DOUBLE and the other two fields are STRING.
        VTable vt = new VTable("sales", Schemas.getDefault());
        for (String name : new String[] {"id", "city", "price"}) {
            vt.addField(new Field().init(name, "price".equals(name) ? Field.Type.DOUBLE : Field.Type.STRING, true, false));
        }
        // The field order is set by hand as id, city, price, which is the order the INSERT test
        // expects in each stored row.
        vt.fields = new Field[] {vt.getField("id"), vt.getField("city"), vt.getField("price")};
        // Adding the table to the default schema lets statements find sales by name.
        Schemas.getDefault().add(vt);
    }

    private static SQL parse(String statement) {
        Parser parser = new Parser(statement, null, true, "admin", true, null);
        parser.parse();
        return parser.getSql();
    }

    private static SQL ok(String statement) {
        SQL sql = parse(statement);
        // The statement text is the failure message, so a broken case names itself.
        assertNull(sql.getError(), statement);
        return sql;
    }

    private static void fails(String statement, String message) {
        SQL sql = parse(statement);
        assertNotNull(sql.getError(), statement);
        // The assertion message is the whole error text, shown when the expected fragment is
        // missing.
        assertTrue(sql.getError().contains(message), sql.getError());
    }

    @Test
    void commitWaitUnloadCheckAndTopology() {
        // Backquoted schema and table names resolve to the registered sales table, and FORCE comes
        // back as the modifier.
        SQL sql = ok("COMMIT FORCE `default`.`sales`");
        assertEquals(SQL.Operation.COMMIT, sql.operation);
        assertEquals(SQL.OperationModifier.FORCE, sql.getModifier());
        assertEquals("sales", sql.getVTable().getName());
        // A bare COMMIT yields an error instead of a commit.
        fails("COMMIT", "needs a table");

        sql = ok("waitinit 250");
        assertEquals(SQL.Operation.WAIT_INIT, sql.operation);
        // The number after waitinit goes to pause; the error text below shows the unit is
        // milliseconds.
        assertEquals(250, sql.pause);
        assertEquals(SQL.Operation.PAUSE, ok("pause 10").operation);
        fails("pause soon", "milliseconds");
        // isWaitInit looks past a leading SQL line comment and whitespace.
        assertTrue(ParseWait.isWaitInit("-- comment\n waitinit"));

        // UNLOAD without a table leaves getVTable null.
        assertNull(ok("UNLOAD").getVTable());
        assertEquals("sales", ok("UNLOAD TABLE sales").getVTable().getName());
        assertEquals(SQL.Operation.TABLE_INTEGRITY_CHECK, ok("CHECK TABLE sales").operation);
        assertEquals(SQL.Operation.APPLY_TOPOLOGY, ok("APPLY TOPOLOGY").operation);
        // An unknown table after UNLOAD is an error.
        fails("UNLOAD nosuch", "Unknown table");
    }

    @Test
    void drop() {
        SQL sql = ok("DROP TABLE sales");
        assertEquals(SQL.Operation.DROP, sql.operation);
        assertEquals("sales", sql.getVTable().getName());
        // IF EXISTS on an unknown table parses to NONE instead of an error.
        assertEquals(SQL.Operation.NONE, ok("DROP TABLE IF EXISTS nosuch").operation);
        fails("DROP TABLE nosuch", "Unknown table");
        // DROP VIEW on a table is rejected.
        fails("DROP VIEW sales", "is not a view");
        sql = ok("DROP USER 'bob'");
        assertEquals(SQL.Operation.DROP_USER, sql.operation);
        // The quoted user name is read without its quotes.
        assertEquals("bob", sql.getCreateUser().getName());
        // The schema name is read without its backquotes.
        assertEquals("default", ok("DROP SCHEMA `default`").getSchema());
    }

    @Test
    void grant() {
        // Column lists, several privileges and several grantees in one GRANT parse into a single
        // ALTER_DDL on sales.
        SQL sql = ok("GRANT SELECT (city, price), INSERT ON TABLE sales TO USER bob, ROLE analysts");
        assertEquals(SQL.Operation.ALTER_DDL, sql.operation);
        assertEquals("sales", sql.getVTable().getName());
        assertEquals(SQL.Operation.ALTER_DDL, ok("REVOKE ROLE admin FROM USER bob").operation);
        // An unknown privilege name is rejected.
        fails("GRANT FLY ON sales TO bob", "Unknown privilege");
        // A GRANT with no TO clause is rejected.
        fails("GRANT SELECT ON sales", "TO expected");
    }

    @Test
    void exportImportAndSynchronize() {
        SQL sql = ok("EXPORT sales TO '/tmp/out' FORMAT parquet");
        assertEquals(SQL.Operation.EXPORT, sql.operation);
        // The export holds the very table object registered in the schema.
        assertEquals(Collections.singletonList(Schemas.getDefault().get("sales")), sql.getExport().getVTables());
        assertEquals("/tmp/out", sql.getExport().getPath());
        assertEquals(ExportType.PARQUET, sql.getExport().getType());
        // Without TO the statement fails with a syntax error.
        fails("EXPORT sales '/tmp/out'", "Syntax");

        sql = ok("IMPORT INTO sales FROM '/tmp/out' SEPARATOR ';'");
        assertEquals(SQL.Operation.IMPORT, sql.operation);
        // With no FORMAT, IMPORT uses CSV and keeps the given separator.
        assertEquals(LoadContext.Format.CSV, sql.getImport().getType());
        assertEquals(";", sql.getImport().getSeparator());
        // An unknown format name is rejected.
        fails("IMPORT INTO sales FROM '/x' FORMAT foo", "Unknown format");

        // Spaces around = and an unquoted value are accepted, so both pairs count: 2.
        sql = ok("SYNCHRONIZE sales PARTITION (city='Paris', id = 3)");
        assertEquals(SQL.Operation.SYNCHRONIZE, sql.operation);
        assertEquals(2, sql.getSynchro().getDataPartition().size());
        // ALL instead of a partition list sets isAll.
        assertTrue(ok("SYNCHRONIZE sales ALL").getSynchro().isAll());
        // A key with no value is rejected, and the error shows the key='value' form.
        fails("SYNCHRONIZE sales PARTITION (city)", "key='value'");
    }

    @Test
    void insert() {
        // A doubled quote inside a literal becomes one quote, NULL is kept as the text NULL, and
        // every value is stored as a string, 2.5 and 3 included.
        SQL sql = ok("INSERT INTO sales VALUES ('1', 'it''s', 2.5), ('2', NULL, 3)");
        assertEquals(SQL.Operation.LOAD, sql.operation);
        assertEquals(LoadContext.Format.MEMORY, sql.getLoadParameters().getDataFormat());
        assertArrayEquals(new String[] {"1", "it's", "2.5"}, sql.getLoadParameters().getData().get(0));
        assertArrayEquals(new String[] {"2", "NULL", "3"}, sql.getLoadParameters().getData().get(1));

        sql = ok("INSERT INTO sales (price, id) VALUES (4, 'x')");
        // With a column list, values are placed by column: id gets x, price gets 4, and the
        // missing city becomes NULL.
        assertArrayEquals(new String[] {"x", "NULL", "4"}, sql.getLoadParameters().getData().get(0));

        sql = ok("INSERT INTO TABLE sales SELECT id, city, price FROM other");
        assertEquals(LoadContext.Format.SELECT, sql.getLoadParameters().getDataFormat());
        // For INSERT ... SELECT, the SELECT text is kept as the data sample.
        assertEquals("SELECT id, city, price FROM other", sql.getLoadParameters().getDataSample());
        // Two values for three columns fail with a count message.
        fails("INSERT INTO sales VALUES (1, 2)", "3 expected");
    }

    @Test
    void createTableWithIndexesAndPartitions() {
        // The comma inside the quoted comment must not split the column list.
        SQL sql = ok("CREATE TABLE shop (city STRING, price DECIMAL(10,2) COMMENT 'unit price, tax included', "
                + "INDEX by_city (city, SUM(price)), PARTITIONED BY (city))");
        assertEquals(SQL.Operation.CREATE, sql.operation);
        VTable vt = sql.getVTable();
        // DECIMAL(10,2) is stored as DOUBLE.
        assertEquals(Field.Type.DOUBLE, vt.getField("price").getType());
        assertEquals("unit price, tax included", vt.getField("price").getComment());
        assertNotNull(vt.getTable("by_city"));
        // The INDEX clause creates a table named by_city in the VTable, holding the SUM(price)
        // aggregate.
        assertTrue(vt.getTable("by_city").hasAggregate("SUM(price)"));
        // Spaces inside DECIMAL's parentheses are accepted, and the scale 2 is kept.
        assertEquals(2, ok("CREATE TABLE shop3 (price DECIMAL(10, 2))").getVTable().getField("price").scale);
        // PARTITIONED BY must name a declared column.
        fails("CREATE TABLE shop2 (city STRING, PARTITIONED BY (town))", "does not exist");
    }

    @Test
    void show() {
        SQL sql = ok("SHOW TABLES IN ALL LIKE 'sa%'");
        // IN ALL becomes the schema pattern %, and the LIKE pattern is kept as given.
        assertEquals("%", sql.getSchema());
        assertEquals("sa%", sql.getShowOpLike());
        // SHOW TABLES returns two result columns.
        assertEquals(2, sql.getResultSchema().length);
        sql = ok("SHOW CONFIG LIKE 'query.%'");
        assertEquals(SQL.Operation.SHOW_CONFIG, sql.operation);
        assertEquals("query.%", sql.getShowOpLike());
        // SHOW INDEXES IN resolves the table by name.
        assertEquals("sales", ok("SHOW INDEXES IN sales").getVTable().getName());
        // SHOW GRANT returns four result columns.
        assertEquals(4, ok("SHOW GRANT ON TABLE sales").getResultSchema().length);
        // A bare word after SHOW CONFIG is rejected as unexpected.
        fails("SHOW CONFIG x", "Unexpected x");
    }
}
