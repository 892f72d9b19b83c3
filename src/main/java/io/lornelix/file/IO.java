/*
 * Routes file operations to a storage backend chosen from the path in getIOStorage (Google Cloud
 * Storage, HDFS, S3 or local), and layers optional GZIP, Snappy or ZIP decoding, buffering and
 * Data streams over that backend's raw streams. On top of those streams it defines a binary
 * format. Counts and lengths are written as big-endian ints before their payload, and strings are
 * written as bytes ending in a zero byte. Each load method must therefore be called in the same
 * order as the save that wrote the data. It also holds a recursive listing driven by a cancellable
 * context, quiet close helpers, byte-order converters and small path and string helpers.
 */
package io.lornelix.file;

import io.lornelix.Compression;
import io.lornelix.collection.ArrayByte;
import io.lornelix.collection.ArrayInt;
import io.lornelix.collection.ArrayLong;
import io.lornelix.collection.ArrayStr;
import io.lornelix.collection.BigArrayByte;
import io.lornelix.collection.ByteArray;
import io.lornelix.collection.Str;
import io.lornelix.conf.ConfSecurityOptions;
import io.lornelix.conf.WarehouseConfiguration;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xerial.snappy.SnappyInputStream;
import org.xerial.snappy.SnappyOutputStream;

/**
 * Utilities to access files
 */
public class IO {

    /**
     * Selects which entries listFiles returns: plain files, directories or both; the choice is
     * passed through to the storage backend.
     */
    public enum Listing {
        FILES, DIRECTORIES, FILES_AND_DIRECTORIES
    }

    private final static Logger LOGGER = LogManager.getLogger(IO.class);
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * Chunk size and initial output capacity used by readFully.
     */
    private static final int READ_BUFFER_SIZE = 16384; // 16 Ko
    public static final String SEPARATOR = "/";

    /**
     * When the impersonation option is on, runs the action as a proxy user named user on top of
     * the process's login user, so backend access happens under that identity. Otherwise it runs
     * in the current identity. The action's return value is discarded, and its exceptions
     * propagate to the caller.
     */
    public static <T> void impersonate(String user, Callable<T> action) throws Exception {
        if (ConfSecurityOptions.IMPERSONATION.getBoolean()) {
            UserGroupInformation ugi = UserGroupInformation.createProxyUser(user, UserGroupInformation.getLoginUser());
            ugi.doAs((PrivilegedExceptionAction<?>) action::call );
        } else {
            action.call();
        }
    }

    public static DataInputStream open(String filename) throws IOException {
        return open(filename, Compression.NONE);
    }

    /**
     * Any IOException or RuntimeException from picking the backend or opening the stream is
     * rewrapped as an IOException naming the file, so callers always see the path in the failure.
     */
    public static InputStream getInputStream(String filename) throws IOException {
        try {
            IOStorage ioStorage = getIOStorage(filename);
            return ioStorage.getInputStream();
        } catch(IOException|RuntimeException exc) {
            throw new IOException("Issue opening " + filename, exc);
        }
    }

    /**
     * Compression is taken from the file extension. ZIP gets special handling because an archive
     * may hold several entries, and only the first non-directory entry is exposed. This returns
     * null when a ZIP archive holds only directories. Every other extension goes through
     * openCompress, which leaves the stream undecoded when the extension maps to no codec it
     * handles.
     */
    public static InputStream getInputStreamFromCompressedFormat(String filename) throws IOException {
        Compression compression = Compression.fromName(FilenameUtils.getExtension(filename));
        InputStream inputStream;
        switch (compression) {
            case ZIP: // zip can contains more than one file and we want only the first one
                InputStream in = getInputStream(filename);
                inputStream = getFirstFileFromZip(in);
                break;
            default:
                inputStream = getInputStreamCompressed(filename);
        }
        return inputStream;
    }

    /**
     * Opens the raw stream first and then wraps it in the decompressor matching the extension;
     * openCompress closes the raw stream if that wrapping fails.
     */
    public static InputStream getInputStreamCompressed(String filename) throws IOException {
        InputStream baseStream = getInputStream(filename);
        Compression compression = Compression.fromName(FilenameUtils.getExtension(filename));

        return openCompress(baseStream, compression);
    }

    /** Closes the given stream when the decompressor can't be opened on it. */
    public static InputStream openCompress(InputStream in, Compression comp) throws IOException {
        // The GZIP and Snappy constructors read the stream header, so they can fail on bad data.
        // When one does, in still refers to the undecorated stream because the assignment never
        // happened, and that stream is the one closed. On success, the caller owns the returned
        // stream.
        try {
            switch (comp) {
                case GZIP:
                    in = new GZIPInputStream(in);
                    break;
                case SNAPPY:
                    in = new SnappyInputStream(in);
                    break;
                default:
            }
        } catch (IOException | RuntimeException e) {
            close(in);
            throw e;
        }
        return in;
    }

    /** Retourne le premier fichier qui n'est pas un repertoire
     */
    private static InputStream getFirstFileFromZip(InputStream in) throws IOException {
        // The returned ZipInputStream is positioned at the found entry's data, so reads yield only
        // that entry's bytes.
        ZipInputStream zip = new ZipInputStream(in);

        ZipEntry ent;
        // Directory entries are skipped; the first entry that is not a directory ends the search.
        while ((ent = zip.getNextEntry()) != null) {
            if (!ent.isDirectory()) {
                return zip;
            }
        }
        // No file entry was found, so the zip and the stream under it are closed before returning
        // null.
        zip.close();
        return null;
    }

    /**
     * Stacking order: backend stream, then decompressor, then buffer, then DataInputStream, so
     * buffering works on decompressed bytes.
     */
    public static DataInputStream open(String filename, Compression compression) throws IOException {
        return new DataInputStream(new BufferedInputStream(openCompress(getInputStream(filename), compression)));
    }

    public static DataOutputStream create(String filename) throws IOException {
        return create(filename, Compression.NONE, false);
    }

    /**
     * Creates or opens the file through an empty write stream that is closed at once. An
     * IOException is logged and reported as false instead of being thrown.
     */
    public static boolean touch(String path) throws IOException {
        try (DataOutputStream tmp = create(path)) {
            return true;
        } catch (IOException e) {
            LOGGER.error("unable to create file (" + path + ")", e);
            return false;
        }
    }

    /**
     * Unlike getInputStream, failures here are not rewrapped with the file name.
     */
    public static OutputStream getOutputStream(String filename, boolean append) throws IOException {
        IOStorage ioStorage = getIOStorage(filename);
        return ioStorage.getOutputStream(append);
    }

    public static DataOutputStream create(String filename, Compression compression, boolean append) throws IOException {
        // The buffer sits under the compressor, so compressed output is batched before it reaches
        // the backend. The caller must close the returned stream so the compressor writes its
        // trailer and the buffer is flushed.
        OutputStream out = new BufferedOutputStream(getOutputStream(filename, append));

        switch (compression) {
            case GZIP:
                out = new GZIPOutputStream(out);
                break;
            case SNAPPY:
                out = new SnappyOutputStream(out);
                break;
            default:
        }
        return new DataOutputStream(out);
    }

    /** Attempts to create the directory named by path, similar to the mkdir command.
     * @param path File path
     * @return true if the directory exists or could be created; false otherwise
     * @throws IOException : check if an exception occurs during the directory creation
     */
    public static boolean mkdirIfNotExists(String path) throws IOException {
        // The final fileExists makes the call succeed when mkdir returns false because the
        // directory appeared after the first check.
        return fileExists(path) || mkdir(path) || fileExists(path);
    }

    /** Attempts to create the directory named by path, similar to the mkdir command.
     * @param path File path
     * @return true if the directory could be created; false otherwise
     * @throws IOException : check if an exception occurs during the directory creation
     */
    public static boolean mkdir(String path) throws IOException {
        IOStorage ioStorage = getIOStorage(path);
        return ioStorage.mkdir();
    }

    public static void deleteDirectory(String path) throws IOException {
        deleteDirectory(path, false);
    }

    /**
     * The retry flag is passed unchanged to the backend's deleteDirectory.
     */
    public static void deleteDirectory(String path, boolean retry) throws IOException {
        IOStorage ioStorage = getIOStorage(path);
        ioStorage.deleteDirectory(retry);
    }

    public static void delete(String path) throws IOException {
        IOStorage ioStorage = getIOStorage(path);
        ioStorage.delete();
    }

    /**
     * Writes UTF-8 bytes followed by a zero terminator, the format read by loadString. A null
     * string is written as just the terminator, so it loads back as an empty string.
     */
    public static void save(OutputStream out, String s) throws IOException {
        if (s != null) {
            out.write(s.getBytes(StandardCharsets.UTF_8));
        }
        out.write(0);
    }

    /**
     * Reads bytes until a zero terminator or end of stream (read returns -1), then decodes the
     * collected bytes as UTF-8. The terminator is consumed and not kept.
     */
    public static String loadString(DataInputStream in) throws IOException {
        final ArrayByte buf = new ArrayByte().init(10);
        int c;
        while ((c = in.read()) > 0) {
            buf.add((byte) c);
        }
        return new String(buf.get, 0, buf.size, StandardCharsets.UTF_8);
    }

    /**
     * Layout: an int count followed by that many zero-terminated strings; loadStrings reads it
     * back.
     */
    public static void save(DataOutputStream out, String[] tab) throws IOException {
        out.writeInt(tab.length);
        for (String s : tab) {
            save(out, s);
        }
    }

    public static String[] loadStrings(DataInputStream in) throws IOException {
        final int arraySize = in.readInt();
        // Every empty result shares one constant zero-length array.
        if (arraySize == 0) { return EMPTY_STRING_ARRAY; }
        final String[] line = new String[arraySize];
        for (int n = 0; n < line.length; ++n) {
            line[n] = IO.loadString(in);
        }
        return(line);
    }

    /**
     * Writes length() bytes of the Str's buffer, starting at its start offset, followed by a zero
     * byte; a null Str becomes just the zero byte.
     */
    public static void save(DataOutput out, Str str) throws IOException {
        if (str != null) {
            out.write(str.buf, str.start, str.length());
        }
        out.write(0);
    }

    /**
     * Writes the raw bytes with no length prefix, followed by a zero byte, the format read by
     * loadStr.
     */
    public static void saveStr(OutputStream out, byte[] str) throws IOException {
        out.write(str);
        out.write(0);

    }

    public static void saveStr(OutputStream out, ByteArray str) throws IOException {
        out.write(str.getData());
        out.write(0);
    }

    /**
     * Stops at a zero byte or at end of stream and returns the bytes before it as an array of
     * exactly that length.
     */
    public static byte[] loadStr(DataInputStream in) throws IOException {
        ArrayByte buf = new ArrayByte().init(10);
        int c;
        while ((c = in.read()) > 0) {
            buf.add((byte) c);
        }
        return buf.compact();
    }

    /**
     * Unlike the DataInputStream overload, this one stops only at a zero byte. At end of input,
     * readByte throws an EOFException rather than returning.
     */
    public static byte[] loadStr(DataInput in) throws IOException {
        ArrayByte buf = new ArrayByte().init(10);
        int c;
        while ((c = in.readByte()) != 0) {
            buf.add((byte) c);
        }
        return buf.compact();
    }

    /**
     * A null array is written as count 0, so it loads back like an empty one. Each element writes
     * its own fields after the count.
     */
    public static void save(DataOutputStream out, Savable[] tab) throws IOException {
        if (tab != null) {
            out.writeInt(tab.length);
            for (Savable sav : tab) {
                sav.save(out);
            }
        } else {
            out.writeInt(0);
        }
    }

    /**
     * Each element is cast to Savable, so a list holding any other type fails with a
     * ClassCastException partway through writing.
     */
    public static void save(DataOutputStream out, List<?> tab) throws IOException {
        out.writeInt(tab.size());
        for (Object sav : tab) {
            ((Savable) sav).save(out);
        }
    }

    public static void save(DataOutputStream out, int[] tab) throws IOException {
        out.writeInt(tab.length);
        for (int sav : tab) {
            out.writeInt(sav);
        }
    }

    /**
     * The tab argument is not read; a new array is always allocated with the length given by the
     * leading int.
     */
    public static int[] load(DataInputStream in, int[] tab) throws IOException {
        tab = new int[in.readInt()];
        for (int n = 0; n < tab.length; ++n) {
            tab[n] = in.readInt();
        }
        return tab;
    }

    /**
     * A null ArrayInt is written as count 0. Only the first size slots of the backing array are
     * written, not its full capacity.
     */
    public static void save(DataOutputStream out, ArrayInt tab) throws IOException {
        if (tab == null) {
            out.writeInt(0);
            return;
        }
        out.writeInt(tab.size);
        for (int n = 0; n < tab.size; ++n) {
            out.writeInt(tab.get[n]);
        }
    }

    public static ArrayInt load(DataInputStream in, ArrayInt tab) throws IOException {
        final ArrayInt res = (tab == null) ? new ArrayInt() : tab;
        res.get = IO.load(in, res.get);
        res.size = res.get.length;
        // An empty result still gets a one-slot backing array, so get is never zero-length while
        // size stays 0.
        if (res.size == 0) { res.get = new int[1]; }
        return res;
    }

    public static long[] load(DataInputStream in, long[] tab) throws IOException {
        return load(in, tab, 0);
    }

    /**
     * The array is sized as the stream count plus parallelArrayPadding, and only the counted slots
     * are filled. For example, a count of 3 with padding 2 gives length 5, with the last two slots
     * left at 0.
     */
    public static long[] load(DataInputStream in, long[] tab, int parallelArrayPadding) throws IOException {
        final int arraySizeInStream = in.readInt();
        tab = new long[arraySizeInStream + parallelArrayPadding];
        for (int n = 0; n < arraySizeInStream; ++n) {
            tab[n] = in.readLong();
        }
        return tab;
    }

    public static void save(DataOutputStream out, ArrayLong tab) throws IOException {
        if (tab == null) {
            out.writeInt(0);
            return;
        }
        IO.save(out, tab, tab.size);
    }

    /**
     * Writes len as the count, followed by the first len longs of the backing array; len must not
     * exceed the backing array's length.
     */
    public static void save(DataOutputStream out, ArrayLong tab, int len) throws IOException {
        if (tab == null) {
            out.writeInt(0);
            return;
        }
        out.writeInt(len);
        for (int n = 0; n < len; ++n) {
            out.writeLong(tab.get[n]);
        }
    }

    public static ArrayLong load(DataInputStream in, ArrayLong tab) throws IOException {
        return load(in, tab, 0);
    }

    public static ArrayLong load(DataInputStream in, ArrayLong tab, int endPaddingArray) throws IOException {
        final ArrayLong res = (tab == null) ? new ArrayLong() : tab;
        res.get = IO.load(in, res.get, endPaddingArray);
        // size is the full array length, so it includes any end padding. For example, 3 stored
        // longs with padding 2 give size 5.
        res.size = res.get.length;
        if (res.size == 0) { res.get = new long[1]; }
        return res;
    }

    public static void save(DataOutputStream out, byte[] tab, int len) throws IOException {
        out.writeInt(len);
        out.write(tab, 0, len);
    }

    /**
     * A length prefix followed by that many bytes. When tab is given, it is filled from index 0
     * and must hold at least lg bytes.
     */
    public static byte[] load(DataInputStream in, byte[] tab) throws IOException {
        final int lg = in.readInt();
        final byte[] res = (tab == null) ? new byte[lg] : tab;
        in.readFully(res, 0, lg);
        return res;
    }

    public static void save(DataOutputStream out, ArrayByte tab) throws IOException {
        save(out, tab.get, tab.size);
    }

    /**
     * Writes a chunk count, then only the chunks that hold data, each length-prefixed. For
     * example, with size 10 and 4-byte chunks, the first pass counts 3 chunks (10, then 6, then 2
     * remaining), and the second pass writes them with lengths 4, 4 and 2.
     */
    public static void save(DataOutputStream out, BigArrayByte tab) throws IOException {

        int arrayWithData = 0;
        long nbBytesToWrite = tab.size;
        for (byte[] bytes : tab.get) {
            // Remaining bytes drop to zero or below once the chunks counted so far cover size, so
            // unused trailing chunks are neither counted nor written.
            if (nbBytesToWrite <= 0) {
                break;
            }
            nbBytesToWrite -= bytes.length;
            arrayWithData++;
        }

        out.writeInt(arrayWithData);

        nbBytesToWrite = tab.size;
        for (int i = 0; i < arrayWithData; i++) {
            byte[] bytes = tab.get[i];
            // The last chunk written is cut to the bytes that remain, so bytes past size are never
            // stored.
            int nbBytesToWriteFromChunk = (int) Math.min(nbBytesToWrite, bytes.length);
            save(out, bytes, nbBytesToWriteFromChunk);

            nbBytesToWrite -= nbBytesToWriteFromChunk;
        }
    }

    /**
     * Reads each chunk as a length-prefixed byte array and sums their lengths to get the total
     * size of the rebuilt array.
     */
    public static BigArrayByte load(DataInputStream in) throws IOException {
        final int nbByteArrays = in.readInt();

        long nbBytes = 0;
        byte[][] bigArray = new byte[nbByteArrays][];
        for (int i = 0; i < nbByteArrays; i++) {
            byte[] array = load(in, (byte[]) null);

            nbBytes += array.length;
            bigArray[i] = array;
        }

        // here, the last array is possibly empty
        if (nbByteArrays > 1 && bigArray[nbByteArrays - 1].length == 0) {
            // if this is the case, drop it
            byte[][] tmp = new byte[nbByteArrays - 1][];
            System.arraycopy(bigArray, 0, tmp, 0, nbByteArrays - 1);
            bigArray = tmp;

        }
        return new BigArrayByte(nbBytes, bigArray);
    }

    /**
     * The existing backing array, if any, is refilled in place by load(in, byte[]), and size is
     * then taken from that array's length.
     */
    public static ArrayByte load(DataInputStream in, ArrayByte tab) throws IOException {
        final ArrayByte res = (tab == null) ? new ArrayByte() : tab;
        res.get = IO.load(in, res.get);
        res.size = res.get.length;
        return res;
    }

    /**
     * An int count followed by each entry as raw bytes ending in a zero byte.
     */
    public static void save(DataOutputStream out, ArrayStr tab) throws IOException {
        out.writeInt(tab.size);
        for (int n = 0; n < tab.size; ++n) {
            IO.saveStr(out, tab.get[n]);
        }
    }

    /**
     * The tab argument is ignored, and a fresh ArrayStr sized for nb entries is built.
     */
    public static ArrayStr load(DataInputStream in, @SuppressWarnings("unused") ArrayStr tab) throws IOException {
        final int nb = in.readInt();
        final ArrayStr res = new ArrayStr().init(nb);
        int c;

        final ArrayByte buf = new ArrayByte().init(10);
        // nb is the number of zero-terminated strings, not of bytes
        for (int n = 0; n < nb; ) {
            c = in.read();
            // At end of stream, the loop stops early; any bytes collected after the last
            // terminator are dropped, and fewer than nb entries are returned.
            if (c < 0) {
                break;
            }
            if (c == 0) {
                // compact copies the collected bytes out, so resetting size afterwards lets the
                // same buffer be reused for the next string.
                res.add(buf.compact());
                buf.size = 0;
                ++n;
            } else {
                buf.add((byte) c);
            }
        }
        return res;
    }

    public static byte[] loadBytes(DataInputStream in, int size) throws IOException {
        final byte[] buf = new byte[size];
        in.readFully(buf);
        return buf;
    }

    /**
     * Text output: each value is followed by character 9 (a tab in ASCII), so consecutive saves
     * produce tab-separated fields; a null string leaves an empty field.
     */
    public static void save(Writer out, String s) throws IOException {
        if (s != null) {
            out.write(s);
        }
        out.write(9);
    }

    public static void save(PrintWriter out, boolean n) {
        out.print(n);
        out.write(9);
    }

    public static void save(PrintWriter out, long n) {
        out.print(n);
        out.write(9);
    }

    public static void save(PrintWriter out, double n) {
        out.print(n);
        out.write(9);
    }


    /**
     * Each loaded ArrayByte is stored as both key and value. A null map argument is replaced by a
     * new map, and existing entries in a given map are kept.
     */
    public static HashMap<ArrayByte, ArrayByte> load(DataInputStream in, HashMap<ArrayByte, ArrayByte> hash) throws IOException {
        if (hash == null) {
            hash = new HashMap<>();
        }
        final int nb = in.readInt();
        for (int n = 0; n < nb; ++n) {
            final ArrayByte buf = load(in, (ArrayByte) null);
            hash.put(buf, buf);
        }
        return hash;
    }

    /**
     * Only the keys are written, each as a length-prefixed byte array, which is all load needs
     * since it uses each key as its own value.
     */
    public static void save(DataOutputStream out, HashMap<ArrayByte, ArrayByte> hash) throws IOException {
        final Set<ArrayByte> setStr = hash.keySet();
        out.writeInt(setStr.size());
        for (ArrayByte str : setStr) {
            IO.save(out, str);
        }
    }


    public static void listFiles(String path, Listing type, List<FileSpec> names) throws IOException {
        listFiles(path, type, names, false);
    }

    /**
     * The backend behind path does the listing and appends entries to names; whether the names
     * include the parent path depends on that backend.
     */
    public static void listFiles(String path, Listing type, List<FileSpec> names, boolean withHiddenFiles) throws IOException {
        IOStorage ioStorage = getIOStorage(path);
        ioStorage.listFiles(type, names, withHiddenFiles);
    }

    @SuppressWarnings("unused")
    public static List<FileSpec> listFiles(String path, Listing type) throws IOException {
        return listFiles(path, type, false);
    }

    @SuppressWarnings("unused")
    public static List<FileSpec> listFilesWithHiddenFiles(String path, Listing type) throws IOException {
        return listFiles(path, type, true);
    }

    public static List<FileSpec> listFiles(String path, Listing type, boolean withHiddenFiles) throws IOException {
        ArrayList<FileSpec> names = new ArrayList<>();
        listFiles(path, type, names, withHiddenFiles);
        return names;
    }

    public static String getFilePath(String path) {
        final String rootDir;
        if (IO.isLocal(path)) {
            File root = new File(path);
            rootDir = root.isFile() ? root.getParent() : root.getPath();
        } else {
            rootDir = path;
        }
        return rootDir.endsWith("/") ? rootDir : rootDir + "/";
    }

    /**
     * Walks the tree depth-first and adds files to the context's shared result list. Directories
     * are never added, only descended into. The kill check runs at the start of each call, so
     * cancelling stops before the next file or subdirectory, and what has been gathered so far
     * stays in the result.
     */
    public static void listAllFiles(String path, ListFilesContext context) throws IOException {
        if (context.isKilled()) {
            return;
        }

        final IOStorage ioStorage = getIOStorage(path);
        if (!ioStorage.isDirectory()) {
            FileSpec fs = new FileSpec(path);
            fs.setDirectory(false);
            // its size as its folder lists it, as a folder's files have theirs
            for (FileSpec listed : listFiles(FilenameUtils.getFullPath(path), Listing.FILES, true)) {
                if (listed.getName().equals(FilenameUtils.getName(path))) {
                    fs.setSize(listed.getSize());
                }
            }
            context.result().add(fs);
            return;
        }

        final String rootDir = getFilePath(path);

        final List<FileSpec> files = new ArrayList<>();
        listFiles(path, Listing.FILES, files, false);
        for (FileSpec fs : files) {
            // Listed names are prefixed with the directory path, so results hold full paths.
            fs.setName(rootDir + fs.getName());
            context.result().add(fs);
        }

        for (FileSpec dir : listFiles(path, Listing.DIRECTORIES)) {
            // Subdirectories for which the backend's filter returns true are not descended into.
            if (ioStorage.filter(dir.getName())) {
                continue;
            }
            // The child path gets exactly one separator, whether or not path already ends with a
            // slash.
            listAllFiles((path.endsWith("/") ? path : path + "/") + dir.getName(), context);
        }
    }

    public static boolean fileExists(String filename) throws IOException {
        IOStorage ioStorage = getIOStorage(filename);
        return ioStorage.fileExists();
    }

    /**
     * Any IOException from the backend is reported as false, the same answer as a missing file.
     */
    public static boolean fileExistsSafe(String filename) {
        try {
            return fileExists(filename);
        } catch (IOException e) {
            return false;
        }
    }

    public static void rename(String file, String newFile) throws IOException {
        IOStorage ioStorage = getIOStorage(file);
        ioStorage.rename(newFile);
    }

    /**
     * Null is ignored, and any exception from close is logged rather than thrown, so this can run
     * in finally blocks without hiding an earlier exception.
     */
    public static void close(AutoCloseable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    /**
     * Each element is closed through the quiet close, so a failure on one does not stop the others
     * from being closed.
     */
    public static void close(Closeable[] tab) {
        if (tab != null) {
            for (Closeable stream : tab) {
                close(stream);
            }
        }
    }

    public static void close(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            LOGGER.error(e);
        }
    }

    public static void close(ServerSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            LOGGER.error(e);
        }
    }

    /**
     * Writes val big-endian into buf[p..p+3], the same byte order DataOutput.writeInt uses; buf
     * must have room for 4 bytes from p.
     */
    public static void writeInt(int val, byte[] buf, int p) {
        buf[p++] = (byte) ((val >>> 24) & 0xFF);
        buf[p++] = (byte) ((val >>> 16) & 0xFF);
        buf[p++] = (byte) ((val >>> 8) & 0xFF);
        buf[p++] = (byte) ((val >>> 0) & 0xFF);
    }

    public static byte[] toBytesInt(int val) {
        byte[] buf = new byte[4];
        int p = 0;
        buf[p++] = (byte) ((val >>> 24) & 0xFF);
        buf[p++] = (byte) ((val >>> 16) & 0xFF);
        buf[p++] = (byte) ((val >>> 8) & 0xFF);
        buf[p++] = (byte) ((val >>> 0) & 0xFF);
        return buf;
    }

    public static int toIntBytes(byte[] buf) {
        // Inverse of toBytesInt. For example, bytes {0, 0, 1, 2} give (1 << 8) | 2 = 258. The 0xFF
        // masks keep sign extension of negative bytes from spilling into higher bits.
        return (((buf[0] & 0xFF) << 24) | ((buf[1] & 0xFF) << 16) | (((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF)));
    }

    /**
     * Big-endian 8-byte form of val written into buf[p..p+7]; every mask keeps just the low byte
     * of the shifted value.
     */
    public static void writeLong(long val, byte[] buf, int p) {
        buf[p++] = (byte) ((val >>> 56) & 0xFF);
        buf[p++] = (byte) ((val >>> 48) & 0xFF);
        buf[p++] = (byte) ((val >>> 40) & 0xFF);
        buf[p++] = (byte) ((val >>> 32) & 0xFF);
        buf[p++] = (byte) ((val >>> 24) & 0x00FF);
        buf[p++] = (byte) ((val >>> 16) & 0x0000FF);
        buf[p++] = (byte) ((val >>> 8) & 0x000000FF);
        buf[p++] = (byte) ((val >>> 0) & 0x00000000FF);
    }


    /**
     * Copies in to out in 64000-byte chunks until read returns 0 or -1. When a console is given,
     * state.x acts as a run flag: it is checked before each write, and 0 stops the copy. Progress
     * is printed at most every 5000 ms, and the first chunk prints at once because time starts at
     * 0. The input is always closed, but the output is left open for the caller.
     */
    public static void transfer(PrintStream cons, Point state, InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[64000];
        long lg = 0, time = 0, period = 5000;
        int nb;
        try {
            while ((nb = in.read(buf)) > 0) {
                if (cons != null && state.x == 0) {
                    cons.println("Transfer interrupted by user");
                    break;
                }
                out.write(buf, 0, nb);
                lg += nb;
                if (cons != null && System.currentTimeMillis() - time > period) {
                    cons.println("Transfering " + lg + " bytes");
                    time = System.currentTimeMillis();
                }
            }
        } finally {
            in.close();
        }
        if (cons != null) {
            cons.println("Transfer terminated: " + lg + " bytes");
            // Resets the run flag after a reported transfer, whether it completed or was
            // interrupted.
            state.x = 0;
        }
    }

    /**
     * These predicates delegate to the warehouse configuration, which decides from the path which
     * storage family it belongs to.
     */
    public static boolean isHdfs(String filename) {
        return WarehouseConfiguration.getInstance().isHDFS(filename);
    }

    public static boolean isAzureDataLake(String filename) {
        return WarehouseConfiguration.getInstance().isAzureDataLake(filename);
    }

    public static boolean isS3(String filename) {
        return WarehouseConfiguration.getInstance().isS3(filename);
    }

    public static boolean isLocal(String filename) {
        return WarehouseConfiguration.getInstance().isLocal(filename);
    }

    public static boolean isLocalFS() {
        return WarehouseConfiguration.getInstance().isLocalFS();
    }

    public static boolean isGS(String filename) {
        return WarehouseConfiguration.getInstance().isGS(filename);
    }


    /**
     * Attention, retourne une chaine non utilisable en HDFS
     */
    static String win(String chemin) {
        // Example: on Windows, a/b becomes a\b; elsewhere the string is unchanged, since the
        // separator is already a slash.
        return chemin.replace("/", File.separator);
    }

    /**
     * Remplace tous les tab et les retours ligne par un espace
     */
    public static String noTab(String s) {
        if (StringUtils.isEmpty(s)) { return s; }
        // Each newline, tab or carriage return becomes one space, and the result is trimmed. For
        // example, "a\tb\n" gives "a b". Null and empty input are returned unchanged.
        return s.replaceAll("[\\n\\t\\r]", " ").trim();
    }

    public static int toInt(boolean b, int pos) {
        // Bit-flag packing: toInt(true, 3) is 8, and toBool(8, 3) reads that flag back as true.
        return (b ? 1 : 0) << pos;
    }

    public static boolean toBool(int b, int pos) {
        return (b & (1 << pos)) > 0;
    }

    /**
     * Reads a big-endian int one byte at a time, returning -1 when the stream is already at its
     * end before the first byte.
     */
    public static int readInt(DataInputStream in) throws IOException {
        final int c = in.read();
        if (c == -1) { return -1; }
        return c << 24 | in.read() << 16 | in.read() << 8 | in.read();
    }

    /**
     * Remonte l'arborescence recherchant un dossier dont le nom commence par {@code cherche} à partir du fichier {@code chemin}.
     * Si aucun matche n'est trouvé, retourne null.
     */
    public static String findFolderName(String chemin, String cherche) {
        // Walks up from the path itself through each parent until a name starts with cherche. For
        // example, /a/run_1/x/f.txt with cherche run_ tests f.txt, then x, then run_1, and returns
        // run_1.
        if (StringUtils.isBlank(chemin)) { return null; }
        File path = new File(chemin);
        while (path != null) {
            final String filename = path.getName();
            if (filename.startsWith(cherche)) { return filename; }
            path = path.getParentFile();
        }
        return null;
    }

    public static String[] splitPath(String path) {
        // Local Windows paths are first normalised to forward slashes, so they split the same way
        // as remote paths.
        if (SystemUtils.IS_OS_WINDOWS && isLocal(path)) {
            path = path.replaceAll("\\\\", "/");
        }

        // String.split keeps a leading empty element and drops trailing ones. For example, "/a/b/"
        // gives ["", "a", "b"].
        return path.split("/");
    }

    /**
     * Reads the file raw, with no decompression, in 16384-byte chunks. It decodes only once all
     * bytes are gathered, so a multi-byte character split across chunks still decodes correctly.
     */
    public static String readFully(String filename, Charset encoding) throws IOException {
        byte[] data = new byte[READ_BUFFER_SIZE];
        int res;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(READ_BUFFER_SIZE);
        try (DataInputStream dos = IO.open(filename)) {
            while ((res = dos.read(data)) != -1) {
                outputStream.write(data, 0, res);
            }
        }

        return new String(outputStream.toByteArray(), encoding);
    }

    /**
     * Checks run in a fixed order and the first match wins: GS, then HDFS, then S3. Any other path
     * is handled as a local file. A new storage object is built on every call.
     */
    private static IOStorage getIOStorage(String filename) {
        if (isGS(filename)) {
            return new IOCloudStorage(filename, IOCloudStorage.Type.GS);
        } else if (isHdfs(filename)) {
            return new IOHdfsStorage(filename);
        } else if (isS3(filename)) {
            return new IOCloudStorage(filename, IOCloudStorage.Type.S3);
        } else {
            return new IOLocalFileStorage(filename);
        }
    }

    /**
     * A listing entry with name, directory flag, size and last-modification time; the constructor
     * starts size and time at 0 and the flag at false.
     */
    public static class FileSpec {

        private String name;
        private boolean directory;
        private long size;
        private long lastModification;

        public FileSpec(String name) {
            this.name = name;
            this.size = 0L;
            this.lastModification = 0L;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isDirectory() {
            return directory;
        }

        public void setDirectory(boolean directory) {
            this.directory = directory;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public long getLastModification() {
            return lastModification;
        }

        public void setLastModification(long lastModification) {
            this.lastModification = lastModification;
        }
    }

    /**
     * Creates ListFilesContext that can not be killed
     */
    @SuppressWarnings("unused")
    public static ListFilesContext eternalListFilesContext() {
            return new ListFilesContext(() -> false);
    }

    /**
     * Creates ListFilesContext that will listen to isKilledSupplier
     * @param isKilledSupplier tells whether the listing must stop
     */
    public static ListFilesContext killableListFilesContext(BooleanSupplier isKilledSupplier) {
        return new ListFilesContext(isKilledSupplier);
    }

    /**
     * Carries one result list through every level of a recursive listAllFiles call, plus the stop
     * signal that is polled on each call.
     */
    public static class ListFilesContext {
        private final List<FileSpec> result = new ArrayList<>();
        private final BooleanSupplier isKilledSupplier;

        public ListFilesContext(BooleanSupplier isKilledSupplier) {
            this.isKilledSupplier = isKilledSupplier;
        }

        public List<FileSpec> result() {
            return result;
        }

        public boolean isKilled() {
            return isKilledSupplier.getAsBoolean();
        }
    }

}
