/*
 * Collects the figures of one scan. The plain setters store counts and nanosecond durations that
 * the caller sets once each. pageLoaded and lineRead add to running totals and are synchronized,
 * so concurrent calls don't lose counts. dump writes everything as one log line.
 */
package io.lornelix.column;

import org.apache.logging.log4j.Logger;

/**
 * Figures of one scan of an index partition and its buckets.
 */
public class BucketStats {

    /**
     * Null when built with the no-argument constructor; dump then prints an empty path.
     */
    private final String path;
    private long indexLinesSelected;
    private long indexLines;
    private long bucketsSelected;
    private long buckets;
    private long indexScanning;
    private long kstoreScanning;
    private long pagesLoaded;
    private long bytesLoaded;
    private long loading;
    private long linesRead;

    public BucketStats() {
        this(null);
    }

    public BucketStats(String path) {
        this.path = path;
    }

    public void indexLinesSelected(long n) {
        indexLinesSelected = n;
    }

    public void indexLines(long n) {
        indexLines = n;
    }

    public void bucketsSelected(long n) {
        bucketsSelected = n;
    }

    public void buckets(long n) {
        buckets = n;
    }

    /** Time spent on the keys, in ns. */
    public void indexScanning(long nanos) {
        indexScanning = nanos;
    }

    /** Time spent on the buckets, in ns. */
    public void kstoreScanning(long nanos) {
        kstoreScanning = nanos;
    }

    /**
     * Counts one page and adds its size and load time to the totals.
     */
    synchronized void pageLoaded(long bytes, long nanos) {
        pagesLoaded++;
        bytesLoaded += bytes;
        loading += nanos;
    }

    synchronized void lineRead() {
        linesRead++;
    }

    public void dump(Logger logger) {
        // Durations are divided by 1_000_000 and truncated, so 2_500_000 ns prints as 2 ms and
        // anything under a millisecond prints as 0.
        logger.info(String.format("Scan %s: index lines %d/%d, buckets %d/%d, index %d ms, buckets %d ms,"
                + " pages loaded %d (%d bytes in %d ms), bucket lines %d",
            path == null ? "" : path, indexLinesSelected, indexLines, bucketsSelected, buckets, indexScanning / 1_000_000,
            kstoreScanning / 1_000_000, pagesLoaded, bytesLoaded, loading / 1_000_000, linesRead));
    }
}
