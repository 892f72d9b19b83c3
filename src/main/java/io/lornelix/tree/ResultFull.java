/*
 * Extends Result with three more kinds of state: a folded string value, a bitmap of index rows for
 * COUNT DISTINCT answered from the index, and a set of line values for COUNT DISTINCT computed
 * line by line. Flags set from outside choose which of these are in use. Those flags decide which
 * parts merging, save and load touch. Flags and type are not written by save, so load must run on
 * an instance configured like the one that saved, such as one made by newInstance.
 */
package io.lornelix.tree;

import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.roaringbitmap.RoaringBitmap;

/**
 * Result of any type: numbers, strings (MIN, MAX, FIX of text and dates) and count distinct,
 * either from the bitmaps of the index (bits) or from the values of the lines (resultDistinct).
 */
public class ResultFull extends Result {
    private static final long serialVersionUID = 1L;

    /**
     * Starts as the null string, so the first folded value replaces nothing real.
     */
    private Str str = Constants.NULL_STR;
    private boolean hasStr;
    private RoaringBitmap bits;
    private boolean hasCountDistinct;
    private boolean hasHashBits;
    private ResultDistinct resultDistinct;

    @Override
    public void setStr(Str str) {
        this.str = str;
    }

    @Override
    public void setHasStr(boolean hasStr) {
        this.hasStr = hasStr;
    }

    @Override
    public void setBits(RoaringBitmap bits) {
        this.bits = bits;
    }

    @Override
    public void setHasCountDistinct(boolean b) {
        this.hasCountDistinct = b;
    }

    @Override
    public void setHasHashBits(boolean b) {
        this.hasHashBits = b;
    }

    @Override
    public void setResultDistinct(ResultDistinct resultDistinct) {
        this.resultDistinct = resultDistinct;
    }

    @Override
    public Str getStr() {
        return str;
    }

    @Override
    public long countDistinct() {
        // The index bitmap takes priority; without it the line-value set is counted, and with
        // neither the count is 0.
        if (hasCountDistinct && bits != null) {
            return bits.getLongCardinality();
        }
        return resultDistinct != null ? resultDistinct.size() : 0;
    }

    @Override
    public void addResults(Str value, long nb) {
        // With COUNT, or when this result holds no string, the string is handed to the numeric
        // handling of Result.
        if (algos == COUNT || !hasStrValue()) {
            super.addResults(value, nb);
            return;
        }
        touched = true;
        str = addValue(algos, str, value);
    }

    private boolean hasStrValue() {
        return hasStr || type == SQL.Type.STRING;
    }

    @Override
    public void addResults(Result r) {
        super.addResults(r);
        if (!(r instanceof ResultFull)) {
            return;
        }
        ResultFull f = (ResultFull) r;
        if (hasStrValue()) {
            // COUNT has no string fold, so merged strings use FIX instead.
            str = addValue(algos == COUNT ? FIX : algos, str, f.str);
        }
        // The bitmap is created only when the other side has one, then united, so rows found in
        // both parts count once.
        if (hasCountDistinct && f.bits != null) {
            if (bits == null) {
                bits = new RoaringBitmap();
            }
            bits.or(f.bits);
        }
        // Gated on hasHashBits, not on the algorithm, matching what save writes.
        if (hasHashBits && f.resultDistinct != null) {
            if (resultDistinct == null) {
                resultDistinct = new ResultDistinct();
            }
            resultDistinct.addAll(f.resultDistinct);
        }
    }

    @Override
    protected void calcFromIndex(Line line, long count) {
        // With a distinct count answered by the index, the row bitmap for this line and id is
        // united into bits instead of using the count.
        if (algos == DISTINCT && hasCountDistinct) {
            touched = true;
            if (bits == null) {
                bits = new RoaringBitmap();
            }
            bits.or(indexBits(line, id));
            return;
        }
        super.calcFromIndex(line, count);
    }

    @Override
    protected void addIndexStr(Str value) {
        touched = true;
        str = addValue(algos, str, value);
    }

    @Override
    protected void calcValue(Tree tree, Line line, long count) {
        if (algos == DISTINCT) {
            touched = true;
            if (resultDistinct == null) {
                resultDistinct = new ResultDistinct();
            }
            resultDistinct.add(tree, type, line);
            return;
        }
        // Strings go through addResults(Str, long), which still defers to Result when the
        // algorithm is COUNT.
        if (type == SQL.Type.STRING) {
            addResults(tree.evalStr(line), count);
            return;
        }
        super.calcValue(tree, line, count);
    }

    @Override
    protected Result newInstance() {
        ResultFull r = new ResultFull();
        r.hasStr = hasStr;
        r.hasCountDistinct = hasCountDistinct;
        // A copy keeps the flags but gets empty containers and the null string, so it starts as an
        // empty group.
        r.bits = hasCountDistinct ? new RoaringBitmap() : null;
        r.hasHashBits = hasHashBits;
        r.resultDistinct = hasHashBits ? new ResultDistinct() : null;
        return r;
    }

    @Override
    public void save(DataOutputStream out) throws IOException {
        super.save(out);
        if (hasStrValue()) {
            writeStr(out, str);
        }
        if (hasCountDistinct) {
            // runOptimize can rewrite the stored bitmap into run containers; the byte size is
            // written first so readers know its length.
            RoaringBitmap b = bits != null ? bits : new RoaringBitmap();
            b.runOptimize();
            out.writeInt(b.serializedSizeInBytes());
            b.serialize(out);
        }
        if (hasHashBits) {
            (resultDistinct != null ? resultDistinct : new ResultDistinct()).save(out);
        }
    }

    @Override
    public void load(DataInputStream in) throws IOException {
        super.load(in);
        if (hasStrValue()) {
            str = readStr(in);
        }
        if (hasCountDistinct) {
            // The size prefix is read and discarded because deserialize reads the bitmap straight
            // from the stream.
            in.readInt();
            bits = new RoaringBitmap();
            bits.deserialize(in);
        }
        if (hasHashBits) {
            resultDistinct = new ResultDistinct();
            resultDistinct.load(in);
        }
    }

    @Override
    public long getEstimatedSizeInMemory() {
        // Adds the string length, the bitmap's own byte count and the distinct set's estimate on
        // top of the base size.
        long size = super.getEstimatedSizeInMemory() + 32;
        if (str != null) {
            size += str.length();
        }
        if (bits != null) {
            size += bits.getLongSizeInBytes();
        }
        if (resultDistinct != null) {
            size += resultDistinct.getEstimatedSizeInMemory();
        }
        return size;
    }
}
