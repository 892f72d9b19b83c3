package io.lornelix.server;

import io.lornelix.VTable;
import io.lornelix.conf.ConfStorageOptions;

import java.util.Arrays;

/**
 * Compute partition hashkey and on which node a partition lives.
 */
public class PartitionManager {

	/**
	 * Read once at class load; later changes to PARTITIONS do not affect this value, although the
	 * range methods read the option again.
	 */
	private static final int PARTITION_COUNT = ConfStorageOptions.PARTITIONS.getInt();

	/**
	 * Stays 0 until resetNbPartsByNode runs, so partition-to-node arithmetic must not be used
	 * before that.
	 */
	private static int partitionsPerNode;

	/**
	 * Get the total number of partitions
	 * 
	 * @return the total number of partitions
	 */
	public static int partitionsCount() {
		return PARTITION_COUNT;
	}

	/**
	 * Get the number of partitions on the current worker
	 * 
	 * @return the number of partitions on the current worker
	 */
	public static int partitionsPerNode() {
		return partitionsPerNode;
	}

	/**
	 * Reset the number of partitions per node
	 * 
	 * @param nodeCount
	 */
	public static void resetNbPartsByNode(int nodeCount) {
		// Ceiling division so that every partition has an owner: 10 partitions over 3 nodes gives
		// 4 per node (0-3, 4-7, 8-9).
		int partitions = PARTITION_COUNT / nodeCount;
		if (PARTITION_COUNT % nodeCount != 0) {
			++partitions;
		}
		partitionsPerNode = partitions;
	}

	/**
	 * Get the partition range to persist data for a table
	 * 
	 * @param vt table from which computing the partitions
	 * @return a partition range
	 */
	public static PartitionRange getPartitions(VTable vt) {
		if (vt.isDimensionTable()) {
			// Dimension tables span the same partitions 0..max-1 whatever the node identifier.
			return new PartitionRange(0, vt.getDimensionMaxPartition() - 1);
		} else {
			int node = Cluster.getInstance().getHost().getNodeIdentifier();
			// The end is capped at the total, so the last node may get fewer: with 10 partitions
			// and 4 per node, node 2 gets 8..9.
			return new PartitionRange(node * partitionsPerNode,
					Math.min((node + 1) * partitionsPerNode, ConfStorageOptions.PARTITIONS.getInt()) - 1);
		}
	}

	/**
	 * Get the partition range to persist data for a table with a specific number of partitions per node
	 * 
	 * @param vt                 table from which computing the partitions
	 * @param newPartitionsByNode specific number of partitions per node
	 * @return a partition range
	 */
	public static PartitionRange getPartitions(VTable vt, int newPartitionsByNode) {
		if (vt.isDimensionTable()) {
			return new PartitionRange(0, vt.getDimensionMaxPartition() - 1);
		} else {
			int node = Cluster.getInstance().getHost().getNodeIdentifier();
			return new PartitionRange(node * newPartitionsByNode,
					Math.min((node + 1) * newPartitionsByNode, ConfStorageOptions.PARTITIONS.getInt()) - 1);
		}
	}

	/**
	 * Get the absolute partition from a relative partition index
	 * 
	 * @param vt             the table from which computing the partition
	 * @param indexPartition the relative partition id
	 * @return an absolute partition id from which the table is partitioned
	 */
	public static int getAbsolutePartition(VTable vt, int indexPartition) {
		int node = Cluster.getInstance().getHost().getNodeIdentifier();
		// Dimension indexes are already absolute; other tables are offset by this node's block.
		return vt.isDimensionTable() ? indexPartition : node * partitionsPerNode() + indexPartition;
	}

	/**
	 * Compute the partition from the partition values
	 * 
	 * @param dims the partition values right ordered
	 * @return an absolute partition id from which the table is partitioned
	 */
	public static int computePartitionIndex(Object[] dims) {
		return computePartitionIndex(dims, PARTITION_COUNT);
	}

	public static int computePartitionIndex(Object[] dims, int nbParts) {
		String[] partValues = new String[dims.length];
		for (int i = 0; i < dims.length; ++i) {
			// Elements must be non-null; hashing their string form makes 1 and 1L land in the same
			// partition.
			partValues[i] = dims[i].toString();
		}
		int hcode = Arrays.hashCode(partValues);
		// Math.abs(Integer.MIN_VALUE) stays negative, so that hash is mapped to 0 to keep the
		// index in range.
		if (hcode == Integer.MIN_VALUE)
			return 0;
		return Math.abs(hcode) % nbParts;
	}

	/**
	 * Compute to which node a partition will be sent.
	 * 
	 * @param indexPartition from which computing the owner node
	 * @return the node owner identifier of this partition
	 */
	public static int computeNodeIdForPartitionIndex(int indexPartition) {
		// Inverse of the block layout: partition 9 with 4 per node is owned by node 2. Throws
		// ArithmeticException while partitionsPerNode is 0.
		return indexPartition / partitionsPerNode;
	}

	public static class PartitionRange {

		private final int first;
		private final int last;

		public PartitionRange(int first, int last) {
			this.first = first;
			this.last = last;
		}

		public int getFirst() {
			return first;
		}

		public int getLast() {
			return last;
		}

		/**
		 * Both bounds are inclusive, so 8..9 counts 2.
		 */
		public int getCount() {
			return last - first + 1;
		}

	}
}
