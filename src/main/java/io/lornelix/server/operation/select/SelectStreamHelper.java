package io.lornelix.server.operation.select;

import io.lornelix.collection.ArrayByte;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.tree.SQL;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the rows that nodes stream back for a SELECT, after each row's leading byte:
 * <ul>
 * <li>a plain row: each select column by its type, a long, a double, or UTF-8 text ended by a zero
 * byte;</li>
 * <li>a key: one field per key column, each UTF-8 text ended by a zero byte, kept with its
 * terminators as the master's merge reads it.</li>
 * </ul>
 */
final class SelectStreamHelper {

    private SelectStreamHelper() {
    }

    static Object[] readLine(Request request, DataInputStream in, ArrayByte buf) throws IOException {
        SQL sql = request.getSql();
        Object[] line = new Object[sql.getSelectLength()];
        for (int n = 0; n < line.length; n++) {
            switch (sql.getSelectType(n)) {
                case LONG:
                    line[n] = RequestHelper.getObject(request, in.readLong(), n);
                    break;
                case DOUBLE:
                    line[n] = RequestHelper.getObject(request, in.readDouble(), n);
                    break;
                default:
                    buf.size = 0;
                    readField(in, buf);
                    line[n] = RequestHelper.getObject(request, new String(buf.get, 0, buf.size, StandardCharsets.UTF_8), n);
                    break;
            }
        }
        return line;
    }

    /**
     * Every select column is a key field.
     */
    static ArrayByte readAllDimensions(Request request, DataInputStream in) throws IOException {
        return readKey(in, request.getSql().getSelectLength());
    }

    /**
     * Without GROUP BY every select column is a key field; with it only the grouped ones.
     */
    static ArrayByte readSelectDimensions(Request request, DataInputStream in) throws IOException {
        SQL sql = request.getSql();
        int fields = 0;
        for (int n = 0; n < sql.getSelectLength(); n++) {
            if (!sql.isGroup() || Boolean.TRUE.equals(sql.getSelectDim(n))) {
                fields++;
            }
        }
        return readKey(in, fields);
    }

    private static ArrayByte readKey(DataInputStream in, int fields) throws IOException {
        ArrayByte key = new ArrayByte().init(16);
        for (int n = 0; n < fields; n++) {
            readField(in, key);
            key.add((byte) 0);
        }
        return key;
    }

    private static void readField(DataInputStream in, ArrayByte buf) throws IOException {
        int c;
        while ((c = in.read()) != 0) {
            if (c < 0) {
                throw new EOFException("Select stream ended inside a value");
            }
            buf.add((byte) c);
        }
    }
}
