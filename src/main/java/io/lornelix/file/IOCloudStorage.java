/*
 * Routes each file operation on a cloud path to one of two backends chosen at construction. An S3
 * path uses S3File, a gs: path an IOHdfsStorage. Every method tests hadoop first and otherwise
 * calls the S3 object, so exactly one backend serves a given path.
 */
package io.lornelix.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A path on a cloud storage: S3 through the AWS SDK (S3File), Google Cloud Storage through
 * Hadoop's file system for the gs: scheme.
 */
class IOCloudStorage implements IOStorage {

    enum Type {
        S3, GS
    }

    private final String filename;
    private final CloudStorage cloud;
    private final IOStorage hadoop;

    IOCloudStorage(String filename, Type type) {
        this.filename = filename;
        // For S3 only cloud is set and for GS only hadoop, and the hadoop != null tests in every
        // method rely on that.
        this.cloud = type == Type.S3 ? new S3File(filename) : null;
        this.hadoop = type == Type.GS ? new IOHdfsStorage(filename) : null;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return hadoop != null ? hadoop.getInputStream() : cloud.open();
    }

    @Override
    public OutputStream getOutputStream(boolean append) throws IOException {
        if (hadoop != null) {
            return hadoop.getOutputStream(append);
        }
        // On S3 the append flag picks between appending to the object and creating it anew.
        return append ? cloud.append() : cloud.create();
    }

    /**
     * A cloud folder is a key prefix: the empty marker key "path/" makes it exist.
     */
    @Override
    public boolean mkdir() throws IOException {
        if (hadoop != null) {
            return hadoop.mkdir();
        }
        // "bucket/dir" becomes "bucket/dir/", and creating and closing an empty object at that key
        // makes the folder exist.
        String dir = filename.endsWith("/") ? filename : filename + "/";
        new S3File(dir).create().close();
        return true;
    }

    @Override
    public void deleteDirectory(boolean retry) throws IOException {
        if (hadoop != null) {
            hadoop.deleteDirectory(retry);
        } else {
            // true deletes the whole prefix; delete below passes false for a single object.
            cloud.delete(true);
        }
    }

    @Override
    public void delete() throws IOException {
        if (hadoop != null) {
            hadoop.delete();
        } else {
            cloud.delete(false);
        }
    }

    @Override
    public void listFiles(IO.Listing type, List<IO.FileSpec> names, boolean withHiddenFiles) throws IOException {
        if (hadoop != null) {
            hadoop.listFiles(type, names, withHiddenFiles);
            return;
        }
        // The listing goes to a temporary list so hidden names can be filtered here, since
        // cloud.listFiles takes no hidden-file flag.
        List<IO.FileSpec> found = new ArrayList<>();
        cloud.listFiles(type, found);
        for (IO.FileSpec fs : found) {
            if (withHiddenFiles || !IOStorage.isHidden(fs.getName())) {
                names.add(fs);
            }
        }
    }

    @Override
    public boolean isDirectory() throws IOException {
        return hadoop != null ? hadoop.isDirectory() : cloud.isDirectory();
    }

    @Override
    public boolean fileExists() throws IOException {
        return hadoop != null ? hadoop.fileExists() : cloud.exists();
    }

    /**
     * S3 has no rename: the object is copied to the new key, then deleted.
     */
    @Override
    public void rename(String newFile) throws IOException {
        if (hadoop != null) {
            hadoop.rename(newFile);
        } else {
            // The copy to newFile comes first, and the source is deleted only once it has
            // returned.
            cloud.rename(newFile);
            cloud.delete(false);
        }
    }
}
