package io.lornelix.server.query;

import io.lornelix.collection.ArrayByte;
import io.lornelix.tree.Line;
import io.lornelix.tree.Results;
import io.lornelix.tree.SQL;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes select rows in the stream format the master reads (SelectStreamHelper): a leading byte,
 * then a plain row (each column by its type), an ordered row (each column as text ended by a
 * zero byte), or a group (its key, then its aggregates).
 */
final class QuerySelectHelper {

    private QuerySelectHelper() {
    }

    /**
     * Writes the current line (each of its combinations of joined rows) nb times.
     */
    static void printAll(QuerySelectOutput output, SQL sql, Line line, int nb) throws IOException {
        if (nb <= 0) {
            return;
        }
        JoinLine.forEach(line, () -> printLine(output, sql, line, nb));
    }

    private static void printLine(QuerySelectOutput output, SQL sql, Line line, int nb) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.write(1);
            boolean ordered = sql.getOrders() != null;
            for (int n = 0; n < sql.select.length; n++) {
                if (ordered) {
                    writeText(out, text(sql, line, n));
                    continue;
                }
                switch (sql.selectType[n]) {
                    case LONG:
                        out.writeLong(sql.select[n].evalLong(line));
                        break;
                    case DOUBLE:
                        out.writeDouble(sql.select[n].evalDouble(line));
                        break;
                    default:
                        writeText(out, sql.select[n].evalStr(line).toString());
                }
            }
        }
        byte[] record = bytes.toByteArray();
        for (int i = 0; i < nb; i++) {
            output.write(record);
        }
    }

    /**
     * Writes one group: its key as stored, then its aggregates.
     */
    static void printMerge(QuerySelectOutput output, SQL sql, Line line, byte[] key, Results results) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.write(1);
            int fields = keyFieldCount(sql);
            int p = 0;
            for (int f = 0; f < fields && p < key.length; p++) {
                out.write(key[p]);
                if (key[p] == 0) {
                    f++;
                }
            }
            results.save(out);
        }
        output.write(bytes.toByteArray());
    }

    static int keyFieldCount(SQL sql) {
        int fields = 0;
        for (int n = 0; n < sql.select.length; n++) {
            if (isKeyField(sql, n)) {
                fields++;
            }
        }
        return fields;
    }

    private static boolean isKeyField(SQL sql, int n) {
        return !sql.isGroup() || Boolean.TRUE.equals(sql.selectDim[n]);
    }

    /**
     * Puts in key the text of each key column of the current line, each ended by a zero byte.
     */
    static void buildKey(SQL sql, Line line, ArrayByte key) {
        key.size = 0;
        for (int n = 0; n < sql.select.length; n++) {
            if (isKeyField(sql, n)) {
                key.add(text(sql, line, n).getBytes(StandardCharsets.UTF_8));
                key.add((byte) 0);
            }
        }
    }

    private static String text(SQL sql, Line line, int n) {
        switch (sql.selectType[n]) {
            case LONG:
                return Long.toString(sql.select[n].evalLong(line));
            case DOUBLE:
                return Double.toString(sql.select[n].evalDouble(line));
            default:
                return sql.select[n].evalStr(line).toString();
        }
    }

    private static void writeText(DataOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.write(0);
    }
}
