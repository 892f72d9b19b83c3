/*
 * Performs file operations on one path of a Hadoop file system. Only the Path is held: each
 * operation looks up its FileSystem through HadoopFile.getFileSystem, so the path's scheme and
 * authority choose the file system under HadoopFile's shared configuration. Deletes of directories
 * can be retried, listings skip hidden names on request, and rename replaces an existing target
 * file.
 */
package io.lornelix.file;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A path on a Hadoop file system (hdfs:, adl:, abfs:, maprfs: and the others Hadoop knows).
 */
class IOHdfsStorage implements IOStorage {

    private static final Logger LOGGER = LogManager.getLogger(IOHdfsStorage.class);
    /**
     * With retry, a directory delete gets three attempts in all; without it, one.
     */
    private static final int DELETE_RETRIES = 3;

    private final Path path;

    IOHdfsStorage(String filename) {
        this.path = new Path(filename);
    }

    private FileSystem fs() throws IOException {
        return HadoopFile.getFileSystem(path.toString());
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return fs().open(path);
    }

    @Override
    public OutputStream getOutputStream(boolean append) throws IOException {
        FileSystem fs = fs();
        // Appending needs an existing file, so a missing one is created instead, with overwrite
        // on.
        if (append && fs.exists(path)) {
            return fs.append(path);
        }
        return fs.create(path, true);
    }

    @Override
    public boolean mkdir() throws IOException {
        return fs().mkdirs(path);
    }

    @Override
    public void deleteDirectory(boolean retry) throws IOException {
        // With retry the loop runs up to 3 times with no pause: attempts 1 and 2 log a warning and
        // loop again, and the third failure is thrown.
        int attempts = retry ? DELETE_RETRIES : 1;
        for (int n = 1; ; n++) {
            try {
                FileSystem fs = fs();
                // A false return from delete counts as success when the path no longer exists,
                // such as a path that never existed.
                if (fs.delete(path, true) || !fs.exists(path)) {
                    return;
                }
                // This exception is caught by the catch below, so a delete that returns false is
                // retried like one that throws.
                throw new IOException("Unable to delete directory " + path);
            } catch (IOException e) {
                if (n >= attempts) {
                    throw e;
                }
                LOGGER.warn("Fail deleting " + path + ", retrying.", e);
            }
        }
    }

    @Override
    public void delete() throws IOException {
        // Non-recursive delete; its boolean result is not checked.
        fs().delete(path, false);
    }

    @Override
    public void listFiles(IO.Listing type, List<IO.FileSpec> names, boolean withHiddenFiles) throws IOException {
        FileStatus[] statuses;
        try {
            statuses = fs().listStatus(path);
        } catch (FileNotFoundException e) {
            return;
        }
        for (FileStatus status : statuses) {
            String name = status.getPath().getName();
            if (!IOStorage.accept(type, status.isDirectory()) || (!withHiddenFiles && IOStorage.isHidden(name))) {
                continue;
            }
            IO.FileSpec fs = new IO.FileSpec(name);
            fs.setDirectory(status.isDirectory());
            // Directories get size 0 so only files carry a length.
            fs.setSize(status.isDirectory() ? 0L : status.getLen());
            fs.setLastModification(status.getModificationTime());
            names.add(fs);
        }
    }

    @Override
    public boolean isDirectory() throws IOException {
        FileSystem fs = fs();
        // exists is checked first because getFileStatus throws on a missing path.
        return fs.exists(path) && fs.getFileStatus(path).isDirectory();
    }

    @Override
    public boolean fileExists() throws IOException {
        return fs().exists(path);
    }

    @Override
    public void rename(String newFile) throws IOException {
        FileSystem fs = fs();
        Path target = new Path(newFile);
        // An existing target file is deleted first because Hadoop's rename does not overwrite; a
        // target that is a directory is left in place.
        if (fs.exists(target) && !fs.getFileStatus(target).isDirectory()) {
            fs.delete(target, false);
        }
        if (target.getParent() != null) {
            // Creating the parent first lets a rename go into a directory that does not exist yet.
            fs.mkdirs(target.getParent());
        }
        // Hadoop's rename can report failure with false instead of throwing, so false is turned
        // into an IOException.
        if (!fs.rename(path, target)) {
            throw new IOException("Unable to rename " + path + " to " + target);
        }
    }
}
