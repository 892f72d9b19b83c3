package io.lornelix;

import io.lornelix.collection.ArrayByte;
import io.lornelix.collection.HMap;
import io.lornelix.memory.Memory;
import io.lornelix.memory.Sizable;

/**
 * The keys of an index partition: fixed-size rows stored back to back in one buffer, in the
 * order they were added. Between two commits a hash map finds the keys added since the last
 * commit; it maps a key to its row number.
 */
public class HRows implements HMap.Key, Sizable {

    public ArrayByte buf;
    public HMap map;
    private int sizeRow;
    // Rows in buf. Without a map, Index.resizeRows widens the rows in a new buffer that it sets as
    // buf, so the row size is then buf.size / rows.
    private int rows;

    /**
     * @param capacity bytes reserved in the buffer.
     * @param sizeRow  size of a row in bytes.
     */
    public HRows(int capacity, int sizeRow) {
        this(new ArrayByte().init(capacity), sizeRow);
    }

    public HRows(ArrayByte buf, int sizeRow) {
        this.buf = buf;
        this.sizeRow = sizeRow;
        this.rows = sizeRow > 0 ? buf.size / sizeRow : 0;
    }

    /**
     * Starts a new key map.
     *
     * @param capacity slots of the map, a power of two.
     * @param sizeRow  size of a row in bytes.
     */
    public void init(int capacity, int sizeRow) {
        this.sizeRow = sizeRow;
        this.map = new HMap(this, capacity, true);
    }

    public HMap getHMap() {
        return map;
    }

    @Override
    public boolean equals(byte[] key, long keyStart) {
        int p = (int) keyStart;
        byte[] b = buf.get;
        for (int n = 0; n < sizeRow; n++) {
            if (b[p + n] != key[n]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int addBufLimitInt(byte[] key) {
        int start = buf.size;
        buf.add(key);
        rows++;
        return start;
    }

    /**
     * Writes a row at the given byte position, growing the buffer as needed.
     *
     * @return the position.
     */
    public int addBufLimitInt(int pos, byte[] key) {
        buf.ensureCapacity(pos + key.length);
        System.arraycopy(key, 0, buf.get, pos, key.length);
        buf.size = Math.max(buf.size, pos + key.length);
        rows++;
        return pos;
    }

    @Override
    public byte getBufferData(long pos) {
        return buf.get[(int) pos];
    }

    /**
     * Same hash as HMap.hashCode(byte[]) over the sizeRow bytes of the row, since rows are not
     * zero terminated.
     */
    @Override
    public int hashCode(long keyStart) {
        int result = 1;
        int p = (int) keyStart;
        for (int n = 0; n < sizeRow; n++) {
            result = 31 * result + buf.get[p + n];
        }
        return result;
    }

    /**
     * Moves the row at byte position from to byte position to.
     */
    public void shiftLeft(int from, int to) {
        buf.shiftLeft(from, to, rowSize());
    }

    public void resizeAndCompact(int newSize) {
        int size = rowSize();
        buf.resizeAndCompact(newSize);
        rows = size > 0 ? buf.size / size : 0;
    }

    public void compact() {
        buf.compact();
    }

    /**
     * Drops the last bytes added.
     */
    public void rollback(int nbBytes) {
        int size = rowSize();
        buf.size = Math.max(0, buf.size - nbBytes);
        rows = size > 0 ? buf.size / size : 0;
    }

    public void clear() {
        buf.clear();
        map = null;
        rows = 0;
    }

    private int rowSize() {
        return rows > 0 ? buf.size / rows : sizeRow;
    }

    @Override
    public long getMemorySize() {
        return Memory.getStructSize(this) + Memory.getSize(buf) + (map != null ? map.getMemorySize() : 0L);
    }
}
