package io.lornelix.server.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.lornelix.Field;
import io.lornelix.Index;
import io.lornelix.Table;
import io.lornelix.TestWarehouse;
import io.lornelix.VTable;
import io.lornelix.collection.ArrayByte;
import io.lornelix.column.Bucket;
import io.lornelix.server.spill.LineEntry;
import io.lornelix.tree.Line;
import io.lornelix.tree.Results;
import io.lornelix.tree.SQL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A grouped select on a node and its merge on the master: the parser picks the index, the groups
 * are aggregated from the index keys or from the bucket lines, sent (save), read back (load) and
 * merged with the part of another node.
 */
class GroupedSelectTest {

    @BeforeAll
    static void table(@TempDir Path tmp) throws Exception {
        TestWarehouse.init(tmp, 1);
        Table t = TestWarehouse.createTable("grouped", new String[] {"count(*)", "sum(amount)"},
                new Field().init("city", Field.Type.STRING, true, false), new Field().init("amount", Field.Type.BIGINT, false, true));
        VTable vt = t.getVTable();
        t.insertRow(0, new Object[] {"paris"}, new Object[] {10L});
        t.insertRow(0, new Object[] {"lyon"}, new Object[] {5L});
        t.insertRow(1, new Object[] {"paris"}, new Object[] {7L});
        t.insertRow(1, new Object[] {"lyon"}, new Object[] {null});
        vt.commit();
    }

    /** The rows of the select: a node's groups, merged with a copy of themselves (a second node). */
    private static Map<String, String> select(String statement) throws Exception {
        SQL sql = SQL.create(statement, null, false, "admin", true);
        assertNull(sql.getError());
        GroupByResult groups = new GroupByResult(sql, true);
        for (Index index : sql.table.getIndexes()) {
            Line line = new Line(sql, index);
            ArrayByte key = new ArrayByte().init(index.getRowSize());
            if (!sql.needStore) {
                for (int i = 0; i < index.getCount(); i++) {
                    line.pkey = index.getIndexKeyPosition(i);
                    groups.calc(line, key, i, i + 1);
                }
                continue;
            }
            for (Bucket bucket : index.vbuckets) {
                bucket.readLinesFastC(index, line, sql, null, (rowId, l) -> {
                    l.pkey = index.getIndexKeyPosition(index.getRowIdentifier(rowId));
                    if (sql.testWhere(l, sql.getWhere().getDimensions()) && sql.testWhere(l, sql.getWhere().getColumns())) {
                        groups.calcAll(l, key);
                    }
                    return true;
                }, null);
            }
        }
        Map<String, String> rows = new TreeMap<>();
        for (LineEntry e : groups.lines()) {
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            e.getValue().save(new DataOutputStream(sent));
            Results merged = sql.results.copy().load(new DataInputStream(new ByteArrayInputStream(sent.toByteArray())));
            merged.addResults(e.getValue());
            Line line = new Line(sql);
            line.results = merged;
            StringBuilder sb = new StringBuilder();
            for (int n = 0; n < sql.select.length; n++) {
                if (!sql.selectDim[n]) {
                    sb.append(sb.length() > 0 ? " " : "").append(sql.select[n].getType() == SQL.Type.DOUBLE
                            ? String.valueOf(sql.select[n].evalDouble(line)) : String.valueOf(sql.select[n].evalLong(line)));
                }
            }
            rows.put(new String(e.getKey().get, 0, e.getKey().size - 1), sb.toString());
        }
        return rows;
    }

    @Test
    void aggregatesFromTheIndex() throws Exception {
        Map<String, String> rows = select("SELECT city, SUM(amount), COUNT(*) FROM grouped GROUP BY city");
        assertEquals("{lyon=10 4, paris=34 4}", rows.toString());
    }

    @Test
    void aggregatesFromTheLinesWithAFilterOnAMeasure() throws Exception {
        Map<String, String> rows = select("SELECT city, AVG(amount), MIN(amount), COUNT(amount), COUNT(DISTINCT amount) FROM grouped WHERE amount > 6 GROUP BY city");
        assertEquals("{paris=8.5 7 4 2}", rows.toString());
    }
}
