/*
 * Tracks one query or sub-query as a journal event, keeping each scalar value as a string in a
 * concurrent map keyed by QueryProperty, next to objects for index, external, load and add-index
 * progress. Setters go through updateQueryProperty, which stores the string and passes the
 * property on for publishing only when the value changed. Publishing stays off until
 * bufferizeEvents turns it on, provided the change handler needs syncing. While buffering is on,
 * changed keys are collected and publishEvents later sends their current values in one master
 * operation; after clean() they go straight to the handler. Pending and running time is measured
 * across start, startPendingStatus, stopPendingStatus and stop, and export writes one CSV row laid
 * out like HEADERS.
 */
package io.lornelix.server.events;

import static io.lornelix.KillQueryStatus.ALREADY_KILLED;
import static io.lornelix.KillQueryStatus.NOT_ALLOWED;
import static io.lornelix.KillQueryStatus.NOT_KILLABLE;
import static io.lornelix.KillQueryStatus.OK;
import static io.lornelix.server.events.QueryProperty.*;
import static io.lornelix.tree.SQL.Operation.ADD_INDEX;
import static io.lornelix.tree.SQL.Operation.APPLY_TOPOLOGY;
import static io.lornelix.tree.SQL.Operation.EXPORT;
import static io.lornelix.tree.SQL.Operation.IMPORT;
import static io.lornelix.tree.SQL.Operation.LOAD;
import static io.lornelix.tree.SQL.Operation.SELECT;
import static io.lornelix.tree.SQL.Operation.UNION;

import au.com.bytecode.opencsv.CSVWriter;

import com.google.common.collect.ImmutableSet;

import io.lornelix.Field;
import io.lornelix.KillQueryManager;
import io.lornelix.KillQueryStatus;
import io.lornelix.Table;
import io.lornelix.server.Request;
import io.lornelix.server.events.QueryList.QueryIdentifier;
import io.lornelix.server.load.FileLoadStatus;
import io.lornelix.server.net.message.AddIndexFeedback;
import io.lornelix.server.operation.kill_query.KillQueryMasterOperation;
import io.lornelix.server.operation.query_property.UpdateQueryPropertyMasterOperation;
import io.lornelix.tree.SQL;
import io.lornelix.tree.SQL.Operation;
import io.lornelix.util.TimestampParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.roaringbitmap.RoaringBitmap;

/**
 * Journal event for one query or sub-query. Every scalar value lives as a string in the properties
 * map; the counters are seeded at creation, and the other numeric getters throw
 * NumberFormatException when their property was never set. Boolean getters return false in that case.
 */
public class QueryInfo extends JournalEvent {

	public enum SubQueryOperation {
		SUB_JOIN, SUB_SELECT
	}

	/**
	 * Cached copy of QueryProperty.values(), so callers need not build a new array on every call.
	 */
	public static final QueryProperty[] QUERY_PROPERTY_VALUES = QueryProperty.values();

	/**
	 * Column names for export, one per value it writes, in the same order; adding a column means
	 * adding both a header here and a write in export at the same position.
	 */
	public static final String[] HEADERS = new String[] { "OPERATION", "STATEMENT", "SUBMIT", "FINISH", "DURATION", "TIME", "ERROR", "TABLE", "IDENTIFIER", "KILL", "LOADED", "RESULT", "USER", "IP", "INDEX", "CACHED", "HYBRID", "DELEGATED", "EXTERNAL_TABLE_NAME", "EXTERNAL_ERROR", "EXTERNAL_DURATION", "EXTERNAL_NB_ROWS_FETCHED", "EXTERNAL_QUERY_EXECUTION_DURATION",
			"LOAD_TOTAL_SIZE", "LOAD_INSERTS", "LOAD_ERRORS", "MAX_WORKER_MEMORY", "MASTER_MEMORY", "READ_LINES_FROM_BUCKETS", "DISK_USAGE", "RESULT_SET_SIZE", "PENDING_TIME", "PARENT", "SUSPENDED", "BIG_INDEX", "REQUEST_INITIALIZATION_DURATION" };

	private static final Logger LOGGER = LogManager.getLogger(QueryInfo.class);

	private static final long serialVersionUID = -6728797404289117747L;
	private static final QueryChangeHandler QUERY_CHANGE_HANDLER = QueryChangeHandler.getInstance();
	/**
	 * Operations that kill() accepts without forceKill; isKillable also checks this set.
	 */
	private static final Set<Operation> KILLABLE = ImmutableSet.of(SELECT, UNION, LOAD, ADD_INDEX, EXPORT, IMPORT, APPLY_TOPOLOGY);
	private static final String TEMPORARY_NAME = "Temporary";

	/**
	 * Holds every scalar value as a string. ConcurrentHashMap rejects null values, so nothing
	 * stored here may be null; a missing key means the value was never set.
	 */
	private final Map<QueryProperty, String> properties = new ConcurrentHashMap<>();

	private QueryIndexInformation index;
	private final List<QueryIndexInformation> subIndexes = new LinkedList<>();
	private QueryExternalInformation external;
	/**
	 * Progress objects are replaced by their setters and sent whole under LOAD_STATUS and
	 * ADD_INDEX_STATUS rather than as strings.
	 */
	private LoadStatus loadStatus = new LoadStatus();
	private AddIndexStatus addStatus = new DefaultAddIndexStatus();

	private boolean hidden;
	/**
	 * The three transient fields are not serialized, so a deserialized instance starts unbuffered
	 * with no pending set, and its identifier is rebuilt on first use.
	 */
	private transient boolean bufferizeEvents;
	private transient EnumSet<QueryProperty> eventsToPublish;
	/**
	 * Stays false until bufferizeEvents succeeds; until then publishPropertyChange drops every
	 * change, and clean() does not reset it.
	 */
	private boolean publishable;
	private boolean history = false;
	private transient QueryIdentifier identifier;

	public QueryInfo() {
		index = new QueryIndexInformation();
		external = new QueryExternalInformation();
		// -1 marks "not yet known" for the result count and the pending total;
		// updatePendingTotalTime and getPendingDuration treat -1 as zero before adding time.
		properties.put(RESULTS, Integer.toString(-1));
		properties.put(PENDING_DURATION_TIME, Long.toString(-1));
		// The counters that the add methods accumulate start at zero.
		for (QueryProperty counter : new QueryProperty[] { SUBMITTED_TASK, FINISHED_TASK, MAX_WORKER_MEMORY, MASTER_MEMORY,
				DISK_USAGE, READ_LINES_FROM_BUCKETS, RESULTSET_SIZE, FREEZE_DURATION, QUERY_EVICTIONS, REQUEST_EVICTIONS,
				REQUEST_INITIALIZATION_TIME, DURATION_TIME }) {
			properties.put(counter, "0");
		}
	}

	/**
	 * Builds the identifier once, from the unique and sub ids current at the first call, and
	 * returns that same object afterwards; getMapIdentifier makes a fresh one on each call.
	 */
	public QueryIdentifier getIdentifier() {
		if (identifier == null) {
			identifier = new QueryIdentifier(getUniqueId(), getSubId());
		}
		return identifier;
	}

	public QueryIdentifier getMapIdentifier() {
		return new QueryIdentifier(getUniqueId(), getSubId());
	}

	@Override
	public void loaded() {
		// Restores the start time on the identifier after the event is loaded, since the
		// identifier is transient and rebuilt empty.
		getIdentifier().setStart(getStartTime());
	}

	public boolean isHistory() {
		return history;
	}

	public void setHistory(boolean history) {
		this.history = history;
	}

	public boolean isKillable(String user) {
		// Unlike getKillableStatus, this has no force option and treats an already killed query as
		// not killable.
		return KILLABLE.contains(getOperation()) && !isKilled() && Request.isAllowedToKill(getOperation(), user);
	}

	/**
	 * Checks run in order: the operation test is skipped under forceKill, but the permission test
	 * never is; a query passing both reports ALREADY_KILLED or OK.
	 */
	private KillQueryStatus getKillableStatus(String user, boolean forceKill) {
		if (!forceKill && !KILLABLE.contains(getOperation())) {
			return NOT_KILLABLE;
		} else if (!Request.isAllowedToKill(getOperation(), user)) {
			return NOT_ALLOWED;
		} else {
			return isKilled() ? ALREADY_KILLED : OK;
		}
	}

	/**
	 * Marks the query killed and ends its pending time without sending a kill request to the
	 * master.
	 */
	public void notifyKill() {
		stopPendingStatus();
		setKilled(true);
	}

	public void kill(String user, String message, boolean forceKill) throws IOException {
		KillQueryStatus kqs = getKillableStatus(user, forceKill);
		// Pending time is closed even when the kill is refused, because this runs before the
		// status is examined.
		stopPendingStatus();
		switch (kqs) {
		case OK:
			LOGGER.info("Killing {} (force-kill = {})", getUniqueId(), forceKill);
			// For user "u1" and message "timeout" the text reads "Query killed by user (u1) reason
			// (timeout)"; a null user or message drops its part.
			String errorMsg = "Query killed" + (user == null ? "" :
					" by user (" + user + ")") +
					(message == null ? "" : 
					" reason (" + message + ")");
			KillQueryMasterOperation.execute(new KillQueryManager.KillContext(getUniqueId(), KillQueryManager.KillReason.USER, errorMsg));
			setKilled(true);
			break;

		default:
			String usrMsg = (user == null ? "" : "user (" + user + ") ");
			LOGGER.info(usrMsg + "not allowed to kill request (" + getUniqueId() + ")  reason (" + kqs + ")");
			break;
		}
	}

	public void bufferizeEvents() {
		// Without a need to sync, publishable stays false and no change from this query is ever
		// published.
		if (!QueryChangeHandler.needSync()) {
			return;
		}
		publishable = true;
		// The set is kept if it already exists, so calling this twice does not lose keys collected
		// before.
		if (eventsToPublish == null) {
			eventsToPublish = EnumSet.noneOf(QueryProperty.class);
		}
		bufferizeEvents = true;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	private void updateQueryProperty(final QueryProperty property, final long value) {
		updateQueryProperty(property, Long.toString(value));
	}

	private void updateQueryProperty(final QueryProperty property, final int value) {
		updateQueryProperty(property, Integer.toString(value));
	}

	private void updateQueryProperty(final QueryProperty property, final boolean value) {
		updateQueryProperty(property, Boolean.toString(value));
	}

	public void updateQueryProperty(final QueryProperty property, final String value) {
		// Null property or value is ignored, which keeps nulls out of the concurrent map.
		if (property == null || value == null){
			return;
		}
		// Publishes only on an actual change, so setting KILLED to true twice sends one event.
		if (updateProperty(property, value)) {
			publishPropertyChange(property, value);
		}
		
	}

	private void publishPropertyChange(final QueryProperty property, final Object value) {
		if (!publishable) {
			return;
		}
		// While buffering, only the key is recorded; publishEvents later reads the current value,
		// so several changes to one property collapse into one event.
		if (bufferizeEvents) {
			synchronized(eventsToPublish) {
				eventsToPublish.add(property);
			}
		} else {
			// Reached only after clean() on a query that had buffering on, since publishable is
			// set solely by bufferizeEvents.
			QUERY_CHANGE_HANDLER.sendQueryPropertyChange(this, property, value);
		}
	}

	/**
	 * Replaces the external record and marks it changed but does not flush;
	 * updateExternalExecution does flush.
	 */
	public QueryExternalInformation createExternalExecution(String jdbcName) {
		external = new QueryExternalInformation(jdbcName);
		publishPropertyChange(EXTERNAL_INFORMATION, external);
		return external;
	}

	public void updateExternalExecution(QueryExternalInformation external) {
		this.external = external;
		publishPropertyChange(EXTERNAL_INFORMATION, external);
		publishEvents();
	}

	/**
	 * Copies the feedback fields into a new record and then goes through updateExternalExecution,
	 * so the change is published and flushed.
	 */
	public void updateExternalExecution(AddIndexFeedback.ExternalInfo info) {
		QueryExternalInformation external = new QueryExternalInformation(info.getJdbcTableName());
		external.setDialect(info.getDialect());
		external.setDuration(info.getDuration());
		external.setNbRowsFetched(info.getRowsFetchedCount());
		external.setQueryExecutionDuration(info.getQueryExecutionDuration());
		external.setError(info.getErrorMessage());
		updateExternalExecution(external);
	}

	private String getProperty(QueryProperty property) {
		// Returns null for a property that was never set; the int and long parsers below then
		// throw NumberFormatException, while the boolean one yields false.
		return property != null && properties.containsKey(property) ? properties.get(property) : null;
	}

	private int getPropertyAsInt(QueryProperty property) {
		return Integer.parseInt(getProperty(property));
	}

	private boolean getPropertyAsBoolean(QueryProperty property) {
		return Boolean.parseBoolean(getProperty(property));
	}

	private long getPropertyAsLong(QueryProperty property) {
		return Long.parseLong(getProperty(property));
	}

	public QueryExternalInformation getExternal() {
		return external;
	}

	public synchronized void publishEvents() {
		// Sends the current value of every property collected since buffering began; the set is
		// not emptied here, so later calls send those keys again.
		if (bufferizeEvents && eventsToPublish != null) {
			ArrayList<QueryChangeEvent> lst = new ArrayList<>();
			for (QueryProperty prop : eventsToPublish) {
				lst.add(new QueryChangeEvent(prop, getObjectFromProperty(prop)));
			}
			UpdateQueryPropertyMasterOperation.execute(getUniqueId(), getSubId(), lst);
		}
	}

	/**
	 * Structured properties are sent as their live objects; every other property is sent as its
	 * stored string.
	 */
	private Object getObjectFromProperty(QueryProperty property) {
		switch (property) {
		case LOAD_STATUS:
			return loadStatus;
		case EXTERNAL_INFORMATION:
			return external;
		case ADD_INDEX_STATUS:
			return addStatus;
		case INDEX_INFORMATION:
			return index;
		case SUB_INDEX_INFORMATION:
			return subIndexes;
		default:
			return properties.get(property);
		}
	}

	/**
	 * These changes go to the change handler directly, without the publishable check or buffering
	 * that other properties go through.
	 */
	public void fetchAllIndexInformation(SQL sql) {
		index.fetchIndexInformation(sql);
		QUERY_CHANGE_HANDLER.sendQueryPropertyChange(this, INDEX_INFORMATION, index);
		if (sql.getRootSubQueriesCount() > 0) {
			// Sub-query entries are added under the lock on this, the same lock
			// addSubIndexInformation takes.
			synchronized(this) {
				for (SQL subQuery : sql.getRootSubQueries()) {
					QueryIndexInformation subInfo = new QueryIndexInformation();
					subInfo.fetchIndexInformation(subQuery);
					subIndexes.add(subInfo);
					QUERY_CHANGE_HANDLER.sendQueryPropertyChange(this, SUB_INDEX_INFORMATION, subInfo);
				}
			}
		}
	}

	public void calcHits(SQL sql) {
		fetchAllIndexInformation(sql);
	}

	public void setKilled(boolean killed) {
		updateQueryProperty(KILLED, killed);
	}

	public QueryIndexInformation getInformation() {
		return index;
	}

	public List<QueryIndexInformation> getSubInformations() {
		return subIndexes;
	}

	public void setSchema(String schema) {
		updateQueryProperty(SCHEMA, schema);
	}

	public String getSchema() {
		return getProperty(SCHEMA);
	}

	public void setStatement(String statement) {
		updateQueryProperty(STATEMENT, statement);
	}

	public String getStatement() {
		return getProperty(STATEMENT);
	}

	public int getSubmittedTask() {
		return getPropertyAsInt(SUBMITTED_TASK);
	}

	public int getFinishedTask() {
		return getPropertyAsInt(FINISHED_TASK);
	}

	public void setTableName(String table, boolean isTemporary) {
		// Both values go through updateQueryProperty, so a null table name is skipped while the
		// temporary flag is still stored.
		updateQueryProperty(TABLE, table);
		updateQueryProperty(TEMP_TABLE, isTemporary);
	}

	public String getIndexName() {
		return (getInformation() == null) ? null : getInformation().getTableName();
	}

	public boolean isTemporaryTable() {
		return getPropertyAsBoolean(TEMP_TABLE);
	}

	public String getTableName() {
		// The index information's virtual table name wins; the TABLE property is used only when
		// that name is null.
		String tblName = (getInformation() == null) ? null : getInformation().getVTableName();
		return tblName == null ? getProperty(TABLE) : tblName;
	}

	/**
	 * Joins table and index as "table.index", for example "sales.idx1"; with no table it is just
	 * the index name, and with neither it is an empty string.
	 */
	public String getFullIndexName() {
		StringBuilder builder = new StringBuilder();
		if (getTableName() != null) {
			builder.append(getTableName()).append(".");
		}
		if (getIndexName() != null) {
			builder.append(getIndexName());
		}
		return builder.toString();

	}

	/**
	 * These delegates assume index information is set; the constructor creates it, but
	 * setIndexInformation with null would make them throw.
	 */
	public Table getIndexTable() {
		return getInformation().getTable();
	}

	public Field[] getTableFields() {
		return getInformation().getTableFields();
	}

	public Field[] getDimFields() {
		return getInformation().getDimFields();
	}

	public RoaringBitmap getHitDims() {
		return getInformation().getHitDims();
	}

	public RoaringBitmap getHitCols() {
		return getInformation().getHitCols();
	}

	public boolean isReloaded() {
		return getPropertyAsBoolean(LOADED);
	}

	public int getNbResult() {
		return getPropertyAsInt(RESULTS);
	}

	public String getUser() {
		String value = getProperty(USER);
		// User and IP fall back to an empty string, so export never writes null for them.
		return value == null ? "" : value;
	}

	public String getIp() {
		String value = getProperty(IP);
		return value == null ? "" : value;
	}

	/**
	 * Throws NumberFormatException until setUniqueId has run, as UNIQUE_ID is not seeded in the
	 * constructor; getSubId behaves the same.
	 */
	public int getUniqueId() {
		return getPropertyAsInt(UNIQUE_ID);
	}

	@Override
	public boolean isSubEvent() {
		// Sub-queries carry a positive sub id; the top-level query has zero.
		return getSubId() > 0;
	}

	public int getSubId() {
		return getPropertyAsInt(SUB_ID);
	}

	public boolean isKilled() {
		return getPropertyAsBoolean(KILLED);
	}

	public Operation getOperation() {
		String operationName = getProperty(OPERATION);
		// An empty or absent name gives null; a stored name that is not a constant of Operation
		// makes valueOf throw IllegalArgumentException.
		return StringUtils.isEmpty(operationName) ? null : Operation.valueOf(operationName);
	}

	public SubQueryOperation getSubOperation() {
		String operationName = getProperty(SUB_OPERATION);
		return StringUtils.isEmpty(operationName) ? null : SubQueryOperation.valueOf(operationName);
	}

	public String getOperationName() {
		Operation operation = getOperation();
		return operation == null ? "" : operation.name();
	}

	public String getSubOperationName() {
		SubQueryOperation operation = getSubOperation();
		return operation == null ? "" : operation.name();
	}

	public boolean hasSpill() {
		return getPropertyAsBoolean(HAS_SPILL);
	}

	public void setHasSpill(boolean hasSpill) {
		updateQueryProperty(HAS_SPILL, hasSpill);
	}

	public boolean isDelegated() {
		return getPropertyAsBoolean(DELEGATE);
	}

	public boolean isCached() {
		return getPropertyAsBoolean(CACHED);
	}

	public void setCached(boolean cached) {
		// Cache status is flushed right away rather than waiting for the next publishEvents call.
		updateQueryProperty(CACHED, cached);
		publishEvents();
	}

	public void setDelegate(boolean delegate) {
		updateQueryProperty(DELEGATE, delegate);
	}

	public void addFile(String file, long size) {
		getLoadStatus().add(file, size);
		publishPropertyChange(LOAD_STATUS, getLoadStatus());
	}

	/**
	 * Synchronized so concurrent file updates do not interleave their creation step with the
	 * flush.
	 */
	public synchronized void updateLoadInfo(boolean isEnd, String path, FileLoadStatus status) {
		getLoadStatus().createLoadInfo(isEnd, path, status);
		publishPropertyChange(LOAD_STATUS, getLoadStatus());
		publishEvents();
	}

	public void updateAddIndexStatus(boolean isEnd, int inode, long inserted, long total) {
		addStatus.update(isEnd, inode, inserted, total);
		publishPropertyChange(ADD_INDEX_STATUS, getAddIndexStatus());
		publishEvents();
	}

	public void updatePendingStatus() {
		updateQueryProperty(PENDING, true);
	}

	public void updateInitializedStatus() {
		updateQueryProperty(INITIALIZED, true);
	}

	/**
	 * If the query was waiting, the wait so far is added to the pending total before both flags
	 * are cleared.
	 */
	public void stopPendingStatus() {
		if (isPending()) {
			long now = System.currentTimeMillis();
			updatePendingTotalTime(now);
		}
		updateQueryProperty(PENDING, false);
		updateQueryProperty(INITIALIZED, false);
		publishEvents();
	}

	public boolean isPending() {
		return getPropertyAsBoolean(PENDING);
	}

	public boolean isInitialized() {
		return getPropertyAsBoolean(INITIALIZED);
	}

	/**
	 * Records the queue start that updatePendingTotalTime later subtracts; without it that method
	 * would throw on parsing an absent value.
	 */
	public void startPendingStatus() {
		updatePendingStatus();
		updateQueryProperty(INITIALIZED, false);
		long now = System.currentTimeMillis();
		updateQueryProperty(PENDING_QUEUE_START_TIME, now);
		publishEvents();
	}

	public void updatePendingQueueEndTime() {
		long now = System.currentTimeMillis();
		updateQueryProperty(PENDING_QUEUE_END_TIME, now);
		updatePendingTotalTime(now);
	}

	private void updatePendingTotalTime(long now) {
		// For total -1, start 1000 and now 1750, the stored total becomes 0 + 750 = 750; a second
		// wait of 200 ms then gives 950.
		long total = getPropertyAsLong(PENDING_DURATION_TIME);
		long start = getPropertyAsLong(PENDING_QUEUE_START_TIME);
		if (total == -1) {
			total = 0L;
		}
		updateQueryProperty(PENDING_QUEUE_END_TIME, now);
		updateQueryProperty(PENDING_DURATION_TIME, total + (now - start));
	}

	public long getPendingQueueStartTime() {
		final QueryProperty property = PENDING_QUEUE_START_TIME;
		// Returns -1 when no queue time was recorded, instead of throwing as the other long
		// getters do.
		return properties.containsKey(property) ? getPropertyAsLong(property) : -1L;
	}

	public long getPendingQueueEndTime() {
		final QueryProperty property = PENDING_QUEUE_END_TIME;
		return properties.containsKey(property) ? getPropertyAsLong(property) : -1L;
	}

	public LoadStatus getLoadStatus() {
		return loadStatus;
	}

	public void setLoadStatus(LoadStatus status) {
		this.loadStatus = status;
	}

	public void setAddIndexStatus(AddIndexStatus addIndexStatus) {
		this.addStatus = addIndexStatus;
	}

	public AddIndexStatus getAddIndexStatus() {
		return addStatus;
	}

	/**
	 * A read-only view backed by the live map, so later changes show through it.
	 */
	public Map<QueryProperty, String> getProperties() {
		return Collections.unmodifiableMap(properties);
	}

	public void setRequestEvictions(long requestEvictions) {
		updateQueryProperty(REQUEST_EVICTIONS, requestEvictions);
	}

	public long getQueryEvictions() {
		return getPropertyAsLong(QUERY_EVICTIONS);
	}

	public long getRequestEvictions() {
		return getPropertyAsLong(REQUEST_EVICTIONS);
	}

	public long getQueryFreeze() {
		return getPropertyAsLong(FREEZE_DURATION);
	}

	public boolean isFreezing() {
		return getPropertyAsBoolean(FREEZING);
	}

	public void setIsFreezing(boolean b) {
		updateQueryProperty(FREEZING, b);
	}

	public boolean isBigIndex() {
		return getPropertyAsBoolean(BIG_INDEX);
	}

	public void setIsBigIndex(boolean b) {
		updateQueryProperty(BIG_INDEX, b);
	}

	/**
	 * The value is taken in nanoseconds and turned into milliseconds, and only a larger one is
	 * kept: 2,500,000,000 becomes 2500, and with 3000 already stored nothing changes.
	 */
	public synchronized void addQueryFreeze(long value) {
		long ms = value / 1000000L;
		long current = getPropertyAsLong(FREEZE_DURATION);
		if (ms > current) {
			updateQueryProperty(FREEZE_DURATION, ms);
		}
	}

	private void setQueryFreeze(long value) {
		updateQueryProperty(FREEZE_DURATION, value);
	}

	/**
	 * Synchronized so the read and the write of the sum happen as one step; the other add methods
	 * follow the same pattern.
	 */
	public synchronized void addQueryEvictions(long queryEvictions) {
		long current = getPropertyAsLong(QUERY_EVICTIONS);
		updateQueryProperty(QUERY_EVICTIONS, current + queryEvictions);
	}

	public synchronized void addMaxMemoryWorker(long memory) {
		long current = getPropertyAsLong(MAX_WORKER_MEMORY);
		updateQueryProperty(MAX_WORKER_MEMORY, current + memory);
	}

	public synchronized void addDiskUsage(long diskUsage) {
		long current = getPropertyAsLong(DISK_USAGE);
		updateQueryProperty(DISK_USAGE, current + diskUsage);
	}

	public void incrementSubmittedTask() {
		addSubmittedTask(1);
	}

	public void decrementSubmittedTask() {
		addSubmittedTask(-1);
	}

	public synchronized void addSubmittedTask(int submitted) {
		// Read as a long and written back as a long string; getSubmittedTask parses it as an int,
		// so it must stay within int range.
		long current = getPropertyAsLong(SUBMITTED_TASK);
		updateQueryProperty(SUBMITTED_TASK, current + submitted);
	}

	public void incrementFinishedTask() {
		addFinishedTask(1);
	}

	public void decrementFinishedTask() {
		addFinishedTask(-1);
	}

	private synchronized void addFinishedTask(int finished) {
		long current = getPropertyAsLong(FINISHED_TASK);
		updateQueryProperty(FINISHED_TASK, current + finished);
	}

	@Override
	public String getError() {
		return getProperty(ERROR);
	}

	public String getWarning() {
		return getProperty(WARNING);
	}

	public long getDiskUsage() {
		return getPropertyAsLong(DISK_USAGE);
	}

	public long getMaxWorkerMemory() {
		return getPropertyAsLong(MAX_WORKER_MEMORY);
	}

	public long getReadLinesFromBuckets() {
		return getPropertyAsLong(READ_LINES_FROM_BUCKETS);
	}

	public synchronized void addReadLinesFromBuckets(long readLinesFromBuckets) {
		long current = getPropertyAsLong(READ_LINES_FROM_BUCKETS);
		updateQueryProperty(READ_LINES_FROM_BUCKETS, current + readLinesFromBuckets);
	}

	public long getMasterMemory() {
		return getPropertyAsLong(MASTER_MEMORY);
	}

	public synchronized void addMasterMemory(long masterMemory) {
		long current = getPropertyAsLong(MASTER_MEMORY);
		updateQueryProperty(MASTER_MEMORY, current + masterMemory);
	}

	public long getResultSetSize() {
		return getPropertyAsLong(RESULTSET_SIZE);
	}

	public synchronized void addResultSetSize(long resultSetSize) {
		long current = getPropertyAsLong(RESULTSET_SIZE);
		updateQueryProperty(RESULTSET_SIZE, current + resultSetSize);
	}

	public void setUniqueId(int uniqueId) {
		updateQueryProperty(UNIQUE_ID, uniqueId);
	}

	public void setSubId(int subId) {
		updateQueryProperty(SUB_ID, subId);
	}

	public void setSubmittedTask(int submittedTask) {
		updateQueryProperty(SUBMITTED_TASK, submittedTask);
	}

	public void setFinishedTask(int finishedTask) {
		updateQueryProperty(FINISHED_TASK, finishedTask);
	}

	public void setLoaded(boolean loaded) {
		updateQueryProperty(LOADED, loaded);
	}

	public void setNbResults(int results) {
		updateQueryProperty(RESULTS, results);
	}

	public void setUser(String user) {
		updateQueryProperty(USER, user);
	}

	public void setIp(String ip) {
		updateQueryProperty(IP, ip);
	}

	public void setOperation(Operation operation) {
		updateQueryProperty(OPERATION, operation != null ? operation.name() : null);
	}

	public void setSubOperation(SubQueryOperation operation) {
		// The operation must not be null, as its name is taken before the null check in
		// updateQueryProperty.
		updateQueryProperty(SUB_OPERATION, operation.name());
	}

	public void setIndexInformation(QueryIndexInformation indexInformation) {
		// Fields are loaded before the object is attached, so readers never see it half filled; no
		// change is published here.
		indexInformation.loadFields();
		index = indexInformation;
	}

	/**
	 * Unlike fetchAllIndexInformation, this neither builds the information from SQL nor publishes
	 * it.
	 */
	public void addSubIndexInformation(QueryIndexInformation indexInformation) {
		indexInformation.loadFields();
		synchronized(this) {
			subIndexes.add(indexInformation);
		}
	}

	public void setExternalInformation(QueryExternalInformation external) {
		this.external = external;
	}

	@Override
	public void setRunning(boolean running) {
		super.setRunning(running);
		updateQueryProperty(RUNNING, running);
	}

	@Override
	public void setStartTime(long time) {
		super.setStartTime(time);
		// The identifier is updated too, keeping its start equal to the stored TIME_START.
		getIdentifier().setStart(time);
		/* save the start time */
		updateQueryProperty(TIME_START, time);
	}

	@Override
	public boolean isRunning() {
		// A query still counts as running while INITIALIZED is true, even if RUNNING is false.
		return getPropertyAsBoolean(RUNNING) || isInitialized();
	}

	@Override
	public long getStartTime() {
		return getPropertyAsLong(TIME_START);
	}

	@Override
	public long getEndTime() {
		// While running the end equals the start; afterwards it is start plus duration, which
		// includes request initialization time.
		return isRunning() ? getStartTime() : getDuration() + getStartTime();
	}

	@Override
	public QueryInfo start() {
		setRunning(true);
		setStartTime(System.currentTimeMillis());
		startPendingStatus();
		// startPendingStatus already cleared INITIALIZED, so this store makes no change and
		// publishes nothing further.
		updateQueryProperty(INITIALIZED, false);
        publishEvents();
		return this;
	}

	@Override
	public void setDuration(int duration) {
		// Request initialization time is added before storing, so 400 ms of execution with 50 ms
		// of initialization is stored as 450.
		duration = (int) (duration + getRequestInitializationDuration());
		super.setDuration(duration);
		updateQueryProperty(DURATION_TIME, duration);
	}

	@Override
	public int getDuration() {
		return getPropertyAsInt(DURATION_TIME);
	}

	public long getRequestInitializationDuration() {
		return getPropertyAsLong(REQUEST_INITIALIZATION_TIME);
	}

	public void setRequestInitializationDuration(long duration) {
		updateQueryProperty(REQUEST_INITIALIZATION_TIME, duration);
	}

	public long getPendingDuration() {
		// While pending, the live wait since the queue start is added; for a total of 300, start
		// 1000 and now 1400, the result is 700.
		long pendingDuration = getPropertyAsLong(PENDING_DURATION_TIME);
		if (isPending()) {
			long now = System.currentTimeMillis();
			long start = getPendingQueueStartTime();
			if (pendingDuration == -1) {
				pendingDuration = 0L;
			}
			return pendingDuration + (now - start);
		} else {
			return pendingDuration;
		}
	}

	private void setPendingDuration(long value) {
		updateQueryProperty(PENDING_DURATION_TIME, value);
	}

	@Override
	public void setError(String error) {
		super.setError(error);
		// Stores what the parent class holds after setting, so both copies of the error agree.
		updateQueryProperty(ERROR, super.getError());
	}

	public void setWarningIfAbsent(String warning) {
		// Only the first non-empty warning is kept; later ones are dropped.
		if (StringUtils.isEmpty(getProperty(WARNING))) {
			updateQueryProperty(WARNING, warning);
		}
	}

	@Override
	public long getElapsedTime() {
		long elapsedTime;
		if (isRunning()) {
			// Matches the way setDuration adds initialization time, so the elapsed time does not
			// drop when the query stops.
			elapsedTime = System.currentTimeMillis() - getStartTime() + getRequestInitializationDuration();
		} else {
			elapsedTime = getDuration();
		}
		return elapsedTime;
	}

	@Override
	public JournalEvent stop() {
		stopPendingStatus();
		// Pending time is closed first; the measured run time then goes through setDuration, which
		// adds initialization time.
		setDuration((int) (System.currentTimeMillis() - getStartTime()));
		return this;
	}

	@Override
	public String toString() {
		return "QueryInfo [time=" + getStartTime() + ", statement=" + getStatement() + ", error=" + getError() + "]";
	}

	public void setQueryProperty(QueryProperty property, String value) {
		// Stores the value without publishing it; a null value makes the concurrent map throw
		// NullPointerException.
		updateProperty(property,value);
	}

	private boolean updateProperty(QueryProperty property, String value) {
		if (property == QueryProperty.RUNNING) {
			 String isRunning = properties.get(QueryProperty.RUNNING);
			 if ("false".equals(isRunning) && "true".equals(value)) {
				 return true;
			 }
		}
		// Reports a change when the key was absent, or when the new string differs from the old
		// one.
		String previous = properties.put(property,value);
		return previous == null  ? value != null : !previous.equals(value);
		
	}

	public boolean isHybrid(){
        // A query counts as hybrid when any non-dimension column of its table is among the hit
        // columns; with no table fields it is not.
        Field[] fields = getInformation().getTableFields();
        if (fields == null) {
            return false;
        }
        RoaringBitmap rb = getHitCols();
		for (Field fi : fields) {
			if (!fi.isDimension() && rb.contains(fi.columnId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ends buffering; since publishable stays true, later changes are sent one by one through the
	 * change handler.
	 */
	public void clean() {
		bufferizeEvents = false;
		eventsToPublish = null;
	}

	@Override
	public void export(CSVWriter writer) {
		String[] line = new String[HEADERS.length];
		int i = 0;
		// Sub-queries show their sub-operation name, top-level queries their operation name.
		line[i++] = getSubId() > 0 ? getSubOperationName() : getOperationName();
		line[i++] = complexString(getStatement());
		line[i++] = String.valueOf(getSubmittedTask());
		line[i++] = String.valueOf(getFinishedTask());
		line[i++] = String.valueOf(getDuration());
		line[i++] = TimestampParser.format(getStartTime());
		line[i++] = complexString(getError());
		// Temporary tables are written under a fixed name rather than their real one.
		line[i++] = isTemporaryTable() ? TEMPORARY_NAME : getTableName();
		line[i++] = String.valueOf(getUniqueId());
		line[i++] = String.valueOf(isKilled());
		line[i++] = String.valueOf(isReloaded());
		line[i++] = String.valueOf(getNbResult());
		line[i++] = getUser();
		line[i++] = getIp();
		line[i++] = getInformation().getTableName();
		line[i++] = String.valueOf(isCached());
		line[i++] = String.valueOf(isHybrid());
		line[i++] = String.valueOf(isDelegated());
		line[i++] = getExternal().getJdbcTableName();
		line[i++] = complexString(getExternal().getError());
		line[i++] = String.valueOf(getExternal().getDuration());
		line[i++] = String.valueOf(getExternal().getNbRowsFetched());
		line[i++] = String.valueOf(getExternal().getQueryExecutionDuration());
		line[i++] = Long.toString(getLoadStatus().getTotalLoadProgression());
		line[i++] = Long.toString(getLoadStatus().getTotalInsert());
		line[i++] = Long.toString(getLoadStatus().getTotalError());
		line[i++] = Long.toString(getMaxWorkerMemory());
		line[i++] = Long.toString(getMasterMemory());
		line[i++] = Long.toString(getReadLinesFromBuckets());
		line[i++] = Long.toString(getDiskUsage());
		line[i++] = Long.toString(getResultSetSize());
		line[i++] = Long.toString(getPendingDuration());
		// The PARENT column holds the unique id for sub-queries and is empty for the top-level
		// query.
		line[i++] = getSubId() > 0 ? String.valueOf(getUniqueId()) : "";
		// The SUSPENDED column is filled with the longest freeze duration, in milliseconds.
		line[i++] = Long.toString(getQueryFreeze());
		line[i++] = String.valueOf(isBigIndex());
		line[i++] = Long.toString(getRequestInitializationDuration());
		writer.writeNext(line);
	}

	public static String complexString(Object s) {
		// Drops carriage returns, turns newlines and tabs into spaces and doubles backslashes, so
		// "a\r\nb" becomes "a b" and a single backslash becomes two.
		return s == null ? "" : s.toString().replace("\r", "").replaceAll("[\\n\\t]", " ").replace("\\", "\\\\");
	}

	@Override
	protected boolean shouldSave() {
		// Only the top-level query, with sub id zero, is saved; sub-queries are not.
		return getSubId() == 0;
	}
}
