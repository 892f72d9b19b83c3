/*
 * Decides whether the local node is the cluster primary. It is a holder with no constants, so it
 * can never be instantiated, and every cluster state runs this check before acting. The local node
 * counts as primary when its own address equals the configured primary address.
 */
package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ClusterContext;
import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.api.common.PrimaryNodeAddress;

import java.util.Objects;

enum ClusterStateHelper {

    ;

    static boolean isLocalNodePrimary(final ClusterContext context) {
        final NodeConfiguration nodeConfiguration = context.nodeConfiguration();
        final String nodeAddress = nodeConfiguration.nodeAddress();
        // An absent primary address becomes null, so the check is then true only if the local
        // address is also null.
        final String primaryNodeAddress = nodeConfiguration.primaryNodeAddress()
                                                           .map(PrimaryNodeAddress::address)
                                                           .orElse(null);
        return Objects.equals(nodeAddress, primaryNodeAddress);
    }
}
