/*
 * Applies a SET on a node, on a pooled thread. It trims the key and looks up the option, refusing
 * unknown options and options that are not dynamic. It then stores the trimmed value. Changing the
 * select timeout also refreshes the master's timeout checker. The master always gets one reply,
 * with an error message when any step threw.
 */
package io.lornelix.server.operation.set_config;

import io.lornelix.conf.ConfOption;
import io.lornelix.conf.ConfOptions;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.server.Master;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.SetConfigRequest;
import io.lornelix.server.net.message.SetConfigResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node side of SET: changes the value of a dynamic option on this node.
 */
public class SetConfigNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(SetConfigNodeOperation.class);

    @NetMessageHandler
    public static void executeSetConfig(int masterNodeId, SetConfigRequest setConfigRequest) {
        NodeServer.executeOnPool(() -> doExecuteSetConfig(masterNodeId, setConfigRequest));
    }

    private static void doExecuteSetConfig(int masterNodeId, SetConfigRequest setConfigRequest) {
        try {
            // Both key and value are trimmed, so " select_timeout " and "select_timeout" name the
            // same option.
            String key = setConfigRequest.getKey().trim();
            ConfOption option = ConfOptions.get(key);
            if (option == null) {
                throw new IllegalArgumentException("Unknown option '" + key + "'");
            }
            // Options that are not dynamic are rejected here, and the value is left unchanged.
            if (!ConfOptions.isDynamic(option)) {
                throw new IllegalArgumentException("Option '" + key + "' cannot be changed while the server runs");
            }
            option.updateValue(setConfigRequest.getValue().trim());
            // The timeout checker is refreshed only after updateValue succeeded, so it reads the
            // new value; no other option triggers a refresh.
            if (ConfOtherOptions.SELECT_TIMEOUT == option) {
                Master.updateTimeOutChecker();
            }
            sendResponse(masterNodeId, SetConfigResponse.newBuilder()
                    .setRequestUniqueId(setConfigRequest.getRequestUniqueId()));
        } catch (Exception e) {
            // Errors from the lookup, from the dynamic check or from updateValue are logged and
            // returned to the master as the error message.
            String message = String.format("An error occurred during SET operation: %s", e.getMessage());
            LOGGER.error(message, e);
            sendResponse(masterNodeId, SetConfigResponse.newBuilder()
                    .setRequestUniqueId(setConfigRequest.getRequestUniqueId())
                    .setErrorMessage(message));
        }
    }

    private static void sendResponse(int masterNodeId, SetConfigResponse.Builder response) {
        NetworkService.instance().sendToNode(masterNodeId, response.build());
    }
}
