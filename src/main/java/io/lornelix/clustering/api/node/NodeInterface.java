package io.lornelix.clustering.api.node;

import io.lornelix.clustering.api.common.RemoteNodeStatus;

import java.util.List;
import java.util.Map;

/**
 * The node program as the node manager drives it; each step runs on the manager's worker thread.
 */
public interface NodeInterface {

    Object bootstrap() throws Exception;

    Object initialize(String initializationId, int nodeId, List<String> nodeAddresses, boolean reloadWarehouse) throws Exception;

    Object connectToOtherNodes() throws Exception;

    Object load() throws Exception;

    Object migrate() throws Exception;

    Object open() throws Exception;

    int monitorPort();

    /**
     * Current and total progression of the warehouse loading.
     */
    long[] progression();

    String criticalErrorMessage();

    Map<String, RemoteNodeStatus> remoteNodeStatus();
}
