/*
 * Runs several cluster nodes inside one JVM, each wiring a cluster, an arbiter and a node manager
 * on its own single-thread scheduler around a shared NodeConfiguration. Orders, Votes and
 * StatusSender deliver calls straight into the target node's managers through the shared nodes
 * map. They drop or fail calls to any address that is unknown or in down. FakeNode records each
 * lifecycle step and reports the other nodes as connected exactly when they are up. Tests start
 * nodes, optionally mark one down or start an election, and await states, cluster states,
 * primaries and address lists within 20 seconds.
 */
package io.lornelix.clustering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.clustering.api.arbiter.ArbiterConfiguration;
import io.lornelix.clustering.api.arbiter.ArbiterManager;
import io.lornelix.clustering.api.arbiter.ArbiterNetworkInterface;
import io.lornelix.clustering.api.cluster.ClusterConfiguration;
import io.lornelix.clustering.api.cluster.ClusterManager;
import io.lornelix.clustering.api.cluster.ClusterNetworkInterface;
import io.lornelix.clustering.api.cluster.ClusterStateName;
import io.lornelix.clustering.api.cluster.ServerClusterStatus;
import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.api.common.NodeStatusUpdate;
import io.lornelix.clustering.api.common.PrimaryNodeAddress;
import io.lornelix.clustering.api.common.RemoteNodeStatus;
import io.lornelix.clustering.api.node.ClientClusterStatusNetworkInterface;
import io.lornelix.clustering.api.node.NodeInterface;
import io.lornelix.clustering.api.node.NodeManager;
import io.lornelix.clustering.api.node.NodeStateName;
import io.lornelix.clustering.api.node.NodeStatus;
import io.lornelix.clustering.impl.arbiter.ArbiterManagers;
import io.lornelix.clustering.impl.cluster.ClusterManagers;
import io.lornelix.clustering.impl.cluster.SimpleServerClusterStatus;
import io.lornelix.clustering.impl.common.SimpleNodeConfiguration;
import io.lornelix.clustering.impl.common.SimplePrimaryStatusStorage;
import io.lornelix.clustering.impl.node.NodeManagers;
import io.lornelix.clustering.impl.node.SimpleClientClusterStatus;
import io.lornelix.clustering.impl.node.SimpleNodeStatusPublisher;
import io.netty.channel.ChannelFuture;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Nodes whose cluster, arbiter and node managers talk through an in-memory network; a node marked
 * down receives nothing and its sends fail.
 */
class ClusteringTest {

    /**
     * Read and written from every node's executor thread as well as the test thread, hence
     * concurrent collections.
     */
    private final Map<String, Node> nodes = new ConcurrentHashMap<>();
    private final Set<String> down = ConcurrentHashMap.newKeySet();

    @AfterEach
    void stop() {
        // shutdownNow stops each node's run loops and its scheduled status publishing so they do
        // not run on into the next test.
        nodes.values().forEach(node -> node.executor.shutdownNow());
    }

    @Test
    void oneNodeElectsItselfAndServes() {
        Node a = start("a:1", "a:1");
        await(() -> a.state() == NodeStateName.SERVE && a.clusterState() == ClusterStateName.RUNNING);
        // The full path from start to serving. initialize 0 [a:1] means node id 0 in a cluster
        // whose only address is a:1.
        assertEquals(List.of("bootstrap", "initialize 0 [a:1]", "connect", "load", "migrate", "open"), a.node.steps);
        assertEquals(List.of("a:1"), a.configuration.nodeAddresses());
    }

    @Test
    void nodeWhoseBootstrapFailedBootstrapsAgainWhenInitialized() {
        Node a = new Node("a:1");
        // Set before start so the first bootstrap throws and the second succeeds, giving the
        // doubled bootstrap step below.
        a.node.failBootstrap = true;
        // Added to nodes before start so messages sent to a:1 reach it from the first run.
        nodes.put("a:1", a);
        a.start("a:1");
        await(() -> a.state() == NodeStateName.SERVE);
        assertEquals(List.of("bootstrap", "bootstrap", "initialize 0 [a:1]", "connect", "load", "migrate", "open"), a.node.steps);
    }

    @Test
    void twoNodesAgreeOnOnePrimary() {
        Node a = start("a:1", "a:1");
        Node b = start("b:1", "a:1");
        await(() -> a.state() == NodeStateName.SERVE && b.state() == NodeStateName.SERVE
                && a.configuration.nodeAddresses().size() == 2 && a.clusterState() == ClusterStateName.RUNNING);
        // Only the primary's cluster manager runs the cluster; b's stays IDLE.
        assertEquals(ClusterStateName.IDLE, b.clusterState());
        assertEquals(List.of("a:1", "b:1"), b.configuration.nodeAddresses());
        assertEquals(0, a.configuration.nodeId());
        // Node ids follow the address list, so a:1 gets 0 and b:1 gets 1.
        assertEquals(1, b.configuration.nodeId());
        assertEquals(a.configuration.initializationId(), b.configuration.initializationId());

        // an election among live nodes keeps the smallest address on both nodes
        b.arbiter.handleStartElection("b:1");
        // Waits for the election to show: b goes past the 6 steps of its first start, or a node
        // clears its primary.
        await(() -> b.node.steps.size() > 6 || a.primary() == null || b.primary() == null);
        // a:1 is the smallest live address, so both nodes settle on it again and serve.
        await(() -> "a:1".equals(a.primary()) && "a:1".equals(b.primary())
                && a.state() == NodeStateName.SERVE && b.state() == NodeStateName.SERVE);
    }

    @Test
    void lostPrimaryIsReplacedByTheNodeLeft() {
        Node a = start("a:1", "a:1");
        Node b = start("b:1", "a:1");
        await(() -> a.state() == NodeStateName.SERVE && b.state() == NodeStateName.SERVE
                && b.configuration.nodeAddresses().size() == 2);
        // From now on a receives nothing, its status publishing stops, and sends from b to it
        // fail.
        down.add("a:1");
        await(() -> "b:1".equals(b.primary()) && b.clusterState() == ClusterStateName.RUNNING
                && b.state() == NodeStateName.SERVE && List.of("b:1").equals(b.configuration.nodeAddresses()));
        // With a:1 gone, b:1 is the first and only address, so its node id becomes 0.
        assertEquals(0, b.configuration.nodeId());
    }

    private Node start(String address, String primary) {
        Node node = new Node(address);
        nodes.put(address, node);
        // Adding to nodes before start lets the network classes find the node as soon as it sends
        // or receives.
        node.start(primary);
        return node;
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            // Fails the test once 20 seconds pass without the condition; it is polled every 10 ms.
            assertTrue(System.currentTimeMillis() < end, "condition not reached in time");
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private boolean up(String address) {
        return nodes.containsKey(address) && !down.contains(address);
    }

    private final class Node {
        final String address;
        /**
         * This one thread queues the three managers' run loops, the configuration set and the
         * status publishing.
         */
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        final NodeConfiguration configuration = new SimpleNodeConfiguration(new SimplePrimaryStatusStorage(), 10L);
        final ServerClusterStatus serverStatus = new SimpleServerClusterStatus(() -> 60_000L);
        final FakeNode node = new FakeNode();
        ClusterManager cluster;
        ArbiterManager arbiter;
        NodeManager nodeManager;

        Node(String address) {
            this.address = address;
        }

        void start(String primary) {
            ClusterConfiguration clusterConfiguration = new ClusterConfiguration() {
                @Override
                public long iterationStepMs() {
                    return 10L;
                }

                @Override
                public long reInitializeDelaySec() {
                    // A delay of 0 seconds means a re-initialization does not wait.
                    return 0L;
                }
            };
            ArbiterConfiguration arbiterConfiguration = new ArbiterConfiguration() {
                @Override
                public long iterationStepMs() {
                    return 10L;
                }

                @Override
                public long computeLocalElectionResultTimeoutSec() {
                    return 5L;
                }

                @Override
                public String primaryCheckStrategy() {
                    return "LAST_SUCCESSFUL_STATUS";
                }

                @Override
                public long maxPrimaryStatusAgeBeforeElectionMs() {
                    return 300L;
                }
            };
            cluster = ClusterManagers.createClusterManager(executor, clusterConfiguration, new Orders(), serverStatus, configuration);
            arbiter = ArbiterManagers.createArbiterManager(executor, arbiterConfiguration, new Votes(), configuration);
            nodeManager = NodeManagers.createNodeManager(executor, configuration, node);
            SimpleNodeStatusPublisher publisher = new SimpleNodeStatusPublisher(nodeManager,
                    new SimpleClientClusterStatus(new StatusSender(), configuration));
            // The run loops are queued before the configuration is set, so they start before the
            // node knows its address and primary.
            executor.execute(cluster::run);
            executor.execute(arbiter::run);
            executor.execute(nodeManager::run);
            // For the first node, address and primary are equal, so it names itself primary.
            executor.submit(() -> configuration.setConfiguration(address, primary));
            // Every 10 ms, after a 10 ms start, the node sends its status to its primary unless it
            // is marked down.
            executor.scheduleWithFixedDelay(() -> {
                if (!down.contains(address)) {
                    publisher.publishStatus();
                }
            }, 10L, 10L, TimeUnit.MILLISECONDS);
        }

        NodeStateName state() {
            // null until the manager has entered a state.
            return null == nodeManager.currentState() ? null : nodeManager.currentState().nodeState();
        }

        ClusterStateName clusterState() {
            return null == cluster.currentState() ? null : cluster.currentState().clusterState();
        }

        String primary() {
            // An empty primary address becomes null so the tests can compare with equals.
            return configuration.primaryNodeAddress().map(PrimaryNodeAddress::address).orElse(null);
        }

        private final class FakeNode implements NodeInterface {
            final List<String> steps = new CopyOnWriteArrayList<>();
            /**
             * volatile as the test thread sets it and the executor thread reads it.
             */
            volatile boolean failBootstrap;
            volatile List<String> nodeAddresses = Collections.emptyList();

            @Override
            public Object bootstrap() {
                steps.add("bootstrap");
                if (failBootstrap) {
                    // Cleared before throwing so only one bootstrap fails.
                    failBootstrap = false;
                    throw new IllegalStateException("port in use");
                }
                return null;
            }

            @Override
            public Object initialize(String initializationId, int nodeId, List<String> nodeAddresses, boolean reloadWarehouse) {
                // Copied to a new list and replaced as a whole on each initialize, so
                // remoteNodeStatus always streams one whole list.
                this.nodeAddresses = new ArrayList<>(nodeAddresses);
                // Returns the result of adding to the list as the step's value.
                return steps.add("initialize " + nodeId + " " + nodeAddresses);
            }

            @Override
            public Object connectToOtherNodes() {
                return steps.add("connect");
            }

            @Override
            public Object load() {
                return steps.add("load");
            }

            @Override
            public Object migrate() {
                return steps.add("migrate");
            }

            @Override
            public Object open() {
                return steps.add("open");
            }

            @Override
            public int monitorPort() {
                return 0;
            }

            @Override
            public long[] progression() {
                return new long[] {0L, 0L};
            }

            @Override
            public String criticalErrorMessage() {
                return null;
            }

            @Override
            public Map<String, RemoteNodeStatus> remoteNodeStatus() {
                // Each known address, this node's own included, maps to CONNECTED when up. Once
                // a:1 is down, b reports it as NOT_CONNECTED.
                return nodeAddresses.stream().collect(Collectors.toMap(n -> n,
                        n -> up(n) ? RemoteNodeStatus.CONNECTED : RemoteNodeStatus.NOT_CONNECTED));
            }
        }
    }

    private final class Orders implements ClusterNetworkInterface {
        @Override
        public void sendInitNode(String nodeAddress, String initializationId, int nodeId, List<String> nodeAddresses, boolean reloadWarehouse) {
            // An init sent to a down or unknown node is dropped with no error reported.
            if (up(nodeAddress)) {
                nodes.get(nodeAddress).nodeManager.handleInitNode(initializationId, nodeId, nodeAddresses, reloadWarehouse);
            }
        }

        @Override
        public void sendMigrateCluster(List<String> nodeAddresses, String initializationId) {
            // Broadcasts reach only the live nodes of the list; the rest are skipped.
            nodeAddresses.stream().filter(ClusteringTest.this::up)
                    .forEach(n -> nodes.get(n).nodeManager.handleMigrateCluster(initializationId));
        }

        @Override
        public void sendOpenCluster(List<String> nodeAddresses, String initializationId) {
            nodeAddresses.stream().filter(ClusteringTest.this::up)
                    .forEach(n -> nodes.get(n).nodeManager.handleOpenCluster(initializationId));
        }

        @Override
        public void sendSuspendCluster(List<String> nodeAddresses, String initializationId) {
            nodeAddresses.stream().filter(ClusteringTest.this::up)
                    .forEach(n -> nodes.get(n).nodeManager.handleSuspendCluster(initializationId));
        }
    }

    private final class Votes implements ArbiterNetworkInterface {
        @Override
        public void sendStartElection(Set<String> nodeAddresses, String fromNodeAddress) {
            nodeAddresses.stream().filter(ClusteringTest.this::up)
                    .forEach(n -> nodes.get(n).arbiter.handleStartElection(fromNodeAddress));
        }

        @Override
        public void sendArbiterAliveRequest(String nodeAddress, String fromNodeAddress, String electionId, Runnable onError) {
            if (up(nodeAddress)) {
                // A live target answers at once by calling back the sender's arbiter; a down
                // target makes the send report its error instead.
                nodes.get(fromNodeAddress).arbiter.handleArbiterAliveResponse(nodeAddress, electionId);
            } else {
                onError.run();
            }
        }
    }

    private final class StatusSender implements ClientClusterStatusNetworkInterface {
        /**
         * Used only to make succeeded and failed futures for the listener.
         */
        private final EmbeddedChannel channel = new EmbeddedChannel();

        @Override
        @SuppressWarnings("unchecked")
        public void sendUpdateNodeStatus(String primaryNodeAddress, NodeStatus status,
                                         GenericFutureListener<? extends Future<? super Void>> listener) {
            ChannelFuture future;
            if (up(primaryNodeAddress)) {
                // The status is rebuilt as an update, with enum states turned into their names,
                // and handed to the primary's server status.
                nodes.get(primaryNodeAddress).serverStatus.handleUpdateNodeStatus(new NodeStatusUpdate(status.updateTime(),
                        status.nodeAddress(), status.monitorPort(), status.initializationId(), status.nodeState().name(),
                        status.remoteNodeStatus().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().name())),
                        status.nodeIdentifier(), status.currentProgression(), status.totalProgression(), status.criticalErrorMessage()));
                future = channel.newSucceededFuture();
            } else {
                // A down primary gives a failed future, so the publisher sees its send fail.
                future = channel.newFailedFuture(new IllegalStateException(primaryNodeAddress + " is down"));
            }
            try {
                ((GenericFutureListener<ChannelFuture>) listener).operationComplete(future);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
