package io.lornelix.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SELECT on a one-node cluster started as NodeServer.main starts it: refused by the licence at the
 * SQL front end; behind the check (Master.performRequest) grouping with nulls, grouping the bucket
 * lines of a column out of the index, joins, a sub-query grouping by a column it does not select, a
 * pre-join index, a view that groups and a SUM that the index holds grouped by another column, on
 * tables made by the program's own statements.
 */
class SelectTest {

    @Test
    void selectRunsBehindTheLicenceCheck(@TempDir Path tmp) throws Exception {
        try (ScriptedNode node = new ScriptedNode(tmp)) {
            String answer = node.start("CREATE TABLE t (a INT, b STRING, c DOUBLE)", "CREATE TABLE u (k INT, name STRING)",
                    "INSERT INTO t VALUES (1, 'x', 1.5), (2, 'y', 2.5), (2, NULL, 4.0), (3, 'z', NULL)",
                    "INSERT INTO u VALUES (1, 'one'), (2, 'two'), (2, 'deux'), (5, 'five')",
                    "CREATE DIMENSION TABLE d (k INT, label STRING)", "INSERT INTO d VALUES (1, 'L1'), (2, 'L2')",
                    "ALTER TABLE t ADD INDEX ij (a, d.label, SUM(c), JOIN d ON t.a = d.k)",
                    "CREATE VIEW g AS SELECT b, SUM(c) FROM t GROUP BY b",
                    "CREATE TABLE s (k STRING, g INT, q INT, INDEX(k, SUM(q)))", "INSERT INTO s VALUES ('x', 1, 2), ('y', 1, 3), ('x', 2, 4)",
                    "CREATE TABLE m (city STRING, amount INT, INDEX i(city, SUM(amount)))",
                    "INSERT INTO m VALUES ('paris', 10), ('lyon', 5), ('paris', 7), ('lyon', NULL)",
                    "!SELECT b, COUNT(*), COUNT(c), SUM(c) FROM t WHERE a >= 2 GROUP BY b",
                    "!SELECT city, AVG(amount), MIN(amount), COUNT(DISTINCT amount) FROM m WHERE amount > 6 GROUP BY city",
                    "!SELECT t.a, u.name FROM t JOIN u ON t.a = u.k WHERE u.name <> 'deux'",
                    "!SELECT t.a, u.name FROM t LEFT JOIN u ON t.a = u.k WHERE t.a = 3",
                    "!SELECT k FROM u WHERE k IN (SELECT MAX(a) FROM t GROUP BY b)",
                    "!SELECT d.label, SUM(t.c) FROM t JOIN d ON t.a = d.k GROUP BY d.label",
                    "!SELECT * FROM g", "!SELECT g, SUM(q) FROM s GROUP BY g", "!SELECT SUM(c) + 1 FROM t WHERE a > 100",
                    "!SELECT k, SUM(q) FROM s GROUP BY k HAVING SUM(q) < 5 ORDER BY k LIMIT 1",
                    "!SELECT x.a, v.name, w.k FROM (SELECT t.a FROM t JOIN s ON t.a = s.q) x, u v, s w WHERE x.a = v.k AND x.a = w.g");
            assertFalse(answer.contains("ERROR"), answer);
            List<String> rows = Arrays.stream(answer.split(">> ")).skip(13)
                    .map(block -> block.lines().skip(1).sorted().collect(Collectors.joining(";"))).collect(Collectors.toList());
            assertEquals(List.of(
                    // a NULL key is a group; COUNT and SUM skip a null measure
                    "-- end;null\t1\t1\t4.0;y\t1\t1\t2.5;z\t1\t0\tnull",
                    // the filter on a column out of the index reads the bucket lines
                    "-- end;paris\t8.5\t7\t2",
                    // each row of t joins each of its rows of u; the filter on u is tested on each pair
                    "-- end;1\tone;2\ttwo;2\ttwo",
                    "-- end;3\tnull",
                    // the sub-query groups by a column that it does not select
                    "-- end;1;2;2",
                    // from the pre-join index
                    "-- end;L1\t1.5;L2\t6.5",
                    // a view that groups, its aggregate without alias
                    "-- end;null\t4.0;x\t1.5;y\t2.5;z\tnull",
                    // read from the lines, as is the column grouped by
                    "-- end;1\t5;2\t4",
                    // no line: one row, the aggregate over it null
                    "-- end;null",
                    // LIMIT counts only the groups that HAVING keeps
                    "-- end;y\t3",
                    // the join of the sub-query comes first; each comma join keeps its own condition
                    "-- end;2\tdeux\tx;2\tdeux\tx;2\ttwo\tx;2\ttwo\tx"), rows, answer);
            assertTrue(node.sql("SELECT a FROM t").startsWith("ERROR: Your license has expired (code '"));
        }
    }

    @Test
    void aUnionIsRefusedByTheLicenceAsASelect(@TempDir Path tmp) throws Exception {
        try (ScriptedNode node = new ScriptedNode(tmp)) {
            node.start("CREATE TABLE t (a INT)");
            assertTrue(node.sql("SELECT a FROM t UNION ALL SELECT a FROM t WHERE a < 0").startsWith("ERROR: Your license has expired (code '"));
        }
    }

    @Test
    void aNullIntegerKeyIsReadBackAsNull(@TempDir Path tmp) throws Exception {
        try (ScriptedNode node = new ScriptedNode(tmp)) {
            String answer = node.start("CREATE TABLE n (i INT, t STRING)", "INSERT INTO n VALUES (1, 'a'), (NULL, NULL)", "COMMIT n",
                    "!SELECT i, t FROM n ORDER BY i");
            assertTrue(answer.endsWith(">> SELECT i, t FROM n ORDER BY i\n1\ta\nnull\tnull\n-- end"), answer);
        }
    }

    @Test
    void likeMatchesAnyOneCharacterForAnUnderscoreAndOtherCharactersAsThemselves(@TempDir Path tmp) throws Exception {
        try (ScriptedNode node = new ScriptedNode(tmp)) {
            String answer = node.start("CREATE TABLE p (name STRING)", "INSERT INTO p VALUES ('Eve'), ('Ada')", "COMMIT p",
                    "!SELECT name FROM p WHERE name LIKE '_ve'", "!SELECT name FROM p WHERE name LIKE 'E.e'");
            assertTrue(answer.endsWith("LIKE '_ve'\nEve\n-- end\n>> SELECT name FROM p WHERE name LIKE 'E.e'\n-- end"), answer);
        }
    }
}
