package io.lornelix.server.operation.synchronize.stream;

import io.lornelix.file.PartFile;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What reading a change stream gave: the rows inserted, the partitions whose rows were deleted,
 * whether the whole table must be synchronized again, and the first insert error.
 */
public class FetchStreamResult {

    private volatile boolean somethingRead;
    private long linesAdded;
    private final Set<List<PartFile.KeyValue>> partitionsToDelete = new LinkedHashSet<>();
    private volatile boolean needFullSynchronization;
    private volatile Exception error;

    void setSomethingRead() {
        somethingRead = true;
    }

    public boolean isSomethingRead() {
        return somethingRead;
    }

    synchronized void incrementLinesAdded() {
        linesAdded++;
    }

    public synchronized long getLinesAdded() {
        return linesAdded;
    }

    synchronized void addPartitionsToDelete(List<PartFile.KeyValue> partitions) {
        partitionsToDelete.add(partitions);
    }

    public synchronized Set<List<PartFile.KeyValue>> getPartitionsToDelete() {
        return new LinkedHashSet<>(partitionsToDelete);
    }

    void setNeedFullSynchronization() {
        needFullSynchronization = true;
    }

    public boolean needFullSynchronization() {
        return needFullSynchronization;
    }

    /**
     * Only the first error is kept.
     */
    synchronized void setError(Exception error) {
        if (this.error == null) {
            this.error = error;
        }
    }

    void handleLineInsertError(Exception error) {
        setError(error);
    }

    boolean hasError() {
        return error != null;
    }

    Exception error() {
        return error;
    }
}
