/*
 * Handles a TRUNCATE request on a node: the message handler passes the work to the node pool,
 * which looks up the table, truncates it, invalidates its select cache, and replies with success
 * to the master that sent the request. A missing table or any exception along the way is answered
 * with an error response that carries a descriptive message, so every path ends in a reply to that
 * master.
 */
package io.lornelix.server.operation.truncate;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.SelectCacheHelper;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.TruncateErrorResponse;
import io.lornelix.server.net.message.TruncateRequest;
import io.lornelix.server.net.message.TruncateSuccessfulResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TruncateNodeOperation {

	private final static Logger LOGGER = LogManager.getLogger(TruncateNodeOperation.class);

	@NetMessageHandler
	public static void executeTruncate(int masterNodeId, TruncateRequest truncateRequest) {
		NodeServer.executeOnPool(() -> doExecuteTruncate(masterNodeId, truncateRequest));
	}

	private static void doExecuteTruncate(int masterNodeId, TruncateRequest truncateRequest) {
		try {
			VTable vTable = Schemas.getVTable(truncateRequest.getSchemaName(), truncateRequest.getVTableName());
			// A missing table is reported as an error reply, not thrown, and no truncation is
			// attempted.
			if (null == vTable) {
				final String errorMessage = String.format("Cannot process TRUNCATE operation, table `%s`.`%s` not found.",
					truncateRequest.getSchemaName(), truncateRequest.getVTableName());
				sendTruncateErrorResponse(masterNodeId, truncateRequest, errorMessage);
				return;
			}
			Cluster.getInstance().getStatus().handleCriticalError();
			vTable.truncate();
			// Reached only if truncate returned normally; if it throws, the cache is left as it is
			// and the error path runs.
			SelectCacheHelper.instance().invalidateCache(vTable);
			sendTruncateSuccessfulResponse(masterNodeId, truncateRequest);
		}
		catch (Exception e) {
			// For schema s, table t and an exception message "disk", the text is "An error
			// occurred for table `s`.`t` during TRUNCATE operation: disk".
			String message = String.format("An error occurred for table `%s`.`%s` during TRUNCATE operation: %s",
				truncateRequest.getSchemaName(), truncateRequest.getVTableName(), e.getMessage());
			LOGGER.error(message, e);
			sendTruncateErrorResponse(masterNodeId, truncateRequest, message);
		}
	}

	private static void sendTruncateSuccessfulResponse(int masterNodeId, TruncateRequest truncateRequest) {
		TruncateSuccessfulResponse response = TruncateSuccessfulResponse.newBuilder()
			.setRequestUniqueId(truncateRequest.getRequestUniqueId())
			.build();
		NetworkService.instance().sendToNode(masterNodeId, response);
	}

	private static void sendTruncateErrorResponse(int masterNodeId, TruncateRequest truncateRequest, String errorMessage) {
		TruncateErrorResponse response = TruncateErrorResponse.newBuilder()
			.setRequestUniqueId(truncateRequest.getRequestUniqueId())
			.setErrorMessage(errorMessage)
			.build();
		NetworkService.instance().sendToNode(masterNodeId, response);
	}
}
