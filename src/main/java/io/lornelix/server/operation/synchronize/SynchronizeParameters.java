package io.lornelix.server.operation.synchronize;

import io.lornelix.file.PartFile;

import java.util.ArrayList;
import java.util.List;

/**
 * What a SYNCHRONIZE statement asks: the whole table (ALL), or only the rows of the given
 * partition values.
 */
public class SynchronizeParameters {

    private boolean all;
    private final List<PartFile.KeyValue> dataPartition = new ArrayList<>();

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    /**
     * Empty when no partition is given.
     */
    public List<PartFile.KeyValue> getDataPartition() {
        return dataPartition;
    }

    public void addDataPartition(PartFile.KeyValue keyValue) {
        dataPartition.add(keyValue);
    }
}
