/*
 * Runs one SELECT or UNION sub-request against a table index on this node and reports back to the
 * master node when it ends. executeSelect scans index rows and filters them on dimension
 * conditions. Matching rows are then printed straight to the output, aggregated into
 * groupByResult, or, when column values are needed, recorded so their buckets can be read and
 * filtered on columns. customEndQuery merges and prints the group-by result. customEnd closes the
 * output and sends a finish message carrying the line count, any error and metrics. An atomic
 * result counter and a volatile stop flag apply the limit, and handleNoLines adds a single row of
 * null aggregates when nothing matched.
 */
package io.lornelix.server.query;

import io.lornelix.Index;
import io.lornelix.KillQueryManager;
import io.lornelix.OrderByHelper;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.collection.ArrayByte;
import io.lornelix.collection.ArrayInt;
import io.lornelix.column.Bucket;
import io.lornelix.column.BucketStats;
import io.lornelix.conf.ConfMonitoringOptions;
import io.lornelix.conf.ConfSpillOptions;
import io.lornelix.metric.SizeLimitError;
import io.lornelix.server.Cluster;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.SelectFinishResponse;
import io.lornelix.server.spill.LineEntry;
import io.lornelix.tree.Line;
import io.lornelix.tree.Result;
import io.lornelix.tree.Results;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValStr;
import io.lornelix.tree.Values;
import io.lornelix.tree.parsers.ParserUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.roaringbitmap.RoaringBitmap;

class QuerySelect extends QueryCommon {
	private static final Logger LOGGER = LogManager.getLogger(QuerySelect.class);

	/**
	 * Counts lines reserved against sql.limit by stopOnLimit; handleNoLines treats zero as "no
	 * result produced".
	 */
	private final AtomicInteger nbResults = new AtomicInteger();

	private final QuerySelectOutput output;
	protected final GroupByResult groupByResult;

	/**
	 * Set once the limit is reached; the bucket loop checks it before reading each bucket.
	 */
	volatile boolean stop = false;

	/**
	 * Guards handleNoLinesWithAggregates so the empty-result row is added at most once for this
	 * query.
	 */
	private volatile boolean alreadySendEmptyLines = false;

	QuerySelect(SQL sql, int queryId, int subId, int imaster) {
		this(sql, queryId, subId, imaster, false);
	}

	QuerySelect(SQL sql, int queryId, int subId, int imaster, boolean forbidSpill) {
		super(sql, queryId, subId, imaster);
		this.output = QuerySelectOutput.createQuerySelectOutput(sql, imaster, queryId, subId);
		this.groupByResult = new GroupByResult(sql, forbidSpill);
	}

	/**
	 * Stores the limit message as the query error, then kills the query by its unique id and user
	 * with that message.
	 */
	protected void onLimitReached(SizeLimitError error) {
		this.error = error.getErrorMesssage();
		KillQueryManager.kill(getUniqueId(), sql.getUser(), this.error);
	}

	/**
	 * Only trashable virtual tables are charged: their memory size is refreshed first, and a zero
	 * size is not added to the temp size checker.
	 */
	protected void initQueryTableSize() {
		VTable table = sql.getVTable();
		if (isTrashable(table)) {
			table.getMemory().updateMemorySize();
			long size = table.getMemory().getMemorySize();
			if (size > 0) {
				tempSizeChecker.addAndCheck(size).ifPresent(this::onLimitReached);
			}
		}
	}

	@Override
	void beforeSubmit() {
		super.beforeSubmit();
		initQueryTableSize();
	}

	@Override
	protected void customEnd() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Send Select Finish on query %d,%d", getUniqueId(), subId));
		}
		// Closing first means output.lineCount() and any close error reported below reflect the
		// finished output.
		closeOutput();

		SelectFinishResponse.MetricsInfo metricsInfo = SelectFinishResponse.MetricsInfo
			.newBuilder()
			.setEvictionCount(metrics.getNbEvictions())
			.setMemoryUsage(metrics.getMemoryUsage())
			.setLineReadFromBucketCount(metrics.getReadLinesFromBuckets().get())
			.setDiskUsage(metrics.getDiskUsage())
			.setFreezeDuration(metrics.getFreezeDuration())
			.setUseBigIndex(metrics.useBigIndex())
			.build();

		SelectFinishResponse selectFinishResponse = SelectFinishResponse.newBuilder()
			.setRequestUniqueId(getUniqueId())
			.setSubRequestId(subId)
			.setSentLineCount(output.lineCount())
			.setErrorMessage(error == null ? "" : error)
			.setMetricInfo(metricsInfo)
			.build();

		NetworkService.instance().sendToNode(getMasterNodeId(), selectFinishResponse);

		// Only a query that ended with a non-empty error marks its sub-query as finished here.
		incrementSubRequestFinishedOnError();
	}

	private void closeOutput() {
		try {
			output.close();
		} catch (IOException e) {
			LOGGER.error("Failed to successfully close query-select-output", e);
			// A close failure becomes the query error only if no earlier error was recorded, so
			// the first cause is kept.
			if (null == getError()) {
				setError("Failed to successfully terminate select-query: '" + e.getMessage() + "'");
			}
		}
	}

	@Override
	protected void customEndQuery() throws IOException {
		// Group results are merged and printed only when no error occurred; merge time is integer
		// milliseconds, e.g. 3_500_000 ns logs 3 ms.
		if (sql.isGroup() && error == null) {
			long startMerge = System.nanoTime();
			merge();
			if (printQueryMetrics && LOGGER.isInfoEnabled()) {
				long endMerge = (System.nanoTime() - startMerge) / 1_000_000;
				LOGGER.info("Local merge operation took " + endMerge + " ms for " + groupByResult.size() + " elements.");
			}
			if (LOGGER.isInfoEnabled() && ConfSpillOptions.SPILL_STATISTICS.getBoolean())
				LOGGER.info("Query stats:\n" + groupByResult.formatCacheMetrics());
		}
		printMetrics();
		// Recorded after the merge so memory, evictions and disk usage include what the merge
		// spilled.
		metrics.setMemoryUsage(getMaximumSize());
		metrics.setNbEvictions(groupByResult.numberOfEvictionOnDisk());
		metrics.setDiskUsage(groupByResult.diskUsage());
	}

	@Override
	protected void customClearQuery() {
		groupByResult.clear();
	}

	@Override
	void beforeUserExecute() {}

	@Override
	void executeQueryOnOneCore() {}

	@Override
	protected void executeQueryIndex(Table table, Index index) throws IOException {
		Line line = new Line(sql, index);
		line.values = new Values(table.getValueCount());
		// SELECT falls through to UNION, so both run executeSelect; any other operation is logged
		// and the query is ignored.
		switch (sql.getOperation()) {
		case SELECT:
			// Process the request
			// Go through indexes key
		case UNION:
			executeSelect(index, line);
			break;
		default:
			LOGGER.error("Unexpected operation: {}, only SELECT or UNION are expected; query ignored", sql.getOperation());
			break;
		}
	}

	@Override
	protected void customCheckStatus() {
		// Compares the current group-by memory usage against the result size limit, killing the
		// query when exceeded.
		resultSizeChecker.updateAndCheck(groupByResult.memoryUsage()).ifPresent(this::onLimitReached);
	}

	void executeSelect(Index index, Line line) throws IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Execute select %d,%d ", getUniqueId(), subId));
		}

		boolean canSkip = true;
		boolean canSkipWhere = true;
		// On a dimension table, an empty list of dimension ids disables the matching kind of
		// skipping.
		if (sql.getVTable().isDimensionTable()) {
			canSkip = sql.nextDimIds.length > 0;
			canSkipWhere = sql.whereDimIds.length > 0;
		}
		// Skipping needs a jump table for every listed dimension; one missing table turns it off.
		for (int dimId : sql.nextDimIds) {
			if (index.getJump(dimId) == null) {
				canSkip = false;
			}
		}
		for (int dimId : sql.whereDimIds) {
			if (index.getJump(dimId) == null) {
				canSkipWhere = false;
			}
		}
		if (!sql.isGroup() || index.table.isSubQuery()) {
			// We cannot skip for another operation that group by
			// Because we need all informations
			canSkip = false;
		}
		int[] ipos = null;
		if (canSkip || canSkipWhere) {
			// One cursor per dimension into its jump table, each starting at entry 1; nextRow
			// advances them.
			ipos = new int[sql.table.nbDims];
			Arrays.fill(ipos, 1);
		}
		Bucket[] buckets;
		RoaringBitmap bitRowIds;
		// In store mode, buckets is indexed by bucket number and filled only for buckets holding a
		// selected row, while bitRowIds collects those rows' positions.
		if (sql.needStore) {
			buckets = new Bucket[index.vbuckets.size()];
			bitRowIds = new RoaringBitmap();
		} else {
			buckets = null;
			bitRowIds = null;
		}
		ArrayByte selKey = new ArrayByte().init(index.getRowSize());
		int irow = 0;
		int selectedLines = 0;
		BucketStats stats = new BucketStats(index.getDirectoryPath());
		long start = System.nanoTime();
		// The index scan runs only when no column ids are requested or rows must be stored;
		// otherwise this phase selects nothing.
		if (sql.columnIds.length == 0 || buckets != null) {
			int count = index.getCount();
			while (irow < count) {
				// Index rows whose aggregate count is zero hold no lines and are passed over.
				if (index.getCountAggregate(irow) == 0) {
					irow++;
					continue;
				}
				line.pkey = index.getIndexKeyPosition(irow);
				if (!sql.testWhere(line, sql.getWhere().getDimensions())) {
					irow = canSkipWhere ? nextRow(index, ipos, sql.whereDimIds, irow) : irow + 1;
					continue;
				}
				// Aggregate result
				checkStatus();
				selectedLines++;
				// Here the row is only recorded; column filtering and aggregation happen later,
				// while its bucket is read.
				if (sql.needStore) {
					bitRowIds.add(index.getRowPosition(irow));
					int nbucket = index.getBucket(irow);
					buckets[nbucket] = index.vbuckets.get(nbucket);
					irow++;
					continue;
				}
				// With canSkip, nextRow ends the run at the next change of any next-dimension
				// value, so groupByResult.calc aggregates rows irow..nextRow-1 at once; otherwise
				// the run is one row.
				int nextRow = canSkip ? nextRow(index, ipos, sql.nextDimIds, irow) : irow + 1;
				if (sql.isGroup()) {
					groupByResult.calc(line, selKey, irow, nextRow);
				} else {
					// Each row prints min(count, limit) copies, e.g. count 7 with limit 5 prints
					// 5, and the scan returns as soon as stopOnLimit reports the limit.
					for (int i = irow; i < nextRow && i < index.size_vrows; i++) {
						int nb = Math.min((int) index.getCountAggregate(i), sql.limit);
						printAll(line, nb);
						if (stopOnLimit(nb)) {
							return;
						}
					}
				}
				irow = nextRow;
			}
		}
		stats.indexLinesSelected(selectedLines);
		stats.indexLines(index.getCount());
		stats.bucketsSelected(buckets != null ? Arrays.stream(buckets).filter(Objects::nonNull).count() : 0);
		stats.buckets(index.getBucketCount());
		stats.indexScanning(System.nanoTime() - start);
		start = System.nanoTime();

		if (sql.needStore) {
			if (buckets == null) {
				throw new IllegalStateException("Buckets have not been selected");
			}
			for (Bucket bucket : buckets) {
				if (bucket == null) {
					continue;
				}
				checkStatus();
				if (stop) {
					break;
				}
				// The callback maps the bucket row id back to its index row to set pkey, tests the
				// column conditions, and returns false to stop reading once the limit is reached.
				bucket.readLinesFastC(index, line, sql, bitRowIds, new Bucket.Liner() {
					@Override
					public boolean readNext(final int rowId, final Line line) throws IOException {
						checkStatus();
						int irow = index.getRowIdentifier(rowId);
						line.pkey = index.getIndexKeyPosition(irow);
						if (sql.testWhere(line, sql.getWhere().getColumns())) {
							if (sql.isGroup()) {
								groupByResult.calcAll(line, selKey);
							} else { // No group by just print the result
								printAll(line, 1);
								if (stopOnLimit()) {
									return false;
								}
							}
						}
						metrics.incrementBucketLines();
						return true;
					}
				}, stats);
			}
		}

		stats.kstoreScanning(System.nanoTime() - start);
		if (ConfMonitoringOptions.PRINT_KSTORE_METRICS.getBoolean()) {
			stats.dump(LOGGER);
		}
		// Runs after both phases so an empty scan can still produce aggregate output.
		handleNoLines(line, selKey);

	}

	/*
	* If there is no result we still need to calculate a result
	* Ex: select $1, count(*) from t1 where $1='nothing'
	*/
	protected void handleNoLines(Line line, ArrayByte selKey) {
		// Non-primary master nodes add the empty row only when the query can run on a single node;
		// any select expression that is neither aggregate nor constant suppresses it.
		if (nbResults.get() == 0) {
			if (!Cluster.getInstance().getHost().isPrimaryMaster()) {
				// If it's not the primary we need to wait for the results
				if (!ParserUtils.canSendSelectOnOneNode(sql, false)) {
					return;
				}
			}
			for (Tree tree : sql.select) {
				if (!tree.isAggregate() && !tree.isConstant()) {
					// As soon as we have a non aggregate value
					// we do not display anything because all
					// non constant value is considered as non null
					return;
				}
			}
			handleNoLinesWithAggregates(line, selKey);
		}
	}

	/**
	 * Adds one group with a null placeholder per result: Long.MIN_VALUE for LONG, NaN for DOUBLE,
	 * ValStr.NULL for STRING and null results for an untyped one; results with algos 5 are left
	 * untouched.
	 */
	private synchronized void handleNoLinesWithAggregates(Line line, ArrayByte selKey) {
		if (alreadySendEmptyLines) {
			return;
		}
		alreadySendEmptyLines = true;
		Results results = groupByResult.addGroup(line, selKey);
		for (int i = 0; i < results.size(); i++) {
			Result result = results.getResult(i);
			if (result.algos == 5) {
				continue;
			}
			if (result.getType() == null) {
				result.addNullResults(1);
			} else {
				switch (result.getType()) {
				case LONG:
					result.addResults(Long.MIN_VALUE, 1, true);
					break;
				case DOUBLE:
					result.addResults(Double.NaN, 1, true);
					break;
				case STRING:
					result.addResults(ValStr.NULL, 1);
					break;
				}
			}
		}
	}

	public boolean stopOnLimit() {
		return stopOnLimit(1);
	}

	public boolean stopOnLimit(final int nbLineToSend) {
		// With ORDER BY or HAVING the limit is never applied here. getAndAdd returns the count
		// before adding, so with limit 3 and one line per call the fourth call sees 3 and sets
		// stop.
		if (!sql.hasOrderBy() && !sql.hasHaving()) {
			final int count = nbResults.getAndAdd(nbLineToSend);
			if (count >= sql.limit) {
				stop = true;
				return true;
			}
		}
		return false;
	}

	/**
	* Returns the next row to visit after lastRow, using the jump tables of the given dimensions.
	*/
	protected static int nextRow(Index index, int[] ipos, final int[] dimIds, final int lastRow) {
		// Subquery tables never skip and simply move to the next row.
		if (index.table.isSubQuery()) {
			return lastRow + 1;
		}
		// Starts at size_vrows so that, when every jump table is exhausted, the scan ends.
		int nextRow = index.size_vrows;
		int nextCol = -1;
		for (int n = 0; n < dimIds.length; n++) {
			int dimId = dimIds[n];
			ArrayInt jump = index.getJump(dimId);

			// Entries at or before lastRow are consumed and n-- re-examines the same dimension,
			// while the smallest later entry across dimensions wins. Example: jumps A=[0,4,9],
			// B=[0,6] with lastRow 0 give 4, then 6, then 9.
			if (ipos[dimId] < jump.size) {
				int valIndex = jump.get[ipos[dimId]];
				if (valIndex <= lastRow) {
					// We can skip directly
					ipos[dimId]++;
					n--;
				} else if (valIndex < nextRow) {
					nextRow = valIndex;
					nextCol = dimId;
				}
			}
		}
		if (nextCol != -1) {
			ipos[nextCol]++;
		}
		return nextRow;
	}

	private void merge() throws IOException {
		Line line = new Line(sql, sql.getTable().getIndexes()[0]);
		Iterable<LineEntry> rows = groupByResult.lines();
		Stream<LineEntry> orderedRows = null;
		int nb = groupByResult.size();
		// With ORDER BY, rows are sorted first, and the expected count drops to what the ordering
		// returned if that is smaller.
		if (sql.hasOrderBy()) {
			AtomicInteger nbRows = new AtomicInteger();
			orderedRows = OrderByHelper.orderBy(line, sql, rows, false, true, nbRows);
			if (nb > nbRows.get()) {
				LOGGER.warn("Size mismatch during merge, expected " + nb + ", got " + nbRows);
				nb = nbRows.get();
			}
		}
		int n = 0;
		sql.getTable().loadIfNeed();
		// The first index stays read-locked for the whole print loop and is unlocked in finally,
		// even if printing throws.
		line.getIndex().readLock();
		try {
			Iterator<LineEntry> iterator = null == orderedRows
				?
				rows.iterator() : orderedRows.iterator();
			while (iterator.hasNext()){
				if (isKilled()) {
					handleKill();
				}
				LineEntry lineEntry = iterator.next();
				printMerge(line, lineEntry.getKey().get, lineEntry.getValue());
				n++;
			}
			checkStatus();
			// A short count is only warned about when the query was not killed, since a kill can
			// stop the loop early.
			if (n != nb && !isKilled()) {
				LOGGER.warn("Line number mismatch during merge, expected " + nb + ", got " + n);
			}
		} finally {
			line.getIndex().readUnlock();
		}
	}

	void printAll(Line line, int nb) throws IOException {
		QuerySelectHelper.printAll(output, getSql(), line, nb);
		// Status is checked after every print so limits and kills take effect during long outputs.
		checkStatus();
	}

	private void printMerge(Line line, byte[] row, Results results) throws IOException {
		QuerySelectHelper.printMerge(output, getSql(), line, row, results);
	}

	@Override
	boolean needOneCoreExecution() {
		return false;
	}

	private void incrementSubRequestFinishedOnError() {
		// StringUtils.isEmpty treats both null and "" as no error.
		if (StringUtils.isEmpty(error)) {
			return;
		}
		sql.subQueryFinished();
	}

}
