package io.lornelix;

import io.lornelix.collection.Constants;
import io.lornelix.server.spill.LineEntry;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * Sorts result lines by the ORDER BY of a query. A key column is read from the line key, where
 * each key column is a text ended by a zero byte; an aggregate column is evaluated on the line
 * results.
 */
public final class OrderByHelper {

    private OrderByHelper() {
    }

    private static final class Sorted {
        private final LineEntry entry;
        private final Object[] values;

        private Sorted(LineEntry entry, Object[] values) {
            this.entry = entry;
            this.values = values;
        }
    }

    /**
     * @return the lines in order, or null without lines.
     */
    public static Stream<LineEntry> orderBy(Line line, SQL sql, Iterable<LineEntry> lines) {
        return orderBy(line, sql, lines, false, false, new AtomicInteger());
    }

    /**
     * @param applyLimit       keeps only the first LIMIT lines.
     * @param skipEmptyResults leaves out the lines whose aggregates received no value.
     * @param nbRows           receives the number of lines returned.
     * @return the lines in order, or null without lines.
     */
    public static Stream<LineEntry> orderBy(Line line, SQL sql, Iterable<LineEntry> lines, boolean applyLimit,
        boolean skipEmptyResults, AtomicInteger nbRows) {
        if (lines == null) {
            nbRows.set(0);
            return null;
        }
        SQL.Order[] orders = sql.getOrders();
        List<Sorted> list = new ArrayList<>();
        for (LineEntry entry : lines) {
            if (skipEmptyResults && entry.getValue() != null && entry.getValue().isEmpty()) {
                continue;
            }
            Object[] values = new Object[orders.length];
            for (int n = 0; n < orders.length; n++) {
                values[n] = value(line, sql, entry, orders[n]);
            }
            list.add(new Sorted(entry, values));
        }
        list.sort(comparator(orders));
        int size = applyLimit ? (int) Math.min(list.size(), Math.max(0L, sql.getLimit())) : list.size();
        nbRows.set(size);
        return list.stream().limit(size).map(s -> s.entry);
    }

    private static Comparator<Sorted> comparator(SQL.Order[] orders) {
        return (a, b) -> {
            for (int n = 0; n < orders.length; n++) {
                int res = compare(a.values[n], b.values[n], orders[n].nullFirst);
                if (res != 0) {
                    return orders[n].isAsc ? res : -res;
                }
            }
            return 0;
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b, boolean nullLow) {
        if (a == null || b == null) {
            if (a == b) {
                return 0;
            }
            return (a == null) == nullLow ? -1 : 1;
        }
        return ((Comparable) a).compareTo(b);
    }

    private static boolean isKeyColumn(SQL sql, int isel) {
        return !sql.isGroup() || Boolean.TRUE.equals(sql.selectDim[isel]);
    }

    /**
     * @return the value of the order column for the line, null for a null value.
     */
    static Object value(Line line, SQL sql, LineEntry entry, SQL.Order order) {
        int isel = order.isel;
        SQL.Type type = order.type != null ? order.type : sql.selectType[isel];
        if (!isKeyColumn(sql, isel)) {
            line.results = entry.getValue();
            switch (type) {
                case LONG: {
                    long l = sql.select[isel].evalLong(line);
                    return Constants.isNullValue(l) ? null : l;
                }
                case DOUBLE: {
                    double d = sql.select[isel].evalDouble(line);
                    return Constants.isNullValue(d) ? null : d;
                }
                default: {
                    String s = sql.select[isel].evalStr(line).toString();
                    return Constants.isNullValue(s) ? null : s;
                }
            }
        }
        int field = 0;
        for (int n = 0; n < isel; n++) {
            if (isKeyColumn(sql, n)) {
                field++;
            }
        }
        String text = keyText(entry.getKey().get, entry.getKey().size, field);
        if (text == null) {
            return null;
        }
        try {
            switch (type) {
                case LONG: {
                    long l = Long.parseLong(text);
                    return Constants.isNullValue(l) ? null : l;
                }
                case DOUBLE: {
                    double d = Double.parseDouble(text);
                    return Constants.isNullValue(d) ? null : d;
                }
                default:
                    return Constants.isNullValue(text) ? null : text;
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @return the text of the given zero-ended field of the key.
     */
    static String keyText(byte[] key, int size, int field) {
        int p = 0;
        for (int f = 0; f < field; f++) {
            while (p < size && key[p] != 0) {
                p++;
            }
            p++;
        }
        if (p > size) {
            return null;
        }
        int start = p;
        while (p < size && key[p] != 0) {
            p++;
        }
        return new String(key, start, p - start, StandardCharsets.UTF_8);
    }
}
