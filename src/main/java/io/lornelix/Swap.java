/*
 * Writes index partition data to files under path/<table>/part-<n>/<key> and reads it back. Each
 * value is stored as a one-byte tag followed by its payload. write and read recurse through the
 * same tags, so nested arrays, lists and the collection wrappers round-trip, and each branch of
 * write must match the case of read with the same tag. A Swap fixes its folder when created;
 * startSwap must run before the first swap to create it, and the start/end pairs time each
 * direction. The static methods manage the shared root: init empties it and clean removes one
 * table.
 */
package io.lornelix;

import io.lornelix.collection.ArrayByte;
import io.lornelix.collection.ArrayDouble;
import io.lornelix.collection.ArrayFloat;
import io.lornelix.collection.ArrayInt;
import io.lornelix.collection.ArrayLong;
import io.lornelix.collection.ArrayPooledByteArray;
import io.lornelix.collection.ArrayShort;
import io.lornelix.collection.HMap;
import io.lornelix.collection.PooledByteArray;
import io.lornelix.conf.ConfStorageOptions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Local files holding the data of a big index partition while it is out of memory. Each part of
 * the data is written under its key and read back under the same key.
 */
public class Swap {

    private static final Logger LOGGER = LogManager.getLogger(Swap.class);

    /**
     * The tags must stay distinct and agree between write and read, since the files hold them.
     */
    private static final byte NULL = 0;
    private static final byte BYTES = 1;
    private static final byte INTS = 2;
    private static final byte LONGS = 3;
    private static final byte SHORTS = 4;
    private static final byte FLOATS = 5;
    private static final byte DOUBLES = 6;
    private static final byte OBJECTS = 7;
    private static final byte ARRAY_BYTE = 8;
    private static final byte ARRAY_SHORT = 9;
    private static final byte ARRAY_INT = 10;
    private static final byte ARRAY_LONG = 11;
    private static final byte ARRAY_FLOAT = 12;
    private static final byte ARRAY_DOUBLE = 13;
    private static final byte ARRAY_POOLED = 14;
    private static final byte LIST = 15;
    private static final byte POOLED = 16;
    private static final byte HMAP = 17;

    /**
     * Read by tableDir at each create or clean; updatePath doesn't move a Swap already created,
     * whose dir is fixed at construction.
     */
    private static volatile String path = ConfStorageOptions.BIG_INDEX_SWAP_PATH.getString();

    private final File dir;
    private long swapStart;
    private long swapTime;
    private long unswapStart;
    private long unswapTime;

    private Swap(File dir) {
        this.dir = dir;
    }

    /**
     * Empties the swap folder: swap files don't outlive the process that wrote them.
     */
    public static void init() {
        File root = new File(path);
        try {
            // cleanDirectory keeps the root and deletes what it holds; a failure is only logged,
            // so the caller goes on.
            if (root.exists()) {
                FileUtils.cleanDirectory(root);
            } else {
                FileUtils.forceMkdir(root);
            }
        } catch (IOException e) {
            LOGGER.error("Unable to initialize swap folder " + root, e);
        }
    }

    public static void updatePath(String newPath) {
        path = newPath;
    }

    private static File tableDir(String tableFullName) {
        return new File(path, tableFullName);
    }

    public static Swap create(String tableFullName, int ipart) {
        // Example: table "s.t" and partition 3 give <path>/s.t/part-3.
        return new Swap(new File(tableDir(tableFullName), "part-" + ipart));
    }

    /**
     * Deletes the swap files of a table.
     */
    public static void clean(String tableFullName) {
        File dir = tableDir(tableFullName);
        if (dir.exists()) {
            try {
                FileUtils.deleteDirectory(dir);
            } catch (IOException e) {
                LOGGER.warn("Unable to clean swap folder " + dir, e);
            }
        }
    }

    public void startSwap() {
        swapStart = System.currentTimeMillis();
        // FileOutputStream in swap fails when the folder doesn't exist, so this must come before
        // the first swap; mkdirs just returns false when the folder is already there.
        dir.mkdirs();
    }

    public void endSwap() {
        // Meaningful only after startSwap, whose timestamp it subtracts.
        swapTime = System.currentTimeMillis() - swapStart;
    }

    public void startUnswap() {
        unswapStart = System.currentTimeMillis();
    }

    public void endUnswap() {
        unswapTime = System.currentTimeMillis() - unswapStart;
    }

    /** Duration in ms of the last swap. */
    public long getSwapTime() {
        return swapTime;
    }

    /** Duration in ms of the last unswap. */
    public long getSwapLoadingTime() {
        return unswapTime;
    }

    private File file(String key) {
        return new File(dir, key);
    }

    /**
     * Writes the object under the key, replacing what the key held.
     */
    public void swap(Object obj, String key) {
        // Opening truncates any earlier file of the key. Closing the stream flushes the 64 KiB
        // buffer, and any IOException, including the one for an unsupported type, becomes an
        // UncheckedIOException.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file(key)), 65536))) {
            write(out, obj);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to swap " + key + " in " + dir, e);
        }
    }

    /**
     * @return the object written under the key.
     */
    public Object unswap(String key) {
        try (DataInputStream in = open(key)) {
            // Fails on a missing key with FileNotFoundException, and on a key written from an
            // HMap, since read has no case for that tag.
            return read(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to unswap " + key + " from " + dir, e);
        }
    }

    /**
     * Loads the map written under the key into the given map; nothing when either is missing.
     */
    public void unswapAsHMap(String key, HMap target) {
        try (DataInputStream in = open(key)) {
            // The tag is read by hand because the map data that follows has no length of its own;
            // another tag or a null target leaves target unchanged.
            byte tag = in.readByte();
            if (tag == HMAP && target != null) {
                target.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to unswap " + key + " from " + dir, e);
        }
    }

    private DataInputStream open(String key) throws IOException {
        return new DataInputStream(new BufferedInputStream(new FileInputStream(file(key)), 65536));
    }

    private static void write(DataOutputStream out, Object obj) throws IOException {
        if (obj == null) {
            // A null takes only the tag byte, inside arrays and lists as well.
            out.writeByte(NULL);
        } else if (obj instanceof byte[]) {
            byte[] t = (byte[]) obj;
            out.writeByte(BYTES);
            // Primitive arrays store their length and then each element; for example int[]{7, 9}
            // takes 1 + 4 + 2 × 4 = 13 bytes.
            out.writeInt(t.length);
            out.write(t);
        } else if (obj instanceof int[]) {
            int[] t = (int[]) obj;
            out.writeByte(INTS);
            out.writeInt(t.length);
            for (int v : t) {
                out.writeInt(v);
            }
        } else if (obj instanceof long[]) {
            long[] t = (long[]) obj;
            out.writeByte(LONGS);
            out.writeInt(t.length);
            for (long v : t) {
                out.writeLong(v);
            }
        } else if (obj instanceof short[]) {
            short[] t = (short[]) obj;
            out.writeByte(SHORTS);
            out.writeInt(t.length);
            for (short v : t) {
                out.writeShort(v);
            }
        } else if (obj instanceof float[]) {
            float[] t = (float[]) obj;
            out.writeByte(FLOATS);
            out.writeInt(t.length);
            for (float v : t) {
                out.writeFloat(v);
            }
        } else if (obj instanceof double[]) {
            double[] t = (double[]) obj;
            out.writeByte(DOUBLES);
            out.writeInt(t.length);
            for (double v : t) {
                out.writeDouble(v);
            }
        } else if (obj instanceof Object[]) {
            Object[] t = (Object[]) obj;
            out.writeByte(OBJECTS);
            // The component class name lets read rebuild an array of the same runtime type, such
            // as String[] rather than Object[]. Each element recurses with its own tag, so the
            // elements may differ in type.
            out.writeUTF(t.getClass().getComponentType().getName());
            out.writeInt(t.length);
            for (Object o : t) {
                write(out, o);
            }
        } else if (obj instanceof ArrayByte) {
            ArrayByte a = (ArrayByte) obj;
            out.writeByte(ARRAY_BYTE);
            // The wrappers store size and then their whole backing array, whose length may exceed
            // size. For example an ArrayInt of size 3 over an int[8] writes tag 10, 3, then tag 2,
            // 8 and eight ints, and read restores both values.
            out.writeInt(a.size);
            write(out, a.get);
        } else if (obj instanceof ArrayShort) {
            ArrayShort a = (ArrayShort) obj;
            out.writeByte(ARRAY_SHORT);
            out.writeInt(a.size);
            write(out, a.get);
        } else if (obj instanceof ArrayInt) {
            ArrayInt a = (ArrayInt) obj;
            out.writeByte(ARRAY_INT);
            out.writeInt(a.size);
            write(out, a.get);
        } else if (obj instanceof ArrayLong) {
            ArrayLong a = (ArrayLong) obj;
            out.writeByte(ARRAY_LONG);
            out.writeInt(a.size);
            write(out, a.get);
        } else if (obj instanceof ArrayFloat) {
            ArrayFloat a = (ArrayFloat) obj;
            out.writeByte(ARRAY_FLOAT);
            out.writeInt(a.size);
            write(out, a.get);
        } else if (obj instanceof ArrayDouble) {
            ArrayDouble a = (ArrayDouble) obj;
            out.writeByte(ARRAY_DOUBLE);
            out.writeInt(a.size);
            write(out, a.get);
        } else if (obj instanceof ArrayPooledByteArray) {
            ArrayPooledByteArray a = (ArrayPooledByteArray) obj;
            out.writeByte(ARRAY_POOLED);
            out.writeInt(a.size);
            // Unlike the other wrappers, only the first size entries are written, each with its
            // own tag.
            for (int n = 0; n < a.size; n++) {
                write(out, a.get[n]);
            }
        } else if (obj instanceof List) {
            // Tested after the wrappers; a list of any implementation comes back as an ArrayList.
            List<?> l = (List<?>) obj;
            out.writeByte(LIST);
            out.writeInt(l.size());
            for (Object o : l) {
                write(out, o);
            }
        } else if (obj instanceof PooledByteArray) {
            PooledByteArray p = (PooledByteArray) obj;
            out.writeByte(POOLED);
            // The NULL sentinel is recognised by identity and gets no payload, so read can return
            // the same shared instance.
            out.writeBoolean(p == PooledByteArray.NULL);
            if (p != PooledByteArray.NULL) {
                write(out, p.getBytes());
            }
        } else if (obj instanceof HMap) {
            // The map writes itself with no length prefix; only unswapAsHMap reads it back.
            out.writeByte(HMAP);
            ((HMap) obj).save(out);
        } else {
            // Reached for any other type, possibly after part of an enclosing array or list was
            // written, which leaves a partial file.
            throw new IOException("Can't swap " + obj.getClass());
        }
    }

    private static Object read(DataInputStream in) throws IOException {
        // Each case mirrors the branch of write with the same tag.
        byte tag = in.readByte();
        switch (tag) {
            case NULL:
                return null;
            case BYTES: {
                byte[] t = new byte[in.readInt()];
                in.readFully(t);
                return t;
            }
            case INTS: {
                int[] t = new int[in.readInt()];
                for (int n = 0; n < t.length; n++) {
                    t[n] = in.readInt();
                }
                return t;
            }
            case LONGS: {
                long[] t = new long[in.readInt()];
                for (int n = 0; n < t.length; n++) {
                    t[n] = in.readLong();
                }
                return t;
            }
            case SHORTS: {
                short[] t = new short[in.readInt()];
                for (int n = 0; n < t.length; n++) {
                    t[n] = in.readShort();
                }
                return t;
            }
            case FLOATS: {
                float[] t = new float[in.readInt()];
                for (int n = 0; n < t.length; n++) {
                    t[n] = in.readFloat();
                }
                return t;
            }
            case DOUBLES: {
                double[] t = new double[in.readInt()];
                for (int n = 0; n < t.length; n++) {
                    t[n] = in.readDouble();
                }
                return t;
            }
            case OBJECTS: {
                Class<?> component;
                String name = in.readUTF();
                try {
                    // Passing false loads the component class without running its static
                    // initializers.
                    component = Class.forName(name, false, Swap.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new IOException("Unknown swapped class " + name, e);
                }
                // The length is read after the class name, in the order write put them.
                Object[] t = (Object[]) Array.newInstance(component, in.readInt());
                for (int n = 0; n < t.length; n++) {
                    t[n] = read(in);
                }
                return t;
            }
            case ARRAY_BYTE: {
                ArrayByte a = new ArrayByte();
                a.size = in.readInt();
                // A nested tag other than the matching primitive array throws ClassCastException;
                // a nested NULL tag gives a null backing array.
                a.get = (byte[]) read(in);
                return a;
            }
            case ARRAY_SHORT: {
                ArrayShort a = new ArrayShort();
                a.size = in.readInt();
                a.get = (short[]) read(in);
                return a;
            }
            case ARRAY_INT: {
                ArrayInt a = new ArrayInt();
                a.size = in.readInt();
                a.get = (int[]) read(in);
                return a;
            }
            case ARRAY_LONG: {
                ArrayLong a = new ArrayLong();
                a.size = in.readInt();
                a.get = (long[]) read(in);
                return a;
            }
            case ARRAY_FLOAT: {
                ArrayFloat a = new ArrayFloat();
                a.size = in.readInt();
                a.get = (float[]) read(in);
                return a;
            }
            case ARRAY_DOUBLE: {
                ArrayDouble a = new ArrayDouble();
                a.size = in.readInt();
                a.get = (double[]) read(in);
                return a;
            }
            case ARRAY_POOLED: {
                int size = in.readInt();
                ArrayPooledByteArray a = new ArrayPooledByteArray().init(size);
                for (int n = 0; n < size; n++) {
                    a.add((PooledByteArray) read(in));
                }
                return a;
            }
            case LIST: {
                int size = in.readInt();
                // The size read from the file becomes the initial capacity; a negative value
                // throws IllegalArgumentException.
                List<Object> l = new ArrayList<>(size);
                for (int n = 0; n < size; n++) {
                    l.add(read(in));
                }
                return l;
            }
            case POOLED: {
                if (in.readBoolean()) {
                    return PooledByteArray.NULL;
                }
                byte[] b = (byte[]) read(in);
                // A nested NULL tag gives a null byte array, wrapped with length 0.
                return new PooledByteArray(b, b == null ? 0 : b.length, false);
            }
            default:
                // An unknown tag, the HMap tag included, ends as an IOException, which unswap
                // wraps.
                throw new IOException("Unknown swap tag " + tag);
        }
    }
}
