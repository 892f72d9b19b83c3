/*
 * Distributes the rows of an add-index operation across the running nodes. One NodeSession is
 * built per node id: a local session that inserts directly for this node, and a multiplex of
 * stream sessions for every other node. InsertRowsHelper is given this instance as its output, and
 * its sendInsert callbacks are routed to the target node's session, with a per-node counter of
 * submitted inserts. Rows from external sources are inserted as tasks on InsertManager and tracked
 * by a latch. waitForAllInsertRowFromExternalTasks polls until those tasks drain or the request is
 * killed, and close closes every node session quietly.
 */
package io.lornelix.server.query;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.ValueConverter;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.joins.InsertRowFunction;
import io.lornelix.joins.PreJoinSession;
import io.lornelix.server.Client;
import io.lornelix.server.Cluster;
import io.lornelix.server.InsertManager;
import io.lornelix.server.InsertRowsHelper;
import io.lornelix.server.net.ChannelsManager;
import io.lornelix.server.net.stream.output.OutputStreamService;
import io.lornelix.util.TaskCompletionLatch;
import io.netty.channel.Channel;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.IOUtils;

class AddIndexSession implements InsertRowsHelper.InsertRowsOutput, InsertRowFunction {

	private final InsertRowsHelper insertRowsHelper = new InsertRowsHelper(this);
	/**
	 * Counts external insert tasks still pending; incremented before submission and decremented in
	 * the task's finally block.
	 */
	private final TaskCompletionLatch insertRowFromExternalTaskLatch = new TaskCompletionLatch();
	private final int masterNodeId;
	private final BooleanSupplier isKilledFunction;

	/**
	 * Keys are node ids 0 to running node count minus 1, fixed at construction.
	 */
	private final Map<Integer, NodeSession> nodeSessions;
	private final Map<Integer, AtomicLong> submittedInsertCounters;

	AddIndexSession(int requestId, VTable vTable, Table table, int masterNodeId, BooleanSupplier isKilledFunction) {
		this.masterNodeId = masterNodeId;
		this.isKilledFunction = isKilledFunction;
		this.nodeSessions = buildNodeSessionMap(requestId, vTable, table);
		this.submittedInsertCounters = buildSubmittedInsertCountersMap();
	}

	private Map<Integer, NodeSession> buildNodeSessionMap(int requestId, VTable vTable, Table table) {
		String schemaName = vTable.getSchema().getName();
		String vtableName = vTable.getName();
		Map<Integer, NodeSession> map = new HashMap<>();
		// The loop assumes node ids are contiguous from 0; a cluster of 3 running nodes yields
		// sessions for ids 0, 1 and 2.
		for (int nodeId = 0; Cluster.getInstance().getNodes().getRunningNodeCount() > nodeId; nodeId++) {
			NodeSession nodeSession = createNodeSession(nodeId, schemaName, vtableName, table, requestId);
			map.put(nodeId, nodeSession);
		}
		return map;
	}

	private static Map<Integer, AtomicLong> buildSubmittedInsertCountersMap() {
		Map<Integer, AtomicLong> map = new HashMap<>();
		for (int nodeId = 0; Cluster.getInstance().getNodes().getRunningNodeCount() > nodeId; nodeId++) {
			map.put(nodeId, new AtomicLong());
		}
		return map;
	}

	/**
	 * Returns the live map, so callers see counts that keep changing while inserts continue.
	 */
	Map<Integer, AtomicLong> submittedInsertCounters() {
		return submittedInsertCounters;
	}

	void insertRow(PreJoinSession session, VTable vTable, Table table, Object[] row, long nbRows, int requestId, ValueConverter vc) throws IOException {
		this.insertRowsHelper.insertRow(session, vTable, table, row, nbRows, requestId, vc);
	}

	void insertRowFromExternal(PreJoinSession session, VTable vTable, Table table, Object[] row, Object[] aggregates, Object[] countDistinct, Client.LineInsertContext ctx, int requestId, ValueConverter vc)
		throws InterruptedException {
		this.insertRowFromExternalTaskLatch.incrementPendingTask();
		InsertManager.execute(() -> {
			try {
				// A killed request skips the insert but still releases the latch in finally.
				if (!isKilledFunction.getAsBoolean()) {
					try {
						this.insertRowsHelper.insertRow(session, vTable, table, row, aggregates, countDistinct, requestId, vc);
					} catch (Exception e) {
						// The task runs on another thread, so a failure is stored on the insert
						// context instead of being thrown to the caller.
						ctx.setException(e);
					}
				}
			} finally {
				this.insertRowFromExternalTaskLatch.decrementPendingTask();
			}
		});
	}

	@Override
	public void sendInsert(VTable vTable, Table table, Object[] aggregates, Object[] countDistinct, long nbRows, int requestId, ValueConverter valueConverter, Object[] dims, Object[] values, int iPart, int iNode, boolean isMap)
		throws IOException {
		// iNode must be a key of nodeSessions; the counter is incremented only after the session's
		// sendInsert returns normally.
		nodeSessions.get(iNode).sendInsert(iPart, dims, values, aggregates, countDistinct, nbRows);
		submittedInsertCounters.get(iNode).incrementAndGet();
	}

	private AddIndexSession.NodeSession createNodeSession(int nodeId, String schema, String vtable, Table table, int requestId) {
		if (nodeId == Client.get().getNodeIdentifier()) {
			return new AddIndexLocalNodeSession(requestId, this.masterNodeId, table);
		} else {
			return createRemoteNodeSession(nodeId, schema, vtable, table, requestId);
		}
	}

	private AddIndexSession.NodeSession createRemoteNodeSession(int nodeId, String schema, String vtable, Table table, int requestId) {
		Channel channel = ChannelsManager.instance().getNodeChannel(nodeId);
		// Opens one stream per configured core: with CORES = 4, the remote node gets four streams,
		// and partitions are spread over them by MultiplexNodeSession.
		int coreCount = ConfBaseOptions.CORES.getInt();
		NodeSession[] sessions = new NodeSession[coreCount];
		for (int i = 0; coreCount > i; i++) {
			OutputStream outputStream = OutputStreamService.instance().openAddIndexStream(channel, requestId, this.masterNodeId, schema, vtable, table.getName());
			sessions[i] = new AddIndexRemoteNodeSession(outputStream);
		}
		return new MultiplexNodeSession(sessions);
	}

	void waitForAllInsertRowFromExternalTasks() throws InterruptedException {
		// Returns as soon as the request is killed, even if tasks are still pending.
		while (!isKilledFunction.getAsBoolean() && !this.insertRowFromExternalTaskLatch.awaitAllCompleted(100)) {
			// Poll until all tasks are done or the request is killed
		}
	}

	void close() {
		// closeQuietly lets every session be closed even if one fails; closing a local session
		// sends its summary, and closing a remote one closes its streams.
		this.nodeSessions.values().forEach(IOUtils::closeQuietly);
	}

	@Override
	public void doInsert(VTable vtable, Table table, Object[] row, Object[] aggregates, Object[] countDistinct, int requestId, ValueConverter valueConverter) throws IOException {
		this.insertRowsHelper.doInsert(vtable, table, row, aggregates, countDistinct, requestId, valueConverter);
	}

	/**
	 * The per-node target for inserts; close ends the session for that node.
	 */
	interface NodeSession extends Closeable {

		void sendInsert(int iPart, Object[] dims, Object[] values, Object[] aggregates, Object[] countDistinct, long nbRows) throws IOException;

	}

}
