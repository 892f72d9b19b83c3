/*
 * Runs TRUNCATE from the master side: under write protection for the request it checks the table's
 * index state, sends a TruncateRequest to every node, and blocks until the request is finished.
 * Each node's success or error response finishes that node's share of the request, and an error
 * response also records the node's message. If a send fails, the whole request is marked failed
 * and finished at once, which releases the wait.
 */
package io.lornelix.server.operation.truncate;

import io.lornelix.VTable;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.TruncateErrorResponse;
import io.lornelix.server.net.message.TruncateRequest;
import io.lornelix.server.net.message.TruncateSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.server.operation.index_state.IndexStateMasterOperation;

import java.io.IOException;

public class TruncateMasterOperation {

	public static void execute(Request request) throws Exception {
		// Rejected before any lock is taken or any message is sent.
		if (request.getSql().getVTable() == null) {
			throw new IOException("Table to truncate not available");
		}
		RequestLockHelper.executeWriteProtected(request, () -> performTruncate(request), false);
	}

	private static void performTruncate(Request request) throws IOException {
		QueryInfo info = request.getInfos();
		VTable vTable = request.getSql().getVTable();
		IndexStateMasterOperation.checkIndexes(request, vTable);
		TruncateRequest truncateRequest = TruncateRequest.newBuilder()
			.setRequestUniqueId(info.getUniqueId())
			.setSchemaName(vTable.getSchema().getName())
			.setVTableName(vTable.getName())
			.build();
		// The number of messages sent is recorded as submitted tasks, and each node response later
		// finishes one node's part of them.
		int taskCount = NetworkService.instance().sendToAllNodes(truncateRequest, ChannelFutureUtils.doOnError(() -> onSendError(request)));
		info.addSubmittedTask(taskCount);
		// Blocks while still inside the write-protected section until every node has answered or a
		// send has failed.
		request.waitFinished();
	}

	@RequestNetMessageHandler
	public static void onTruncateSuccessfulResponse(int nodeId, Request request, TruncateSuccessfulResponse response) {
		RequestIdentifier.finish(request, nodeId);
	}

	@RequestNetMessageHandler
	public static void onTruncateErrorResponse(int nodeId, Request request, TruncateErrorResponse response) {
		// The error is recorded before finishing, so a failing node still counts toward
		// completion.
		RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
		RequestIdentifier.finish(request, nodeId);
	}

	private static void onSendError(Request request) {
		// Unlike the response handlers, this finishes the whole request rather than one node's
		// part of it.
		request.setError("Cannot send TRUNCATE request to node-server");
		request.finish();
	}
}
