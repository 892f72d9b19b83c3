/*
 * Publishes the node manager's status snapshot through the client cluster status, skipping it
 * until the manager has entered its first state.
 */
package io.lornelix.clustering.impl.node;

import io.lornelix.clustering.api.node.ClientClusterStatus;
import io.lornelix.clustering.api.node.NodeManager;
import io.lornelix.clustering.api.node.NodeStatusPublisher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Publishes the current status of the node to the primary.
 */
public class SimpleNodeStatusPublisher implements NodeStatusPublisher {

    private static final Logger LOGGER = LogManager.getLogger(SimpleNodeStatusPublisher.class);

    private final NodeManager nodeManager;
    private final ClientClusterStatus clientClusterStatus;

    public SimpleNodeStatusPublisher(NodeManager nodeManager, ClientClusterStatus clientClusterStatus) {
        this.nodeManager = nodeManager;
        this.clientClusterStatus = clientClusterStatus;
    }

    /**
     * Never throws, so that the next publish stays scheduled.
     */
    @Override
    public void publishStatus() {
        try {
            // nodeStatus reads the current state, so calling it before the manager's first state
            // would throw. The check skips publishing until then.
            if (null != nodeManager.currentState()) {
                clientClusterStatus.publishNodeStatus(nodeManager.nodeStatus());
            }
        } catch (RuntimeException e) {
            LOGGER.error("Failed to publish the node status", e);
        }
    }
}
