/*
 * Sends start-election and arbiter-alive requests to other nodes through NetworkService and
 * handles the three matching messages when they arrive. Sends are asynchronous, and a failed send
 * is only logged, except that a failed alive request also runs the caller's onError callback. An
 * alive request carries the sender's address and an election id; the receiver sends that id back
 * with its own address to the sender, whose arbiter manager then gets both and can match the reply
 * to its election.
 */
package io.lornelix.server.clustering.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterNetworkInterface;
import io.lornelix.server.clustering.ClusteringService;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.ArbiterAliveRequest;
import io.lornelix.server.net.message.ArbiterAliveResponse;
import io.lornelix.server.net.message.StartElection;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The election messages between the arbiters of the nodes. A node answers an arbiter-alive request
 * whatever its state: answering is what being alive means.
 */
public class DefaultArbiterNetworkInterface implements ArbiterNetworkInterface {
  private static final Logger LOGGER = LogManager.getLogger(DefaultArbiterNetworkInterface.class);

  @Override
  public void sendStartElection(Set<String> nodeAddresses, String fromNodeAddress) {
    // The message is built once, and the same instance goes to every address.
    StartElection startElection = StartElection.newBuilder().setFromNodeAddress(fromNodeAddress).build();
    for (String nodeAddress : nodeAddresses) {
      // Each send is independent: a failed one does not stop the others, and nothing is reported
      // back to the caller.
      NetworkService.instance().sendToAddress(nodeAddress, startElection).addListener(future -> {
        if (!future.isSuccess()) {
          LOGGER.info("Cannot send start-election to node {}", nodeAddress);
        }
      });
    }
  }

  @Override
  public void sendArbiterAliveRequest(String nodeAddress, String fromNodeAddress, String electionId, Runnable onError) {
    ArbiterAliveRequest request = ArbiterAliveRequest.newBuilder()
        .setFromNodeAddress(fromNodeAddress)
        .setElectionId(electionId)
        .build();
    NetworkService.instance().sendToAddress(nodeAddress, request).addListener(future -> {
      if (!future.isSuccess()) {
        LOGGER.info("Cannot send arbiter-alive request to node {}", nodeAddress);
        // This runs from the future's listener when the send completes, which can be after this
        // method has returned.
        onError.run();
      }
    });
  }

  @NetMessageHandler
  public static void onStartElection(int nodeId, StartElection startElection) {
    ClusteringService.instance().arbiterManager().handleStartElection(startElection.getFromNodeAddress());
  }

  @NetMessageHandler
  public static void onArbiterAliveRequest(int nodeId, ArbiterAliveRequest request) {
    ArbiterAliveResponse response = ArbiterAliveResponse.newBuilder()
        .setFromNodeAddress(ClusteringService.instance().nodeConfiguration().nodeAddress())
        .setElectionId(request.getElectionId())
        .build();
    // The reply goes to the fromNodeAddress named inside the request, not to the nodeId parameter,
    // and the election id is copied back unchanged so the requester can match it.
    NetworkService.instance().sendToAddress(request.getFromNodeAddress(), response);
  }

  @NetMessageHandler
  public static void onArbiterAliveResponse(int nodeId, ArbiterAliveResponse response) {
    ClusteringService.instance().arbiterManager().handleArbiterAliveResponse(response.getFromNodeAddress(), response.getElectionId());
  }
}
