package io.lornelix;

import io.lornelix.collection.AbstractDico;
import io.lornelix.collection.DicoFileName;
import io.lornelix.file.IO;
import io.lornelix.server.PartitionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The dictionaries of a table on this node, one per dimension or count distinct name, serving the
 * partitions of this node. Dictionaries written for another partition range that overlaps this
 * node's (the node count changed) are kept aside until the indexes are rebuilt on the new ones.
 */
public class Dictionaries {

    private static final Logger LOGGER = LogManager.getLogger(Dictionaries.class);
    private static final String METADATA_PREFIX = "dico_";
    private static final String METADATA_SUFFIX = ".json";

    private final VTable vtable;
    private final String dirPath;
    /** Dictionaries of this node's partitions, by lower-cased name. */
    private final Map<String, Dictionary> dictionaries = new ConcurrentHashMap<>();
    /** Dictionaries of another partition range, waiting to be merged. */
    private final Map<String, List<Dictionary>> previousRanges = new ConcurrentHashMap<>();
    private final Set<String> dicosInError = ConcurrentHashMap.newKeySet();
    /** Names already rebuilt by the current merge, null out of a merge. */
    private volatile Set<String> merging;
    private volatile boolean mergedPendingInMemory;
    private volatile boolean loaded;

    public Dictionaries(VTable vtable, String dirPath) {
        this.vtable = vtable;
        this.dirPath = dirPath;
    }

    public VTable getVTable() {
        return vtable;
    }

    public String getDirectoryPath() {
        return dirPath;
    }

    private static String key(String name) {
        return name.toLowerCase();
    }

    public void addDicoInError(String fieldName) {
        if (dicosInError.add(fieldName)) {
            LOGGER.error("Dictionary " + fieldName + " of table " + vtable.getFullName() + " is in error");
        }
    }

    /**
     * @return the dictionary of this node's partitions, or null.
     */
    public Dictionary getDico(String name) {
        return dictionaries.get(key(name));
    }

    /**
     * @return the dictionary the partition still uses: one of a previous range covering it while a
     *         merge is pending, else the dictionary of this node.
     */
    public Dictionary getDico(String name, int ipart) {
        List<Dictionary> previous = previousRanges.get(key(name));
        if (previous != null) {
            for (Dictionary d : previous) {
                DicoFileName n = d.getName();
                if (n.getMinPartition() <= ipart && ipart <= n.getMaxPartition()) {
                    return d;
                }
            }
        }
        return getDico(name);
    }

    private Dictionary create(String name, Dictionary.Type type) {
        Dictionary d = new Dictionary(this);
        d.create(name, type);
        dictionaries.put(key(name), d);
        return d;
    }

    /**
     * @return the dictionary used by the partition, created when missing.
     */
    public synchronized Dictionary getOrCreateDico(String name, int ipart, Dictionary.Type type) {
        Dictionary d = getDico(name, ipart);
        return d != null ? d : create(name, type);
    }

    /**
     * @return the loaded dictionary of this node, created when missing. During a merge the first
     *         call for a name starts an empty dictionary, which the indexes then fill again.
     */
    public synchronized Dictionary getOrCreateDico(String name, Dictionary.Type type) throws IOException {
        Set<String> names = merging;
        if (names != null && names.add(key(name))) {
            return create(name, type);
        }
        Dictionary d = getDico(name);
        if (d == null) {
            return create(name, type);
        }
        d.ensureLoaded();
        return d;
    }

    /**
     * Starts a merge: each dictionary asked for will be rebuilt from the indexes.
     */
    public synchronized void prepareMerge() {
        merging = ConcurrentHashMap.newKeySet();
    }

    public boolean mergedDictionariesPendingInMemory() {
        return mergedPendingInMemory;
    }

    public void setMergedDictionariesPendingInMemory(boolean pending) {
        this.mergedPendingInMemory = pending;
        if (!pending) {
            merging = null;
        }
    }

    /**
     * Loads the dictionaries metadata: those of this node's partitions, and those of a previous
     * range overlapping them.
     */
    public void loadMetadata() throws IOException {
        if (!IO.fileExists(dirPath)) {
            return;
        }
        PartitionManager.PartitionRange range = PartitionManager.getPartitions(vtable);
        for (IO.FileSpec fs : IO.listFiles(dirPath, IO.Listing.FILES)) {
            DicoFileName name = parseMetadataFileName(fs.getName());
            if (name == null || name.getMaxPartition() < range.getFirst() || name.getMinPartition() > range.getLast()) {
                continue;
            }
            Dictionary d = new Dictionary(this, name);
            d.loadMetadata();
            String k = key(name.getFieldName());
            if (name.getMinPartition() == range.getFirst() && name.getMaxPartition() == range.getLast()) {
                dictionaries.put(k, d);
            } else {
                previousRanges.computeIfAbsent(k, x -> new CopyOnWriteArrayList<>()).add(d);
            }
        }
    }

    /**
     * "dico_city_0_7.json" gives city on partitions 0 to 7.
     */
    static DicoFileName parseMetadataFileName(String fileName) {
        if (!fileName.startsWith(METADATA_PREFIX) || !fileName.endsWith(METADATA_SUFFIX)) {
            return null;
        }
        String s = fileName.substring(METADATA_PREFIX.length(), fileName.length() - METADATA_SUFFIX.length());
        int p2 = s.lastIndexOf('_');
        int p1 = p2 > 0 ? s.lastIndexOf('_', p2 - 1) : -1;
        if (p1 <= 0) {
            return null;
        }
        try {
            return new DicoFileName(s.substring(0, p1), Integer.parseInt(s.substring(p1 + 1, p2)), Integer.parseInt(s.substring(p2 + 1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * When dictionaries of a previous range exist, the dictionaries of this node's range are made
     * ready to receive their words; the indexes are rebuilt on them as they load.
     *
     * @return true if a merge is pending.
     */
    public synchronized boolean loadAndMergeOnElasticityEvent() throws IOException {
        for (Map.Entry<String, List<Dictionary>> e : previousRanges.entrySet()) {
            Dictionary previous = e.getValue().get(0);
            Dictionary d = dictionaries.get(e.getKey());
            if (d == null) {
                previous.ensureLoaded();
                d = create(previous.getName().getFieldName(), previous.getType());
            } else {
                d.ensureLoaded();
            }
            mergedPendingInMemory = true;
        }
        loaded = true;
        if (mergedPendingInMemory) {
            LOGGER.info("Dictionaries of table " + vtable.getFullName() + " will be merged into the partitions of this node");
        }
        return mergedPendingInMemory;
    }

    /**
     * Deletes the files of the previous range dictionaries, once merged and saved.
     */
    public synchronized void removeMergedDico() throws IOException {
        if (!mergedPendingInMemory && merging == null) {
            return;
        }
        for (List<Dictionary> list : previousRanges.values()) {
            for (Dictionary d : list) {
                d.drop();
            }
        }
        previousRanges.clear();
        merging = null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setAsLoaded() {
        loaded = true;
    }

    public void setAsUnloaded() {
        loaded = false;
    }

    /**
     * @return the words of the loaded dictionaries.
     */
    public List<AbstractDico> getDictionaries() {
        List<AbstractDico> res = new ArrayList<>();
        for (Dictionary d : dictionaries.values()) {
            if (d.getDico() != null) {
                res.add(d.getDico());
            }
        }
        return res;
    }

    public Set<String> getKeys() {
        return new HashSet<>(dictionaries.keySet());
    }

    /**
     * Forgets a dictionary, its files left.
     */
    public void remove(String name) {
        dictionaries.remove(key(name));
    }

    /**
     * Forgets a dictionary and deletes its files.
     */
    public void removeDictionary(String name) throws IOException {
        Dictionary d = dictionaries.remove(key(name));
        if (d != null && d.getName() != null) {
            d.drop();
        }
        List<Dictionary> previous = previousRanges.remove(key(name));
        if (previous != null) {
            for (Dictionary p : previous) {
                p.drop();
            }
        }
    }

    private boolean needSave(Dictionary d) {
        // A dictionary on disk and not loaded may hold a placeholder: only the file is right.
        return d.getDico() != null && (d.isLoaded() || !d.isExisting());
    }

    public void save() throws IOException {
        for (Dictionary d : dictionaries.values()) {
            if (needSave(d)) {
                d.save();
                d.saveMetadata();
            }
        }
    }

    public void saveDico(String name) throws IOException {
        Dictionary d = getDico(name);
        if (d != null && needSave(d)) {
            d.save();
            d.saveMetadata();
        }
    }

    public void saveMetadata() throws IOException {
        for (Dictionary d : dictionaries.values()) {
            // a merged dictionary not yet saved has no file: its metadata would point at nothing
            if (d.getType() != null && d.isExisting()) {
                d.saveMetadata();
            }
        }
    }

    public void saveIfOldVersion() throws IOException {
        for (Dictionary d : dictionaries.values()) {
            if (d.version != Dictionary.METADATA_VERSION_2021_4 && d.getType() != null) {
                d.saveMetadata();
            }
        }
    }

    /**
     * Empties every dictionary.
     */
    public void truncate() throws IOException {
        for (Dictionary d : dictionaries.values()) {
            d.ensureLoaded();
            d.truncate();
        }
        for (List<Dictionary> list : previousRanges.values()) {
            for (Dictionary d : list) {
                d.drop();
            }
        }
        previousRanges.clear();
        mergedPendingInMemory = false;
    }

    /**
     * Deletes the files of every dictionary.
     */
    public void drop() throws IOException {
        for (Dictionary d : dictionaries.values()) {
            d.drop();
        }
        for (List<Dictionary> list : previousRanges.values()) {
            for (Dictionary d : list) {
                d.drop();
            }
        }
        trashData();
    }

    /**
     * Forgets every dictionary, files left.
     */
    public void trashData() {
        dictionaries.clear();
        previousRanges.clear();
        loaded = false;
    }

    public long getMemorySize() {
        long size = 0;
        for (Dictionary d : dictionaries.values()) {
            size += d.getMemorySize();
        }
        return size;
    }

    public long getLoadedMemorySize() {
        long size = 0;
        for (Dictionary d : dictionaries.values()) {
            if (d.isLoaded()) {
                size += d.getMemorySize();
            }
        }
        return size;
    }
}
