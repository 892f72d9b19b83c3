/*
 * Performs file operations on one path of the local disk with java.io and java.nio. Writes and
 * renames create missing parent directories first, directory deletes can be retried, and deleting
 * or listing a missing path does nothing instead of failing.
 */
package io.lornelix.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A path on the local disk. A relative path is taken from the working directory.
 */
class IOLocalFileStorage implements IOStorage {

    private static final Logger LOGGER = LogManager.getLogger(IOLocalFileStorage.class);
    /**
     * With retry, a directory delete gets three attempts in all; without it, one.
     */
    private static final int DELETE_RETRIES = 3;

    private final File file;

    IOLocalFileStorage(String filename) {
        // A "file:" URI is parsed as a URI, so "file:/tmp/a.csv" gives /tmp/a.csv, and any other
        // string is used as a plain path.
        this.file = filename.startsWith("file:") ? new File(URI.create(filename)) : new File(filename);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public OutputStream getOutputStream(boolean append) throws IOException {
        // The absolute form gives a bare name such as "a.csv" a parent (the working directory), so
        // its parent can be checked.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory()) {
            Files.createDirectories(parent.toPath());
        }
        return new FileOutputStream(file, append);
    }

    @Override
    public boolean mkdir() {
        // mkdirs also returns false when the directory already exists.
        return file.mkdirs();
    }

    @Override
    public void deleteDirectory(boolean retry) throws IOException {
        // With retry the loop runs up to 3 times with no pause; the first two failures log a
        // warning and the third is thrown.
        int attempts = retry ? DELETE_RETRIES : 1;
        for (int n = 1; ; n++) {
            try {
                FileUtils.deleteDirectory(file);
                return;
            } catch (IOException e) {
                if (n >= attempts) {
                    throw e;
                }
                LOGGER.warn("Fail deleting " + file + ", retrying.", e);
            }
        }
    }

    @Override
    public void delete() throws IOException {
        // A missing file is not an error.
        Files.deleteIfExists(file.toPath());
    }

    @Override
    public void listFiles(IO.Listing type, List<IO.FileSpec> names, boolean withHiddenFiles) {
        File[] children = file.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, and that
        // lists nothing.
        if (children == null) {
            return;
        }
        for (File child : children) {
            boolean dir = child.isDirectory();
            if (!IOStorage.accept(type, dir) || (!withHiddenFiles && IOStorage.isHidden(child.getName()))) {
                continue;
            }
            IO.FileSpec fs = new IO.FileSpec(child.getName());
            fs.setDirectory(dir);
            // Directories get size 0 so only files carry a length.
            fs.setSize(dir ? 0L : child.length());
            fs.setLastModification(child.lastModified());
            names.add(fs);
        }
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public boolean fileExists() {
        return file.exists();
    }

    @Override
    public void rename(String newFile) throws IOException {
        // The target goes through the constructor so a "file:" URI is handled as it is for the
        // source.
        File target = new IOLocalFileStorage(newFile).file;
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory()) {
            Files.createDirectories(parent.toPath());
        }
        // REPLACE_EXISTING lets the move overwrite an existing target.
        Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
