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
 * pre-join index and a view that groups, on tables made by the program's own statements.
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
                    "CREATE TABLE m (city STRING, amount INT, INDEX i(city, SUM(amount)))",
                    "INSERT INTO m VALUES ('paris', 10), ('lyon', 5), ('paris', 7), ('lyon', NULL)",
                    "!SELECT b, COUNT(*), COUNT(c), SUM(c) FROM t WHERE a >= 2 GROUP BY b",
                    "!SELECT city, AVG(amount), MIN(amount), COUNT(DISTINCT amount) FROM m WHERE amount > 6 GROUP BY city",
                    "!SELECT t.a, u.name FROM t JOIN u ON t.a = u.k WHERE u.name <> 'deux'",
                    "!SELECT t.a, u.name FROM t LEFT JOIN u ON t.a = u.k WHERE t.a = 3",
                    "!SELECT k FROM u WHERE k IN (SELECT MAX(a) FROM t GROUP BY b)",
                    "!SELECT d.label, SUM(t.c) FROM t JOIN d ON t.a = d.k GROUP BY d.label",
                    "!SELECT * FROM g");
            assertFalse(answer.contains("ERROR"), answer);
            List<String> rows = Arrays.stream(answer.split(">> ")).skip(11)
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
                    "-- end;null\t4.0;x\t1.5;y\t2.5;z\tnull"), rows, answer);
            assertTrue(node.sql("SELECT a FROM t").startsWith("ERROR: Your license has expired (code '"));
        }
    }
}
