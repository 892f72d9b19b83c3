/*
 * Exercises the IO facade on a local temp directory and IOHdfsStorage on a file URI: create,
 * append, open, touch, rename, list, recursive list and delete. The names helper reduces file
 * specs to sorted names, so listing order does not affect the checks.
 */
package io.lornelix.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IOTest {

    @Test
    void localWarehouseFilesAreWrittenReadListedMovedAndDeleted(@TempDir Path tmp) throws IOException {
        String dir = tmp.resolve("warehouse/schema/table").toString();
        // mkdirIfNotExists creates the nested path and reports true.
        assertTrue(IO.mkdirIfNotExists(dir));
        try (DataOutputStream out = IO.create(dir + "/idx/0.bin")) {
            out.writeInt(42);
        }
        // The third argument appends, so the file holds 42 then 43, eight bytes in all.
        try (DataOutputStream out = IO.create(dir + "/idx/0.bin", io.lornelix.Compression.NONE, true)) {
            out.writeInt(43);
        }
        // A file whose name starts with a dot counts as hidden in the listings below.
        IO.touch(dir + "/.lock");
        try (DataInputStream in = IO.open(dir + "/idx/0.bin")) {
            assertEquals(42, in.readInt());
            assertEquals(43, in.readInt());
        }

        // rename creates the missing target directory.
        IO.rename(dir + "/idx/0.bin", dir + "/moved/1.bin");
        assertFalse(IO.fileExists(dir + "/idx/0.bin"));
        assertEquals(8, IO.listFiles(dir + "/moved", IO.Listing.FILES).get(0).getSize());
        assertEquals(List.of("idx", "moved"), names(IO.listFiles(dir, IO.Listing.DIRECTORIES)));
        // Only the hidden .lock file sits directly in dir, so the plain listing is empty and the
        // listing with hidden files finds it.
        assertTrue(IO.listFiles(dir, IO.Listing.FILES).isEmpty());
        assertEquals(1, IO.listFilesWithHiddenFiles(dir, IO.Listing.FILES).size());

        IO.ListFilesContext context = IO.eternalListFilesContext();
        IO.listAllFiles(tmp.resolve("warehouse").toString(), context);
        // The recursive listing returns files only, with full paths.
        assertEquals(List.of(dir + "/moved/1.bin"), names(context.result()));

        IO.deleteDirectory(tmp.resolve("warehouse").toString());
        assertFalse(IO.fileExists(dir));
        // Once the tree is deleted, opening a removed file throws IOException.
        assertThrows(IOException.class, () -> IO.getInputStream(dir + "/moved/1.bin"));
    }

    @Test
    void hadoopFileSystemPathsAreWrittenReadListedMovedAndDeleted(@TempDir Path tmp) throws IOException {
        // A file URI lets the Hadoop file system code run against the temp directory.
        String base = tmp.toUri().toString() + "hadoop";
        assertTrue(new IOHdfsStorage(base + "/a").mkdir());
        try (OutputStream out = new IOHdfsStorage(base + "/a/f.txt").getOutputStream(false)) {
            out.write("hello".getBytes());
        }
        try (InputStream in = new IOHdfsStorage(base + "/a/f.txt").getInputStream()) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
        List<IO.FileSpec> files = new ArrayList<>();
        new IOHdfsStorage(base + "/a").listFiles(IO.Listing.FILES_AND_DIRECTORIES, files, false);
        // The listing returns names relative to the listed directory.
        assertEquals(List.of("f.txt"), names(files));

        // rename creates the missing parent b.
        new IOHdfsStorage(base + "/a/f.txt").rename(base + "/b/g.txt");
        assertTrue(new IOHdfsStorage(base + "/b/g.txt").fileExists());
        assertFalse(new IOHdfsStorage(base + "/a/f.txt").fileExists());
        assertTrue(new IOHdfsStorage(base + "/b").isDirectory());

        new IOHdfsStorage(base).deleteDirectory(false);
        assertFalse(new IOHdfsStorage(base).fileExists());
    }

    private static List<String> names(List<IO.FileSpec> specs) {
        return specs.stream().map(IO.FileSpec::getName).sorted().collect(Collectors.toList());
    }
}
