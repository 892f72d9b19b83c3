/*
 * Manages one field's dictionary over a partition range. It keeps a JSON metadata file and a
 * binary dico file in the owner's directory, plus the in-memory dico. create builds a fresh dico,
 * and loadMetadata reads the JSON and marks the dictionary as existing so that ensureLoaded and
 * load can read the binary file. save writes the binary file only when the dico was modified;
 * saveMetadata writes the JSON. reference and deReference count users atomically, loading on first
 * use and unloading when the count falls to zero.
 */
package io.lornelix;

import io.lornelix.collection.AbstractDico;
import io.lornelix.collection.Dico;
import io.lornelix.collection.DicoFactory;
import io.lornelix.collection.DicoFileName;
import io.lornelix.conf.ConfMonitoringOptions;
import io.lornelix.file.IO;
import io.lornelix.memory.Sizable;
import io.lornelix.server.PartitionManager;
import io.lornelix.util.JsonHelper;
import io.lornelix.util.TimestampParser;
import io.lornelix.validation.FailureReason;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicInteger;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.stream.JsonGenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Dictionary implements Sizable {

    /**
     * Each base type has a count-distinct (_CD) variant that also accepts the base type, except
     * FLOAT, which has none.
     */
    public enum Type {
        BYTE {
            @Override
            public boolean isCompatibleWith(Type type) {
                return (BYTE == type);
            }
        },
        BYTE_CD {
            @Override
            public boolean isCompatibleWith(Type type) {
                return (BYTE == type) || (BYTE_CD == type);
            }
        },
        INT {
            @Override
            public boolean isCompatibleWith(Type type) {
                return (INT == type);
            }
        },
        INT_CD {

            @Override
            public boolean isCompatibleWith(Type type) {
                return (INT == type) || (INT_CD == type);
            }
        },
        LONG {
            @Override
            public boolean isCompatibleWith(Type type) {
                return (LONG == type);
            }
        },
        LONG_CD {

            @Override
            public boolean isCompatibleWith(Type type) {
                return (LONG == type) || (LONG_CD == type);
            }
        },
        FLOAT {
            @Override
            public boolean isCompatibleWith(Type type) {
                return (FLOAT == type);
            }
        },
        DOUBLE {
            @Override
            public boolean isCompatibleWith(Type type) {
                return (DOUBLE == type);
            }
        },
        DOUBLE_CD {
            @Override
            public boolean isCompatibleWith(Type type) {
                return (DOUBLE == type) || (DOUBLE_CD == type);
            }
        },
        TIMESTAMP {
            @Override
            public boolean isCompatibleWith(Type type) {
                return (TIMESTAMP == type);
            }
        },
        TIMESTAMP_CD {
            @Override
            public boolean isCompatibleWith(Type type) {
                return (TIMESTAMP == type) || (TIMESTAMP_CD == type);
            }
        },
        DATE {
            @Override
            public boolean isCompatibleWith(Type type) {
                return (DATE == type);
            }
        },
        DATE_CD {
            @Override
            public boolean isCompatibleWith(Type type) {
                return (DATE == type) || (DATE_CD == type);
            }
        };

        /**
         * Check that this type is compatible with the given one. A count distinct
         * type accepts its base type but not the converse
         *
         * @param type other type
         * @return true if compatible
         */
        public abstract boolean isCompatibleWith(Type type);
    }

    /**
     * Messages from this class are logged under the Dictionaries logger category.
     */
    private static final Logger LOGGER = LogManager.getLogger(Dictionaries.class);

    /**
     * The 2021 value is stamped by create and saveMetadata; loadMetadata keeps whatever version
     * the file holds.
     */
    public static final int METADATA_VERSION = 20200716;
    public static final int METADATA_VERSION_2021_4 = 20210630;
    private static final int DEFAULT_DICTIONARY_VERSION = METADATA_VERSION_2021_4;


    private final Dictionaries owner;
    protected int version;
    private long sizeMemory;
    private long wordCount;
    protected LocalDateTime creationDate;
    protected DicoFileName name;
    private Type type;
    private AbstractDico dico;
    /**
     * loaded means dico holds the file contents; existing means a dico file is expected on disk,
     * and load reads only when existing is true and loaded is false.
     */
    private boolean loaded = false;
    private boolean existing = false;

    /**
     * Counts the users registered through reference and deReference; reaching zero triggers
     * unload.
     */
    private final AtomicInteger refCount = new AtomicInteger(0);

    public Dictionary(Dictionaries owner) {
        this.owner = owner;
    }

    public Dictionary(Dictionaries owner, DicoFileName dfn) {
        this.owner = owner;
        this.name = dfn;
    }

    /**
     * Never returns a _CD type. STRING and BOOLEAN share BYTE, and TINYINT, SMALLINT and INT all
     * map to INT.
     */
    public static Type getType(Field.Type t) {
        switch (t) {
            case STRING:
                return Type.BYTE;
            case BOOLEAN:
                return Type.BYTE;
            case TINYINT:
                return Type.INT;
            case SMALLINT:
                return Type.INT;
            case INT:
                return Type.INT;
            case BIGINT:
                return Type.LONG;
            case FLOAT:
                return Type.FLOAT;
            case DOUBLE:
                return Type.DOUBLE;
            case TIMESTAMP:
                return Type.TIMESTAMP;
            case DATE:
                return Type.DATE;
            default:
                // any other field type falls back to a byte dictionary
                return Type.BYTE;
        }
    }


    /**
     * The name spans the owner's partitions, e.g. field "x" with partitions 3 to 7 gives
     * DicoFileName("x", 3, 7). With a null type no dico is built and sizeMemory keeps its current
     * value.
     */
    public void create(String field, Type t) {
        this.version = DEFAULT_DICTIONARY_VERSION;
        final PartitionManager.PartitionRange myParts = PartitionManager.getPartitions(owner.getVTable());
        this.name = new DicoFileName(field, myParts.getFirst(), myParts.getLast());
        this.type = t;
        this.creationDate = LocalDateTime.now();
        if (t != null) {
            dico = DicoFactory.newDico(t);
            dico.setName(name.getFileName());
            sizeMemory = dico.getMemorySize();
        }
    }

    /**
     * An unknown type is first taken as BYTE_CD before the factory picks the count-distinct
     * counterpart.
     */
    public void turnToCountDistinct() {
        if (type == null) {
            this.type = Type.BYTE_CD;
        }
        turnTo(DicoFactory.getCountDistinctType(this.type));
    }

    /**
     * Returns early when the current type already accepts t and a dico exists, e.g. current INT_CD
     * with t INT keeps INT_CD, while current INT with t INT_CD rebuilds. The old contents are
     * copied into the new dico, and name must already be set.
     */
    public void turnTo(Type t) {
        if (type != null && type.isCompatibleWith(t) && dico != null) {
            return;
        }
        this.type = t;
        AbstractDico old = dico;
        dico = DicoFactory.newDico(t);
        dico.setName(name.getFileName());

        if (old != null) {
            dico.copy(old);
        }

        sizeMemory = dico.getMemorySize();
    }

    public Type getType() {
        return type;
    }

    /**
     * Always answers false.
     */
    public boolean needsMerge() {
        return false;
    }

    public LocalDateTime getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(LocalDateTime creationDate) {
        this.creationDate = creationDate;
    }

    public DicoFileName getName() {
        return name;
    }

    public AbstractDico getDico() {
        return dico;
    }

    /**
     * Builds an empty dico of the current type when none is held, then init resets it, so the
     * result is an empty dictionary either way.
     */
    public void truncate() {
        if (dico == null) {
            dico = DicoFactory.newDico(type);
            dico.setName(name.getFileName());
        }
        dico.init();
    }

    /**
     * Refreshed from the live dico when one is held; otherwise returns the cached value from
     * metadata, the last load or the last refresh.
     */
    @Override
    public long getMemorySize() {
        if (dico != null) {
            sizeMemory = dico.getMemorySize();
        }
        return sizeMemory;
    }

    /**
     * Same caching as getMemorySize: the live count when loaded, otherwise the last known count.
     */
    public long getWordCount() {
        if (dico != null) {
            wordCount = dico.getTotalElementCount();
        }
        return wordCount;
    }

    /**
     * The binary file name is encoded through Dico.encodeDicoName, unlike the metadata file name.
     */
    private String getDicoPath(String dicoName) {
        return owner.getDirectoryPath() + "/" + Dico.encodeDicoName(dicoName);
    }

    /**
     * Metadata lives in "dico_" plus the DicoFileName file name plus ".json".
     */
    private String getMetadataPath() {
        return owner.getDirectoryPath() + "/" + "dico_" + name.getFileName() + ".json";
    }

    private String getMetadataPath(String name, int min, int max) {
        return owner.getDirectoryPath() + "/" + "dico_" + DicoFileName.getFileName(name, min, max)
                + ".json";
    }

    /**
     * Overwrites the JSON file and always stamps the current version. type and name must be set,
     * since both are dereferenced. Size and count come from the getters, so they reflect the live
     * dico when loaded.
     */
    public void saveMetadata() throws IOException {
        this.version = DEFAULT_DICTIONARY_VERSION;

        final String loadPath = getMetadataPath();
        try (JsonGenerator gene = Json.createGenerator(new BufferedOutputStream(
                IO.getOutputStream(loadPath, false)))) {

            gene.writeStartObject();
            gene.write("version", this.version);
            gene.write("name", this.name.getFieldName());
            gene.write("type", this.type.name());
            if (this.creationDate != null) {
                gene.write("creation", TimestampParser.DATETIME_FMT.format(this.creationDate));
            }
            gene.write("min_partition", this.name.getMinPartition());
            gene.write("max_partition", this.name.getMaxPartition());
            gene.write("memory_size", getMemorySize());
            gene.write("word_count", getWordCount());
            gene.writeEnd();
        }
    }

    public void loadMetadata() throws IOException {
        final String loadPath = getMetadataPath();
        loadMetadata(loadPath);
    }

    /**
     * Without a metadata file, version becomes 0 and the name is built from the range, while
     * existing stays false so load will read nothing.
     */
    public void loadMetadata(String f, PartitionManager.PartitionRange myParts) throws IOException {
        final String loadPath = getMetadataPath(f, myParts.getFirst(), myParts.getLast());
        if (!IO.fileExists(loadPath)) {
            // no metadata file yet: start at version 0
            this.version = 0;
            this.name = new DicoFileName(f, myParts.getFirst(), myParts.getLast());
            return;
        }

        loadMetadata(loadPath);
    }

    /**
     * version, name, min_partition, max_partition, memory_size and word_count must be present, and
     * a missing one makes the JSON library throw. creation and type are optional.
     */
    private void loadMetadata(String loadPath) throws IOException {

        try (JsonReader reader = JsonHelper.createBufferedReader(IO.getInputStream(loadPath))) {
            JsonObject object = reader.readObject();

            this.version = object.getInt("version");

            if (object.containsKey("creation")) {
                String s = object.getString("creation");
                this.creationDate = LocalDateTime.parse(s, TimestampParser.DATETIME_FMT);
            }
            if (object.containsKey("type")) {
                type = Type.valueOf(object.getString("type"));
            }
            String dicoName = object.getString("name");
            int minPart = object.getInt("min_partition");
            int maxPart = object.getInt("max_partition");
            this.name = new DicoFileName(dicoName, minPart, maxPart);
            this.sizeMemory = object.getJsonNumber("memory_size").longValue();
            this.wordCount = object.getJsonNumber("word_count").longValue();
            existing = true;
        }
        // Metadata without a type is treated as BYTE_CD.
        if (type == null) {
            type = Type.BYTE_CD;
        }

    }

    /**
     * Drops the dico and marks it existing so the next load rereads the file. Returns the cached
     * size from the last refresh, not a freshly computed one.
     */
    public long unload() {
        dico = null;
        loaded = false;
        existing = true;
        return sizeMemory;
    }

    public boolean isLoaded() {
        return loaded;
    }

    boolean isExisting() {
        return existing;
    }

    /**
     * The count is raised before loading, so each reference call must be balanced by one
     * deReference.
     */
    public void reference() throws IOException {
        refCount.incrementAndGet();
        ensureLoaded();
    }

    /**
     * Only the call that brings the count to exactly zero unloads.
     */
    public void deReference() {
        int count = refCount.decrementAndGet();
        // unload once the last reference is released
        if (count == 0) {
            unload();
        }
    }

    /**
     * Returns true whenever it went through load, even when load read nothing because existing was
     * false. Metadata is read first when type is unknown.
     */
    public boolean ensureLoaded() throws IOException {
        if (!isLoaded()) {
            if (type == null) {
                loadMetadata();
            }
            load();
            return true;
        }
        return false;
    }

    /**
     * Deletes both files on disk but leaves the in-memory dico and flags untouched.
     */
    void drop() throws IOException {
        IO.delete(getDicoPath(getName().getFileName()));
        IO.delete(getMetadataPath());
    }

    /**
     * Fields are replaced only after the whole file has been read. On any failure the owner
     * records the field as in error and flags its table with a loading failure before the
     * exception is rethrown with the path.
     */
    private synchronized void load() throws IOException {
        if (!loaded && existing) {
            AbstractDico d = DicoFactory.newDico(type);
            d.setName(name.getFileName());
            String path = getDicoPath(name.getFileName());
            try (DataInputStream in = IO.open(path)) {
                d.load(in);
                dico = d;
                wordCount = dico.getTotalElementCount();
                sizeMemory = dico.getMemorySize();
                loaded = true;
            } catch (IOException e) {
                owner.addDicoInError(name.getFieldName());
                owner.getVTable().setFailureReason(FailureReason.DICTIONARIES_LOADING_FAILURE);
                throw new IOException("Issue on dico: " + path, e);
            } catch (RuntimeException e) {
                owner.addDicoInError(name.getFieldName());
                owner.getVTable().setFailureReason(FailureReason.DICTIONARIES_LOADING_FAILURE);
                throw new RuntimeException("Issue on dico: " + path, e);
            }
        }
    }

    /**
     * Requires a dico and writes only when it was modified. Afterwards both flags are set, because
     * memory and disk now match.
     */
    public synchronized void save() throws IOException {
        if (!dico.isModified()) {
            return;
        }

        final long start = System.nanoTime();
        final String path = getDicoPath(name.getFileName());

        try (final DataOutputStream out = IO.create(path)) {
            dico.save(out);
        }

        loaded = true;
        existing = true;

        // Elapsed nanoseconds are divided by 1,000,000 for the log, e.g. 2,500,000 ns prints as 2
        // ms.
        final long end = System.nanoTime() - start;
        if (ConfMonitoringOptions.PRINT_COMMIT_METRICS.getBoolean()) {
            LOGGER.info(String.format("Save Dictionary  %s (count %d, size %d) in %,d ms.", path, dico.getTotalElementCount(), dico.getMemorySize(), end / 1000000));
        }
    }
}
