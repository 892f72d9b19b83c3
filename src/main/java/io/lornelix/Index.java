/*
 * Stores one table partition as a set of aggregated rows. Each distinct combination of dimension
 * values becomes a fixed-width key of big-endian dictionary ids (1–4 bytes per dimension) appended
 * to hrows; vrows holds each row's byte offset, and parallel typed aggregate arrays are indexed by
 * storage position (offset / sizeRow). Inserts encode the key, find or create the row, and fold
 * values into uncommitted "Cur" copies of the aggregates. commit publishes those copies, sorts
 * vrows by key bytes, rebuilds the per-dimension jump tables and splits buckets; rollback discards
 * them. A read/write lock separates queries from mutations, and for big-index tables the arrays
 * can be swapped out through Swap, so every mutating path calls unswapData (or load) before
 * touching them.
 */
package io.lornelix;

import com.google.common.annotations.VisibleForTesting;

import io.lornelix.collection.AbstractCountDistinctDico;
import io.lornelix.collection.AbstractDico;
import io.lornelix.collection.ArrayByte;
import io.lornelix.collection.ArrayDouble;
import io.lornelix.collection.ArrayFloat;
import io.lornelix.collection.ArrayInt;
import io.lornelix.collection.ArrayLong;
import io.lornelix.collection.ArrayPooledByteArray;
import io.lornelix.collection.ArrayShort;
import io.lornelix.collection.PooledByteArray;
import io.lornelix.collection.Str;
import io.lornelix.column.Bucket;
import io.lornelix.column.BucketHelper;
import io.lornelix.conf.ConfMonitoringOptions;
import io.lornelix.conf.ConfStorageOptions;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.exception.IndexTooBigException;
import io.lornelix.file.IO;
import io.lornelix.i18n.I18n;
import io.lornelix.memory.IndexWatcher;
import io.lornelix.memory.Memory;
import io.lornelix.metric.MetricFactory;
import io.lornelix.server.query.BigIndexQueries;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.Line;
import io.lornelix.tree.Result;
import io.lornelix.tree.SQL;
import io.lornelix.tree.ValStr;
import io.lornelix.util.JsonHelper;
import io.lornelix.util.SafeCast;
import io.lornelix.util.TimestampParser;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.stream.JsonGenerator;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An instance is created for each partition of each table
 */
public class Index {

	private static final Logger LOGGER					= LogManager.getLogger(Index.class);
	/**
	 * Metadata JSON file name; getJsonPath appends it directly to dirPath, which already ends with
	 * a slash.
	 */
	private static final String METADATA_FILE			= "_partition.json";
	/**
	 * Format markers compared against the version read from metadata: load() treats files older
	 * than METADATA_VERSION_DROP_IROW as carrying a stored row index after each key, and
	 * saveMetadata always writes METADATA_VERSION.
	 */
	private static final int METADATA_VERSION_ORIGIN	= 20191128;
	private static final int METADATA_VERSION_DROP_TOP	= 20200422;
	private static final int METADATA_VERSION_DROP_IROW	= 20200626;
	private static final int METADATA_VERSION			= METADATA_VERSION_DROP_IROW;
	/**
	 * A jump table is kept only while its entry count times this factor stays within the row
	 * count; with 1000 rows, a dimension that changes value 501 times gives 501 * 2 = 1002 > 1000,
	 * so that dimension's table is dropped.
	 */
	private static final int COEF_JUMP					= 2;

	/**
	 * Step used by checkIndexSize(long) to decide how often the full memory check runs; the public
	 * copy below can be changed by tests.
	 */
	static final int DEFAULT_MODULO_CHECK_INDEX_SIZE = 1000;

	@VisibleForTesting
	public static int moduloCheckIndexSize = DEFAULT_MODULO_CHECK_INDEX_SIZE;

	/**
	 * Stays 0 until loadMetadata reads it; load() uses 0 to mean metadata has not been read yet.
	 */
	private int						version			= 0;
	public Table					table;
	/**
	 * True while this index holds a reference on each of its dictionaries;
	 * ensureDictionariesLoaded and unloadDictionaries test it so references and dereferences stay
	 * paired.
	 */
	private boolean					loaded			= false;

	/**
	 * isSwapped means the row and aggregate arrays live only in the swap store and are null in
	 * memory; alreadySwappedOnce lets doSwapData skip rewriting data that has not changed since
	 * the previous swap.
	 */
	private boolean isSwapped = false;
	private boolean alreadySwappedOnce = false; 
	/**
	 * Set while this instance holds a big-index slot; doSwapData refuses to swap unless forced
	 * while it is set.
	 */
	private boolean          hasBigIndexToken;
	/**
	 * Taken from the PRE_JOIN table flag: the "Cur" aggregates then alias the committed arrays, so
	 * updates are visible at once and rollback reloads from disk instead.
	 */
	private boolean isPreJoinTemporary = false;

	@VisibleForTesting
	public final int				ipart;
	private final String			dirPath;
	/**
	 * One dictionary per dimension, obtained from the virtual table for this partition; each key
	 * cell holds an id into the matching dictionary.
	 */
	private final Dictionary[]				dicos;
	/**
	 * Dictionaries for count-distinct aggregates; a slot stays null when the table reports no
	 * count-distinct dictionary at that index, so loops over it test for null.
	 */
	private final Dictionary[]				aggDicos;
	/**
	 * Key storage: buf holds the concatenated fixed-width keys, and map, when non-null during an
	 * insert transaction, finds keys added since the last commit.
	 */
	public HRows					hrows;
	/**
	 * Per row, the byte offset of its key in hrows.buf; after commit the entries are sorted by key
	 * bytes, and offset / sizeRow gives the storage position used to index every aggregate array.
	 */
	private ArrayInt				vrows;
	/**
	 * Lazily built inverse of getRowPosition (storage position to sorted row), cleared on commit
	 * and swap.
	 */
	private int[]					rowIds;
	
	/**
	 * -1 means the total has not been computed; getNbLines then sums the count column.
	 */
	public long		nbLines		= -1;

	// should we store size_vrows in hrows
	public int							size_vrows;

	/**
	 * Byte width of each dimension cell, from 1 to 4; every cell starts at 1 byte and grows one
	 * byte at a time through resizeRows.
	 */
	private int[]						sizeDims;
	/**
	 * Byte offset of each dimension inside a key, recomputed by computeRowSize whenever a width
	 * changes.
	 */
	private final int[]					pDims;
	/**
	 * Reusable evaluation context for aggregate expressions; insertRowNoLock sets its insert keys
	 * and values before evaluating and clears them afterwards.
	 */
	private final Line					line		= new Line();
	/**
	 * Total key width in bytes, the sum of sizeDims.
	 */
	private int							sizeRow;

	// optims for querying dimensions
	ArrayInt[] jumps;

	/**
	 * Buckets holding raw row values for tables that need storage; Bucket.find selects one by
	 * comparing the key against each bucket's minimum row.
	 */
	public ArrayList<Bucket>			vbuckets;

	/**
	 * Committed aggregate columns, indexed by aggregate column then storage position; only the
	 * array family matching a column's SQL type is populated for that column.
	 */
	private ArrayByte[]					byteAggregates;
	// uncommitted copies of the aggregates
	private ArrayByte[]					byteAggregatesCur;
	private ArrayShort[]				shortAggregates;
	private ArrayShort[]				shortAggregatesCur;
	private ArrayInt[]					intAggregates;
	private ArrayInt[]					intAggregatesCur;
	private ArrayFloat[]				floatAggregates;
	private ArrayFloat[]				floatAggregatesCur;
	private ArrayLong[]					longAggregates;
	private ArrayLong[]					longAggregatesCur;
	private ArrayDouble[]				doubleAggregates;
	private ArrayDouble[]				doubleAggregatesCur;
	private ArrayPooledByteArray[]		strAggregates;
	private ArrayPooledByteArray[]		strAggregatesCur;
	/**
	 * Holds the count-distinct (DISTINCT BIGINT) aggregate columns, with its own committed and
	 * current state that follows commit, rollback, swap and load of the other arrays.
	 */
	private final CountDistinctAggregate countDistinctAgg;
	/**
	 * Lazily built bucket index for each sorted row, cast to short; cleared on commit and swap.
	 */
	private short[]						bucketIds;

	/**
	 * Last computed memory footprint; also restored from metadata so an unloaded index can still
	 * report a size.
	 */
	private long						sizeMemory;
	private long bucketSize;

	/**
	 * Queries hold the read lock and mutations the write lock; isUsed inspects its counts so data
	 * is never swapped out while in use.
	 */
	private ReentrantReadWriteLock		lockQuery	= new ReentrantReadWriteLock();
	/**
	 * Number of new aggregate keys added since clearCurrentLoad, and the value at which the last
	 * full size check ran; both throttle checkIndexSize.
	 */
	private final AtomicLong			 nbAggregateKeysCurrentInsert          = new AtomicLong(0);
	private final AtomicLong			 nbAggregateKeysLastCheckInsert          = new AtomicLong(0);

	/**
	 * Count of new keys appended since the last commit or rollback; rollback removes exactly this
	 * many rows from the end of vrows and hrows.
	 */
	private int irowCur = 0;

	/**
	 * Null when big-index support is disabled and nothing is swapped (see initSwap);
	 * insertDataStore buffers big-index inserts until whole blocks are applied.
	 */
	private transient Swap swap;
	private transient BigIndexInsertStore insertDataStore;

	/**
	 * Resolves the dimension and count-distinct dictionaries for this partition and allocates
	 * per-column arrays of aggregate slots, which stay null until create() or load() fills them.
	 */
	public Index(Table table, int ipart) {
		this.table = table;
		this.isPreJoinTemporary = table.vtable.hasFlag(VTable.Flag.PRE_JOIN);
		this.ipart = ipart;
		dicos = new Dictionary[table.nbDims];
		for (int n = 0; n < table.dimFields.length; n++) {
			dicos[n] = table.vtable.getDico(table.dimFields[n].name, ipart);
		}
		aggDicos = new Dictionary[table.getCountDistinctDictionariesCount()];
		for (int n = 0; n < aggDicos.length; n ++) {
			Optional<Table.CountDistinctAggregate> cda = table.getCountDistinctDictionary(n);
			if (cda.isPresent()) {
				aggDicos[n] = table.vtable.getDico(cda.get().getIdentifier(), ipart);
			}
		}
		vbuckets = new ArrayList<>();
		dirPath = table.getDirPath() + "/part-" + ipart + "/";
		byteAggregates = new ArrayByte[table.aggOps.length];
		shortAggregates = new ArrayShort[table.aggOps.length];
		intAggregates = new ArrayInt[table.aggOps.length];
		floatAggregates = new ArrayFloat[table.aggOps.length];
		longAggregates = new ArrayLong[table.aggOps.length];
		doubleAggregates = new ArrayDouble[table.aggOps.length];
		strAggregates = new ArrayPooledByteArray[table.aggOps.length];
		countDistinctAgg = new CountDistinctAggregate(this);
		countDistinctAgg.init(table.aggOps.length);
		sizeDims = new int[table.nbDims];
		pDims = new int[table.nbDims];
		jumps = new ArrayInt[table.nbDims];
		initSwap();
	}

	/**
	 * Number of new aggregate keys counted since the last clearCurrentLoad.
	 */
	public long getCurrentInsertSize() {
		return nbAggregateKeysCurrentInsert.get();
	}

	public Table getTable() {
		return table;
	}

	/**
	 * Every call must be paired with readUnlock, and both must be on the same thread.
	 */
	public void readLock() {
		lockQuery.readLock().lock();
	}

	public void readUnlock() {
		lockQuery.readLock().unlock();
	}

	public int[] getDimensionSizes() {
		return sizeDims;
	}
	
	/**
	 * Returns the live key buffer, not a copy; null when no data is loaded.
	 */
	public byte[] getKeys() {
		if (hrows == null) {
			return null;
		}
		return hrows.buf.get;
	}

	public int getRowSize() {
		return sizeRow;
	}

	public ArrayInt getJump(int index) {
		return jumps[index];
	}

	/**
	 * Sub-query rows are addressed directly; otherwise the key offset is divided by the key width,
	 * so with sizeRow 3 and an offset of 12 the storage position is 4. A zero key width (no
	 * dimensions) returns the raw offset.
	 */
	public int getRowPosition(int row) {
		if (table.hasFlag(Table.Flag.SUB_QUERY)) return row;
		return sizeRow > 0 ? vrows.get[row] / sizeRow : vrows.get[row];
	}

	/**
	 * Uses rowIds only after initRowIds has built it; before that, and always for sub-queries, the
	 * argument is returned unchanged.
	 */
	public int getRowIdentifier(int row) {
		return rowIds != null ? rowIds[row] : row;
	}

	/**
	 * Requires initRowIds to have built bucketIds, which happens only for tables that need
	 * storage.
	 */
	public short getBucket(int row) {
		return bucketIds[row];
	}

	public int getBucketCount() {
		return vbuckets.size();
	}

	/**
	 * Includes keys added in the current transaction, unlike getCount, which reports committed
	 * rows.
	 */
	public int getKeyCount() {
		return vrows.size;
	}

	public int getIndexKeyPosition(int row) {
		return vrows.get[row];
	}

	public int getDimensionSize(int dim) {
		return sizeDims[dim];
	}

	String getRelativeBucketPath(Object name) {
		return "bucket" + name;
	}

	public String getDirectoryPath() {
		return dirPath;
	}

	@VisibleForTesting
	public int getCurrentInsertedRow() {
		return irowCur;
	}

	/**
	 * Recomputes only when asked and the data is in memory; a swapped index reports the last
	 * computed size.
	 */
	public long getMemorySize(boolean updateSize) {
		if (updateSize && !isSwapped) {
			calcMemorySize();
		}
		return sizeMemory;
	}
	
	public long getBucketSize() {
			return bucketSize;	
	}

	public int getPartition() {
		return ipart;
	}

	public int getCount() {
		return size_vrows;
	}

	/**
	 * Aggregate column 0 is treated throughout as the per-row count; the live array is returned.
	 */
	public long[] getCounts() {
		return longAggregates != null ? longAggregates[0].get : new long[0];
	}

	/**
	 * Sub-query rows read the count through getRowIdentifier; all other tables go through
	 * getRowPosition.
	 */
	public long getCount(int row) {
		if (!table.hasFlag(Table.Flag.SUB_QUERY)) {
			return getCountAggregate(row);
		}
		int pos = getRowIdentifier(row);

		return longAggregates[0].get[pos];
	}

	public long getCountAggregate(int row) {
		int pos = getRowPosition(row);
		return longAggregates[0].get[pos];
	}

	/**
	 * Reads the uncommitted count when a transaction is open, so mergeDico with compaction sees
	 * rows whose pending count dropped to zero.
	 */
	public long getCurrentCountAggregate(int row) {
		int pos = getRowPosition(row);
		if (longAggregatesCur != null)
			return longAggregatesCur[0].get[pos];
		else
			return longAggregates[0].get[pos];
	}

	public short[] getBitAggregate(int icol, int row) {
		int pos = getRowPosition(row);
		return countDistinctAgg.getBitAggregate(icol, pos);
	}
	
	/**
	 * Each typed getter converts a sorted row index to its storage position before indexing the
	 * committed array.
	 */
	public byte getByteAggregate(int id, int row) {
		int pos = getRowPosition(row);
		return byteAggregates[id].get[pos];
	}
	public short getShortAggregate(int id, int row) {
		int pos = getRowPosition(row);
		return shortAggregates[id].get[pos];
	}
	public int getIntAggregate(int id, int row) {
		int pos = getRowPosition(row);
		return intAggregates[id].get[pos];
	}
	public long getLongAggregate(int id, int row) {
		int pos = getRowPosition(row);
		return longAggregates[id].get[pos];
	}
	public float getFloatAggregate(int id, int row) {
		int pos = getRowPosition(row);
		return floatAggregates[id].get[pos];
	}
	public double getDoubleAggregate(int id, int row) {
		int pos = getRowPosition(row);
		return doubleAggregates[id].get[pos];
	}
	public PooledByteArray getStringAggregate(int id, int row) {
		int pos = getRowPosition(row);
		return strAggregates[id].get[pos];
	}
	
	public ArrayByte[] getByteAggregates() {
		return byteAggregates;
	}
	public ArrayShort[] getShortAggregates() {
		return shortAggregates;
	}
	public ArrayInt[] getIntAggregates() {
		return intAggregates;
	}
	public ArrayFloat[] getFloatAggregates() {
		return floatAggregates;
	}
	public ArrayLong[] getLongAggregates() {
		return longAggregates;
	}
	public ArrayDouble[] getDoubleAggregates() {
		return doubleAggregates;
	}
	public ArrayPooledByteArray[] getStrAggregates() {
		return strAggregates;
	}
	public ArrayList<short[]>[] getBitAggregates() {
		return countDistinctAgg.getBitAggregates();
	}
	public LongStream getLongAggregateStream(int idx) {
		return Arrays.stream(longAggregates[idx].get);
	}

	public IntStream getIntAggregateStream(int idx) {
		return Arrays.stream(intAggregates[idx].get);
	}

	public long getNbLines() {
		if (nbLines == -1)
			computeNbLines();
		return nbLines;
	}

	/**
	 * Sums the count column, so counts [3, 0, 2] give 5; the result is cached in nbLines, and 0 is
	 * stored when no count column is available.
	 */
	public long computeNbLines() {
		nbLines = 0;
		if (isCountAggregateUnavailable(longAggregates)) {
			return 0;
		}
		for (long line : longAggregates[0].get) {
			nbLines += line;
		}
		return nbLines;
	}

	/**
	 * Counts rows whose count is 0, so counts [3, 0, 2] give 1.
	 */
	public long getDeletedCount() {
		long nbLines = 0;
		if (isCountAggregateUnavailable(longAggregates)) {
			return nbLines;
		}
		for (long line : longAggregates[0].get) {
			if (line == 0) nbLines += 1;
		}
		return nbLines;
	}

	/**
	 * Returns the live count array, not a copy.
	 */
	public long[] getNbLinesPerIndex() {
		if (isCountAggregateUnavailable(longAggregates)) {
			return new long[0];
		}
		return longAggregates[0].get;
	}

	/**
	 * Sums the uncommitted counts; returns 0 when no transaction is open.
	 */
	public long getNotCommittedRows() {
		long nbLines = 0;
		if (isCountAggregateUnavailable(longAggregatesCur)) {
			return 0;
		}
		for (long line : longAggregatesCur[0].get) {
			nbLines += line;
		}
		return nbLines;
	}

	/**
	 * Uses the committed total when no uncommitted counts exist.
	 */
	public long getCurrentNbLines() {
		if (isCountAggregateUnavailable(longAggregatesCur)) {
			return getNbLines();
		}
		return getNotCommittedRows();
	}

	private static boolean isCountAggregateUnavailable(ArrayLong[] aggregates) {
		return aggregates == null
				|| aggregates.length == 0
				|| aggregates[0] == null
				|| aggregates[0].get == null;
	}

	public void clearInsertDataStore() {
		insertDataStore = null;
	}

	/**
	 * Block sizes come from configuration; initSwap runs afterwards so the swap store matches the
	 * current big-index setting.
	 */
	public void initInsertDataStore() {
		insertDataStore = new BigIndexInsertStore(table.getFullName(), ipart, ConfStorageOptions.BIG_INDEX_MAX_LINES_PER_BLOCK.getInt(), ConfStorageOptions.BIG_INDEX_MAX_LINES_BETWEEN_INSERT.getInt());
		initSwap();
	}

	/**
	 * Builds an empty in-memory index: every dimension 1 byte wide, no pending aggregates, and a
	 * single bucket named "bucket0" whose minimum row is sized to the new key width.
	 */
	public void create() {
		sizeMemory = 0;
		size_vrows = 0;
		hrows = new HRows(65536, size_vrows);
		vrows = new ArrayInt().init(1024);
		resetAggregatesCur();
		for (int n = 0; n < byteAggregates.length; n++) {
			byteAggregates[n] = new ArrayByte();
		}
		for (int n = 0; n < shortAggregates.length; n++) {
			shortAggregates[n] = new ArrayShort();
		}
		for (int n = 0; n < intAggregates.length; n++) {
			intAggregates[n] = new ArrayInt();
		}
		for (int n = 0; n < floatAggregates.length; n++) {
			floatAggregates[n] = new ArrayFloat();
		}
		for (int n = 0; n < longAggregates.length; n++) {
			longAggregates[n] = new ArrayLong();
		}
		for (int n = 0; n < doubleAggregates.length; n++) {
			doubleAggregates[n] = new ArrayDouble();
		}
		for (int n = 0; n < strAggregates.length; n++) {
			strAggregates[n] = new ArrayPooledByteArray();
		}
		countDistinctAgg.create();
		for (int n = 0; n < sizeDims.length; n++) {
			sizeDims[n] = 1;
		}
		for (int n = 0; n < jumps.length; n++) {
			jumps[n] = new ArrayInt();
		}
		computeRowSize();
		Bucket buc = table.newBucket().init(dirPath, getRelativeBucketPath(0));
		buc.initMinRow(sizeRow);
		vbuckets.add(buc);
	}

	/**
	 * Adds the index structure, keys, offsets, jump tables, rowIds and the committed aggregates
	 * (via getCurrentAggregateSize); uncommitted copies are not counted.
	 */
	private void calcMemorySize() {
		sizeMemory = Memory.getStructSize(this);
		sizeMemory += Memory.getSize(hrows);
		sizeMemory += Memory.getSize(vrows);
		sizeMemory += Memory.getSize(jumps);
		sizeMemory += Memory.getSize(rowIds);
		sizeMemory += getCurrentAggregateSize();
	}
	
	private void calcBucketSize() {
		bucketSize = 0;
		for (Bucket bucket : vbuckets) {
			bucketSize += bucket.getSize();
		}
	}

	public int getDimensionRowIndex(int dimension) {
		return pDims[dimension];
	}
	
	/**
	 * Lays dimensions out back to back: widths [1, 2, 1] give offsets [0, 1, 3] and a key width of
	 * 4.
	 */
	private void computeRowSize() {
		sizeRow = 0;
		for (int n = 0; n < pDims.length; n++) {
			pDims[n] = sizeRow;
			sizeRow += sizeDims[n];
		}
	}
	
	/**
	 * Copies one key, starting at the offset stored for sorted row num.
	 */
	public byte[] getRow(int num) {
		byte[] row = new byte[sizeRow];
		System.arraycopy(hrows.buf.get, vrows.get[num], row, 0, row.length);
		return row;
	}
	
	/**
	 * Double-checked lazy build under the read lock: for each sorted row, the index of the bucket
	 * whose range contains its key.
	 */
	private void checkBucketInitialized() {
		if (bucketIds != null) return;
		lockQuery.readLock().lock();
		try {
			if (bucketIds != null) return;
			bucketIds = new short[size_vrows];
			for (int irow = 0; irow < size_vrows; irow++) {
				bucketIds[irow] = (short) Bucket.find(vbuckets, hrows.buf.get, vrows.get[irow], sizeRow);
			}
		}finally {
			lockQuery.readLock().unlock();
		}
	}

	/**
	 * Builds the inverse of getRowPosition: if sorted rows 0..2 sit at positions [2, 0, 1], rowIds
	 * becomes [1, 2, 0]. Sub-query tables never build it.
	 */
	private void checkRowInitialized() {
		if (table.hasFlag(Table.Flag.SUB_QUERY)) return;
		if (rowIds != null) return;
		lockQuery.readLock().lock();
		try {
			if (rowIds != null) return;
			rowIds = new int[size_vrows];
			for (int n = 0; n < rowIds.length; n++) {
				rowIds[getRowPosition(n)] = n;
			}
		}finally {
			lockQuery.readLock().unlock();
		}
	}

	/**
	 * Must run before getBucket or getRowIdentifier rely on the lazy tables.
	 */
	public void initRowIds() {
		if (table.isNeedStore()) {
			checkBucketInitialized();
		}
		checkRowInitialized();
	}
	
	// rows must contains already good sizes
	private void resizeCell(byte[] oldRow, int start, int resizedColId, byte[] newRow, int nstart) {
		int p = start;
		int pn = nstart;
		for (int icol = 0; icol < sizeDims.length; icol++) {
			if (icol == resizedColId) {
				newRow[pn++] = 0;
			}
			for (int n = 0; n < sizeDims[icol]; n++) {
				newRow[pn++] = oldRow[p++];
			}
		}
	}

	/**
	 * Widens one dimension a byte at a time until it is at least size bytes, unswapping first;
	 * afterwards swapData is called with whether anything changed.
	 */
	public synchronized void resizeRows(int dimension, int size) {
		boolean modified = false;
		boolean resize;
		do {
			resize = false;
			if (sizeDims[dimension] < size) {
				unswapData();
				resizeRows(dimension);
				modified = true;
				resize = true;
			}
		}while(resize);
		swapData(modified, false);

	}

	/**
	 * Rewrites every key one byte wider for dimId and fixes all offsets that refer to them. It
	 * reads row n at n * sizeRow, so the buffer must be laid out densely in storage order. When an
	 * insert map is active, keys are re-registered through a fresh HRows built over nrow;
	 * otherwise they are appended to nrow directly.
	 */
	void resizeRows(int dimId) {
		final int newSizeRow = sizeRow + 1;
		final ArrayByte nrow = new ArrayByte().init(newSizeRow * vrows.size);
		HRows hrows2;
		if (hrows.map != null) {
			hrows2 = new HRows(nrow, newSizeRow);
			hrows2.init(524288, newSizeRow);
		} else {
			hrows2 = hrows;
		}
		
		// resize values
		byte[] bufferRow = new byte[sizeRow + 1];
		for (int n = 0; n < vrows.size; n++) {
			resizeCell(hrows.buf.get, n * sizeRow, dimId, bufferRow, 0);
			if (hrows.map != null) {
				hrows2.map.put(bufferRow, n);
			} else {
				nrow.add(bufferRow);
			}
		}
	
		// resize rows
		for (int n = 0; n < vrows.size; n++) {
			// Each row gains one byte per preceding row: offset 6 with sizeRow 3 (position 2)
			// becomes 6 + 2 = 8 = 2 * 4, the same position in the wider layout.
			int pos = vrows.get[n] / sizeRow;
			vrows.get[n] = vrows.get[n] + pos;
		}
		
		// resize bucket rows
		for (Bucket buc: vbuckets) {
			byte[] bmin = new byte[newSizeRow];
			resizeCell(buc.minRow.buf, 0, dimId, bmin, 0);
			buc.minRow.buf = bmin;
		}
		
		// finally move members
		hrows2.buf = nrow;
		hrows = hrows2;
		// The width is incremented only after every resizeCell call, because resizeCell reads the
		// old widths.
		sizeDims[dimId]++;
		computeRowSize();
	}
	
	private String getTooManyDistinctValueErrorMsg(String prepend, int dimId) {
		if (prepend.isEmpty()) {
			return "Too many distinct values for index: (" + table.name + ")  column: (" + table.dimFields[dimId].name + ")";
		}
		return prepend + " too many distinct values for index: (" + table.name + ")  column: (" + table.dimFields[dimId].name + ")";
	}

	/**
	 * Same as the full overload with compact set to false.
	 */
	public void mergeAndAssignDico(Dictionary[] /* in */ newDicos, Dictionary[] /*in */ newAggDicos, DictionariesMergingContext mergingContext) throws IOException {
		mergeAndAssignDico(newDicos, newAggDicos, false, mergingContext);
	}

	/**
	 * Unswaps first because mergeDico rewrites the key buffer in place, then adopts the new
	 * dictionaries, replacing count-distinct slots only where the table defines one.
	 */
	public synchronized void mergeAndAssignDico(Dictionary[] /* in */ newDicos, Dictionary[] /*in */ newAggDicos, boolean compact, DictionariesMergingContext mergingContext) throws IOException {
		unswapData();
		mergeDico(newDicos, newAggDicos, dicos, aggDicos, compact, mergingContext);
		for(int dimId = 0; dimId < dicos.length; dimId++) {
			dicos[dimId] = newDicos[dimId];
		}
		for (int n = 0; n < aggDicos.length; n ++) {
			if (table.getCountDistinctDictionary(n).isPresent()) {
				aggDicos[n] = newAggDicos[n];
			}
		}
	}
	
	/**
	 * Walks sorted rows once, matching each bucket's minimum key in bucket order; a bucket whose
	 * minimum is not found keeps -1, and the scan stops once every bucket is matched.
	 */
	private int[] getMinRows() {
		int[] minRows = new int[vbuckets.size()];
		int curBucket = 0;
		Bucket buc = vbuckets.get(curBucket);
		minRows[curBucket] = -1;
		for(int irow = 0; irow < size_vrows; irow++) {
			if (buc.minRow.equals(new ByteRow(getRow(irow)))) {
				minRows[curBucket] = irow;
				curBucket++;
				if (curBucket == vbuckets.size()) return minRows;
				minRows[curBucket] = -1;
				buc = vbuckets.get(curBucket);
			}
		}
		return minRows;
	}
	
	/**
	 * Re-encodes every key cell from its id in the old dictionary to the id of the same string in
	 * the new one, widening a column whenever the new id no longer fits. With compact, rows whose
	 * pending count is 0 are skipped and keys are addressed through vrows rather than n * sizeRow.
	 * Bucket minimum rows are located before the rewrite and re-read afterwards so they hold the
	 * new ids.
	 */
	synchronized void mergeDico(Dictionary[] /* in */ newDicos, Dictionary[] /*in */ newAggDicos, Dictionary[] /*in */ oldDicos, Dictionary[] /*in */ oldAggDicos, boolean compact, DictionariesMergingContext mergingContext) throws IOException {
		long nbRows = 0;
		long nbCells = 0;
		
		long start = System.currentTimeMillis();
		int[] minRows = getMinRows();
		NEXTROW:
		for(int n = 0; n < vrows.size; n++) {
			if (compact) {
				if (getCurrentCountAggregate(n) == 0) continue NEXTROW;
			}
			nbRows++;
			
			int p = compact ? vrows.get[n] : n * sizeRow;
			for(int dimId = 0; dimId < dicos.length; dimId++) {
				nbCells++;
				oldDicos[dimId].ensureLoaded();
				AbstractDico oldDico = oldDicos[dimId].getDico();
				AbstractDico newDico = newDicos[dimId].getDico();
				int oldIndex = readCellP(hrows.buf.get, dimId, p);
				// readCellP returns -1 only when the stored width is outside 1 to 4 bytes.
				if (oldIndex == -1) {
					throw new IOException(getTooManyDistinctValueErrorMsg("Merge dictionary", dimId));
				}
				Str val = oldDico.getStr(oldIndex);
				
				// The mapping is 1 to 1 so it is safe to add the same remap to global id
				int newIndex = newDico.add(val);
				// For count-distinct dictionaries, the global id attached to the old entry is
				// carried over to the new one.
				if (newDico instanceof AbstractCountDistinctDico) {
					((AbstractCountDistinctDico) newDico).setGlobalId(newIndex, ((AbstractCountDistinctDico) oldDico).getGlobalId(oldIndex));
				}
				int sizeMax = sizeMax(dimId);
				if (sizeMax == -1) throw new IOException(getTooManyDistinctValueErrorMsg("Merge dictionary", dimId));
				// If the width is 1 byte (limit 255) and the new id is 300, the column grows to 2
				// bytes. p is then remapped by scaling its row start and keeping its offset inside
				// the row: sizeRow 3 to 4 with p = 7 (row 2, offset 1) gives 4 * 2 + 1 = 9. This
				// works because the widened cell is the one p points at, so its offset within the
				// row is unchanged; the old id is re-read there as a check.
				if (newIndex >= sizeMax) {
					int sizeRowBefore = sizeRow;
					resizeRows(dimId);
					int sizeRowAfter = sizeRow;
					p = (sizeRowAfter * (p / sizeRowBefore) + (p % sizeRowBefore));
					if (oldIndex != readCellP(hrows.buf.get, dimId, p)) {
						throw new IllegalStateException(table.getFullName() + "@" + ipart + ", resizing mismatch on merge dim=" + dimId + " from " + sizeRowBefore + " to " + sizeRowAfter);
					}
				}
				// writeCellP returns the cell width, moving p to the next dimension of the same
				// key.
				p += writeCellP(newIndex, hrows.buf.get, dimId, p);
			}
		}
		for(int i = 0; i < vbuckets.size(); i++) {
			Bucket buc = vbuckets.get(i);
			if (minRows[i] >= 0) buc.minRow = new ByteRow(getRow(minRows[i]));
		}

		// Count-distinct dictionaries are merged once per old/new pair; the merging context
		// records pairs already merged by other partitions sharing them.
		mergeAggDico(newAggDicos, oldAggDicos, mergingContext);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("For " + table.name + "[" + ipart + "], We merged " + nbCells + " cells within " + nbRows + " rows in " + (System.currentTimeMillis() - start) + "ms");
		}
	}

	/**
	 * For each count-distinct dictionary not yet merged for this pair: an empty target is filled
	 * by copy, otherwise each old value is added and its global id copied to the resulting index.
	 */
	private void mergeAggDico(Dictionary[] newAggDicos, Dictionary[] oldAggDicos, DictionariesMergingContext mergingContext) throws IOException {
		for (int n = 0; n < aggDicos.length; n ++) {
			if (table.getCountDistinctDictionary(n).isPresent()) {
				oldAggDicos[n].ensureLoaded();
				AbstractCountDistinctDico oldAggDic = (AbstractCountDistinctDico)oldAggDicos[n].getDico();
				AbstractCountDistinctDico newAggDic = (AbstractCountDistinctDico) newAggDicos[n].getDico();

				if (! mergingContext.isMerged(oldAggDicos[n].getName(), newAggDicos[n].getName())) {
					if (newAggDic.size() == 0) {
						newAggDic.copy(oldAggDic);
					} else {
						for (int i = 0; i < oldAggDic.size(); i++) {
							Str val = oldAggDic.getStr(i);

							int newIdx = newAggDic.add(val);
							newAggDic.setGlobalId(newIdx, oldAggDic.getGlobalId(i));
						}
					}
					mergingContext.addAsMerged(oldAggDicos[n].getName(), newAggDicos[n].getName());
				}
			}
		}
	}

	private boolean isPrejoinTemporary() {
		return isPreJoinTemporary;
	}

	/**
	 * Opens a transaction on the aggregates. Normally each committed array is cloned so pending
	 * updates stay invisible to queries until commit; for pre-join temporaries the "Cur" fields
	 * alias the committed arrays. Every add path calls this when intAggregatesCur is null.
	 */
	void initCurrentAggregates() {
		countDistinctAgg.initCurrent(!isPrejoinTemporary());
		if (!isPrejoinTemporary()) {
			byteAggregatesCur = new ArrayByte[byteAggregates.length];
			for (int n = 0; n < byteAggregates.length; n++) {
				byteAggregatesCur[n] = byteAggregates[n] != null ? byteAggregates[n].clone() : null;
			}
			shortAggregatesCur = new ArrayShort[shortAggregates.length];
			for (int n = 0; n < shortAggregates.length; n++) {
				shortAggregatesCur[n] = shortAggregates[n] != null ? shortAggregates[n].clone() : null;
			}
			intAggregatesCur = new ArrayInt[intAggregates.length];
			for (int n = 0; n < intAggregates.length; n++) {
				intAggregatesCur[n] = intAggregates[n] != null ? intAggregates[n].clone() : null;
			}
			floatAggregatesCur = new ArrayFloat[floatAggregates.length];
			for (int n = 0; n < floatAggregates.length; n++) {
				floatAggregatesCur[n] = floatAggregates[n] != null ? floatAggregates[n].clone() : null;
			}
			longAggregatesCur = new ArrayLong[longAggregates.length];
			for (int n = 0; n < longAggregates.length; n++) {
				longAggregatesCur[n] = longAggregates[n] != null ? longAggregates[n].clone() : null;
			}
			doubleAggregatesCur = new ArrayDouble[doubleAggregates.length];
			for (int n = 0; n < doubleAggregates.length; n++) {
				doubleAggregatesCur[n] = doubleAggregates[n] != null ? doubleAggregates[n].clone() : null;
			}
			strAggregatesCur = new ArrayPooledByteArray[strAggregates.length];
			for (int n = 0; n < strAggregates.length; n++) {
				strAggregatesCur[n] = strAggregates[n] != null ? strAggregates[n].clone() : null;
			}
		} else{
			byteAggregatesCur = byteAggregates;
			shortAggregatesCur = shortAggregates;
			intAggregatesCur = intAggregates;
			floatAggregatesCur = floatAggregates;
			longAggregatesCur = longAggregates;
			doubleAggregatesCur = doubleAggregates;
			strAggregatesCur = strAggregates;
		}
	}

	/**
	 * With compact, spare capacity of the numeric arrays is trimmed; string arrays are published
	 * without compaction. The uncommitted fields are then cleared, which ends the transaction
	 * (needCommit becomes false).
	 */
	void commitAggregates(boolean compact) throws IOException {
		if (compact) {
			for (ArrayByte a : byteAggregatesCur) if (a != null) a.compact();
			for (ArrayShort a : shortAggregatesCur) if (a != null) a.compact();
			for (ArrayInt a : intAggregatesCur) if (a != null) a.compact();
			for (ArrayFloat a : floatAggregatesCur) if (a != null) a.compact();
			for (ArrayLong a : longAggregatesCur) if (a != null) a.compact();
			for (ArrayDouble a : doubleAggregatesCur) if (a != null) a.compact();
		}
		byteAggregates = byteAggregatesCur;
		shortAggregates = shortAggregatesCur;
		intAggregates = intAggregatesCur;
		floatAggregates = floatAggregatesCur;
		longAggregates = longAggregatesCur;
		doubleAggregates = doubleAggregatesCur;
		strAggregates = strAggregatesCur;
		countDistinctAgg.commit();

		byteAggregatesCur = null;
		shortAggregatesCur = null;
		intAggregatesCur = null;
		floatAggregatesCur = null;
		longAggregatesCur = null;
		doubleAggregatesCur = null;
		strAggregatesCur = null;
	}

	void rollbackAggregates() {
		resetAggregatesCur();
	}

	private void resetAggregatesCur() {
		byteAggregatesCur = null;
		shortAggregatesCur = null;
		intAggregatesCur = null;
		floatAggregatesCur = null;
		longAggregatesCur = null;
		doubleAggregatesCur = null;
		strAggregatesCur = null;
		countDistinctAgg.resetCurrent();
	}

	public BigIndexInsertStore getInsertDataStore() {
		return insertDataStore;
	}

	/**
	 * Sets every aggregate at storage position row back to its algorithm's initial value (strings
	 * to the pooled NULL), opening a transaction if needed and marking the big-index store
	 * modified.
	 */
	public void resetAggregates(int row) {
		if (intAggregatesCur == null) {
			initCurrentAggregates();
		}
		if (insertDataStore != null) {
			insertDataStore.setAsModified();
		}
		for (int n = 0; n < table.aggTypes.length; n++) {
			AggregateOp op = table.aggOps[n];
			switch (table.aggTypes[n]) {
				case TINYINT:
				case BOOLEAN:
					byteAggregatesCur[n].get[row] = Result.BYTE_INIT_VALUES[op.getAlgorithm()];
					break;
				case SMALLINT:
					shortAggregatesCur[n].get[row] = Result.SHORT_INIT_VALUES[op.getAlgorithm()];
					break;
				case INT:
					intAggregatesCur[n].get[row] = Result.INT_INIT_VALUES[op.getAlgorithm()];
					break;
				case FLOAT:
					floatAggregatesCur[n].get[row] = Result.FLOAT_INIT_VALUES[op.getAlgorithm()];
					break;
				case BIGINT:
					if (table.aggOps[n].getAggregateFunction() == AggregateOp.Funct.DISTINCT) {
						countDistinctAgg.reset(n, row);
					} else {
						longAggregatesCur[n].get[row] = Result.LONG_INIT_VALUES[op.getAlgorithm()];
					}
					break;
				case DOUBLE:
					doubleAggregatesCur[n].get[row] = Result.DOUBLE_INIT_VALUES[op.getAlgorithm()];
					break;
				case STRING:
				case TIMESTAMP:
				case DATE:
					strAggregatesCur[n].get[row] = PooledByteArray.NULL;
					break;
				default:
			}
		}
	}

	public void addAggregates(int irow, Line line) throws IOException {
		addAggregates(irow, line, false, 1);
	}

	/**
	 * Prefixes a single leading digit with 0: "5" becomes "05" and "5 x" becomes "05 x", while
	 * "12" and "" are returned unchanged.
	 */
	static String formatNum(String val) {
		if (val.length() == 1 || (val.length()> 1 && val.charAt(1) == ' ')) {
			// pad a single leading digit with a 0
			return '0' + val;
		}
		return val;
	}

	/**
	 * Measures the committed arrays plus the count-distinct state; string sizes depend on the
	 * table's current string-aggregate generation version.
	 */
	long getCurrentAggregateSize() {
		long aggregatesMemorySize = 0L;
		aggregatesMemorySize += Memory.getSize(byteAggregates);
		aggregatesMemorySize += Memory.getSize(shortAggregates);
		aggregatesMemorySize += Memory.getSize(intAggregates);
		aggregatesMemorySize += Memory.getSize(floatAggregates);
		aggregatesMemorySize += Memory.getSize(longAggregates);
		aggregatesMemorySize += Memory.getSize(doubleAggregates);
		aggregatesMemorySize += Memory.getSize(strAggregates, table.vtable.getStrAggregateGenVersion());
		aggregatesMemorySize += countDistinctAgg.getSize();
		return aggregatesMemorySize;
	}

	/**
	 * On insert, the column first gains an initial-value entry so that irow (equal to the previous
	 * size) exists; the new value is then folded in by Result.addValue on long values and narrowed
	 * back to a byte. The other numeric helpers follow the same pattern.
	 */
	private void addByte(int irow, int n, AggregateOp op, long value, boolean isInsert, long nbRows) {
		if (isInsert) {
			byteAggregatesCur[n].add(Result.BYTE_INIT_VALUES[op.getAlgorithm()]);
		}
		byteAggregatesCur[n].get[irow] = ConvertUtils.longToByte(Result.addValue(op.getAlgorithm(), ConvertUtils.byteToLong(byteAggregatesCur[n].get[irow]), value, nbRows));
	}

	private void addShort(int irow, int n, AggregateOp op, long value, boolean isInsert, long nbRows) {
		if (isInsert) {
			shortAggregatesCur[n].add(Result.SHORT_INIT_VALUES[op.getAlgorithm()]);
		}
		shortAggregatesCur[n].get[irow] = ConvertUtils.longToShort(Result.addValue(op.getAlgorithm(), ConvertUtils.shortToLong(shortAggregatesCur[n].get[irow]), value, nbRows));
	}

	private void addInteger(int irow, int n, AggregateOp op, long value, boolean isInsert, long nbRows) {
		if (isInsert) {
			intAggregatesCur[n].add(Result.INT_INIT_VALUES[op.getAlgorithm()]);
		}
		intAggregatesCur[n].get[irow] = ConvertUtils.longToInt(Result.addValue(op.getAlgorithm(), ConvertUtils.intToLong(intAggregatesCur[n].get[irow]), value, nbRows));
	}

	private void addLong(int irow, int n, AggregateOp op, long value, boolean isInsert, long nbRows) {
		if (isInsert) {
			longAggregatesCur[n].add(Result.LONG_INIT_VALUES[op.getAlgorithm()]);
		}
		longAggregatesCur[n].get[irow] = Result.addValue(op.getAlgorithm(), longAggregatesCur[n].get[irow], value, nbRows);
	}

	private void addFloat(int irow, int n, AggregateOp op, double value, boolean isInsert, long nbRows) {
		if (isInsert) {
			floatAggregatesCur[n].add(Result.FLOAT_INIT_VALUES[op.getAlgorithm()]);
		}
		floatAggregatesCur[n].get[irow] = (float)Result.addValue(op.getAlgorithm(), floatAggregatesCur[n].get[irow], value, nbRows);
	}

	private void addDouble(int irow, int n, AggregateOp op, double value, boolean isInsert, long nbRows) {
		if (isInsert) {
			doubleAggregatesCur[n].add(Result.DOUBLE_INIT_VALUES[op.getAlgorithm()]);
		}
		doubleAggregatesCur[n].get[irow] = Result.addValue(op.getAlgorithm(), doubleAggregatesCur[n].get[irow], value, nbRows);
	}

	/**
	 * The combined string is re-pooled through the table, and the pooled reference replaces the
	 * previous one at irow.
	 */
	private void addString(int irow, int n, AggregateOp op, Str value, boolean isInsert) {
		if (isInsert) {
			strAggregatesCur[n].add(PooledByteArray.NULL);
		}
		Str strAggregate = Result.addValue(op.getAlgorithm(), new Str(strAggregatesCur[n].get[irow].getBytes()), value);
		PooledByteArray pooledStrAggregate = table.addStrAggregate(strAggregate, table.aggOps[n].getField(), true);
		strAggregatesCur[n].get[irow] = pooledStrAggregate;
	}

	/**
	 * Folds already-aggregated values. aggregates lists only the non-DISTINCT columns in table
	 * order and countDistinct only the DISTINCT ones, so idx advances separately from n: for ops
	 * [SUM, DISTINCT, MAX], aggregates[0] goes to column 0, aggregates[1] to column 2, and
	 * countDistinct[0] to column 1.
	 */
	private void addAggregates(int irow, Object[] aggregates, Object[] countDistinct, boolean isInsert, long nbRows) throws IOException{
		int idx = 0;
		if (intAggregatesCur == null) {
			initCurrentAggregates();
		}
		for (int n = 0; n < table.aggTypes.length; n++) {
			AggregateOp op = table.aggOps[n];
			if (op.is(AggregateOp.Funct.DISTINCT)) {
				continue;
			}

			final Number nbr = SafeCast.as(Number.class, aggregates[idx]);
			// a missing number is stored as the NULL value of its type
			switch (table.aggTypes[n]) {
				case TINYINT:
				case BOOLEAN:
					addByte(irow, n, op, nbr != null ? nbr.longValue() : Long.MIN_VALUE, isInsert, nbRows);
					break;
				case SMALLINT:
					addShort(irow, n, op, nbr != null ? nbr.longValue() : Long.MIN_VALUE, isInsert, nbRows);
					break;
				case INT:
					addInteger(irow, n, op, nbr != null ? nbr.longValue() : Long.MIN_VALUE, isInsert, nbRows);
					break;
				case FLOAT:
					addFloat(irow, n, op, nbr != null ? nbr.doubleValue() : Double.NaN, isInsert, nbRows);
					break;
				case BIGINT:
					addLong(irow, n, op, nbr != null ? nbr.longValue() : Long.MIN_VALUE, isInsert, nbRows);
					break;
				case DOUBLE:
					addDouble(irow, n, op, nbr != null ? nbr.doubleValue() : Double.NaN, isInsert, nbRows);
					break;
				case STRING:
				case TIMESTAMP:
				case DATE:
					// String-like columns use the value's toString directly rather than the
					// numeric cast.
					addString(irow, n, op, new Str(aggregates[idx].toString()), isInsert);
					break;
				default:
					break;
			}
			idx ++;
		}
		if (countDistinct == null) return;
		idx = 0;
		for (int n = 0; n < table.aggTypes.length; n++) {
			AggregateOp op = table.aggOps[n];

			if (! op.is(AggregateOp.Funct.DISTINCT)) {
				continue;
			}
			countDistinctAgg.add(n, irow, isInsert, countDistinct[idx]);
			idx ++;
		}
	}

	/**
	 * Evaluates each aggregate expression against the reusable line and folds it at storage
	 * position irow, multiplied by nbRows where the algorithm takes a count.
	 */
	private void addAggregates(int irow, Line line, boolean isInsert, long nbRows) throws IOException {
		if (intAggregatesCur == null) {
			initCurrentAggregates();
		}
		for (int n = 0; n < table.aggTypes.length; n++) {
			AggregateOp op = table.aggOps[n];
			switch (table.aggTypes[n]) {
				case TINYINT:
				case BOOLEAN:
					addByte(irow, n, op, op.op1.evalLong(line), isInsert, nbRows);
					break;
				case SMALLINT:
					addShort(irow, n, op, op.op1.evalLong(line), isInsert, nbRows);
					break;
				case INT:
					// INT is handled inline so a count (algorithm 0) just adds nbRows without
					// evaluating any expression.
					if (isInsert) {
						intAggregatesCur[n].add(Result.INT_INIT_VALUES[op.getAlgorithm()]);
					}
					// algorithm 0 is a count
					if (op.getAlgorithm() == 0) {
						intAggregatesCur[n].get[irow] += nbRows;
					} else {
						long currentCount = ConvertUtils.intToLong(intAggregatesCur[n].get[irow]);
						intAggregatesCur[n].get[irow] = ConvertUtils.longToInt(Result.addValue(op.getAlgorithm(), currentCount, op.op1.evalLong(line), nbRows));
					}
					break;
				case FLOAT:
					addFloat(irow, n, op, op.op1.evalDouble(line), isInsert, nbRows);
					break;
				case BIGINT:
					// algorithm 5 is a count distinct
					if (op.getAlgorithm() == 5) {
						addCountDistinct(op, n, irow, isInsert, line);
						break;
					}

					if (isInsert) {
						longAggregatesCur[n].add(Result.LONG_INIT_VALUES[op.getAlgorithm()]);
					}
					if (op.getAlgorithm() == 0) {
						if (op.op1 != null)	// count(x) : same as sum(isNull(x) ? 0:1)
							addCount(op, n, irow, nbRows, line);
						else	// count(*)
							longAggregatesCur[n].get[irow] += nbRows;
					} else {
						longAggregatesCur[n].get[irow] = Result.addValue(op.getAlgorithm(), longAggregatesCur[n].get[irow], op.op1.evalLong(line), nbRows);
					}
					break;
				case DOUBLE:
					addDouble(irow, n, op, op.op1.evalDouble(line), isInsert, nbRows);
					break;
				case STRING:
				case TIMESTAMP:
				case DATE:
					addString(irow, n, op, op.op1.evalStr(line), isInsert);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Dispatches on the expression's input type so the count-distinct store receives a long,
	 * double or string; other types add nothing.
	 */
	private void addCountDistinct(AggregateOp op, int index, int row, boolean isInsert, Line line) throws IOException {
		switch (op.getTypeIn()) {
			case LONG:
				countDistinctAgg.add(index, row, isInsert, op.op1.evalLong(line));
				break;
			case DOUBLE:
				countDistinctAgg.add(index, row, isInsert, op.op1.evalDouble(line));
				break;
			case STRING:
				countDistinctAgg.add(index, row, isInsert, op.op1.evalStr(line));
				break;
			default:
				break;
		}
	}

	/**
	 * Adds nbRows only when the evaluated input is not its type's NULL marker (Long.MIN_VALUE, NaN
	 * or ValStr.NULL).
	 */
	private void addCount(AggregateOp op, int index, int row, long nbRows, Line line) throws IOException {
		switch (op.getTypeIn()) {
			case LONG:
				if (op.op1.evalLong(line) != Long.MIN_VALUE) {
					longAggregatesCur[index].get[row] += nbRows;
				}
				break;
			case DOUBLE:
				if (!Double.isNaN(op.op1.evalDouble(line))) {
					longAggregatesCur[index].get[row] += nbRows;
				}
				break;
			case STRING:
				if (!op.op1.evalStr(line).equals(ValStr.NULL)) {
					longAggregatesCur[index].get[row] += nbRows;
				}
				break;
			default:
				break;
		}
	}


	/**
	 * Buffers the row in the insert store. Once the store asks for an insert, the chosen blocks
	 * are applied while holding the big-index slot for requestId, and the data is swapped out
	 * afterwards; nothing is applied when no block ids come back.
	 */
	void insertRowOnBigIndex(int requestId, Object[] dims, Object[] values, Object[] aggregates, Object[] countDistinct) throws IOException {
		insertDataStore.store(dims, values, aggregates, countDistinct);

		if (insertDataStore.insertNeeded()) {
			int[] blkIds = insertDataStore.getBlockIdsToInsert(false);
			if (blkIds == null) return;
			table.getBigIndex().acquireBigIndexSlot(requestId);
			try {
				BigIndexInsertDataProvider blkInsertDataProvider = new BigIndexInsertDataProvider(insertDataStore, blkIds);
				insertRowBlock(blkInsertDataProvider, true, 1);
			} finally {
				table.getBigIndex().releaseBigIndexSlot(requestId);
			}
		}
	}

	/**
	 * Applies buffered blocks under the write lock, first restoring data by unswapping or loading
	 * from disk. The swap at the end passes checkIsLocked = true because this thread holds the
	 * write lock, so isUsed would otherwise always block it; the big-index token still prevents
	 * it.
	 */
	synchronized void insertRowBlock(BigIndexInsertDataProvider blkInsertDataProvider, boolean doSwap, long nbRows) throws IOException {
		lockQuery.writeLock().lock();
		try {
			long start, end;
			long swapTime = 0;
			long unSwapTime = 0;
			long insertTime = 0;
			if (isSwapped) {
				unswapData();
				unSwapTime = swap.getSwapLoadingTime();
			} else if (hrows == null) {
				load();
			}
			long totalLines = 0;
			long totalBlk = 0;
			long totalLoadTime = 0;
			while (blkInsertDataProvider.hasNext()) {
				start = System.nanoTime();
				BigIndexInsertDataBlock data = blkInsertDataProvider.next();
				end = System.nanoTime();
				totalLoadTime += end - start;
				// Empty slots from the provider are skipped and not counted as blocks.
				if (data == null) continue;
				Collection<BigIndexInsertDataLine> blk = data.getData();
				if (blk == null) continue;
				totalBlk++;
				start = System.nanoTime();
				for (BigIndexInsertDataLine line : blk) {
					insertRowNoLock(line.getDims(), line.getValues(), line.getAggregates(), line.getCountDistinct(), nbRows);
					totalLines++;
				}
				end = System.nanoTime();
				insertTime += end - start;
			}
			if (doSwap) {
				doSwapData(true, true, false, false);
				if (LOGGER.isDebugEnabled()) {
					swapTime = swap.getSwapTime();

					LOGGER.debug("Swap stats: index: "
									+ table.getFullName() + ":" + ipart + "  unswapTime: " + unSwapTime + "   swapTime: " + swapTime + "  loadTime: " + totalLoadTime / 1000000 + "  insertTime: " + insertTime / 1000000 + "  totalBlk: " + totalBlk + "  totalLines: " + totalLines);
				}
			}
		} finally {
			lockQuery.writeLock().unlock();
		}
	}
	
	/**
	 * Drains every remaining block; the true flag asks the store for blocks even when its insert
	 * threshold has not been reached.
	 */
	void flushInsert(BigIndexInsertStore insertDataStore, boolean doSwap) throws IOException {
		if (insertDataStore == null) {
			return;
		}
		int[] blkIds;
		while ((blkIds = insertDataStore.getBlockIdsToInsert(true)) != null) {
			BigIndexInsertDataProvider blkInsertDataProvider = new BigIndexInsertDataProvider(insertDataStore, blkIds, true);
			insertRowBlock(blkInsertDataProvider, doSwap, 1);
		}
	}


	void insertRow(Object[] dims, Object[] values, Object[] aggregates, Object[] countDistinct) throws IOException {
		insertRow(dims, values, aggregates, countDistinct, 1);
	}


	// The index size check is done after the lock has been released
	synchronized void insertRow(Object[] dims, Object[] values, Object[] aggregates, Object[] countDistinct, long nbRows) throws IOException {
		final boolean aggregateKeyAlreadyExist;
		lockQuery.writeLock().lock();
		try {
			aggregateKeyAlreadyExist = insertRowNoLock(dims, values, aggregates, countDistinct, nbRows);
		} finally {
			lockQuery.writeLock().unlock();
		}
		if (!aggregateKeyAlreadyExist) {
			checkIndexSize(nbRows);
		}
	}

	/**
	 * Encodes the dimensions into a key, finds or creates its row, folds the aggregates and, for
	 * stored tables, appends the raw values to the key's bucket. The first insert of a transaction
	 * creates the hash map and references the dictionaries. Returns whether the key already
	 * existed.
	 */
	private boolean insertRowNoLock(Object[] dims, Object[] values, Object[] aggregates, Object[] countDistinct, long nbRows) throws IOException {
		if (hrows.map == null) {
			hrows.init(524288, sizeRow);
			ensureDictionariesLoaded();
		}
		byte[] bkey = new byte[sizeRow];

		line.insertKeys = dims;
		line.insertValues = values;
		int p = 0;
		// Each value becomes a dictionary id. When the id does not fit, the column is widened and
		// bkey is copied into a buffer one byte longer; only dimensions before n have been
		// written, so their bytes keep their place, and cell n is then written at the new width.
		for (int n = 0; n < dims.length; n++) {
			try {
				int id = dicos[n].getDico().add(dims[n]);
				int sizeMax = sizeMax(n);
				if (sizeMax == -1) throw new IOException(getTooManyDistinctValueErrorMsg("", n));
				if (id >= sizeMax) {
					resizeRows(n);
					byte[] nrow = new byte[sizeRow];
					System.arraycopy(bkey, 0, nrow, 0, sizeRow - 1);
					bkey = nrow;
				}
				p += writeCellP(id, bkey, n, p);
			} catch (UnsupportedEncodingException e) {
				// Should never happen.
			}
		}
		// Committed rows are sorted, so they are found by binary search and the result is a sorted
		// index that needs getRowPosition. Keys added in this transaction are found through the
		// hash map, which returns the row number assigned at insertion, which is also its
		// aggregate position.
		Integer irow = findRow(bkey, 0, size_vrows);
		boolean sortedKey = false;
		if (irow == null) {
			irow = hrows.map.get(bkey);
		} else {
			sortedKey = true;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(dirPath + ": adding row " + Arrays.toString(dims) + " [] " + Arrays.toString(values) + " @" + (irow == null ? "new row" : irow));
		}

		final boolean aggregateKeyAlreadyExist = irow != null;
		int aggLineId = irow == null ? 0 : irow;

		// A new key takes the next row number vrows.size, and the map returns the key's byte
		// offset, which must fit in an int to be stored in vrows.
		if (!aggregateKeyAlreadyExist) {
			final long indexPosition = hrows.map.put(bkey, irow = vrows.size);
			if (indexPosition > Integer.MAX_VALUE) {
				throw new IllegalStateException("We do not handle indexPosition=" + indexPosition);
			}
			vrows.add((int) indexPosition);
			aggLineId = irow;
			irowCur++;
		} else if (sortedKey) {
			aggLineId = getRowPosition(irow);
		}

		// Pre-aggregated input goes through the Object[] overload; otherwise expressions are
		// evaluated against the line, whose insert fields are cleared afterwards.
		if (aggregates != null) {
			addAggregates(aggLineId, aggregates, countDistinct, !aggregateKeyAlreadyExist, nbRows);
		} else {
			addAggregates(aggLineId, line, !aggregateKeyAlreadyExist, nbRows);
			line.insertKeys = null;
			line.insertValues = null;
		}
		
		// Raw values are appended once per represented source row to the bucket whose key range
		// contains this row, tagged with the row's storage position.
		if (table.isNeedStore()) {
			int rowPosition = getRowPosition(irow);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(dirPath + ": adding in bucket @ " + irow + " row Id = " + rowPosition);
			}
			int index = Bucket.find(vbuckets, hrows.buf.get, vrows.get[irow], sizeRow);
			for (long i = 0; i < nbRows; i++) {
				vbuckets.get(index).add(rowPosition, values);
			}
		}
		return aggregateKeyAlreadyExist;
	}

	private void clearCurrentLoad() {
		nbAggregateKeysCurrentInsert.set(0);
		nbAggregateKeysLastCheckInsert.set(0);
	}

	/**
	 * Keeps a running total of new keys and runs the full check only when
	 * MetricFactory.isFeedbackReached accepts the step from the last checked total to the new one
	 * for moduloCheckIndexSize; the checked total is then recorded.
	 */
	private void checkIndexSize(long nbNewRows) throws IOException {
		final long previous = nbAggregateKeysLastCheckInsert.get();
		final long nbAggregateKeys = nbAggregateKeysCurrentInsert.addAndGet(nbNewRows);
		if (MetricFactory.isFeedbackReached(moduloCheckIndexSize, previous, nbAggregateKeys)) {
			checkIndexSize();
			nbAggregateKeysLastCheckInsert.set(nbAggregateKeys);
		}
	}

	/**
	 * Runs only when the memory watcher asks for a check. It bumps the string-aggregate generation
	 * so string sizes are re-measured, recomputes memory, and on any status other than OK records
	 * the error on the table and throws IndexTooBigException.
	 */
	private void checkIndexSize() throws IOException {
		final IndexWatcher watcher = table.vtable.getMemory().getWatcher();
		if (watcher.shouldCheckLimit()) {
			final IndexWatcher.TableWatcher twatcher = watcher.getWatcher(table);
			table.vtable.incStrAggregateGenVersion();
			calcMemorySize();
			final IndexWatcher.Status status = twatcher.updateSize(this, sizeMemory);
			if (status != IndexWatcher.Status.OK) {
				if (LOGGER.isInfoEnabled()) {
					final long currentAggregateSize = getCurrentAggregateSize();
					LOGGER.info("Number of lines " + nbAggregateKeysCurrentInsert.get() + " - Row size " + sizeRow + " - Aggregate size " + FileUtils.byteCountToDisplaySize(currentAggregateSize));
				}
				String error = I18n.getCaption("error.index.too-big",
						table.getFullName(),
						FileUtils.byteCountToDisplaySize(twatcher.getLimitReached()),
						FileUtils.byteCountToDisplaySize(IndexWatcher.getLimit(status)),
						IndexWatcher.getLimitConfiguration(status));
				table.setCurrentLoadIsTooBig(error);
				LOGGER.warn("We detected an index is too big during its creation: {}", table.getFullName());
				throw new IndexTooBigException(error);
			}
		}
	}

	/**
	 * Appends one sub-query row in a variable layout: a header of types.length two-byte offsets,
	 * relative to the row start, followed by the values. Strings are copied up to and including
	 * their zero terminator, other types as 8 bytes. With [INT, STRING] and value "ab", the header
	 * takes 4 bytes, the INT sits at offset 4 and the string at 12. Masked columns read nothing
	 * and leave their trailing header slots unwritten. Each row adds a count of 1.
	 */
	synchronized void sendRow(InputStream in, SQL.Type[] types, List<Integer> maskedColumns) throws IOException {
		lockQuery.writeLock().lock();
		try {
			if (table.isCurrentLoadIsTooBig()) {
				return;
			}
			int sizeHead = types.length * 2;
			int pHead = hrows.buf.size;
			int pVal = sizeHead;
			vrows.add(pHead);
			hrows.buf.alloc(sizeHead);
			hrows.buf.size += sizeHead;
			int pos = 0;
			for (SQL.Type type : types) {
				if (maskedColumns.contains(pos++)) continue;
				int size;
				switch (type) {
					case STRING:
						size = transfer(in, hrows.buf);
						break;
					default:
						size = transfer(in, hrows.buf, 8);
				}
				addShort(hrows.buf.get, pHead, pVal);
				pHead += 2;
				pVal += size;
			}
			longAggregates[0].add(1);
			size_vrows++;
			checkIndexSize(1);
		} finally {
			lockQuery.writeLock().unlock();
		}
	}

	// writes val as a big-endian short at start
	private static void addShort(byte[] buf, int start, int val) throws IOException {
		buf[start] = (byte) (val >> 8);
		buf[start + 1] = (byte) (val & 0xff);
	}

	/**
	 * Copies bytes up to and including the zero terminator and returns that count, so "ab" gives
	 * 3; reaching the end of the stream first throws.
	 */
	private static int transfer(InputStream in, ArrayByte buf) throws IOException {
		int c;
		int size = 0;
		do {
			c = in.read();
			if (c == -1) {
				throw new IOException("Unexpected end of stream while reading a string value");
			}
			buf.add((byte) c);
			size++;
		}while(c != 0);
		return size;
	}
	private static int transfer(InputStream in, ArrayByte buf, int size) throws IOException {
		for (int n = 0; n < size; n++) {
			byte b = (byte) in.read();
			buf.add(b);
		}
		return size;
	}
	/**
	 * Binary search over vrows order comparing whole keys, so it is valid only over committed,
	 * sorted rows; returns the sorted index or null.
	 */
	private Integer findRow(byte[] key, int fromIndex, int toIndex) {
		int low = fromIndex;
		int high = toIndex - 1;

		while (low <= high) {
			int mid = (low + high) >>> 1;
			int cmp = Str.compareTo(hrows.buf.get, vrows.get[mid], sizeRow, key, 0, key.length);

			if (cmp < 0)
				low = mid + 1;
			else if (cmp > 0)
				high = mid - 1;
			else
				return mid; // key found
		}
		return null;
	}
	
	/**
	 * For each dimension, records the sorted row indexes where its cell value changes: values [1,
	 * 1, 2, 2, 2, 3] give [0, 2, 5]. A table is dropped once its size times COEF_JUMP exceeds the
	 * row count. With reset, new arrays are built and compacted; otherwise existing ones are
	 * emptied and reused, and dimensions already null stay null.
	 */
	private void calcJumps(boolean reset) {
		int[] valCols = new int[dicos.length];
		for (int n = 0; n < dicos.length; n++) {
			valCols[n] = -1;
			if (reset) {
				jumps[n] = new ArrayInt();
			} else {
				if (jumps[n] != null) {
					jumps[n].size = 0;
				}
			}
		}
		for(int irow = 0; irow < size_vrows; irow++) {
			int prow = vrows.get[irow];
			byte[] row = hrows.buf.get;
			for (int n = 0; n < dicos.length; n++) {
				if (jumps[n] != null) {
					int val = readCell(n, row, prow);
					if (val != valCols[n]) {
						valCols[n] = val;
						jumps[n].add(irow);
						// if jump table is more big than original size, abort the optim
						if (jumps[n].size * COEF_JUMP > size_vrows) {
							jumps[n] = null;
						}
					}
				}
			}
		}
		if (reset) {
			for (ArrayInt jump : jumps) {
				if (jump != null) {
					jump.compact();
				}
			}
		}
	}
	
	/**
	 * Moves the aggregate entries at storage position from to position to, in step with the key
	 * move hrows.shiftLeft makes in compactHRow.
	 */
	private void shiftLeftAggregates(int from, int to) {
		for (ArrayByte a : byteAggregates) {
			if (a != null && a.size > 0)
				a.shiftLeft(from, to, 1);
		}
		for (ArrayShort a : shortAggregates) {
			if (a != null && a.size > 0) {
				a.shiftLeft(from, to, 1);
				a.compact();
			}
		}
		for (ArrayInt a : intAggregates) {
			if (a != null && a.size > 0)
				a.shiftLeft(from, to, 1);
		}
		for (ArrayFloat a : floatAggregates) {
			if (a != null && a.size > 0)
				a.shiftLeft(from, to, 1);
		}
		for (ArrayLong a : longAggregates) {
			if (a != null && a.size > 0)
				a.shiftLeft(from, to, 1);
		}
		for (ArrayDouble a : doubleAggregates) {
			if (a != null && a.size > 0)
				a.shiftLeft(from, to, 1);
		}
		for (ArrayPooledByteArray a : strAggregates)
			if (a != null && a.size > 0)
				a.shiftLeft(from, to, 1);

		countDistinctAgg.shiftLeftAggregates(from, to, 1);
	}

	/**
	 * Trims every numeric aggregate column and the count-distinct store to size surviving rows;
	 * string columns are left at their length.
	 */
	private void compactAggregates(int size) {
		for (ArrayByte a : byteAggregates) {
			if (a != null && a.size > 0)
				a.resizeAndCompact(size);
		}
		for (ArrayShort a : shortAggregates) {
			if (a != null && a.size > 0) {
				a.resizeAndCompact(size);
			}
		}
		for (ArrayInt a : intAggregates) {
			if (a != null && a.size > 0)
				a.resizeAndCompact(size);
		}
		for (ArrayFloat a : floatAggregates) {
			if (a != null && a.size > 0)
				a.resizeAndCompact(size);
		}
		for (ArrayLong a : longAggregates) {
			if (a != null && a.size > 0)
				a.resizeAndCompact(size);
		}
		for (ArrayDouble a : doubleAggregates) {
			if (a != null && a.size > 0)
				a.resizeAndCompact(size);
		}
		countDistinctAgg.resizeAndCompact(size);
	}

	/**
	 * Removes rows whose committed count is 0, moving surviving keys and aggregates down in
	 * storage order and rebuilding vrows with dense offsets (unsorted until commit sorts them).
	 * Counts [4, 0, 7] move row 2 to position 1, record {2 -> 1} in renaming and return 2. The
	 * count column is cloned because shifting rewrites the original.
	 */
	private int compactHRow(Map<Integer, Integer> renaming) {
		int j = 0;
		try {
			lockQuery.writeLock().lock();
			unswapData();
			vrows = new ArrayInt().init(1024);

			ArrayLong count = longAggregates[0].clone();
			int newSize = 0;

			for (int i = 0; i < size_vrows; i++) {
				if (count.get[i] != 0) {
					if (i > j) {
						hrows.shiftLeft(i * sizeRow, j * sizeRow);

						shiftLeftAggregates(i, j);

						renaming.put(i, j);
					}
					vrows.add(j * sizeRow);
					newSize += sizeRow;
					j++;
				}
			}
			hrows.resizeAndCompact(newSize);
			compactAggregates(j);
		} finally {
			lockQuery.writeLock().unlock();
		}
		return j;
	}

	/**
	 * Starts a fresh insert store, compacts the rows, remaps bucket row positions through the
	 * renaming, and marks the store modified so the next swap writes the data again.
	 */
	private void compact() throws IOException {
		initInsertDataStore();
		Map<Integer, Integer> renaming = new HashMap<Integer, Integer>();
		compactHRow(renaming);
		for (Bucket buc : vbuckets) {
			buc.compact(renaming);
		}
		insertDataStore.setAsModified();
	}


	/**
	 * Ends an insert transaction. When compacting with pending aggregates, a plain commit runs
	 * first so compaction sees the committed counts. Under the write lock, the insert map is
	 * dropped, pending aggregates are published, rows are sorted by key, jump tables rebuilt, and
	 * the lazy rowIds and bucketIds discarded because sorted indexes changed. Buckets are closed,
	 * committed and split only on a plain commit of a stored table.
	 */
	synchronized void commit(boolean doCompact) throws IOException {
		unswapData();
		if (table.isBigIndex()) {
			flushInsert(insertDataStore, false);
		}

		// Assume that all identifiers are added (thus memory mapping)
		countDistinctAgg.waitAllIdentifiers();

		if (doCompact && intAggregatesCur != null) {
			commit(false);
		}

		if (doCompact)
			compact();

		boolean handleBucket = !doCompact && table.isNeedStore();

		long time = System.nanoTime();
		if (!doCompact) {
			clearCurrentLoad();
			irowCur = 0;
		}

		// if !table.isNeedStore() buckets should be empty
		if (handleBucket) {
			for (Bucket buc : vbuckets) {
				buc.close(true);
			}
		}

		lockQuery.writeLock().lock();
		try {
			hrows.map = null;
			hrows.compact();

			if (intAggregatesCur != null)
				commitAggregates(true);

			quickSort(0, vrows.size);

			size_vrows = vrows.size;
			calcJumps(true);
			rowIds = null;
			bucketIds = null;
			if (handleBucket) {
				for (Bucket buc : vbuckets) {
					buc.commit();
				}
			}
		} finally {
			lockQuery.writeLock().unlock();
		}

		if (handleBucket) {
			splitBuckets();
			splitBuckets();
		}
		computeNbLines();
		calcMemorySize();
		calcBucketSize();
		time = System.nanoTime() - time;

		if (!table.vtable.isDummy() && ConfMonitoringOptions.PRINT_COMMIT_METRICS.getBoolean()) {
			LOGGER.info(String.format("Committed : index= %s @ %d , nbRows : %d bytesPerRow : %d in %d ms.", table.getName(), ipart, vrows.size, sizeRow, time / 1000000));
		}
	}

	/**
	 * Discards pending aggregates. Pre-join temporaries changed their committed arrays in place,
	 * so they are reloaded from disk; otherwise the irowCur keys appended since the last commit
	 * are cut from the end of vrows and the key buffer, which relies on new rows always being
	 * appended.
	 */
	synchronized void rollback() throws IOException {
		lockQuery.writeLock().lock();
		try {
			hrows.map = null;

			rollbackAggregates();

			if (isPrejoinTemporary()) {
				unload();
				load();
			} else {
				// remove last added rows
				vrows.size -= irowCur;
				hrows.rollback(irowCur * sizeRow);
			}
			irowCur = 0;

			vbuckets.forEach(Bucket::rollback);
		} finally {
			lockQuery.writeLock().unlock();
		}
	}

	/**
	 * Each modified bucket that BucketHelper says needs splitting is replaced in place by its
	 * parts, under the write lock, and then dropped; buckets that were not split are compacted
	 * without renaming. When a split yields nothing, the bucket is left unchanged and still
	 * flagged modified.
	 */
	void splitBuckets() throws IOException {
		for (int n = 0; n < vbuckets.size(); n++) {
			Bucket buc = vbuckets.get(n);
			boolean hasSplitted = false;

			if (buc.modified && BucketHelper.needSplit(buc)) {
				List<Bucket> nbuckets = buc.split(this);
				if (nbuckets == null || nbuckets.isEmpty()) continue;
				hasSplitted = true;
				lockQuery.writeLock().lock();
				try {
					vbuckets.set(n, nbuckets.get(0));
					for (int i = 1; i < nbuckets.size(); i++) {
						vbuckets.add(n+i, nbuckets.get(i));
					}
				} finally {
					lockQuery.writeLock().unlock();
				}
				buc.drop();
			}
			buc.modified = false;
			if (!hasSplitted) buc.compact(null);
		}
	}

	/**
	 * Ids must stay below the returned value, so with a 1-byte cell id 255 already triggers
	 * widening (255 >= 255). A width outside 1 to 4 returns -1, which callers report as too many
	 * distinct values.
	 */
	int sizeMax(int colId) {
		switch(sizeDims[colId]) {
		case 1 : return 255;
		case 2 : return 65535;
		case 3 : return 16777215;
		case 4 : return Integer.MAX_VALUE;
		}
		return -1;
	}

	private int readCellP(byte[] row, int colId, int p) {
		return readCellP(row, colId, p, sizeDims[colId]);
	}

	/**
	 * Decodes a big-endian unsigned cell: width 2 with bytes 0x01 0x2C gives 300. An unsupported
	 * width returns -1.
	 */
	public static int readCellP(byte[] row, int colId, int p, int columnSize) {
		switch(columnSize) {
		case 1 : return row[p] & 0xFF;
		case 2 : return ((row[p] & 0xFF) << 8) | (row[p + 1] & 0xFF);
		case 3 : return ((row[p] & 0xFF) << 16) | ((row[p + 1] & 0xFF) << 8) | (row[p + 2] & 0xFF); 
		case 4 : return (row[p] & 0xFF) << 24 | (row[p + 1] & 0xFF) << 16 | (row[p + 2] & 0xFF) << 8 | (row[p + 3] & 0xFF);
		}
		return -1;
	}

	private int writeCellP(int value, byte[] row, int colId, int p) {
		return writeCellP(value, row, colId, p, sizeDims[colId]);
	}

	/**
	 * Encodes the value big-endian in columnSize bytes and returns the bytes written so callers
	 * can advance; an unsupported width writes nothing and returns -1.
	 */
	public static int writeCellP(int value, byte[] row, int colId, int p, int columnSize) {
		switch(columnSize) {
			case 1 : row[p] = (byte) value; return 1;
			case 2 : row[p] = (byte) ((value & 0xFF00) >> 8); row[p + 1] = (byte) (value & 0xFF); return 2;
			case 3 : row[p] = (byte) ((value & 0xFF0000) >> 16); row[p + 1] = (byte) ((value & 0xFF00) >> 8); row[p + 2] = (byte) (value & 0xFF); return 3;
			case 4 : row[p] = (byte) ((value & 0xFF000000) >> 24); row[p + 1] = (byte) ((value & 0xFF0000) >> 16); row[p + 2] = (byte) ((value & 0xFF00) >> 8); row[p + 3] = (byte) (value & 0xFF); return 4;
		}
		return -1;
	}

	/**
	 * prow is a key's start offset; the dimension offset from pDims locates the cell.
	 */
	private int readCell(int colId, byte[] row, int prow) {
		return readCellP(row, colId, prow + pDims[colId]);
	}

	public int readCell(int colId, byte[] row, int prow, int dimSize) {
		return readCellP(row, colId, prow + pDims[colId], dimSize);
	}

	/**
	 * Sub-query rows use the sendRow layout: the header slot at dimId * 2 gives the value offset,
	 * and numeric types are formatted from their decoded value. Other tables look the cell id up
	 * in the dimension dictionary.
	 */
	public Str getStr(int dimId, byte[] row, int prow, int dimSize) {
		if (table.isSubQuery()) {
			switch(table.dimFields[dimId].getType()) {
				case SMALLINT :
				case INT :
				case BIGINT :
					return new Str(String.valueOf(getLong(dimId, row, prow)));
				case FLOAT :
				case DOUBLE :
					return new Str(String.valueOf(getDouble(dimId, row, prow)));
			}
			return new Str(row, prow + Bucket.readShort(row, prow + dimId*2));

		}
		return dicos[dimId].getDico().getStr(readCell(dimId, row, prow, dimSize));
	}

	/**
	 * p is already the cell's absolute position, so no dimension offset is added.
	 */
	public Str getStrP(byte[] row, int dimId, int p, int dimSize) {
		return dicos[dimId].getDico().getStr(readCellP(row, dimId, p, dimSize));
	}

	/**
	 * For sub-query rows, string values are converted with ConvertUtils.byteArrayToLong and other
	 * types are read as 8 bytes at the offset from the header.
	 */
	public long getLong(int dimId, byte[] row, int prow) {
		if (table.isSubQuery()) {
			switch(table.dimFields[dimId].getType()) {
				case STRING : return ConvertUtils.byteArrayToLong(row, prow + Bucket.readShort(row, prow + dimId*2));
				default : return Bucket.readLong(row, prow + Bucket.readShort(row, prow + dimId*2));
			}
		}
		return dicos[dimId].getDico().getLong(readCell(dimId, row, prow));
	}

	public long getLongP(byte[] row, int dimId, int p, int dimSize) {
		return dicos[dimId].getDico().getLong(readCellP(row, dimId, p, dimSize));
	}

	/**
	 * Sub-query text values are parsed against the field's definition; numeric ones are converted
	 * from the stored long.
	 */
	public Instant getTimestamp(int dimId, byte[] row, int prow, Field.TimeStampPrecision precision) {
		if (table.isSubQuery()) {
			switch(table.dimFields[dimId].getType()) {
				case STRING :
				case TIMESTAMP :
				case DATE :
					return TimestampParser.turnToInstant(new Str(row, prow + Bucket.readShort(row, prow + dimId*2)).toString(), table.dimFields[dimId]);
				default : return ConvertUtils.convertTimestamp(Bucket.readLong(row, prow + Bucket.readShort(row, prow + dimId*2)));
			}
		}
		return dicos[dimId].getDico().getTimestamp(readCell(dimId, row, prow));
	}

	/**
	 * Sub-query string values go through Double.parseDouble, which throws NumberFormatException on
	 * non-numeric text.
	 */
	public double getDouble(int dimId, byte[] row, int prow) {
		if (table.isSubQuery()) {
			switch(table.dimFields[dimId].getType()) {
				case STRING : return Double.parseDouble(new Str(row, prow + Bucket.readShort(row, prow + dimId*2)).toString());
				default : return Bucket.readDouble(row, prow + Bucket.readShort(row, prow + dimId*2)); 
			}
		}
		return dicos[dimId].getDico().getDouble(readCell(dimId, row, prow));
	}

	public double getDoubleP(byte[] row, int dimId, int p, int dimSize) {
		return dicos[dimId].getDico().getDouble(readCellP(row, dimId, p, dimSize));
	}
	
	/**
	 * Insert counters are always cleared; buckets and the partition directory are removed only
	 * when canDeleteFiles is set.
	 */
	synchronized void drop(boolean canDeleteFiles) throws IOException {
		lockQuery.writeLock().lock();
		try {
			clearCurrentLoad();
			if (canDeleteFiles) {
				if (table.isNeedStore()) {
					for (Bucket bucket : vbuckets) {
						bucket.close(false, false);
					}
				}
				vbuckets.clear();
				IO.deleteDirectory(dirPath);
			}
		} finally {
			lockQuery.writeLock().unlock();
		}
	}

	/**
	 * Closes and drops every bucket, deletes any leftover bucket directories, then rebuilds an
	 * empty index through create(), which adds a fresh bucket0.
	 */
	synchronized void truncate() throws IOException {
		lockQuery.writeLock().lock();
		unswapData();
		try {
			nbLines = 0;
			clearCurrentLoad();
			irowCur = 0;
			// delete bucket structures
			if (table.isNeedStore()) {
				for (Bucket buc : vbuckets) {
					buc.close(false, false);
					buc.drop();
				}
				cleanBuckets();
			}
			vbuckets.clear();
			create();
		} finally {
			lockQuery.writeLock().unlock();
		}
	}

	/**
	 * Empties the in-memory structures without touching buckets or files and resets every
	 * dimension to 1 byte; it takes no lock.
	 */
	void fastTruncate() {
		clearCurrentLoad();
		sizeMemory = 0;
		size_vrows = 0;
		hrows.clear();
		vrows.clear();
		ArrayByte.clear(byteAggregates);
		ArrayShort.clear(shortAggregates);
		ArrayInt.clear(intAggregates);
		ArrayFloat.clear(floatAggregates);
		ArrayLong.clear(longAggregates);
		ArrayDouble.clear(doubleAggregates);
		ArrayPooledByteArray.clear(strAggregates);
		countDistinctAgg.truncate();
		for (int n = 0; n < sizeDims.length; n++) {
			sizeDims[n] = 1;
		}
		resetAggregatesCur();
		ArrayInt.clear(jumps);
		computeRowSize();
	}

	/**
	 * Deletes every subdirectory whose name starts with "bucket", the prefix getRelativeBucketPath
	 * uses.
	 */
	void cleanBuckets() throws IOException {
		for (IO.FileSpec dirBuc : IO.listFiles(dirPath, IO.Listing.DIRECTORIES)) {
			if (dirBuc.getName().startsWith("bucket")) {
				IO.deleteDirectory(dirPath + dirBuc.getName());
			}
		}
	}

	/**
	 * Metadata is written before content; saveContent swaps the data out when it finishes.
	 */
	public void save() throws IOException {
		saveMetadata();
		saveContent();
	}

	/**
	 * Writes the JSON that loadMetadata reads back, under the write lock so the sizes and counts
	 * are consistent with each other.
	 */
	public void saveMetadata() throws IOException {
		lockQuery.writeLock().lock();
		try {
			String loadPath = getJsonPath();
			try (JsonGenerator gene = Json.createGenerator(
				new BufferedOutputStream(IO.getOutputStream(loadPath, false)))) {
				gene.writeStartObject() //
					.write("version", METADATA_VERSION) //
					.write("memory_size", sizeMemory) //
					.write("bucket_size", bucketSize) //
					.write("nb_rows", size_vrows) //
					.write("lines", nbLines) //
				.writeEnd();
			}
		} finally {
			lockQuery.writeLock().unlock();
		}
	}

	/**
	 * Writes "rows": the widths, the row count, then per index the key at irow * sizeRow (storage
	 * order), the vrows offset for sorted row irow, and the aggregates of position irow. load
	 * appends keys in the same order, which rebuilds the identical buffer and offsets. Then writes
	 * "index": each jump table or -1, followed by the buckets. A forced swap-out follows.
	 */
	private void saveContent() throws IOException {
		// make sure the data are there
		unswapData();
		try (DataOutputStream out = IO.create(dirPath + "rows")) {
			IO.save(out, sizeDims);
			out.writeInt(size_vrows);
			for (int irow = 0; irow < size_vrows; irow++) {
				out.write(hrows.buf.get, irow * sizeRow, sizeRow);
				out.writeInt(vrows.get[irow]);

				for (int n = 0; n < table.aggTypes.length; n++) {
					switch (table.aggTypes[n]) {
						case TINYINT:
						case BOOLEAN:
							out.writeByte(byteAggregates[n].get[irow]);
							break;
						case SMALLINT:
							out.writeShort(shortAggregates[n].get[irow]);
							break;
						case INT:
							out.writeInt(intAggregates[n].get[irow]);
							break;
						case FLOAT:
							out.writeFloat(floatAggregates[n].get[irow]);
							break;
						case BIGINT:
							if (table.aggOps[n].getAggregateFunction() == AggregateOp.Funct.DISTINCT) {
								countDistinctAgg.save(n, irow, out);
							} else {
								out.writeLong(longAggregates[n].get[irow]);
							}
							break;
						case DOUBLE:
							out.writeDouble(doubleAggregates[n].get[irow]);
							break;
						case STRING:
						case TIMESTAMP:
						case DATE:
							IO.saveStr(out, strAggregates[n].get[irow].getBytes());
							break;
						default:
							break;
					}
				}
			}
		}

		try (DataOutputStream out = IO.create(dirPath + "index")) {
			for (int n = 0; n < jumps.length; n++) {
				if (jumps[n] == null) {
					out.writeInt(-1);
				} else {
					IO.save(out, jumps[n]);
				}
			}
			IO.save(out, vbuckets);
		}
		doSwapData(false, true, true, true);

	}

	private String getJsonPath() {
		return dirPath + METADATA_FILE;
	}

	/**
	 * Rewrites the metadata at the standard path and then deletes the file at oldPath.
	 */
	private void moveOldFile(String oldPath) throws IOException {
		LOGGER.info("Migrating old S3 path '" + oldPath + "'");
		saveMetadata();
		IO.delete(oldPath);
	}

	/**
	 * A missing file leaves the in-memory defaults in place. On S3 the alternate path is tried
	 * and, when it exists, migrated to the standard one. A missing "lines" entry gives -1 so the
	 * total is recomputed; a missing "bucket_size" leaves 0, which load() recalculates.
	 */
	public void loadMetadata() throws IOException {
		lockQuery.writeLock().lock();
		try {
			String loadPath = getJsonPath();
			boolean oldS3bug = false;
			if (!IO.fileExists(loadPath)) {
				// On S3, older layouts stored the metadata file under an extra '/' separator; it gets migrated
				if (WarehouseConfiguration.getInstance().getProtocol() != WarehouseConfiguration.Protocol.S3) return;
				loadPath = dirPath + "/" + METADATA_FILE;
				if (!IO.fileExists(loadPath)) return;
				oldS3bug = true;
			}
			try (JsonReader reader = JsonHelper.createBufferedReader(IO.getInputStream(loadPath))) {
				JsonObject object = reader.readObject();
				version = object.getInt("version");
				size_vrows = object.getInt("nb_rows");
				nbLines = object.containsKey("lines") ? object.getJsonNumber("lines").longValue() : -1;
				sizeMemory = object.getJsonNumber("memory_size").longValue();
				if (object.containsKey("bucket_size")) {
					bucketSize = object.getJsonNumber("bucket_size").longValue();
				}
			}
			if (oldS3bug) {
				moveOldFile(loadPath);
			}
		} finally {
			lockQuery.writeLock().unlock();
		}
	}
	
	/**
	 * Takes one reference on each dimension and count-distinct dictionary; the loaded flag ensures
	 * this happens once until unloadDictionaries releases them.
	 */
	private void ensureDictionariesLoaded() throws IOException {
		if (loaded) {
			return;
		}
		for (Dictionary d : dicos) {
			d.reference();
		}
		for (Dictionary d : aggDicos) {
			if (d != null) {
				d.reference();
			}
		}
		loaded = true;
	}


	private void unloadDictionaries() {
		if (! loaded) {
			return;
		}
		for (Dictionary d : dicos) {
			d.deReference();
		}
		for (Dictionary d : aggDicos) {
			if (d != null) {
				d.deReference();
			}
		}
		loaded = false;
	}


	/**
	 * Reads metadata when still unread (version 0) and references the dictionaries; a swapped
	 * index is just unswapped. Otherwise "rows" and "index" are read back. Widths are read first
	 * because the key width and every offset derive from them.
	 */
	Index load() throws IOException {
		if (version == 0) {
			loadMetadata();
		}
		lockQuery.writeLock().lock();
		try {
			ensureDictionariesLoaded();
			if (isSwapped) {
				unswapData();
				return this;
			}

			byte[] line;
			try (DataInputStream in = IO.open(dirPath + "rows")) {
				int irow;
				sizeDims = IO.load(in, sizeDims);
				computeRowSize();
				size_vrows = in.readInt();
				initializeStructures();
				for (irow = 0; irow < size_vrows; irow++) {
					line = IO.loadBytes(in, sizeRow);
					int oldIrow = -1;
					if (version < METADATA_VERSION_DROP_IROW) {
						// older format stores the original row index after each key
						oldIrow = in.readInt();
						// addBufLimitInt places the key at oldIrow * sizeRow, so older files
						// rebuild each key at its original storage position.
						hrows.addBufLimitInt(oldIrow * sizeRow, line);
						vrows.add(oldIrow * sizeRow);
					} else {
						hrows.addBufLimitInt(line);
						vrows.add(in.readInt());
					}
					if (oldIrow == -1) {
						loadAggregates(in, irow);
					} else {
						loadOldAggregates(in, oldIrow);
					}
					if (version == METADATA_VERSION_ORIGIN) {
					}
				}
			}

			try (DataInputStream in = IO.open(dirPath + "index")) {
				int n = 0;
				// -1 means no table was saved for the dimension; a saved table above the COEF_JUMP
				// limit is skipped at 4 bytes per entry, so 600 entries with 1000 rows (1200 >
				// 1000) are discarded.
				for (; n < jumps.length; n++) {
					int size = in.readInt();
					if (size == -1) {
						jumps[n] = null;
					} else if (size * COEF_JUMP > size_vrows) {
						in.skipBytes(size * 4);
						jumps[n] = null;
					} else {
						int[] tab = new int[size];
						for (int i = 0; i < tab.length; i++) {
							tab[i] = in.readInt();
						}
						jumps[n] = new ArrayInt();
						jumps[n].get = tab;
						jumps[n].size = size;
					}
				}

				// Buckets are loaded in saved order, which Bucket.find depends on.
				int nbBuckets = in.readInt();
				for (n = 0; n < nbBuckets; n++) {
					vbuckets.add(table.newBucket().load(dirPath, in, ipart));
				}
			}
			calcMemorySize();
			if (bucketSize == 0) calcBucketSize();
			
		} finally {
			lockQuery.writeLock().unlock();
		}
		return this;
	}

	/**
	 * Appends one row's aggregates in column order, matching saveContent; any failure is rethrown
	 * with the partition, column and row in the message.
	 */
	private void loadAggregates(DataInputStream in, int irow) throws IOException {
		for (int n = 0; n < table.aggTypes.length; n++) {
			try {
				switch (table.aggTypes[n]) {
					case TINYINT:
					case BOOLEAN:
						byteAggregates[n].add(in.readByte());
						break;
					case SMALLINT:
						shortAggregates[n].add(in.readShort());
						break;
					case INT:
						intAggregates[n].add(in.readInt());
						break;
					case FLOAT:
						floatAggregates[n].add(in.readFloat());
						break;
					case BIGINT:
						if (table.aggOps[n].getAggregateFunction() == AggregateOp.Funct.DISTINCT) {
							countDistinctAgg.load(n, in);
						} else {
							longAggregates[n].add(in.readLong());
						}
						break;
					case DOUBLE:
						doubleAggregates[n].add(in.readDouble());
						break;
					case STRING:
					case TIMESTAMP:
					case DATE:
						final byte[] fromStream = IO.loadStr(in);
						final Str str = new Str(fromStream);
						final PooledByteArray pooledStr = table.addStrAggregate(str, table.aggOps[n].getField(), false);
						strAggregates[n].add(pooledStr);
						break;
					default:
						break;
				}
			} catch (RuntimeException e) {
				throw new IllegalStateException("Index [" + table.getFullName() + "] - Issue loading part=" + ipart + " aggregate col=" + n + "/" + table.aggTypes.length + " of row=" + irow + "/" + size_vrows, e);
			} catch (IOException e) {
				throw new IOException("Index [" + table.getFullName() + "] - Issue loading part=" + ipart + " aggregate col=" + n + "/" + table.aggTypes.length + " of row=" + irow + "/" + size_vrows, e);
			}
		}
	}

	// obsolete version loading aggregates
	private void loadOldAggregates(DataInputStream in, int irow) throws IOException {


		for (int n = 0; n < table.aggTypes.length; n++) {
			try {
				switch (table.aggTypes[n]) {
					case TINYINT:
					case BOOLEAN:
						byteAggregates[n].set(irow, in.readByte());
						break;
					case SMALLINT:
						shortAggregates[n].set(irow, in.readShort());
						break;
					case INT:
						intAggregates[n].set(irow, in.readInt());
						break;
					case FLOAT:
						floatAggregates[n].set(irow, in.readFloat());
						break;
					case BIGINT:
						if (table.aggOps[n].getAggregateFunction() == AggregateOp.Funct.DISTINCT) {
							countDistinctAgg.loadOld(n, irow, size_vrows, in);
							continue;
						} else {
							longAggregates[n].set(irow, in.readLong());
							break;
						}
					case DOUBLE:
						doubleAggregates[n].set(irow, in.readDouble());
						break;
					case STRING:
					case TIMESTAMP:
					case DATE:
						final byte[] fromStream = IO.loadStr(in);
						final Str str = new Str(fromStream);
						final PooledByteArray pooledStr = table.addStrAggregate(str, table.aggOps[n].getField(), false);
						strAggregates[n].set(irow, pooledStr);
						break;
					default:
						break;
				}
			} catch (RuntimeException e) {
				throw new IllegalStateException("Index [" + table.getFullName() + "] - Issue loading part=" + ipart + " aggregate col=" + n + "/" + table.aggTypes.length + " of row=" + irow + "/" + size_vrows, e);
			} catch (IOException e) {
				throw new IOException("Index [" + table.getFullName() + "] - Issue loading part=" + ipart + " aggregate col=" + n + "/" + table.aggTypes.length + " of row=" + irow + "/" + size_vrows, e);
			}
		}
		for (int n = 0; n < table.aggTypes.length; n++) {
			switch (table.aggTypes[n]) {
				case TINYINT:
				case BOOLEAN:
					byteAggregates[n].setSize(size_vrows);
					break;
				case SMALLINT:
					shortAggregates[n].setSize(size_vrows);
					break;
				case INT:
					intAggregates[n].setSize(size_vrows);
					break;
				case FLOAT:
					floatAggregates[n].setSize(size_vrows);
					break;
				case BIGINT:
					if (table.aggOps[n].getAggregateFunction() == AggregateOp.Funct.DISTINCT) continue;
					longAggregates[n].setSize(size_vrows);
					break;
				case DOUBLE:
					doubleAggregates[n].setSize(size_vrows);
					break;
				case STRING:
				case TIMESTAMP:
				case DATE:
					strAggregates[n].setSize(size_vrows);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Asks each string aggregate column to reset its memory size bookkeeping; nothing happens when
	 * the array slots are null.
	 */
	void resetMemoryForStrAggregate() {
		if (strAggregates == null) {
			return;
		}
		for (ArrayPooledByteArray array : strAggregates) {
			if (array != null) {
				array.resetMemorySize();
			}
		}
	}

	/**
	 * Pre-sizes keys, offsets and the aggregate column of each type for size_vrows rows before
	 * they are read.
	 */
	private void initializeStructures() {
		hrows = new HRows(sizeRow * size_vrows, sizeRow);
		vrows = new ArrayInt().init(size_vrows);
		for (int n = 0; n < table.aggTypes.length; n++) {
			switch (table.aggTypes[n]) {
				case TINYINT:
				case BOOLEAN:
					byteAggregates[n] = new ArrayByte().init(size_vrows);
					break;
				case SMALLINT:
					shortAggregates[n] = new ArrayShort().init(size_vrows);
					break;
				case INT:
					intAggregates[n] = new ArrayInt().init(size_vrows);
					break;
				case FLOAT:
					floatAggregates[n] = new ArrayFloat().init(size_vrows);
					break;
				case BIGINT:
					if (table.aggOps[n].getAggregateFunction() == AggregateOp.Funct.DISTINCT) {
						countDistinctAgg.init(n, size_vrows);
					} else {
						longAggregates[n] = new ArrayLong().init(size_vrows);
					}
					break;
				case DOUBLE:
					doubleAggregates[n] = new ArrayDouble().init(size_vrows);
					break;
				case STRING:
				case TIMESTAMP:
				case DATE:
					strAggregates[n] = new ArrayPooledByteArray().init(size_vrows);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Releases dictionary references, in-memory rows, aggregates and jump tables, and closes
	 * buckets (a failure is only logged). Returns the last computed sizeMemory.
	 */
	long unload() {
		lockQuery.writeLock().lock();
		try {
			unloadDictionaries();
			hrows = null;
			vrows = null;
			countDistinctAgg.unload();
			for (int n = 0; n < table.aggTypes.length; n++) {
				switch (table.aggTypes[n]) {
					case TINYINT:
					case BOOLEAN:
						byteAggregates[n] = null;
						break;
					case SMALLINT:
						shortAggregates[n] = null;
						break;
					case INT:
						intAggregates[n] = null;
						break;
					case FLOAT:
						floatAggregates[n] = null;
						break;
					case BIGINT:
						longAggregates[n] = null;
						break;
					case DOUBLE:
						doubleAggregates[n] = null;
						break;
					case STRING:
					case TIMESTAMP:
					case DATE:
						strAggregates[n] = null;
						break;
				}
			}
			for (int n = 0; n < jumps.length; n++) {
				jumps[n] = null;
			}
			for (Bucket bucket : vbuckets) {
				try {
					bucket.close(false);
				} catch (IOException e) {
					LOGGER.warn("Can't close bucket " + bucket + " from index " + dirPath);
				}
			}
			vbuckets = new ArrayList<Bucket>();
		} finally {
			lockQuery.writeLock().unlock();
		}
		return sizeMemory;
	}

	/**
	 * Sorts the vrows entries from off over len entries by the key bytes they point to; keys never
	 * move. Below 7 entries it uses insertion sort; otherwise it picks a median-of-three pivot
	 * (median of three medians above 40) and does a three-way partition.
	 */
	void quickSort(int off, int len) {
		if (len < 7) {
			for (int i = off; i < len + off; i++) {
				for (int j = i; j > off && compareTo(vrows.get[j - 1], vrows.get[j]) > 0; j--) {
					swap(j, j - 1);
				}
			}
			return;
		}

		int m = off + (len >> 1);
		if (len > 7) {
			int l = off;
			int n = off + len - 1;
			if (len > 40) {
				int s = len / 8;
				l = med3(l, l + s, l + 2 * s);
				m = med3(m - s, m, m + s);
				n = med3(n - 2 * s, n - s, n);
			}
			m = med3(l, m, n);
		}

		// Entries equal to the pivot are gathered at both ends and then moved to the middle by
		// vecswap, so only strictly smaller and strictly larger runs are sorted recursively.
		int v = vrows.get[m];
		int a = off, b = a, c = off + len - 1, d = c;
		while (true) {
			while (b <= c && compareTo(vrows.get[b], v) <= 0) {
				if (compareTo(vrows.get[b], v) == 0) {
					swap(a++, b);
				}
				b++;
			}

			while (c >= b && compareTo(vrows.get[c], v) >= 0) {
				if (compareTo(vrows.get[c], v) == 0) {
					swap(c, d--);
				}
				c--;
			}
			if (b > c)
				break;
			swap(b++, c--);
		}

		int n = off + len;
		int s = Math.min(a - off, b - a);
		vecswap(off, b - s, s);
		s = Math.min(d - c, n - d - 1);
		vecswap(b, n - s, s);

		if ((s = b - a) > 1)
			quickSort(off, s);
		if ((s = d - c) > 1)
			quickSort(n - s, s);
	}

	void swap(int left, int right) {
		int prow = vrows.get[left];
		vrows.get[left] = vrows.get[right];
		vrows.get[right] = prow;
	}

	/**
	 * Returns whichever of the three vrows indexes points at the median key.
	 */
	int med3(int a, int b, int c) {
		return (compareTo(vrows.get[a], vrows.get[b]) < 0 ? (compareTo(vrows.get[b], vrows.get[c]) < 0 ? b : compareTo(vrows.get[a], vrows.get[c]) < 0 ? c : a)
				: (compareTo(vrows.get[b], vrows.get[c]) > 0 ? b : compareTo(vrows.get[a], vrows.get[c]) > 0 ? c : a));
	}

	void vecswap(int a, int b, int n) {
		for (int i = 0; i < n; i++, a++, b++) {
			swap(a, b);
		}
	}
	/**
	 * Compares sizeRow bytes as unsigned values, so 0x80 sorts after 0x7F; with big-endian cells
	 * this orders rows by their dimension ids, first dimension first.
	 */
	int compareTo(int left, int right) {
		byte[] buf = hrows.buf.get;
		for (int i = 0; i < sizeRow; i++, left++, right++) {
			int a = buf[left] & 0xFF;
			int b = buf[right] & 0xFF;
			if (a != b) return a - b;
		}
		return 0;
	}

	public Dictionary[] getDicos() {
		return dicos;
	}

	public Dictionary[] getAggDicos() {
		return aggDicos;
	}

	public AbstractDico getAggregateDictionary(int aggregate) {
		return aggDicos[aggregate].getDico();
	}

	/**
	 * Counts only non-null slots, since dictionaries exist only where the table defines a
	 * count-distinct dictionary.
	 */
	public int countAggDicos() {
		int result = 0;
		if (aggDicos != null) {
			for (Dictionary dico : aggDicos) {
				if (dico != null) {
					result++;
				}
			}
		}
		return result;
	}

	/**
	 * The uncommitted count column exists only during an open transaction, so its presence stands
	 * for pending changes.
	 */
	public boolean needCommit() {
		return longAggregatesCur != null;
	}

	@Override
	public String toString() {
		return "Index " + table + " part=" + ipart;
	}

	@VisibleForTesting
	public ArrayInt getVrows() {
		return vrows;
	}

	/**
	 * Holding the token stops doSwapData from swapping this index until it is released.
	 */
	public void acquireBigIndexSlot() {
		if (table.isBigIndex()) {
			table.getBigIndex().acquireBigIndexSlot();
			hasBigIndexToken = true;
		}
	}

	public void releaseBigIndexSlot() {
		if (table.isBigIndex()) {
			table.getBigIndex().releaseBigIndexSlot();
			hasBigIndexToken = false;
		}
	}

	/**
	 * Called by the commit process to release the bigIndex slot this instance
	 * held while inserting, swapping the data out before releasing the slot.
	 */
	public void releaseBigIndexOnCommit() {
		// The token is cleared before swapData so doSwapData is not blocked; the data is rewritten
		// only when the insert store was modified (or it was never swapped), and the slot is
		// released afterwards.
		if (table.isBigIndex()) {
			hasBigIndexToken = false;
			boolean isModified = (getInsertDataStore() != null && getInsertDataStore().isModified());
			swapData(isModified, true);
			table.getBigIndex().releaseBigIndexSlot();
		}
	}

	/**
	 * getReadLockCount counts readers on any thread, while getWriteHoldCount counts only the
	 * current thread's write holds.
	 */
	public boolean isUsed() {
		return (lockQuery.getReadLockCount() != 0 || lockQuery.getWriteHoldCount() != 0);
	}

	/**
	 * Refreshes the swap store, then swaps out unless the index is in use, holds a big-index
	 * token, or is not a big-index table.
	 */
	public void swapData(boolean isModified, boolean log) {
		initSwap();
		doSwapData(false, isModified, log, false);
	}


	/**
	 * Swaps out only for big-index tables with loaded data, when not blocked by a token (unless
	 * forced) and not in use (unless the caller holds the lock). Under the swap monitor, arrays
	 * are written only when not already swapped and either never swapped or modified; otherwise
	 * only the in-memory copies are released. Committed and uncommitted aggregates are stored as
	 * pairs under one name so unswapData can restore both.
	 */
	private void doSwapData(boolean checkIsLocked, boolean isModified, boolean log, boolean forceSwap) {
		if (hasBigIndexToken && !forceSwap) {
			return;
		}

		if (swap == null || hrows == null || (! checkIsLocked && isUsed())) {
			return;
		}

		if (!table.isBigIndex()) {
			return;
		}

		synchronized (swap) {
			if (!isSwapped && (!alreadySwappedOnce || isModified)) {
				swap.startSwap();

				if (vrows != null) {
					swap.swap(vrows.get, "vrows");
				}

				if (hrows != null) {
					swap.swap(hrows.buf.get, "hrows.buf");
					swap.swap(hrows.getHMap(), "hrows.map");
				}

				swap.swap(new Object[]{byteAggregates, byteAggregatesCur}, "hrows.agg.bytes");

				swap.swap(new Object[]{shortAggregates, shortAggregatesCur}, "hrows.agg.short");

				swap.swap(new Object[]{intAggregates, intAggregatesCur}, "hrows.agg.int");

				swap.swap(new Object[]{longAggregates, longAggregatesCur}, "hrows.agg.long");

				swap.swap(new Object[]{floatAggregates, floatAggregatesCur}, "hrows.agg.float");

				swap.swap(new Object[]{doubleAggregates, doubleAggregatesCur}, "hrows.agg.double");

				countDistinctAgg.swap(swap);

				swap.swap(new Object[]{strAggregates, strAggregatesCur}, "hrows.agg.str");

				swap.swap(jumps, "jumps");
				clear();
				swap.endSwap();
				alreadySwappedOnce = true;
			} else {
				clear();
			}

			if (log) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Swap stats: swap: index: " + table.getName() + ":" + ipart + "  swap time: " + swap.getSwapLoadingTime());
				}
			}
			isSwapped = true;
		}
	}

	/**
	 * The vrows and hrows objects are kept with their backing arrays nulled, so unswapData can put
	 * the arrays back; the hash map is cleared rather than dropped because its contents are
	 * restored into it.
	 */
	private void clear () {
		vrows.get = null;
		hrows.buf.get = null;
		if (hrows != null && hrows.getHMap() != null) {
			hrows.getHMap().clear();
		}

		rowIds = null;
		bucketIds = null;

		byteAggregates = null;
		shortAggregates = null;
		intAggregates = null;
		longAggregates = null;
		floatAggregates = null;

		doubleAggregates = null;

		strAggregates = null;
		jumps = null;


		byteAggregatesCur = null;
		shortAggregatesCur = null;
		intAggregatesCur = null;
		longAggregatesCur = null;
		floatAggregatesCur = null;
		doubleAggregatesCur = null;
		strAggregatesCur = null;
	}

	public void unswapData() {
		unswapData(false);
	}

	/**
	 * Restores every array under the names doSwapData used, splitting each aggregate pair back
	 * into committed and uncommitted fields; does nothing unless swapped.
	 */
	public void unswapData(boolean log) {
		initSwap();
		if (swap == null || !isSwapped) {
			return;
		}
		synchronized (swap) {
			swap.startUnswap();
			vrows.get = (int [])(swap.unswap("vrows"));
			hrows.buf.get = (byte[])(swap.unswap("hrows.buf"));
			swap.unswapAsHMap("hrows.map", hrows.getHMap());
			Object[] tmp = (Object[])(swap.unswap("hrows.agg.bytes"));
			byteAggregates = (ArrayByte[])tmp[0];
			byteAggregatesCur= (ArrayByte[])tmp[1];
			tmp = (Object[])(swap.unswap("hrows.agg.short"));
			shortAggregates = (ArrayShort[])tmp[0];
			shortAggregatesCur = (ArrayShort[])tmp[1];
			tmp = (Object[])(swap.unswap("hrows.agg.int"));
			intAggregates = (ArrayInt[])tmp[0];
			intAggregatesCur = (ArrayInt[])tmp[1];
			tmp = (Object[])(swap.unswap("hrows.agg.long"));
			longAggregates = (ArrayLong[])tmp[0];
			longAggregatesCur = (ArrayLong[])tmp[1];
			tmp = (Object[])(swap.unswap("hrows.agg.float"));
			floatAggregates = (ArrayFloat[])tmp[0];
			floatAggregatesCur = (ArrayFloat[])tmp[1];
			tmp = (Object[])(swap.unswap("hrows.agg.double"));
			doubleAggregates = (ArrayDouble[])tmp[0];
			doubleAggregatesCur = (ArrayDouble[])tmp[1];
			countDistinctAgg.unswap(swap);
			tmp = (Object[])(swap.unswap("hrows.agg.str"));
			strAggregates = (ArrayPooledByteArray[])tmp[0];
			strAggregatesCur = (ArrayPooledByteArray[])tmp[1];

			jumps = (ArrayInt[])(swap.unswap("jumps"));
			isSwapped = false;
			swap.endUnswap();
		}

		if (log)  {
			LOGGER.info("Swap stats: unswap: index: " + table.getName() + ":" + ipart + "  unswap time: " + swap.getSwapLoadingTime());
		}
	}

	public boolean isSwapped() {
		return  isSwapped;
	}

	/**
	 * Creates the swap store on first use; when big-index support is globally disabled and nothing
	 * is swapped, it is dropped, so the swap and unswap paths return early.
	 */
	private void initSwap() {
		if (swap == null) {
			swap = Swap.create(table.getFullName(), ipart);
		} else {
			if (! BigIndexQueries.BIG_INDEX_ENABLE && ! isSwapped) {
				swap = null;
			}
		}
	}
}
