package io.lornelix.column;

import io.lornelix.Table;

/**
 * Creates the buckets of the indexes, of the type their table records.
 */
public class BucketFactory {

    /**
     * Bucket layouts; a table records the one its buckets use.
     */
    public enum Type {
        /** Lines in pages, see {@link Bucket}. */
        PAGE_BUCKET
    }

    private static final BucketFactory INSTANCE = new BucketFactory();

    public static BucketFactory getInstance() {
        return INSTANCE;
    }

    private BucketFactory() {
    }

    public Type getDefaultType() {
        return Type.PAGE_BUCKET;
    }

    public Bucket createBucket(Table table, Type type) {
        switch (type) {
            case PAGE_BUCKET:
            default:
                return new Bucket(table);
        }
    }
}
