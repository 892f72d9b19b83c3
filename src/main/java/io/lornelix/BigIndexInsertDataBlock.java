package io.lornelix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A block of rows waiting to be inserted in a big index partition, inserted in one unswap.
 */
public class BigIndexInsertDataBlock {

    private final int id;
    private final List<BigIndexInsertDataLine> data;

    public BigIndexInsertDataBlock(int id, int capacity) {
        this.id = id;
        this.data = new ArrayList<>(capacity);
    }

    public int getId() {
        return id;
    }

    void add(BigIndexInsertDataLine line) {
        data.add(line);
    }

    public int size() {
        return data.size();
    }

    public Collection<BigIndexInsertDataLine> getData() {
        return data;
    }
}
