/*
 * Keeps per-index figures for a VTable, each keyed by index name in insertion order: row count,
 * memory size and bucket size, with totals summed again after each change. It also caches row
 * counts, where -1 means unknown: nbNodeRows comes from the live index tables, and nbRows from
 * setRowCount or from the cluster master operations run by recompute. init fills the per-index
 * maps, loads the IndexWatcher and computes node rows. recompute clears everything first, then
 * also fetches and stores the row count. Views keep no figures.
 */
package io.lornelix.memory;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.server.Cluster;
import io.lornelix.server.operation.number_of_rows.GetNumberOfRowsMasterOperation;
import io.lornelix.server.operation.number_of_rows.SetNumberOfRowsMasterOperation;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Gestion des IndexWatcher : -> creation filtrage truncate Gestion du saveMetadata
 */
public class TableMemory {


	private static final Logger LOGGER = LogManager.getLogger(TableMemory.class);
	
	private final VTable owner;
	private final IndexWatcher watcher;
	/**
	 * -1 means not yet known, while 0 after truncate means known to be empty.
	 */
	private long nbRows = -1, nbNodeRows = -1;
	private long count, memorySize, bucketSize;

	/**
	 * Linked maps keep index order, and put with an existing name replaces that entry rather than
	 * adding a second one.
	 */
	private final LinkedHashMap<String, Long> countByIndex = new LinkedHashMap<>();
	private final LinkedHashMap<String, Long> memoryByIndex = new LinkedHashMap<>();

	// Hash pour calculer le total des buckets
	private final LinkedHashMap<String, Long> bucketSizeByIndex = new LinkedHashMap<>();
	
	public TableMemory(VTable owner) {
		super();
		this.owner = owner;
		this.watcher = new IndexWatcher(owner);
	}


	public IndexWatcher getWatcher() {
		return watcher;
	}

	public void setRowCount(long count) {
		this.nbRows = count;
	}

	/**
	 * Calcule les totaux de chaque index et charge le watcher
	 */
	@SuppressWarnings("resource")
	public void init() {
		// Views have no tables of their own, so nothing is loaded and their counts stay at their
		// current values.
		if (owner.isView()) {
			return;
		}
		for (Table table: owner.getTables()) {
			update(table);
		}
		watcher.load();
		computeNodeRows();
	}


	@SuppressWarnings("resource")
	public TableMemory recompute() {
		// clear resets row counts to -1, so init and the compute steps start from unknown values.
		clear();
		init();
		computeNodeRows();
		computeRows();
		return this;
	}

	public void truncate() {
		clear();
		// clear sets -1 first; this then marks both counts as a known zero.
		nbNodeRows = nbRows = 0;
	}

	private void clear() {
		nbNodeRows = nbRows = -1;
		count = 0;
		memorySize = 0;
		bucketSize = 0;
		countByIndex.clear();
		memoryByIndex.clear();
		bucketSizeByIndex.clear();
	}


	/**
	 * Permet de recalculer les totaux
	 */
	public void update(Table table) {
		// Indexes flagged ON_ERROR are skipped, so any earlier figures for them stay in the maps
		// and totals.
		if (table.hasFlag(Table.Flag.ON_ERROR))
			return;
		long tableCount = table.getCount();
		long tableMemory = table.getMemorySize();
		long tableBucketSize = table.getBucketTotalSize();
		countByIndex.put(table.name, tableCount);
		memoryByIndex.put(table.name, tableMemory);
		bucketSizeByIndex.put(table.name, tableBucketSize);
		sumTotals();
	}

	/** The totals, summed again from the figures of each index. */
	private void sumTotals() {
		bucketSize = bucketSizeByIndex.values().stream().mapToLong(i -> i).sum();
		count = countByIndex.values().stream().mapToLong(i -> i).sum();
		memorySize = memoryByIndex.values().stream().mapToLong(i -> i).sum();
	}


	public void unload(Table table) {
	}


	public void drop(Table table) {
		unload(table);
		countByIndex.remove(table.name);
		memoryByIndex.remove(table.name);
		bucketSizeByIndex.remove(table.name);
		sumTotals();
		watcher.drop(table);
	}


	private void computeNodeRows() {
		long nbLines = getLiveNodeRowCount();
		// If no live count is found, an earlier known value is kept, except for external tables,
		// which take -1.
		if (nbLines != -1 || owner.isExternal()) {
			nbNodeRows = nbLines;
		}

		if (owner.isView()) {
			nbRows = nbNodeRows = -1;
		}
		// For dimension tables the node count also serves as the table's row count.
		if (owner.isDimensionTable()) {
			nbRows = nbNodeRows;
		}
	}


	private void computeRows() {
		// If the master operation fails, the error is logged and nbRows keeps its earlier value,
		// which is -1 when called from recompute.
		if (Cluster.needSaveMetadata() && !owner.isDimensionTable()) {
			try {
				nbRows = GetNumberOfRowsMasterOperation.execute(owner, false);
				SetNumberOfRowsMasterOperation.execute(owner, nbRows);
			} catch (IOException ex) {
				LOGGER.error("Unable to compute number of lines.", ex);
			}
		}
	}


	public long getNodeRowCount() {
		// Computed lazily, and it can still be -1 after the computation if no index reports a
		// count.
		if (nbNodeRows == -1) {
			computeNodeRows();
		}
		return nbNodeRows;
	}


	public long getRowCount() {
		return nbRows;
	}


	public long getCount() {
		return count;
	}


	public void updateMemorySize() {
		if (owner.isView()) {
			return;
		}

		// Only memory figures are refreshed here; unlike update, this loop does not skip ON_ERROR
		// tables and leaves counts and buckets unchanged.
		for (Table table: owner.getTables()) {
			long tableMemory = table.getMemorySize(true);
			memoryByIndex.put(table.getName(), tableMemory);
		}
		memorySize = memoryByIndex.values().stream().mapToLong(i -> i).sum();
	}

	
	public long getMemorySize() {
		return memorySize;
	}


	/**
	 * Returns the internal map itself, so callers see later updates and any change they make
	 * alters these figures.
	 */
	public Map<String, Long> getCountByIndex() {
		return countByIndex;
	}
	
	public Map<String, Long> getMemoryByIndex() {
		return memoryByIndex;
	}
	
	
	public long getBucketSize() {
		return bucketSize;
	}

	public LinkedHashMap<String, Long> getBucketSizeByIndex() {
		return bucketSizeByIndex;
	}


	public long getLiveNodeRowCount() {
		if (owner.isView()) {
			return 0;
		}
		// Uses the first index that has no join, is not BUSY and reports a non-negative count.
		for (Table table: owner.getTables()) {
			if (table.hasJoin() || table.hasFlag(Table.Flag.BUSY)) {
				continue;
			}
			long nb = table.getNbLines();
			if (nb > -1) {
				return nb;
			}
		}
		return -1;
	}


	public long getCurrentNbLines() {
		// The empty-table case is tested before the view case, so a view with no tables still goes
		// through getNodeRowCount.
		if (owner.getTables().isEmpty()) {
			return getNodeRowCount();
		} else if (owner.isView()) {
			return -1;
		}
		for (Table table: owner.getTables()) {
			if (table.hasJoin() || table.hasFlag(Table.Flag.BUSY)) {
				continue;
			}
			long nb = table.getCurrentNbLines();
			if (nb > -1) {
				return nb;
			}
		}
		return -1;
	}


	public boolean needCommit() {
		if (owner.getTables().isEmpty() || owner.isView()) {
			return false;
		}
		// Only the first index is asked.
		return owner.getTables().get(0).needCommit();
	}


	public long getNotCommittedRows() {
		if (owner.getTables().isEmpty() || owner.isView()) {
			return 0;
		}
		for (Table table: owner.getTables()) {
			if (table.hasJoin() || table.hasFlag(Table.Flag.BUSY)) {
				continue;
			}
			long nb = table.getNotCommittedRows();
			if (nb > -1) {
				return nb;
			}
		}
		return -1;
	}

	public long getDeletedCount() {
		if (owner.getTables().isEmpty() || owner.isView()) {
			return 0;
		}
		long nb = 0;
		// Sums positive counts from every index, including joined or busy ones, which the other
		// counters skip.
		for (Table table : owner.getTables()) {
			long deletedNbLines = table.getDeletedCount();
			if (deletedNbLines <= 0) {
				continue;
			}
			nb += deletedNbLines;
		}
		return nb;
	}

}
