/*
 * A node state that reports its own NodeStateName.
 */
package io.lornelix.clustering.api.node;

public interface NodeState {

    NodeStateName nodeState();
}
