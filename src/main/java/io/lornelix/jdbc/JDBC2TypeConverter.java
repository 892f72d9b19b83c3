package io.lornelix.jdbc;

import io.lornelix.Field;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Reads the columns of a JDBC result as the values of the warehouse: typed objects for a result,
 * or text (dates as yyyy-MM-dd, timestamps as yyyy-MM-dd HH:mm:ss.SSS, booleans as true/false)
 * for the rows inserted in tables. SQL NULL gives null.
 */
public class JDBC2TypeConverter {

    /**
     * The JDBC type of every column of the result.
     */
    public static int[] columnTypes(ResultSet resultSet) throws SQLException {
        final ResultSetMetaData meta = resultSet.getMetaData();
        final int[] types = new int[meta.getColumnCount()];
        for (int i = 0; i < types.length; i++) {
            types[i] = meta.getColumnType(i + 1);
        }
        return types;
    }

    /**
     * The first count columns of the current row as text.
     */
    public String[] convertAsString(ResultSet resultSet, int[] columns, int count) throws SQLException {
        final String[] line = new String[Math.max(0, count)];
        for (int i = 0; i < line.length; i++) {
            line[i] = asString(resultSet, i + 1, columns[i]);
        }
        return line;
    }

    public String asString(ResultSet resultSet, int column, int jdbcType) throws SQLException {
        switch (jdbcType) {
            case Types.DATE: {
                final java.sql.Date d = resultSet.getDate(column);
                return d == null ? null : d.toString();
            }
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE: {
                final Timestamp t = resultSet.getTimestamp(column);
                return t == null ? null : format(t);
            }
            case Types.BIT:
            case Types.BOOLEAN: {
                final boolean b = resultSet.getBoolean(column);
                return resultSet.wasNull() ? null : String.valueOf(b);
            }
            default:
                return resultSet.getString(column);
        }
    }

    /**
     * The column as the object a result holds for a column of that type: Long for integers and
     * booleans, Double for floating numbers, java.sql.Date, java.sql.Timestamp or String.
     */
    public Object convert(ResultSet resultSet, int column, Field.Type type) throws SQLException {
        final Object o;
        switch (type) {
            case BOOLEAN:
                o = resultSet.getBoolean(column) ? 1L : 0L;
                break;
            case TINYINT:
            case SMALLINT:
            case INT:
            case BIGINT:
                o = resultSet.getLong(column);
                break;
            case FLOAT:
            case DOUBLE:
                o = resultSet.getDouble(column);
                break;
            case DATE:
                o = resultSet.getDate(column);
                break;
            case TIMESTAMP:
                o = resultSet.getTimestamp(column);
                break;
            default:
                o = resultSet.getString(column);
        }
        return resultSet.wasNull() ? null : o;
    }

    private static String format(Timestamp t) {
        final String s = t.toString();
        // yyyy-MM-dd HH:mm:ss.f...: at most the milliseconds are kept, padded to three digits.
        final int dot = s.indexOf('.');
        if (dot < 0) {
            return s + ".000";
        }
        final String fraction = (s.substring(dot + 1) + "000").substring(0, 3);
        return s.substring(0, dot + 1) + fraction;
    }
}
