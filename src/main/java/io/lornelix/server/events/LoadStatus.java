package io.lornelix.server.events;

import io.lornelix.server.Request;
import io.lornelix.server.load.FileLoadStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Progress of a LOAD (or EXPORT, IMPORT): bytes read over bytes to read, rows inserted and rows
 * in error, and the outcome of each file once it ends.
 */
public class LoadStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Long> files = new LinkedHashMap<>();
    private final Map<String, Request.LoadInfo> loadInfos = new LinkedHashMap<>();
    private long currentFileSizeProcessed;
    private long totalFileSize;
    private long totalInsert;
    private long totalError;

    public LoadStatus() {
    }

    public LoadStatus(long currentFileSizeProcessed, long totalFileSize, long totalInsert, long totalError) {
        this.currentFileSizeProcessed = currentFileSizeProcessed;
        this.totalFileSize = totalFileSize;
        this.totalInsert = totalInsert;
        this.totalError = totalError;
    }

    /**
     * A file to load, with its size.
     */
    public synchronized void add(String file, long size) {
        Long previous = files.put(file, size);
        totalFileSize += size - (previous == null ? 0L : previous);
    }

    /**
     * Records where a file stands; at its end the file counts as read in full.
     */
    public synchronized void createLoadInfo(boolean isEnd, String path, FileLoadStatus status) {
        Request.LoadInfo info = loadInfos.computeIfAbsent(path, p -> {
            Request.LoadInfo created = new Request.LoadInfo();
            created.setPath(p);
            return created;
        });
        totalInsert += status.getNbInsert() - info.getNbInsert();
        totalError += status.getNbError() - info.getNbError();
        info.setNbInsert(status.getNbInsert());
        info.setNbError(status.getNbError());
        info.setError(status.getError());
        if (isEnd) {
            Long size = files.get(path);
            if (size != null) {
                currentFileSizeProcessed += size;
            }
        }
    }

    public synchronized Collection<Request.LoadInfo> getLoadInfos() {
        return loadInfos.isEmpty() ? null : new ArrayList<>(loadInfos.values());
    }

    public synchronized long getLoadProgression() {
        return currentFileSizeProcessed;
    }

    public synchronized long getTotalLoadProgression() {
        return totalFileSize;
    }

    public synchronized long getTotalInsert() {
        return totalInsert;
    }

    public synchronized long getTotalError() {
        return totalError;
    }
}
