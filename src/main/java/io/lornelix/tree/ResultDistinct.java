/*
 * Collects the distinct non-null values read from lines for a COUNT(DISTINCT), so that size()
 * gives the count. Each value is evaluated in one of three types and stored boxed in a hash set,
 * so duplicates collapse and a merged set from another part counts each value once. save writes
 * the set as a count followed by one type tag and payload per value, and load reads that layout
 * back into the existing set.
 */
package io.lornelix.tree;

import io.lornelix.collection.Constants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The distinct values (Long, Double or String) of a COUNT(DISTINCT x) computed on lines; nulls
 * are not counted.
 */
public class ResultDistinct implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final byte LONG = 0;
    private static final byte DOUBLE = 1;
    private static final byte STRING = 2;

    private final Set<Object> values = new HashSet<>();

    /**
     * An explicit type wins over the tree's own type; a Long 1 and a Double 1.0 stay two distinct
     * entries because they box to different classes.
     */
    public void add(Tree tree, SQL.Type type, Line line) {
        switch (type == null ? tree.getType() : type) {
            case LONG: {
                long l = tree.evalLong(line);
                if (!Constants.isNullValue(l)) {
                    values.add(l);
                }
                break;
            }
            case DOUBLE: {
                double d = tree.evalDouble(line);
                if (!Constants.isNullValue(d)) {
                    values.add(d);
                }
                break;
            }
            // Every type other than LONG and DOUBLE, STRING included, is evaluated as text.
            default: {
                String s = tree.evalStr(line).toString();
                if (!Constants.isNullValue(s)) {
                    values.add(s);
                }
            }
        }
    }

    public void addAll(ResultDistinct other) {
        values.addAll(other.values);
    }

    public int size() {
        return values.size();
    }

    public void save(DataOutputStream out) throws IOException {
        out.writeInt(values.size());
        for (Object o : values) {
            if (o instanceof Long) {
                out.writeByte(LONG);
                out.writeLong((Long) o);
            } else if (o instanceof Double) {
                out.writeByte(DOUBLE);
                out.writeDouble((Double) o);
            } else {
                out.writeByte(STRING);
                out.writeUTF(o.toString());
            }
        }
    }

    /**
     * Values are added to what the set already holds, so loading into a non-empty instance merges;
     * a tag other than LONG or DOUBLE is read as a string.
     */
    public void load(DataInputStream in) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            switch (in.readByte()) {
                case LONG:
                    values.add(in.readLong());
                    break;
                case DOUBLE:
                    values.add(in.readDouble());
                    break;
                default:
                    values.add(in.readUTF());
            }
        }
    }

    /**
     * A flat 48 bytes plus 40 per value, so 10 values give 448.
     */
    public long getEstimatedSizeInMemory() {
        return 48L + values.size() * 40L;
    }
}
