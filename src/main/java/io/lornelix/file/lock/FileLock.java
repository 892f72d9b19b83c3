/*
 * Marks a destination folder as locked by writing a small file into it, and releases it by
 * deleting that file. lock and unlock are synchronized on the instance, while hasLock only checks
 * whether the file exists.
 */
package io.lornelix.file.lock;

import io.lornelix.file.IO;
import io.lornelix.server.Cluster;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileLock {
    private static final Logger LOGGER = LogManager.getLogger(FileLock.class);

    private final String destinationFolder;
    private final String lockPath;

    public FileLock(String destinationFolder, String fileName) {
        this.destinationFolder = destinationFolder;
        this.lockPath = destinationFolder + "/" + fileName;
    }

    /**
     * Returns the lock path in every case, even when no file is written: an existing file is kept
     * rather than overwritten, and when Cluster.needSaveMetadata() is false nothing is created, so
     * hasLock stays false.
     */
    public synchronized String lock() throws IOException {
        LOGGER.info("Generating lock file at " + lockPath);

        if (hasLock()) {
            LOGGER.info("Lock file already exists at " + lockPath + ". It happens if you erase a previous export");
            return lockPath;
        }

        if (!Cluster.needSaveMetadata()) {
            return lockPath;
        }

        IO.mkdirIfNotExists(destinationFolder);
        try (DataOutputStream out = IO.create(lockPath)) {
            // The file holds only the current time in milliseconds, as one 8-byte long.
            out.writeLong(System.currentTimeMillis());
            out.flush();
        }

        return lockPath;
    }

    public synchronized void unlock() throws IOException {
        LOGGER.info("Removing lock file at " + lockPath);
        IO.delete(lockPath);
    }

    public boolean hasLock() throws IOException {
        return IO.fileExists(lockPath);
    }

    public String getLockedFolder() {
        return destinationFolder;
    }
}
