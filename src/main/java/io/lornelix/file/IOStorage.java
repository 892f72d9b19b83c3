package io.lornelix.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * One path of a file system (local disk, HDFS or a cloud storage), as IO uses it.
 */
interface IOStorage {

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream(boolean append) throws IOException;

    /**
     * Creates the directory and its missing parents.
     */
    boolean mkdir() throws IOException;

    void deleteDirectory(boolean retry) throws IOException;

    void delete() throws IOException;

    /**
     * Adds the direct children of the path to names, with names relative to the path.
     */
    void listFiles(IO.Listing type, List<IO.FileSpec> names, boolean withHiddenFiles) throws IOException;

    boolean isDirectory() throws IOException;

    boolean fileExists() throws IOException;

    void rename(String newFile) throws IOException;

    /**
     * Whether a directory of this name is left out of recursive listings: hidden ones, such as
     * ".staging" or "_temporary".
     */
    default boolean filter(String name) {
        return isHidden(name);
    }

    static boolean isHidden(String name) {
        return name.startsWith(".") || name.startsWith("_");
    }

    static boolean accept(IO.Listing type, boolean directory) {
        return type == IO.Listing.FILES_AND_DIRECTORIES || (type == IO.Listing.DIRECTORIES) == directory;
    }
}
