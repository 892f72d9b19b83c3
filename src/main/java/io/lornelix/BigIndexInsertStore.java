package io.lornelix;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Rows inserted in a big index partition are stored here in blocks, then inserted a few blocks at
 * a time, so the partition is unswapped once for many rows.
 */
public class BigIndexInsertStore {

    private final String tableName;
    private final int ipart;
    private final int maxLinesPerBlock;
    private final int maxLinesBetweenInsert;

    private final Map<Integer, BigIndexInsertDataBlock> blocks = new HashMap<>();
    /** Full blocks, in the order they filled. */
    private final Deque<Integer> readyBlocks = new ArrayDeque<>();
    private BigIndexInsertDataBlock current;
    private int nextBlockId;
    /** Rows stored in ready blocks. */
    private long readyLines;
    private volatile boolean modified;

    public BigIndexInsertStore(String tableName, int ipart, int maxLinesPerBlock, int maxLinesBetweenInsert) {
        this.tableName = tableName;
        this.ipart = ipart;
        this.maxLinesPerBlock = Math.max(1, maxLinesPerBlock);
        this.maxLinesBetweenInsert = Math.max(1, maxLinesBetweenInsert);
    }

    public synchronized void store(Object[] dims, Object[] values, Object[] aggregates, Object[] countDistinct) {
        if (current == null) {
            current = new BigIndexInsertDataBlock(nextBlockId++, maxLinesPerBlock);
            blocks.put(current.getId(), current);
        }
        current.add(new BigIndexInsertDataLine(dims, values, aggregates, countDistinct));
        modified = true;
        if (current.size() >= maxLinesPerBlock) {
            closeCurrent();
        }
    }

    private void closeCurrent() {
        if (current != null && current.size() > 0) {
            readyBlocks.add(current.getId());
            readyLines += current.size();
        }
        current = null;
    }

    /**
     * @return true once enough rows wait in full blocks.
     */
    public synchronized boolean insertNeeded() {
        return readyLines >= maxLinesBetweenInsert;
    }

    /**
     * Takes the blocks to insert: the full ones, and with all the one being filled too.
     *
     * @return their ids, or null when there is none.
     */
    public synchronized int[] getBlockIdsToInsert(boolean all) {
        if (all) {
            closeCurrent();
        }
        if (readyBlocks.isEmpty()) {
            return null;
        }
        int[] ids = new int[readyBlocks.size()];
        for (int n = 0; n < ids.length; n++) {
            ids[n] = readyBlocks.poll();
        }
        readyLines = 0;
        return ids;
    }

    /**
     * Removes the block from the store.
     */
    synchronized BigIndexInsertDataBlock takeBlock(int id) {
        return blocks.remove(id);
    }

    public void setAsModified() {
        modified = true;
    }

    public boolean isModified() {
        return modified;
    }

    @Override
    public String toString() {
        return "BigIndexInsertStore[" + tableName + "@" + ipart + "]";
    }
}
