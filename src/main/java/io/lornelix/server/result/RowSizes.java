/*
 * Estimates a row's memory bytes from its length and values, for spill-map sizes and total weight.
 */
package io.lornelix.server.result;

/**
 * Estimated memory size of result rows.
 */
final class RowSizes {

    private RowSizes() {
    }

    static long size(Object[] row) {
        // Row ["ab", 5, null]: 16+24=40, plus 44 and 24, gives 108.
        long size = 16L + 8L * row.length;
        for (Object value : row) {
            if (value instanceof String) {
                size += 40L + 2L * ((String) value).length();
            } else if (value != null) {
                size += 24L;
            }
        }
        return size;
    }
}
