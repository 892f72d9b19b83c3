package io.lornelix.clustering.api.arbiter;

import java.util.Set;

public interface ArbiterNetworkInterface {

    void sendStartElection(Set<String> nodeAddresses, String fromNodeAddress);

    /**
     * onError runs when the request cannot reach the node.
     */
    void sendArbiterAliveRequest(String nodeAddress, String fromNodeAddress, String electionId, Runnable onError);
}
