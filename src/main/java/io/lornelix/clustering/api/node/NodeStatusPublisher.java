/*
 * Publishes this node's status each time publishStatus is called.
 */
package io.lornelix.clustering.api.node;

public interface NodeStatusPublisher {

    void publishStatus();
}
