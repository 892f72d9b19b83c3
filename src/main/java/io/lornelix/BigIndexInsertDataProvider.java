package io.lornelix;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Hands the given blocks of a store one after the other, each removed from the store as it is
 * read.
 */
public class BigIndexInsertDataProvider implements Iterator<BigIndexInsertDataBlock> {

    private final BigIndexInsertStore store;
    private final int[] blockIds;
    private int position;

    public BigIndexInsertDataProvider(BigIndexInsertStore store, int[] blockIds) {
        this(store, blockIds, false);
    }

    /**
     * @param flush true when the blocks are read to empty the store, as a commit does; blocks
     *              are taken out of the store either way.
     */
    public BigIndexInsertDataProvider(BigIndexInsertStore store, int[] blockIds, boolean flush) {
        this.store = store;
        this.blockIds = blockIds;
    }

    @Override
    public boolean hasNext() {
        return blockIds != null && position < blockIds.length;
    }

    /**
     * @return the next block, or null when the store no longer holds it.
     */
    @Override
    public BigIndexInsertDataBlock next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return store.takeBlock(blockIds[position++]);
    }
}
