/*
 * Keeps the lines of a bucket in pages of column arrays: each page holds the index row of each
 * line and one array per measure column, typed by a kind code. Lines go through add into the
 * current page. close(true) moves that page to the pending list and writes the pending pages to
 * files. commit makes pending pages readable and rebuilds pages that have lines marked by
 * deleteLines. Reads load page files lazily, whole or column by column. save writes the committed
 * pages and a description, and load reads back only that description. compact and split reorganise
 * committed pages. The bucket monitor guards the page lists, and each page's own monitor guards
 * its loading.
 */
package io.lornelix.column;

import io.lornelix.ByteRow;
import io.lornelix.Field;
import io.lornelix.Index;
import io.lornelix.Table;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.conf.ConfStorageOptions;
import io.lornelix.file.IO;
import io.lornelix.file.Savable;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Values;
import io.lornelix.util.TimestampParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.roaringbitmap.RoaringBitmap;

/**
 * The stored rows (the measures of each source line) of a range of keys of an index partition:
 * keys from minRow up to the minRow of the next bucket. Rows are kept in pages of at most
 * bucket.pages.size lines, saved in the bucket folder and loaded when read. Added rows are
 * visible once committed.
 */
public class Bucket implements Savable {

    /**
     * Receives the rows read; returning false stops the reading.
     */
    public interface Liner {
        /**
         * rowId is the line's index row; the same line, with its values overwritten for each line,
         * is passed on every call, so a receiver must copy whatever it keeps.
         */
        boolean readNext(int rowId, Line line) throws IOException;
    }

    /**
     * These codes are written into the bucket description by save, so saved buckets depend on
     * their values; KIND_TIME holds epoch milliseconds in a long array and is turned back into an
     * Instant on read.
     */
    private static final byte KIND_LONG = 0;
    private static final byte KIND_DOUBLE = 1;
    private static final byte KIND_TIME = 2;
    private static final byte KIND_STR = 3;

    /** Lines of the page: the index row of each, then the columns by column id. */
    private static final class Page {
        /**
         * Names the page's files, p<id> plus a suffix, in the bucket folder.
         */
        private final int id;
        private final byte[] kinds;
        private int count;
        /**
         * Only the first count entries are valid, since capacity grows by doubling; null until
         * loaded and after release.
         */
        private int[] rows;
        /**
         * One array per column: double[] for KIND_DOUBLE, byte[][] for KIND_STR, long[] for
         * KIND_LONG and KIND_TIME.
         */
        private Object[] cols;
        /**
         * Whether rows is in memory; loadedCols tracks each column separately, which matters with
         * one file per column.
         */
        private boolean loaded;
        private boolean[] loadedCols;
        /**
         * Set on creation, on each add and on row renaming in compact; savePage skips clean pages
         * and clears the flag.
         */
        private boolean dirty;
        /**
         * Estimated size: 4 bytes per row id, 8 per number, 4 plus the length per string; a page
         * built from the description takes it from there.
         */
        private long bytes;

        /**
         * A new in-memory page: fully loaded and dirty, so the next savePage writes it.
         */
        private Page(int id, byte[] kinds, int capacity) {
            this.id = id;
            this.kinds = kinds;
            this.rows = new int[capacity];
            this.cols = new Object[kinds.length];
            for (int c = 0; c < kinds.length; c++) {
                cols[c] = newColumn(kinds[c], capacity);
            }
            this.loaded = true;
            this.loadedCols = new boolean[kinds.length];
            Arrays.fill(loadedCols, true);
            this.dirty = true;
        }

        /**
         * A page known only from the saved description: rows and every column stay null until
         * loadPage reads the files.
         */
        private Page(int id, byte[] kinds, int count, long bytes) {
            this.id = id;
            this.kinds = kinds;
            this.count = count;
            this.bytes = bytes;
            this.cols = new Object[kinds.length];
            this.loadedCols = new boolean[kinds.length];
        }

        /**
         * Capacity doubles with a floor of 8, so a 64-line page that is full grows to 128 and
         * count 0 with capacity 0 grows to 8; each column reads only the value array matching its
         * kind.
         */
        private void add(int row, long[] l, double[] d, byte[][] s) {
            if (count == rows.length) {
                int capa = Math.max(8, count * 2);
                rows = Arrays.copyOf(rows, capa);
                for (int c = 0; c < kinds.length; c++) {
                    cols[c] = grow(cols[c], capa);
                }
            }
            rows[count] = row;
            bytes += 4;
            for (int c = 0; c < kinds.length; c++) {
                switch (kinds[c]) {
                    case KIND_DOUBLE:
                        ((double[]) cols[c])[count] = d[c];
                        bytes += 8;
                        break;
                    case KIND_STR:
                        ((byte[][]) cols[c])[count] = s[c];
                        // A null string costs only its 4-byte length slot.
                        bytes += 4 + (s[c] != null ? s[c].length : 0);
                        break;
                    default:
                        ((long[]) cols[c])[count] = l[c];
                        bytes += 8;
                }
            }
            count++;
            dirty = true;
        }

        /**
         * Keeps id, count and bytes, so a later loadPage can read the lines back from the files.
         */
        private void release() {
            rows = null;
            Arrays.fill(cols, null);
            Arrays.fill(loadedCols, false);
            loaded = false;
        }

        /**
         * Gives Integer.MAX_VALUE for an empty page, and maxRow gives -1; the readers skip pages
         * with count 0 before using them.
         */
        private int minRow() {
            int min = Integer.MAX_VALUE;
            for (int n = 0; n < count; n++) {
                min = Math.min(min, rows[n]);
            }
            return min;
        }

        private int maxRow() {
            int max = -1;
            for (int n = 0; n < count; n++) {
                max = Math.max(max, rows[n]);
            }
            return max;
        }
    }

    private final Table table;
    /**
     * Lowest key of the bucket's range, compared by find and by split.
     */
    public ByteRow minRow;
    /** Rows were added since the last split check. */
    public boolean modified;
    private String root;
    private String path;
    /**
     * Taken from the table at construction, then replaced by load from the description and copied
     * into the buckets split off.
     */
    private boolean oneFilePerColumn;
    /**
     * Only incremented and saved in the description, so new pages get ids whose file names differ
     * from those of existing pages.
     */
    private int nextPageId;
    /**
     * Committed pages: the only ones readLinesFastC sees and the only ones save describes.
     */
    private final List<Page> pages = new ArrayList<>();
    /** Saved but not committed. */
    private final List<Page> pendingPages = new ArrayList<>();
    /** Pages merged into others, deleted once the bucket is saved again. */
    private final List<Page> obsoletePages = new ArrayList<>();
    /** Lines deleted, by page, removed at the commit. */
    private final Map<Page, BitSet> deletedLines = new HashMap<>();
    /**
     * Receives add; it reaches pendingPages when a new page is started or on close(true).
     */
    private Page current;

    public Bucket(Table table) {
        this.table = table;
        this.oneFilePerColumn = table.hasOneFilePerColumn();
    }

    /**
     * @param root    the folder of the index partition, ending with '/'.
     * @param relPath the folder of this bucket in it.
     */
    public Bucket init(String root, String relPath) {
        this.root = root;
        this.path = relPath;
        return this;
    }

    public Table getTable() {
        return table;
    }

    private String getDirectoryPath() {
        return root + path;
    }

    /**
     * The lowest key: all bytes 0.
     */
    public void initMinRow(int sizeRow) {
        minRow = new ByteRow(new byte[sizeRow]);
    }

    /**
     * @return the bucket holding the key at offset in buf: the last one whose minRow is not above
     *         the key. Buckets are sorted by minRow.
     */
    public static int find(List<Bucket> buckets, byte[] buf, int offset, int sizeRow) {
        // Binary search for the last minRow not above the key, with res at 0 when none qualifies
        // or the list is empty. With minRows 00, 40, 80 and key 50: mid 1 gives 40 <= 50, so res
        // is 1 and low is 2; mid 2 gives 80 > 50, so high is 1 and the search returns 1.
        int low = 0;
        int high = buckets.size() - 1;
        int res = 0;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (buckets.get(mid).minRow.compareTo(buf, offset, sizeRow) <= 0) {
                res = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return res;
    }

    /** Reads an unsigned big-endian short. */
    public static int readShort(byte[] buf, int p) {
        // The masks stop sign extension: bytes 0x01 0xFF give 256 + 255 = 511, not a negative
        // value.
        return ((buf[p] & 0xFF) << 8) | (buf[p + 1] & 0xFF);
    }

    /** Reads a big-endian long. */
    public static long readLong(byte[] buf, int p) {
        // Each step shifts in one byte, most significant first; bytes 00..00 01 00 give 256.
        long v = 0;
        for (int n = 0; n < 8; n++) {
            v = (v << 8) | (buf[p + n] & 0xFF);
        }
        return v;
    }

    public static double readDouble(byte[] buf, int p) {
        return Double.longBitsToDouble(readLong(buf, p));
    }

    ////////////////////////////////////////////////////////////////////////
    // WRITE

    private static byte kind(Field.Type type) {
        // FLOAT and DOUBLE map to KIND_DOUBLE, STRING to KIND_STR, TIMESTAMP and DATE to
        // KIND_TIME, and every other type to KIND_LONG.
        switch (type) {
            case FLOAT:
            case DOUBLE:
                return KIND_DOUBLE;
            case STRING:
                return KIND_STR;
            case TIMESTAMP:
            case DATE:
                return KIND_TIME;
            default:
                return KIND_LONG;
        }
    }

    private static Object newColumn(byte kind, int capacity) {
        switch (kind) {
            case KIND_DOUBLE:
                return new double[capacity];
            case KIND_STR:
                return new byte[capacity][];
            default:
                return new long[capacity];
        }
    }

    /**
     * Picks the copy by the array's runtime type; anything not double[] or long[] is taken as
     * byte[][].
     */
    private static Object grow(Object col, int capacity) {
        if (col instanceof double[]) {
            return Arrays.copyOf((double[]) col, capacity);
        } else if (col instanceof long[]) {
            return Arrays.copyOf((long[]) col, capacity);
        }
        return Arrays.copyOf((byte[][]) col, capacity);
    }

    /**
     * Columns past the table's value fields are stored as strings.
     */
    private byte[] currentKinds(int nbCols) {
        Field[] vals = table.getValueFieldArray();
        byte[] kinds = new byte[nbCols];
        for (int c = 0; c < nbCols; c++) {
            kinds[c] = c < vals.length ? kind(vals[c].getType()) : KIND_STR;
        }
        return kinds;
    }

    /**
     * Null values give NULL_LONG; numbers are truncated; booleans give 1 or 0; Instants give epoch
     * milliseconds. Other objects are parsed from their trimmed text: "true" gives 1 and "12.9"
     * gives 12. Any parse failure, including the timestamp parser's, gives NULL_LONG.
     */
    static long toLong(Object o, byte kind) {
        if (Constants.isNullValue(o)) {
            return Constants.NULL_LONG;
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? 1L : 0L;
        }
        if (o instanceof Instant) {
            return ((Instant) o).toEpochMilli();
        }
        // For KIND_TIME only the timestamp parser is tried, so "true" in a time column gives
        // NULL_LONG, not 1.
        String s = o.toString().trim();
        try {
            if (kind == KIND_TIME) {
                Instant i = TimestampParser.turnToInstant(s);
                return i == null || Constants.isNullValue(i) ? Constants.NULL_LONG : i.toEpochMilli();
            }
            if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
                return "true".equalsIgnoreCase(s) ? 1L : 0L;
            }
            return (long) Double.parseDouble(s);
        } catch (RuntimeException e) {
            return Constants.NULL_LONG;
        }
    }

    /**
     * Unparseable text gives NULL_DOUBLE, not an exception.
     */
    static double toDouble(Object o) {
        if (Constants.isNullValue(o)) {
            return Constants.NULL_DOUBLE;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        try {
            return Double.parseDouble(o.toString().trim());
        } catch (NumberFormatException e) {
            return Constants.NULL_DOUBLE;
        }
    }

    /**
     * Null values become a null array, which writeColumn stores as length -1.
     */
    static byte[] toBytes(Object o) {
        if (Constants.isNullValue(o)) {
            return null;
        }
        if (o instanceof Str) {
            return ((Str) o).toString().getBytes(StandardCharsets.UTF_8);
        }
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Adds a line for the index row, visible after the commit.
     *
     * @param row    the position of the key in the index.
     * @param values the measures by column id.
     */
    public synchronized void add(int row, Object[] values) {
        int nbCols = values == null ? 0 : values.length;
        // A page has one kinds array, so a change in column count, or reaching the configured page
        // size, starts a new page and queues the old one as pending.
        if (current == null || current.kinds.length != nbCols || current.count >= ConfStorageOptions.PAGES.getInt()) {
            if (current != null) {
                pendingPages.add(current);
            }
            current = new Page(nextPageId++, currentKinds(nbCols), 64);
        }
        // Scratch arrays for this line; only the slot matching each column's kind is read by
        // Page.add.
        long[] l = new long[nbCols];
        double[] d = new double[nbCols];
        byte[][] s = new byte[nbCols][];
        for (int c = 0; c < nbCols; c++) {
            switch (current.kinds[c]) {
                case KIND_DOUBLE:
                    d[c] = toDouble(values[c]);
                    break;
                case KIND_STR:
                    s[c] = toBytes(values[c]);
                    break;
                default:
                    l[c] = toLong(values[c], current.kinds[c]);
            }
        }
        current.add(row, l, d, s);
        modified = true;
    }

    /**
     * Files are p<id> when all columns share one file, or p<id>_r for the row ids and p<id>_c<c>
     * for column c.
     */
    private String pageFile(Page p, String part) {
        return getDirectoryPath() + "/p" + p.id + part;
    }

    /**
     * Files are overwritten in full; the layout is the count and row ids, then each column in
     * order, in one file or in separate files.
     */
    private void savePage(Page p) throws IOException {
        if (!p.dirty) {
            return;
        }
        if (oneFilePerColumn) {
            try (DataOutputStream out = IO.create(pageFile(p, "_r"))) {
                writeRows(out, p);
            }
            for (int c = 0; c < p.kinds.length; c++) {
                try (DataOutputStream out = IO.create(pageFile(p, "_c" + c))) {
                    writeColumn(out, p, c);
                }
            }
        } else {
            try (DataOutputStream out = IO.create(pageFile(p, ""))) {
                writeRows(out, p);
                for (int c = 0; c < p.kinds.length; c++) {
                    writeColumn(out, p, c);
                }
            }
        }
        // Cleared only after every file is written, so a failed write leaves the page dirty for
        // the next save.
        p.dirty = false;
    }

    private static void writeRows(DataOutputStream out, Page p) throws IOException {
        out.writeInt(p.count);
        for (int n = 0; n < p.count; n++) {
            out.writeInt(p.rows[n]);
        }
    }

    /**
     * Strings are a length then the bytes, with -1 for null; numbers are fixed 8-byte values.
     */
    private static void writeColumn(DataOutputStream out, Page p, int c) throws IOException {
        switch (p.kinds[c]) {
            case KIND_DOUBLE: {
                double[] col = (double[]) p.cols[c];
                for (int n = 0; n < p.count; n++) {
                    out.writeDouble(col[n]);
                }
                break;
            }
            case KIND_STR: {
                byte[][] col = (byte[][]) p.cols[c];
                for (int n = 0; n < p.count; n++) {
                    out.writeInt(col[n] == null ? -1 : col[n].length);
                    if (col[n] != null) {
                        out.write(col[n]);
                    }
                }
                break;
            }
            default: {
                long[] col = (long[]) p.cols[c];
                for (int n = 0; n < p.count; n++) {
                    out.writeLong(col[n]);
                }
            }
        }
    }

    private void deletePage(Page p) throws IOException {
        if (oneFilePerColumn) {
            IO.delete(pageFile(p, "_r"));
            for (int c = 0; c < p.kinds.length; c++) {
                IO.delete(pageFile(p, "_c" + c));
            }
        } else {
            IO.delete(pageFile(p, ""));
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // READ

    private void loadPage(Page p, int[] cols, BucketStats stats) throws IOException {
        // Locks the page, not the bucket, so readers can load different pages at once;
        // readLinesFastC calls this without the bucket monitor.
        synchronized (p) {
            boolean all = cols == null;
            // cols null means every column is needed.
            if (p.loaded && (all ? allLoaded(p) : colsLoaded(p, cols))) {
                return;
            }
            long start = System.nanoTime();
            // In one file the columns follow each other, so the whole page is read and every
            // column becomes loaded.
            if (!oneFilePerColumn) {
                try (DataInputStream in = IO.open(pageFile(p, ""))) {
                    readRows(in, p);
                    for (int c = 0; c < p.kinds.length; c++) {
                        readColumn(in, p, c);
                    }
                }
            } else {
                // With separate files the row ids are read once, then only the requested columns
                // that are still missing.
                if (!p.loaded) {
                    try (DataInputStream in = IO.open(pageFile(p, "_r"))) {
                        readRows(in, p);
                    }
                }
                for (int c = 0; c < p.kinds.length; c++) {
                    if (!p.loadedCols[c] && (all || contains(cols, c))) {
                        try (DataInputStream in = IO.open(pageFile(p, "_c" + c))) {
                            readColumn(in, p, c);
                        }
                    }
                }
            }
            p.loaded = true;
            if (stats != null) {
                stats.pageLoaded(p.bytes, System.nanoTime() - start);
            }
        }
    }

    private static boolean allLoaded(Page p) {
        for (boolean b : p.loadedCols) {
            if (!b) {
                return false;
            }
        }
        return true;
    }

    /**
     * Column ids at or past the page's column count are ignored, since the page has no data for
     * them.
     */
    private static boolean colsLoaded(Page p, int[] cols) {
        for (int c : cols) {
            if (c < p.loadedCols.length && !p.loadedCols[c]) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(int[] cols, int c) {
        for (int col : cols) {
            if (col == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces count and rows with the file's content; the arrays have exactly count entries.
     */
    private static void readRows(DataInputStream in, Page p) throws IOException {
        int count = in.readInt();
        int[] rows = new int[count];
        for (int n = 0; n < count; n++) {
            rows[n] = in.readInt();
        }
        p.count = count;
        p.rows = rows;
    }

    private static void readColumn(DataInputStream in, Page p, int c) throws IOException {
        switch (p.kinds[c]) {
            case KIND_DOUBLE: {
                double[] col = new double[p.count];
                for (int n = 0; n < p.count; n++) {
                    col[n] = in.readDouble();
                }
                p.cols[c] = col;
                break;
            }
            case KIND_STR: {
                byte[][] col = new byte[p.count][];
                for (int n = 0; n < p.count; n++) {
                    int lg = in.readInt();
                    if (lg >= 0) {
                        col[n] = IO.loadBytes(in, lg);
                    }
                }
                p.cols[c] = col;
                break;
            }
            default: {
                long[] col = new long[p.count];
                for (int n = 0; n < p.count; n++) {
                    col[n] = in.readLong();
                }
                p.cols[c] = col;
            }
        }
        p.loadedCols[c] = true;
    }

    /**
     * Strings are wrapped in a Str over the stored bytes; a stored NULL_LONG in a time column
     * becomes NULL_INSTANT.
     */
    private static void setValue(Values values, Page p, int c, int n) {
        switch (p.kinds[c]) {
            case KIND_DOUBLE:
                values.setDouble(c, ((double[]) p.cols[c])[n]);
                break;
            case KIND_STR: {
                byte[] b = ((byte[][]) p.cols[c])[n];
                values.setStr(c, b == null ? Constants.NULL_STR : new Str(b));
                break;
            }
            case KIND_TIME: {
                long v = ((long[]) p.cols[c])[n];
                values.setInstant(c, v == Constants.NULL_LONG ? Constants.NULL_INSTANT : Instant.ofEpochMilli(v));
                break;
            }
            default:
                values.setLong(c, ((long[]) p.cols[c])[n]);
        }
    }

    /**
     * A snapshot taken under the bucket lock, so readers iterate without it while commit or
     * compact change the list.
     */
    private synchronized List<Page> committedPages() {
        return new ArrayList<>(pages);
    }

    /**
     * Reads the committed lines of the selected rows (all with null), giving each in line.values
     * with the columns of the query.
     */
    public void readLinesFastC(Index index, Line line, SQL sql, RoaringBitmap selectedRows, Liner liner, BucketStats stats)
        throws IOException {
        int[] cols = sql != null ? sql.columnIds : null;
        if (line.values == null) {
            line.values = new Values(table.getValueCount());
        }
        Values values = line.values;
        // Pending pages and current are not read here, and lines marked by deleteLines are still
        // returned until commit rebuilds their page.
        for (Page p : committedPages()) {
            if (p.count == 0) {
                continue;
            }
            // Loading comes before the range test because minRow and maxRow need the row ids.
            loadPage(p, cols, stats);
            // The exclusive upper bound is a long, so maxRow of Integer.MAX_VALUE does not
            // overflow.
            if (selectedRows != null && !selectedRows.intersects(p.minRow(), p.maxRow() + 1L)) {
                continue;
            }
            for (int n = 0; n < p.count; n++) {
                int rowId = p.rows[n];
                if (selectedRows != null && !selectedRows.contains(rowId)) {
                    continue;
                }
                if (cols == null) {
                    // Bounded by both the page's column count and the values size, since pages
                    // written with fewer columns can sit beside newer ones.
                    for (int c = 0; c < p.kinds.length && c < values.size(); c++) {
                        setValue(values, p, c, n);
                    }
                } else {
                    for (int c : cols) {
                        if (c < p.kinds.length && c < values.size()) {
                            setValue(values, p, c, n);
                        }
                    }
                }
                if (stats != null) {
                    stats.lineRead();
                }
                // False ends the whole read, not just the current page.
                if (!liner.readNext(rowId, line)) {
                    return;
                }
            }
        }
    }

    /**
     * Reads, with every column, the lines (committed or added) of the selected rows not yet
     * deleted; the lines for which the liner answers true are deleted: they are removed at the next
     * commit.
     */
    public void deleteLines(Index index, Line line, SQL sql, RoaringBitmap selectedRows, Liner liner) throws IOException {
        if (line.values == null) {
            line.values = new Values(table.getValueCount());
        }
        Values values = line.values;
        List<Page> all;
        // Includes pending pages and current, so lines not yet committed can be marked too.
        synchronized (this) {
            all = new ArrayList<>(pages);
            all.addAll(pendingPages);
            if (current != null) {
                all.add(current);
            }
        }
        for (Page p : all) {
            if (p.count == 0) {
                continue;
            }
            loadPage(p, null, null);
            // selectedRows is used without a null check here, unlike in readLinesFastC.
            if (!selectedRows.intersects(p.minRow(), p.maxRow() + 1L)) {
                continue;
            }
            BitSet deleted;
            // Page has no equals of its own, so marks are kept per page object; bits are line
            // positions in that page.
            synchronized (this) {
                deleted = deletedLines.computeIfAbsent(p, k -> new BitSet());
            }
            for (int n = 0; n < p.count; n++) {
                // Lines already marked are skipped, so a later call does not offer them again.
                if (!selectedRows.contains(p.rows[n]) || deleted.get(n)) {
                    continue;
                }
                for (int c = 0; c < p.kinds.length && c < values.size(); c++) {
                    setValue(values, p, c, n);
                }
                if (liner.readNext(p.rows[n], line)) {
                    deleted.set(n);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // TRANSACTION

    /**
     * With save, writes the added lines; without, frees the memory of the saved pages.
     */
    public void close(boolean save) throws IOException {
        // close(true) saves without freeing memory; close(false) frees the memory of the committed
        // pages.
        close(save, !save);
    }

    /**
     * @param save    writes the added lines, still to be committed.
     * @param release frees the memory of the saved pages.
     */
    public synchronized void close(boolean save, boolean release) throws IOException {
        // Moving current to pending makes the next add start a new page; saved lines are still not
        // readable until commit.
        if (save) {
            if (current != null) {
                pendingPages.add(current);
                current = null;
            }
            for (Page p : pendingPages) {
                savePage(p);
            }
        }
        if (release) {
            // Only committed pages that are clean and loaded are freed; pending pages and current
            // keep their data.
            for (Page p : pages) {
                if (!p.dirty && p.loaded) {
                    p.release();
                }
            }
        }
    }

    /**
     * The lines added and saved become visible.
     */
    public synchronized void commit() throws IOException {
        // Each page with marks is rebuilt under the same id without the marked lines; the new page
        // is dirty, so the next save overwrites p<id>.
        for (Map.Entry<Page, BitSet> e : deletedLines.entrySet()) {
            if (e.getValue().isEmpty()) {
                continue;
            }
            Page p = e.getKey();
            loadPage(p, null, null);
            Page kept = new Page(p.id, p.kinds, Math.max(8, p.count));
            appendPage(kept, p, e.getValue());
            // The rebuilt page takes the old one's place in whichever list holds it.
            List<Page> list = pages.contains(p) ? pages : pendingPages;
            if (list.contains(p)) {
                list.set(list.indexOf(p), kept);
            }
        }
        deletedLines.clear();
        // Deletions are applied before the pending pages join the committed list.
        pages.addAll(pendingPages);
        pendingPages.clear();
    }

    /**
     * Forgets the lines added since the last commit.
     */
    public synchronized void rollback() {
        // Pending pages already written (not dirty) have their files deleted; the others only
        // leave memory. Marks from deleteLines are dropped.
        current = null;
        deletedLines.clear();
        for (Page p : pendingPages) {
            try {
                if (!p.dirty) {
                    deletePage(p);
                }
            } catch (IOException e) {
                // the file is overwritten by the next page of the same id
            }
        }
        pendingPages.clear();
    }

    /**
     * Gives the lines their new row after the index removed its empty keys (renaming old row to
     * new row), then merges the small pages.
     */
    public synchronized void compact(Map<Integer, Integer> renaming) throws IOException {
        // Example: with renaming 5 to 3, each line of row 5 gets row 3 and its page becomes dirty
        // so save rewrites it.
        if (renaming != null && !renaming.isEmpty()) {
            for (Page p : pages) {
                loadPage(p, null, null);
                for (int n = 0; n < p.count; n++) {
                    Integer r = renaming.get(p.rows[n]);
                    if (r != null) {
                        p.rows[n] = r;
                        p.dirty = true;
                    }
                }
            }
        }
        // Merges neighbouring pages with the same kinds while the lines fit the page size. With a
        // page size of 100 and pages of 30, 50 and 40 lines, the first two become one new page of
        // 80 lines; 80 + 40 exceeds 100, so the third stays.
        int max = ConfStorageOptions.PAGES.getInt();
        List<Page> merged = new ArrayList<>();
        Set<Page> copies = new HashSet<>();
        for (Page p : pages) {
            Page last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (last == null || !Arrays.equals(last.kinds, p.kinds) || last.count + p.count > max) {
                merged.add(p);
                continue;
            }
            loadPage(last, null, null);
            loadPage(p, null, null);
            // The first merge into a page copies it into a new page with a new id, leaving the
            // saved file of the original untouched until save deletes it; copies marks pages built
            // in this pass, so later merges append to them directly.
            if (!copies.contains(last)) {
                Page c = new Page(nextPageId++, last.kinds, Math.max(8, last.count + p.count));
                appendPage(c, last, null);
                copies.add(c);
                merged.set(merged.size() - 1, c);
                obsoletePages.add(last);
                last = c;
            }
            appendPage(last, p, null);
            obsoletePages.add(p);
        }
        // The list is replaced only when some pages merged; renaming alone leaves the same page
        // objects, now dirty.
        if (merged.size() != pages.size()) {
            pages.clear();
            pages.addAll(merged);
        }
    }

    /**
     * skipped holds positions in from; null copies every line. The target holds the same byte
     * arrays for strings, not copies.
     */
    private static void appendPage(Page to, Page from, BitSet skipped) {
        long[] l = new long[from.kinds.length];
        double[] d = new double[from.kinds.length];
        byte[][] s = new byte[from.kinds.length][];
        for (int n = 0; n < from.count; n++) {
            if (skipped != null && skipped.get(n)) {
                continue;
            }
            copyRow(to, from, n, l, d, s);
        }
    }

    /** Adds row n of from to to, through the value arrays l, d and s. */
    private static void copyRow(Page to, Page from, int n, long[] l, double[] d, byte[][] s) {
        for (int c = 0; c < from.kinds.length; c++) {
            switch (from.kinds[c]) {
                case KIND_DOUBLE:
                    d[c] = ((double[]) from.cols[c])[n];
                    break;
                case KIND_STR:
                    s[c] = ((byte[][]) from.cols[c])[n];
                    break;
                default:
                    l[c] = ((long[]) from.cols[c])[n];
            }
        }
        to.add(from.rows[n], l, d, s);
    }

    /**
     * Cuts this bucket in key ranges of about the same number of lines, as many as its size
     * requires (up to split.bucket). The new buckets are saved and committed.
     *
     * @return the new buckets in key order, or null when no cut is possible.
     */
    public synchronized List<Bucket> split(Index index) throws IOException {
        // The number of buckets wanted is capped by the configured split count; fewer than 2 means
        // no split.
        long nb = Math.min(BucketHelper.computeNeededSplitCount(this), ConfStorageOptions.BUCKET_SPLITS.getInt());
        if (nb < 2 || pages.isEmpty()) {
            return null;
        }
        // Row r of the index has its key at keys[r * sizeRow].
        final byte[] keys = index.getKeys();
        final int sizeRow = index.getRowSize();
        List<Page> all = new ArrayList<>(pages);
        int total = 0;
        for (Page p : all) {
            loadPage(p, null, null);
            total += p.count;
        }
        // lines as (page, position), sorted by key
        Integer[] order = new Integer[total];
        int[] pageOf = new int[total];
        int[] posOf = new int[total];
        int k = 0;
        for (int ip = 0; ip < all.size(); ip++) {
            for (int n = 0; n < all.get(ip).count; n++) {
                pageOf[k] = ip;
                posOf[k] = n;
                order[k] = k;
                k++;
            }
        }
        Arrays.sort(order, (a, b) -> compareKeys(keys, all.get(pageOf[a]).rows[posOf[a]] * sizeRow,
            all.get(pageOf[b]).rows[posOf[b]] * sizeRow, sizeRow));
        // Lines per new bucket: 1000 lines in 3 buckets give 333.
        long target = Math.max(1, total / nb);
        List<Bucket> res = new ArrayList<>();
        int nextName = nextBucketNumber(index);
        Bucket b = null;
        int inBucket = 0;
        int previousKey = -1;
        for (int i = 0; i < total; i++) {
            Page p = all.get(pageOf[order[i]]);
            int n = posOf[order[i]];
            int keyPos = p.rows[n] * sizeRow;
            boolean sameKey = previousKey >= 0 && compareKeys(keys, previousKey, keyPos, sizeRow) == 0;
            if (b == null || (inBucket >= target && !sameKey && res.size() < nb)) {
                b = new Bucket(table).init(root, "bucket" + nextName++);
                b.oneFilePerColumn = oneFilePerColumn;
                // The first new bucket keeps this bucket's minRow, so the whole range stays
                // covered; each other bucket starts at its first key.
                b.minRow = res.isEmpty() ? new ByteRow(minRow.buf.clone()) : new ByteRow(Arrays.copyOfRange(keys, keyPos, keyPos + sizeRow));
                res.add(b);
                inBucket = 0;
            }
            b.addFrom(p, n);
            inBucket++;
            previousKey = keyPos;
        }
        // A single bucket means every line shares one key, so no cut is possible.
        if (res.size() < 2) {
            return null;
        }
        // The new buckets are written and committed, while this bucket and its files are left as
        // they were.
        for (Bucket nb2 : res) {
            nb2.close(true, false);
            nb2.commit();
            nb2.modified = false;
        }
        return res;
    }

    /**
     * Like add, but copies a stored line and keeps the source page's kinds.
     */
    private void addFrom(Page from, int n) {
        if (current == null || !Arrays.equals(current.kinds, from.kinds) || current.count >= ConfStorageOptions.PAGES.getInt()) {
            if (current != null) {
                pendingPages.add(current);
            }
            current = new Page(nextPageId++, from.kinds, 64);
        }
        copyRow(current, from, n, new long[from.kinds.length], new double[from.kinds.length], new byte[from.kinds.length][]);
    }

    private static int compareKeys(byte[] keys, int a, int b, int sizeRow) {
        for (int i = 0; i < sizeRow; i++) {
            int x = keys[a + i] & 0xFF;
            int y = keys[b + i] & 0xFF;
            if (x != y) {
                return x - y;
            }
        }
        return 0;
    }

    /**
     * Example: folders bucket3 and bucket7 give 8; paths not of the form bucket<number> are
     * ignored, and none at all gives 0.
     */
    private static int nextBucketNumber(Index index) {
        int max = -1;
        for (Bucket b : index.vbuckets) {
            String p = b.path != null && b.path.startsWith("bucket") ? b.path.substring("bucket".length()) : "";
            try {
                max = Math.max(max, Integer.parseInt(p));
            } catch (NumberFormatException e) {
                // another naming
            }
        }
        return max + 1;
    }

    /**
     * Deletes the files of the bucket.
     */
    public void drop() throws IOException {
        IO.deleteDirectory(getDirectoryPath());
    }

    /**
     * @return the size of the committed lines in bytes.
     */
    public synchronized long getSize() {
        // Counts committed pages only, using the estimated bytes of each.
        long size = 0;
        for (Page p : pages) {
            size += p.bytes;
        }
        return size;
    }

    ////////////////////////////////////////////////////////////////////////
    // DESCRIPTION

    /**
     * Writes the committed pages not yet saved, then the description of the bucket.
     */
    @Override
    public synchronized void save(DataOutputStream out) throws IOException {
        // Dirty committed pages are written before the description that lists them; pending pages
        // are neither written nor described here.
        for (Page p : pages) {
            savePage(p);
        }
        // Files of pages merged away by compact are deleted only now, after their lines are saved
        // in the merged pages.
        for (Page p : obsoletePages) {
            deletePage(p);
        }
        obsoletePages.clear();
        IO.save(out, path);
        // The description is the path, minRow, file mode, next page id, then each page's id,
        // count, bytes and kinds.
        IO.save(out, minRow.buf, minRow.buf.length);
        out.writeBoolean(oneFilePerColumn);
        out.writeInt(nextPageId);
        out.writeInt(pages.size());
        for (Page p : pages) {
            out.writeInt(p.id);
            out.writeInt(p.count);
            out.writeLong(p.bytes);
            out.writeInt(p.kinds.length);
            out.write(p.kinds);
        }
    }

    /**
     * Reads the description written by save; the pages are read when needed.
     */
    public Bucket load(String root, DataInputStream in, int ipart) throws IOException {
        // Pages are created unloaded; loadPage reads their files on first access.
        this.root = root;
        this.path = BucketHelper.loadPath(root, in, ipart);
        this.minRow = new ByteRow(IO.load(in, (byte[]) null));
        this.oneFilePerColumn = in.readBoolean();
        this.nextPageId = in.readInt();
        int nb = in.readInt();
        for (int n = 0; n < nb; n++) {
            int id = in.readInt();
            int count = in.readInt();
            long bytes = in.readLong();
            byte[] kinds = IO.loadBytes(in, in.readInt());
            pages.add(new Page(id, kinds, count, bytes));
        }
        return this;
    }

    @Override
    public String toString() {
        return "bucket[" + getDirectoryPath() + "]";
    }
}
