package io.lornelix.server.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.lornelix.Field;
import io.lornelix.Index;
import io.lornelix.Table;
import io.lornelix.TestWarehouse;
import io.lornelix.VTable;
import io.lornelix.column.Bucket;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The delete of an index on a node: keys matched by a dimension lose their rows, lines matched by a
 * measure leave their key with the aggregates of the other lines, and the change shows at the
 * commit (the lines then leave the buckets) or is undone by a rollback.
 */
class QueryDeleteTest {

    @Test
    void deletesKeysAndLinesAtTheCommitAndRollsBack(@TempDir Path tmp) throws Exception {
        TestWarehouse.init(tmp, 1);
        Table t = TestWarehouse.createTable("sales", new String[] {"count(*)", "sum(amount)"},
                new Field().init("city", Field.Type.STRING, true, false), new Field().init("amount", Field.Type.BIGINT, false, true));
        VTable vt = t.getVTable();
        t.insertRow(0, new Object[] {"paris"}, new Object[] {10L});
        t.insertRow(0, new Object[] {"paris"}, new Object[] {3L});
        t.insertRow(0, new Object[] {"lyon"}, new Object[] {5L});
        t.insertRow(0, new Object[] {"lyon"}, new Object[] {7L});
        t.insertRow(0, new Object[] {"nice"}, new Object[] {1L});
        vt.commit();
        // a line added since the commit is deleted too
        t.insertRow(0, new Object[] {"lyon"}, new Object[] {9L});

        delete("DELETE FROM sales WHERE amount > 6");
        // seen at the commit only
        assertEquals("{lyon=2 12 [5, 7], nice=1 1 [1], paris=2 13 [10, 3]}", rows(t).toString());
        // a second delete before the commit does not bring back the lines of the first
        delete("DELETE FROM sales WHERE amount < 4 AND city = 'paris'");
        vt.commit();
        assertEquals("{lyon=1 5 [5], nice=1 1 [1], paris=0 - []}", rows(t).toString());

        delete("DELETE FROM sales WHERE city = 'nice'");
        vt.rollback();
        assertEquals("{lyon=1 5 [5], nice=1 1 [1], paris=0 - []}", rows(t).toString());
        delete("DELETE FROM sales WHERE city = 'nice'");
        vt.commit();
        assertEquals("{lyon=1 5 [5], nice=0 - [], paris=0 - []}", rows(t).toString());
    }

    private static void delete(String statement) throws Exception {
        SQL sql = SQL.create(statement, null, false, "admin", true);
        assertNull(sql.getError());
        for (SQL delete : sql.getDeletes()) {
            QueryDelete query = new QueryDelete(delete, 1, 0, 0);
            for (Index index : delete.getTable().getIndexes()) {
                index.initRowIds();
                query.executeQueryIndex(delete.getTable(), index);
            }
        }
    }

    /** By key: committed count, sum (none without rows) and stored lines. */
    private static Map<String, String> rows(Table t) throws Exception {
        Map<String, String> rows = new TreeMap<>();
        for (Index index : t.getIndexes()) {
            index.initRowIds();
            Map<Integer, StringBuilder> lines = new TreeMap<>();
            for (Bucket bucket : index.vbuckets) {
                bucket.readLinesFastC(index, new Line(), null, null, (rowId, line) -> {
                    StringBuilder sb = lines.computeIfAbsent(rowId, r -> new StringBuilder());
                    sb.append(sb.length() > 0 ? ", " : "").append(line.values.getLong(0));
                    return true;
                }, null);
            }
            for (int irow = 0; irow < index.getCount(); irow++) {
                int pos = index.getRowPosition(irow);
                String key = index.getStr(0, index.getKeys(), index.getIndexKeyPosition(irow), index.getDimensionSize(0)).toString();
                long count = index.getCountAggregate(irow);
                rows.put(key, count + " " + (count > 0 ? index.getLongAggregate(1, irow) : "-") + " ["
                        + lines.getOrDefault(pos, new StringBuilder()) + "]");
            }
        }
        return rows;
    }
}
