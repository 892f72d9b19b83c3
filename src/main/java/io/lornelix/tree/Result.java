package io.lornelix.tree;

import io.lornelix.ConvertUtils;
import io.lornelix.Field;
import io.lornelix.Index;
import io.lornelix.collection.Bits;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.roaringbitmap.RoaringBitmap;

/**
 * One aggregate of one group (algos: 0 COUNT, 1 SUM, 2 MIN, 3 MAX, 4 FIX, 5 COUNT DISTINCT).
 * Either it is read from the aggregate id of the index (pre-aggregated rows), or it is computed
 * from the expression id of the query (SQL.getAggregate) on each line. Null values are the
 * sentinels of Constants, and a null input changes nothing.
 */
public class Result implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final byte COUNT = 0;
    public static final byte SUM = 1;
    public static final byte MIN = 2;
    public static final byte MAX = 3;
    public static final byte FIX = 4;
    public static final byte DISTINCT = 5;

    /** Value of a new index row, by algorithm: 0 for counts, null for the others. */
    public static final byte[] BYTE_INIT_VALUES = {0, Constants.NULL_BYTE, Constants.NULL_BYTE, Constants.NULL_BYTE, Constants.NULL_BYTE, 0};
    public static final short[] SHORT_INIT_VALUES = {0, Constants.NULL_SHORT, Constants.NULL_SHORT, Constants.NULL_SHORT, Constants.NULL_SHORT, 0};
    public static final int[] INT_INIT_VALUES = {0, Constants.NULL_INT, Constants.NULL_INT, Constants.NULL_INT, Constants.NULL_INT, 0};
    public static final long[] LONG_INIT_VALUES = {0, Constants.NULL_LONG, Constants.NULL_LONG, Constants.NULL_LONG, Constants.NULL_LONG, 0};
    public static final float[] FLOAT_INIT_VALUES = {0, Constants.NULL_FLOAT, Constants.NULL_FLOAT, Constants.NULL_FLOAT, Constants.NULL_FLOAT, 0};
    public static final double[] DOUBLE_INIT_VALUES = {0, Constants.NULL_DOUBLE, Constants.NULL_DOUBLE, Constants.NULL_DOUBLE, Constants.NULL_DOUBLE, 0};

    public byte algos;
    /** Aggregate id in the index, or expression id in the query. */
    public short id;
    protected SQL.Type type;
    /** True when the value is read from the aggregates of the index. */
    protected boolean fromIndex = true;
    /** Aggregate holding a condition: a line whose condition gives the marker is left out. */
    protected transient AggregateOp conditionOp;
    protected long count;
    protected long longValue = Constants.NULL_LONG;
    protected double doubleValue = Constants.NULL_DOUBLE;
    protected boolean touched;

    ////////////////////////////////////////////////////////////////////////
    // STATIC

    /**
     * Adds value, the value of nbRows identical lines, to current.
     */
    public static long addValue(byte algo, long current, long value, long nbRows) {
        if (algo == COUNT) {
            return Constants.isNullValue(value) ? current : current + nbRows;
        }
        if (Constants.isNullValue(value)) {
            return current;
        }
        if (Constants.isNullValue(current)) {
            return algo == SUM ? value * nbRows : value;
        }
        switch (algo) {
            case SUM:
                return current + value * nbRows;
            case MIN:
                return Math.min(current, value);
            case MAX:
                return Math.max(current, value);
            case FIX:
                return value;
            default:
                return current;
        }
    }

    public static double addValue(byte algo, double current, double value, long nbRows) {
        if (algo == COUNT) {
            return Constants.isNullValue(value) ? current : current + nbRows;
        }
        if (Constants.isNullValue(value)) {
            return current;
        }
        if (Constants.isNullValue(current)) {
            return algo == SUM ? value * nbRows : value;
        }
        switch (algo) {
            case SUM:
                return current + value * nbRows;
            case MIN:
                return Math.min(current, value);
            case MAX:
                return Math.max(current, value);
            case FIX:
                return value;
            default:
                return current;
        }
    }

    /** Strings: MIN and MAX in byte order, the others keep the last value. */
    public static Str addValue(byte algo, Str current, Str value) {
        if (Constants.isNullValue(value)) {
            return current;
        }
        if (Constants.isNullValue(current)) {
            return value;
        }
        switch (algo) {
            case MIN:
                return value.compareTo(current) < 0 ? value : current;
            case MAX:
                return value.compareTo(current) > 0 ? value : current;
            default:
                return value;
        }
    }

    /** Types a plain Result aggregates; the others need a ResultFull. */
    public static boolean isLightTypeHandled(SQL.Type type) {
        return type == SQL.Type.LONG || type == SQL.Type.DOUBLE;
    }

    /**
     * A result of a numeric type; fromStore for one computed on each line rather than read from
     * the index; op when the aggregate has a condition.
     */
    public static Result build(SQL.Type type, boolean fromStore, AggregateOp op) {
        Result r = new Result();
        r.type = type;
        r.fromIndex = !fromStore;
        r.conditionOp = op;
        return r;
    }

    ////////////////////////////////////////////////////////////////////////
    // ACCESSORS

    public SQL.Type getType() {
        return type;
    }

    /** The type of the computed expression; the result is then computed on each line. */
    public void setType(SQL.Type type) {
        this.type = type;
        this.fromIndex = false;
    }

    public void setStr(Str str) {
        throw new UnsupportedOperationException("No string in a numeric result");
    }

    public void setHasStr(boolean hasStr) {
        if (hasStr) {
            throw new UnsupportedOperationException("No string in a numeric result");
        }
    }

    public void setBits(RoaringBitmap bits) {
        throw new UnsupportedOperationException("No count distinct in a numeric result");
    }

    public void setHasCountDistinct(boolean b) {
        setHasHashBits(b);
    }

    public void setHasHashBits(boolean b) {
        if (b) {
            throw new UnsupportedOperationException("No count distinct in a numeric result");
        }
    }

    public void setResultDistinct(ResultDistinct resultDistinct) {
        throw new UnsupportedOperationException("No count distinct in a numeric result");
    }

    /** The count of a COUNT. */
    public long getLongValues() {
        return count;
    }

    /** The value as a double, read from the long or the double value. */
    public double getValue(SQL.Type typeIn) {
        if (typeIn == SQL.Type.DOUBLE) {
            return doubleValue;
        }
        return longValue;
    }

    public long countDistinct() {
        return 0;
    }

    public Str getStr() {
        return Constants.NULL_STR;
    }

    public boolean isTouched() {
        return touched;
    }

    ////////////////////////////////////////////////////////////////////////
    // ADDING

    /** Adds nb null values. */
    public void addNullResults(int nb) {
        touched = true;
    }

    /**
     * Adds a value: one input value of nb lines, or with merge a value already aggregated over
     * nb lines (a count is then the value itself).
     */
    public void addResults(long value, long nb, boolean merge) {
        touched = true;
        if (Constants.isNullValue(value)) {
            return;
        }
        if (algos == COUNT) {
            count += merge ? value : nb;
            return;
        }
        longValue = addValue(algos, longValue, value, merge ? 1 : nb);
    }

    public void addResults(double value, long nb, boolean merge) {
        touched = true;
        if (Constants.isNullValue(value)) {
            return;
        }
        if (algos == COUNT) {
            count += merge ? (long) value : nb;
            return;
        }
        doubleValue = addValue(algos, doubleValue, value, merge ? 1 : nb);
    }

    public void addResults(Str value, long nb) {
        touched = true;
        if (algos == COUNT && !Constants.isNullValue(value)) {
            count += nb;
        }
    }

    /** Merges a result of the same aggregate computed elsewhere (another core or node). */
    public void addResults(Result r) {
        touched |= r.touched;
        if (algos == COUNT) {
            count += r.count;
            return;
        }
        longValue = addValue(algos, longValue, r.longValue, 1);
        doubleValue = addValue(algos, doubleValue, r.doubleValue, 1);
    }

    /**
     * Aggregates the current line, which stands for count lines: the index row of line (read
     * from the aggregates of the index) or a bucket line.
     */
    public void calc(Line line, long count) {
        touched = true;
        SQL sql = line.getSql();
        boolean store = sql != null && sql.needStore;
        if (fromIndex && !store) {
            calcFromIndex(line, count);
            return;
        }
        if (type == null) {
            // COUNT(*)
            if (algos == COUNT) {
                this.count += count;
            }
            return;
        }
        if (!acceptLine(line)) {
            return;
        }
        Tree tree = sql.getAggregate(id);
        calcValue(tree, line, count);
    }

    /** False when the condition of the aggregate leaves the line out. */
    protected boolean acceptLine(Line line) {
        if (conditionOp == null || conditionOp.getConditionToEvaluate() == null) {
            return true;
        }
        Tree condition = conditionOp.getConditionToEvaluate();
        switch (condition.getType()) {
            case LONG:
                return condition.evalLong(line) != AggregateOp.IF_LONG_MARKER;
            case DOUBLE:
                return condition.evalDouble(line) != AggregateOp.IF_DOUBLE_MARKER;
            default:
                return !AggregateOp.IF_STRING_MARKER.equals(condition.evalStr(line).toString());
        }
    }

    protected void calcValue(Tree tree, Line line, long count) {
        if (type == SQL.Type.DOUBLE) {
            addResults(tree.evalDouble(line), count, false);
        } else {
            addResults(tree.evalLong(line), count, false);
        }
    }

    /** Position of the current key of the line in the aggregate arrays of its index. */
    protected static int position(Line line) {
        Index index = line.getIndex();
        if (index.table.isSubQuery()) {
            // sub-query rows vary in length and are appended in order: the row whose key is at pkey
            int lo = 0;
            int hi = index.getKeyCount() - 1;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (index.getIndexKeyPosition(mid) < line.pkey) {
                    lo = mid + 1;
                } else {
                    hi = mid;
                }
            }
            return lo;
        }
        int size = index.getRowSize();
        return size > 0 ? line.pkey / size : line.pkey;
    }

    protected void calcFromIndex(Line line, long count) {
        Index index = line.getIndex();
        int pos = position(line);
        Field.Type aggType = index.table.aggTypes[id];
        switch (aggType) {
            case TINYINT:
            case BOOLEAN:
                addResults(ConvertUtils.byteToLong(index.getByteAggregates()[id].get[pos]), count, true);
                break;
            case SMALLINT:
                addResults(ConvertUtils.shortToLong(index.getShortAggregates()[id].get[pos]), count, true);
                break;
            case INT:
                addResults(ConvertUtils.intToLong(index.getIntAggregates()[id].get[pos]), count, true);
                break;
            case BIGINT:
                addResults(index.getLongAggregates()[id].get[pos], count, true);
                break;
            case FLOAT:
                addResults((double) index.getFloatAggregates()[id].get[pos], count, true);
                break;
            case DOUBLE:
                addResults(index.getDoubleAggregates()[id].get[pos], count, true);
                break;
            default:
                addIndexStr(new Str(index.getStrAggregates()[id].get[pos].getBytes()));
        }
    }

    protected void addIndexStr(Str value) {
        // strings are kept by ResultFull
    }

    ////////////////////////////////////////////////////////////////////////
    // COPY AND STREAM

    /** An empty result of the same aggregate. */
    public Result copy() {
        Result r = newInstance();
        r.algos = algos;
        r.id = id;
        r.type = type;
        r.fromIndex = fromIndex;
        r.conditionOp = conditionOp;
        return r;
    }

    protected Result newInstance() {
        return new Result();
    }

    public void save(DataOutputStream out) throws IOException {
        out.writeBoolean(touched);
        out.writeLong(count);
        out.writeLong(longValue);
        out.writeDouble(doubleValue);
    }

    public void load(DataInputStream in) throws IOException {
        touched = in.readBoolean();
        count = in.readLong();
        longValue = in.readLong();
        doubleValue = in.readDouble();
    }

    public long getEstimatedSizeInMemory() {
        return 64;
    }

    protected static void writeStr(DataOutputStream out, Str s) throws IOException {
        byte[] b = s.toString().getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    protected static Str readStr(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new Str(new String(b, StandardCharsets.UTF_8));
    }

    static List<Result> copyAll(List<Result> results) {
        List<Result> list = new ArrayList<>(results.size());
        for (Result r : results) {
            list.add(r.copy());
        }
        return list;
    }

    /** The positions of the bits set in the count distinct aggregate of the index row. */
    protected static RoaringBitmap indexBits(Line line, int id) {
        short[] bits = line.getIndex().getBitAggregates()[id].get(position(line));
        return bits == null ? new RoaringBitmap() : Bits.toRoaringBitmap(bits);
    }
}
