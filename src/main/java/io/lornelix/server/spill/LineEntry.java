package io.lornelix.server.spill;

import io.lornelix.collection.ArrayByte;
import io.lornelix.tree.Results;

import java.io.Serializable;

/**
 * One line of a result: its dimension key and its aggregated results.
 */
public final class LineEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayByte key;
    private final Results value;

    public LineEntry(ArrayByte key, Results value) {
        this.key = key;
        this.value = value;
    }

    public ArrayByte getKey() {
        return key;
    }

    public Results getValue() {
        return value;
    }
}
