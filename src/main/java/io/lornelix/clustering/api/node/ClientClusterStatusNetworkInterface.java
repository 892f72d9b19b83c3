package io.lornelix.clustering.api.node;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

public interface ClientClusterStatusNetworkInterface {

    /**
     * The listener learns whether the status reached the primary's connection.
     */
    void sendUpdateNodeStatus(String primaryNodeAddress, NodeStatus nodeStatus,
                              GenericFutureListener<? extends Future<? super Void>> listener);
}
