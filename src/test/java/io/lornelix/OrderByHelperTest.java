/*
 * Checks how OrderByHelper sorts lines whose keys are text: a name and a number, each followed by
 * a NUL byte. The order is number descending, then name ascending. The Long.MIN_VALUE line comes
 * first, so it sorts as a null ranked high. A second pass with limit 2 checks that only the first
 * two lines are returned and counted.
 */
package io.lornelix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lornelix.collection.ArrayByte;
import io.lornelix.server.spill.LineEntry;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class OrderByHelperTest {

    private static LineEntry line(String name, long value) {
        ArrayByte key = new ArrayByte();
        // For example, line("b", 3) gives the UTF-8 bytes of "b\03\0". The entry carries no value.
        key.add((name + "\0" + value + "\0").getBytes(StandardCharsets.UTF_8));
        return new LineEntry(key, null);
    }

    private static SQL.Order order(int isel, SQL.Type type, boolean asc) {
        SQL.Order o = new SQL.Order();
        o.isel = isel;
        o.type = type;
        o.isAsc = asc;
        return o;
    }

    @Test
    void linesFollowEachOrderColumnWithNullsHighAndTheLimit() {
        SQL sql = new SQL();
        sql.selectType = new SQL.Type[] {SQL.Type.STRING, SQL.Type.LONG};
        sql.selectDim = new Boolean[] {true, false};
        // Orders by select column 1 (LONG) descending, then column 0 ascending. d (10) ranks above
        // a and b, which tie on 3 and so fall back to name order, a then b.
        sql.orders = new SQL.Order[] {order(1, SQL.Type.LONG, false), order(0, SQL.Type.STRING, true)};
        List<LineEntry> lines = List.of(line("b", 3), line("a", 3), line("c", Long.MIN_VALUE), line("d", 10));

        List<String> all = OrderByHelper.orderBy(new Line(), sql, lines).map(OrderByHelperTest::name).collect(Collectors.toList());
        assertEquals(List.of("c", "d", "a", "b"), all);

        sql.limit = 2;
        AtomicInteger nb = new AtomicInteger();
        List<String> top = OrderByHelper.orderBy(new Line(), sql, lines, true, false, nb).map(OrderByHelperTest::name)
            .collect(Collectors.toList());
        assertEquals(List.of("c", "d"), top);
        // nb ends at 2 here, matching the limit.
        assertEquals(2, nb.get());
    }

    private static String name(LineEntry e) {
        // Reads the key's first field, starting at offset 0, which is the name.
        return OrderByHelper.keyText(e.getKey().get, e.getKey().size, 0);
    }
}
