package io.lornelix;

import java.util.Arrays;

/**
 * A key of an index as bytes, compared as unsigned bytes like the keys of the index.
 */
public class ByteRow {

    public byte[] buf;

    public ByteRow(byte[] buf) {
        this.buf = buf;
    }

    /**
     * Compares this row to the key at offset in key.
     */
    public int compareTo(byte[] key, int offset, int length) {
        int n = Math.min(buf.length, length);
        for (int i = 0; i < n; i++) {
            int a = buf[i] & 0xFF;
            int b = key[offset + i] & 0xFF;
            if (a != b) {
                return a - b;
            }
        }
        return buf.length - length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteRow && Arrays.equals(buf, ((ByteRow) o).buf);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(buf);
    }

    @Override
    public String toString() {
        return Arrays.toString(buf);
    }
}
