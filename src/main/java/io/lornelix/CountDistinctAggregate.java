package io.lornelix;

import io.lornelix.collection.AbstractCountDistinctDico;
import io.lornelix.collection.Bits;
import io.lornelix.collection.Constants;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.memory.Memory;
import io.lornelix.server.Cluster;
import io.lornelix.server.operation.dico_id.GlobalIdMasterOperation;
import io.lornelix.util.NamedThreadFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.roaringbitmap.RoaringBitmap;

class CountDistinctAggregate {

    /**
     * A single worker thread applies every master answer, so the batches for all positions are
     * merged one after another. The caller thread may still add rows at the same time, which is
     * why addAggregate also locks the row list.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(new NamedThreadFactory("CountDistinctAggregate"));

    private final Index owner;
    private ArrayList<short[]>[] bitAggregates;
    private ArrayList<short[]>[] bitAggregatesCur; //by transaction if needed

    private final Map<Integer, FutureList> requests = new ConcurrentHashMap<>();

    private final List<Future<Void>> futures = new ArrayList<>();

    CountDistinctAggregate(Index owner) {
        this.owner = owner;
    }

    void init(int size) {
        bitAggregates = new ArrayList[size];
    }

    void init(int aggregate, int size) {
        bitAggregates[aggregate] = new ArrayList<short[]>(size);
    }

    void create() {
        for (int n = 0; n < bitAggregates.length; n++) {
            bitAggregates[n] = new ArrayList<short[]>();
        }
    }

    /**
     * This reads the committed aggregates, not the current transaction's.
     */
    short[] getBitAggregate(int icol, int pos) {
        return bitAggregates[icol].get(pos);
    }

    ArrayList<short[]>[] getBitAggregates() {
        return bitAggregates;
    }

    /**
     * Create a new list of aggregate bitmaps
     *
     * @param transactionMode True if transaction mode activated
     */
    void initCurrent(boolean transactionMode) {
        //Initialize current
        if (transactionMode) {
            bitAggregatesCur = new ArrayList[bitAggregates.length];
            for (int n = 0; n < bitAggregates.length; n++) {
                if (bitAggregates[n] != null) {
                    bitAggregatesCur[n] = new ArrayList<>(bitAggregates[n].size());
                    for (int i = 0; i < bitAggregates[n].size(); i++) {
                        // In transaction mode the rows are copied, so changes stay apart from
                        // bitAggregates until commit.
                        bitAggregatesCur[n].add(bitAggregates[n].get(i).clone());
                    }
                }
            }
        } else {
            // Without a transaction both fields share the same lists, so changes are visible at
            // once.
            bitAggregatesCur = bitAggregates;
        }
    }

    void shiftLeftAggregates(int from, int to, int size) {
        for (int n = 0; n < bitAggregates.length; n++) {
            if (bitAggregates[n] != null && bitAggregates[n].size() > 0) {
                shiftLeftAggregates(n, from, to, size);
            }
        }
    }

    private void shiftLeftAggregates(int aggregate, int from, int to, int size) {
        ArrayList<short[]> agg = bitAggregates[aggregate];
        for (int i = 0; i < size; i++) {
            // This copies references forward, which is correct for overlapping ranges only when to
            // is below from. Slots after to + size keep their old entries.
            agg.set(to + i, agg.get(from + i));
        }
    }

    /**
     * Resize array and compact empty
     *
     * @param size New size
     */
    void resizeAndCompact(int size) {
        for (int n = 0; n < bitAggregates.length; n++) {
            if (bitAggregates[n] != null && bitAggregates[n].size() > 0) {
                resizeAndCompact(n, size);
            }
        }
    }

    /**
     * Resize aggregate
     *
     * @param aggregate Index of aggregate
     * @param newSize   New size
     * @return False resize impossible
     */
    private boolean resizeAndCompact(int aggregate, int newSize) {
        ArrayList<short[]> agg = bitAggregates[aggregate];
        // A size larger than the list leaves the list unchanged.
        if (newSize > agg.size()) {
            return false;
        }
        //resize aggregate
        bitAggregates[aggregate] = new ArrayList<short[]>(agg.subList(0, newSize));
        return true;
    }

    /**
     * Wait all identifiers by retrieving all futures
     *
     * @throws IOException Error during retrieving identifier global
     */
    void waitAllIdentifiers() throws IOException {
        // Batches still under the buffer threshold are sent first. Without this, their words would
        // never be requested and their rows would never get a bit.
        retrieveAllFutures();
        for (Future f : futures) {
            try {
                f.get();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt(); // Restore interrupted state...
                throw new IOException(ex);
            } catch (ExecutionException ex) {
                throw new IOException(ex);
            }
        }
        futures.clear();
    }

    void commit() throws IOException {
        //commit agg
        for (ArrayList<short[]> cur : bitAggregatesCur) {
            if (cur != null) {
                for (int i = 0; i < cur.size(); i++) {
                    cur.set(i, Bits.commit(cur.get(i), true));
                }
            }
        }
        // After commit, the committed and current fields refer to the same lists.
        this.bitAggregates = bitAggregatesCur;
    }

    void truncate() {
        for (int i = 0; i < bitAggregates.length; i++) {
            if (bitAggregates[i] != null) {
                bitAggregates[i].clear();
            }
        }
    }

    void resetCurrent() {
        requests.clear();
        // Requests not yet submitted are dropped together with the current aggregates.
        bitAggregatesCur = null;
    }

    void reset(int aggregate, int row) {
        bitAggregatesCur[aggregate].set(row, Bits.create());
    }

    public long getSize() {
        return Memory.getSizeShort(bitAggregates);
    }

    /**
     * Add a value to an aggregate row, asking the master for its global id when it is not known locally
     *
     * @param position Aggregate position
     * @param row      Row
     * @param isInsert True to append a new empty aggregate first
     * @param val      Value
     * @throws IOException Error during loading
     */
    void add(int position, int row, boolean isInsert, Object val) throws IOException {
        if (isInsert) {
            // The empty row is appended before any remote request, so the row index exists when
            // the answer arrives.
            insertEmptyAggregate(position);
        }
        Integer id = getLocalIdentifier(val, position);
        if (id == null) {
            requestDistant(val, position, row);
            return;
        }
        addAggregate(id, position, row);
    }

    private void insertEmptyAggregate(int position) {
        List<short[]> bitAggregate = bitAggregatesCur[position];
        synchronized (bitAggregate) {
            bitAggregate.add(Bits.create());
        }
    }

    private void addAggregate(int id, int position, int row) {
        // -1 marks a null value, which adds no bit to the aggregate.
        if (id == -1) {
            return;
        }
        List<short[]> bitAggregate = bitAggregatesCur[position];
        synchronized (bitAggregate) {
            short[] oldValue = bitAggregate.get(row);
            bitAggregate.set(row, Bits.addBit(oldValue, id));
        }
    }

    void save(int aggregate, int irow, DataOutputStream out) throws IOException {
        Bits.toRoaringBitmap(bitAggregates[aggregate].get(irow)).serialize(out);
    }

    void load(int aggregate, DataInputStream in) throws IOException {
        RoaringBitmap bit = new RoaringBitmap();
        bit.deserialize(in);
        // Rows are appended, so they must be loaded in row order.
        bitAggregates[aggregate].add(Bits.create(bit, true));
    }

    void loadOld(int aggregate, int row, int size, DataInputStream in) throws IOException {
        RoaringBitmap bit = new RoaringBitmap();
        bit.deserialize(in);
        // On the first row, the list is filled with nulls up to size, so rows can then be set by
        // index in any order.
        if (bitAggregates[aggregate].isEmpty()) {
            for (int i = 0; i < size; i++) {
                bitAggregates[aggregate].add(null);
            }
        }
        bitAggregates[aggregate].set(row, Bits.create(bit, true));
    }

    void unload() {
        if (owner.isSwapped()) {
            return;
        }
        // agg
        for (int n = 0; n < bitAggregates.length; n++) {
            bitAggregates[n] = null;
        }
    }

    void unswap(Swap swap) {
        Object[] tmp = (Object[]) swap.unswap("hrows.agg.bits");
        bitAggregates = (ArrayList<short[]>[]) tmp[0];
        bitAggregatesCur = (ArrayList<short[]>[]) tmp[1];
    }

    void swap(Swap swap) {
        // Both arrays are stored under one key, so unswap restores them together.
        swap.swap(new Object[]{bitAggregates, bitAggregatesCur}, "hrows.agg.bits");
        bitAggregates = null;
        bitAggregatesCur = null;
    }

    // LOCAL INDEX
    /**
     * Get the global identifier of a word if known locally
     *
     * @param word     Value of word
     * @param position Position
     * @return -1 for a null value, the global identifier, or null if it must be requested
     * @throws IOException Error during loading
     */
    private Integer getLocalIdentifier(Object word, int position) throws IOException {
        if (Constants.isNullValue(word)) {
            return -1;
        }
        final AbstractCountDistinctDico dico = (AbstractCountDistinctDico) owner.getAggregateDictionary(position);
        // The primary master assigns global ids itself. Other hosts use only a non-negative global
        // id already known locally, and otherwise ask the master.
        if (Cluster.getInstance().getHost().isPrimaryMaster()) {
            return dico.addGlobal(word);
        } else {
            Integer id = dico.getId(word);
            Integer gid = id == null ? null : dico.getGlobalId(id);
            if (gid != null && gid >= 0) {
                return gid;
            } else {
                return null;
            }
        }
    }

    /**
     * Retrieve all futures
     *
     * @throws IOException Error during loading
     */
    public void retrieveAllFutures() throws IOException {
        for (Map.Entry<Integer, FutureList> e : requests.entrySet()) {
            Future<Void> future = submitRetrieveGlobalIds(e.getValue(), e.getKey());
            futures.add(future);
        }
        requests.clear();
    }

    /**
     * Request distant
     *
     * @param word     Value of word
     * @param position Position
     * @param row      Row
     * @throws IOException Error during loading
     */
    private void requestDistant(Object word, int position, int row) throws IOException {
        requests.putIfAbsent(position, new FutureList());
        FutureList list = requests.get(position);
        list.add(word, row);
        // Size counts added rows, not distinct words, so a word repeated across rows counts each
        // time. With a buffer size of 2, the third add sends the batch.
        if (list.size() > ConfOtherOptions.COUNTD_BUFFER_SIZE.getInt()) {
            // The list is removed before it is submitted, so the next value for this position
            // starts a fresh batch.
            requests.remove(position);
            Future<Void> f = submitRetrieveGlobalIds(list, position);
            futures.add(f);
        }
    }

    /**
     * Submit distant global id to server
     *
     * @param list Word to send
     * @param position Field
     * @throws IOException Error during loading
     */
    private Future<Void> submitRetrieveGlobalIds(FutureList list, int position) throws IOException {
        final Table table = owner.getTable();
        final List<FutureIdentifier> ids = list.getFutures();
        final VTable vTable = table.getVTable();
        final String fieldName = table.getCountDistinctDictionary(position).get()
                .getIdentifier();
        final List<Object> words = ids.stream()
                .map(f -> f.word)
                .collect(Collectors.toList());
        // The bits are set on the pool thread after the master replies. Until waitAllIdentifiers
        // returns, rows waiting on a remote id do not yet hold their value.
        return GlobalIdMasterOperation.retrieveGlobalIds(vTable, fieldName, words)
                .thenAcceptAsync((int[] globalIds) -> processGlobalIdsResult(ids, position, globalIds),
                        POOL);
    }

    private void processGlobalIdsResult(List<FutureIdentifier> ids, int position, int[] globalIds) {
        // The global ids come back in the same order as the words sent. Both lists were built from
        // the same ids list, so index i matches in each.
        for (int i = 0; i < globalIds.length; i++) {
            addDistant(ids.get(i), position, globalIds[i]);
        }
    }

    /**
     * Assign global identifier and store in bitaggeregate
     *
     * @param fi Future to assign
     * @param position Position
     * @param globalId Id Global
     */
    private void addDistant(FutureIdentifier fi, int position, int globalId) {
        // add in local dictionary
        AbstractCountDistinctDico dico = (AbstractCountDistinctDico) owner.getAggregateDictionary(position);
        // The global id is recorded locally so later values of this word resolve without a
        // request.
        dico.addGlobal(fi.word, globalId);
        // add in aggregate
        for (int row : fi.getRows()) {
            addAggregate(globalId, position, row);
        }
    }

    /**
     * Class holding identifier with a list of row to change with identifier.
     */
    private static class FutureIdentifier {

        final Object word;
        final List<Integer> rows = new ArrayList<>();

        public FutureIdentifier(Object word) {
            this.word = word;
        }

        void addRow(int row) {
            rows.add(row);
        }

        public List<Integer> getRows() {
            return rows;
        }
    }

    /**
     * FutureList contains the words of one field waiting for their global identifier.
     */
    private static class FutureList {

        private int size = 0;
        private final Map<Object, FutureIdentifier> words = new HashMap<>();

        void add(Object word, int row) {
            // Repeats of one word in a batch share one entry, so the word is sent once with all of
            // its rows.
            words.computeIfAbsent(word, w -> new FutureIdentifier(w))
                    .addRow(row);
            size++;
        }

        List<FutureIdentifier> getFutures() {
            return new ArrayList<>(words.values());
        }

        int size() {
            return size;
        }
    }

}
