/*
 * Builds a node manager that walks a node from waiting for its configuration through bootstrap,
 * initialize, connect, load, migrate and open to serving, and moves it to error when a step fails.
 * State changes and incoming orders run on the single-thread executor. Each blocking node step
 * runs on a separate worker thread and passes its continuation back to the executor. A generation
 * counter, raised on every state change, lets a finished step or a pending configuration poll see
 * that the node has moved on and drop its continuation. Orders carrying an initialization id are
 * obeyed only when it matches the configured one and the node is in an accepting state.
 */
package io.lornelix.clustering.impl.node;

import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.api.node.NodeInterface;
import io.lornelix.clustering.api.node.NodeManager;
import io.lornelix.clustering.api.node.NodeState;
import io.lornelix.clustering.api.node.NodeStateName;
import io.lornelix.clustering.api.node.NodeStatus;
import io.lornelix.util.NamedThreadFactory;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeManagers {

    private NodeManagers() {
    }

    /**
     * A node manager whose state changes run on the executor, which must have one thread, and whose
     * node steps (bootstrap, initialize, ...) run on a worker thread of its own.
     */
    public static NodeManager createNodeManager(ScheduledExecutorService executor,
                                                NodeConfiguration nodeConfiguration,
                                                NodeInterface nodeInterface) {
        return new SimpleNodeManager(executor, nodeConfiguration, nodeInterface);
    }

    private static final class SimpleNodeManager implements NodeManager {

        private static final Logger LOGGER = LogManager.getLogger(SimpleNodeManager.class);

        private final ScheduledExecutorService executor;
        /**
         * A single worker runs node steps one at a time in submission order. A long step does not
         * block the executor, so orders are still handled while it runs.
         */
        private final ExecutorService worker = Executors.newSingleThreadExecutor(new NamedThreadFactory("NodeManager"));
        private final NodeConfiguration nodeConfiguration;
        private final NodeInterface nodeInterface;

        /**
         * Null until run. It is volatile because nodeStatus and currentState() may read it from
         * other threads.
         */
        private volatile NodeState currentState;
        /**
         * Set when a step fails and cleared by the next accepted init order. While set, it takes
         * the place of the node interface's own critical error message in nodeStatus.
         */
        private volatile String errorMessage;
        /**
         * Set after the first successful bootstrap and never reset. handleInitNode uses it to
         * decide whether a bootstrap must come before initialize.
         */
        private boolean bootstrapped;
        /**
         * Changes with every state, so that a step that ends after the node left its state is ignored.
         */
        private int generation;
        /**
         * The generation in which the open step was started, so that it is started once per state.
         */
        private int openingGeneration = -1;

        private SimpleNodeManager(ScheduledExecutorService executor, NodeConfiguration nodeConfiguration,
                                  NodeInterface nodeInterface) {
            this.executor = executor;
            this.nodeConfiguration = nodeConfiguration;
            this.nodeInterface = nodeInterface;
        }

        /**
         * The node bootstraps once it knows its address and its primary's.
         */
        @Override
        public void run() {
            moveTo(NodeStateName.WAIT_FOR_CONFIGURATION);
            // moveTo has just raised the generation, and the poll captures that value so that a
            // later state change stops it.
            waitForConfiguration(generation);
        }

        private void waitForConfiguration(int stateGeneration) {
            // A poll scheduled before a later state change stops here, so at most one poll chain
            // stays alive.
            if (stateGeneration != generation) {
                return;
            }
            // Both addresses are required. For example, with a node address set but an empty
            // primary address, the check runs again after iterationStepMs.
            if (null != nodeConfiguration.nodeAddress() && nodeConfiguration.primaryNodeAddress().isPresent()) {
                moveTo(NodeStateName.BOOTSTRAP);
                // A failed bootstrap moves the node to ERROR with bootstrapped still false, which
                // makes a later init order bootstrap again.
                runStep(nodeInterface::bootstrap, () -> {
                    bootstrapped = true;
                    moveTo(NodeStateName.WAIT_FOR_INIT);
                });
            } else {
                executor.schedule(() -> waitForConfiguration(stateGeneration), nodeConfiguration.iterationStepMs(),
                        TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public NodeState currentState() {
            return currentState;
        }

        @Override
        public NodeStatus nodeStatus() {
            // These zero defaults are kept when progression() throws.
            long[] progression = {0L, 0L};
            // Read once, because the volatile field may change during the call. The interface's
            // message is asked for only when no step failure is recorded.
            String criticalError = errorMessage;
            try {
                progression = nodeInterface.progression();
                if (null == criticalError) {
                    criticalError = nodeInterface.criticalErrorMessage();
                }
            } catch (RuntimeException e) {
                LOGGER.debug("Node progression not available", e);
            }
            // currentState must be non-null here, which SimpleNodeStatusPublisher checks before
            // calling.
            return new SimpleNodeStatus(System.currentTimeMillis(), nodeConfiguration.nodeAddress(),
                    nodeInterface.monitorPort(), nodeConfiguration.initializationId(), currentState.nodeState(),
                    nodeInterface.remoteNodeStatus(), nodeConfiguration.nodeId(), progression[0], progression[1],
                    criticalError);
        }

        @Override
        public void handleInitNode(String initializationId, int nodeId, List<String> nodeAddresses, boolean reloadWarehouse) {
            executor.execute(() -> {
                // The order is accepted in states where no step is running, including ERROR and
                // SERVE, so a running node can be re-initialized. Every other state, such as one
                // in the middle of a step, ignores it.
                switch (currentState.nodeState()) {
                case WAIT_FOR_INIT:
                case READY_TO_MIGRATE:
                case READY_TO_SERVE:
                case SERVE:
                case ERROR:
                    break;
                default:
                    LOGGER.info("Initialization {} ignored in state {}", initializationId, currentState.nodeState());
                    return;
                }
                LOGGER.info("Initialize node {} of {} (initialization {})", nodeId, nodeAddresses, initializationId);
                // Stored before any step runs, so isCurrent checks later migrate, open and suspend
                // orders against this new initialization id.
                nodeConfiguration.setClusterConfiguration(initializationId, nodeId, nodeAddresses, reloadWarehouse);
                errorMessage = null;
                // For example, in ERROR after a failed bootstrap, bootstrapped is false, so the
                // node bootstraps and only then initializes.
                if (bootstrapped) {
                    initialize(initializationId, nodeId, nodeAddresses, reloadWarehouse);
                } else {
                    // a node whose bootstrap failed bootstraps again first
                    moveTo(NodeStateName.BOOTSTRAP);
                    runStep(nodeInterface::bootstrap, () -> {
                        bootstrapped = true;
                        initialize(initializationId, nodeId, nodeAddresses, reloadWarehouse);
                    });
                }
            });
        }

        private void initialize(String initializationId, int nodeId, List<String> nodeAddresses, boolean reloadWarehouse) {
            // Each step's continuation starts the next step. A failure anywhere moves the node to
            // ERROR and ends the chain. A suspend or new init raises the generation, so the
            // pending continuation is dropped, though the worker still finishes the step it
            // started.
            moveTo(NodeStateName.INITIALIZE);
            runStep(() -> nodeInterface.initialize(initializationId, nodeId, nodeAddresses, reloadWarehouse), () -> {
                moveTo(NodeStateName.CONNECT_TO_NODES);
                runStep(nodeInterface::connectToOtherNodes, () -> {
                    moveTo(NodeStateName.LOAD);
                    runStep(nodeInterface::load, () -> moveTo(NodeStateName.READY_TO_MIGRATE));
                });
            });
        }

        @Override
        public void handleMigrateCluster(String initializationId) {
            executor.execute(() -> {
                if (isCurrent(initializationId, NodeStateName.READY_TO_MIGRATE)) {
                    moveTo(NodeStateName.MIGRATE);
                    runStep(nodeInterface::migrate, () -> moveTo(NodeStateName.READY_TO_SERVE));
                }
            });
        }

        @Override
        public void handleOpenCluster(String initializationId) {
            executor.execute(() -> {
                // Open runs without a state change, so the generation stays the same while it
                // runs. openingGeneration keeps a repeated open order from starting a second open
                // in the same READY_TO_SERVE. After SERVE or a failure, the generation moves on.
                if (isCurrent(initializationId, NodeStateName.READY_TO_SERVE) && openingGeneration != generation) {
                    openingGeneration = generation;
                    runStep(nodeInterface::open, () -> moveTo(NodeStateName.SERVE));
                }
            });
        }

        @Override
        public void handleSuspendCluster(String initializationId) {
            executor.execute(() -> {
                if (isCurrent(initializationId, NodeStateName.READY_TO_MIGRATE, NodeStateName.READY_TO_SERVE, NodeStateName.SERVE)) {
                    // Raising the generation here also drops any step continuation still pending,
                    // for example that of an open in progress.
                    moveTo(NodeStateName.WAIT_FOR_INIT);
                }
            });
        }

        private boolean isCurrent(String initializationId, NodeStateName... states) {
            NodeStateName state = currentState.nodeState();
            // Objects.equals makes a null id match only when no initialization id is configured.
            boolean current = Objects.equals(initializationId, nodeConfiguration.initializationId())
                    && List.of(states).contains(state);
            if (!current) {
                LOGGER.info("Order of initialization {} ignored in state {} (initialization {})", initializationId, state,
                        nodeConfiguration.initializationId());
            }
            return current;
        }

        private void moveTo(NodeStateName state) {
            generation++;
            LOGGER.info("Node state: {} -> {}", null == currentState ? null : currentState.nodeState(), state);
            // Each move creates a new state object that returns the given name.
            currentState = () -> state;
        }

        /**
         * Runs a node step on the worker; its end, or its failure (the node goes in error), is
         * handled on the executor, unless the node left the state meanwhile.
         */
        private void runStep(Callable<Object> step, Runnable next) {
            // Captured on the executor before the hand-off, so it identifies the state that
            // started the step.
            int stepGeneration = generation;
            worker.execute(() -> {
                Throwable failure = null;
                try {
                    step.call();
                } catch (Throwable e) {
                    failure = e;
                }
                // A copy the lambda can capture, because failure is reassigned and so is not
                // effectively final.
                Throwable stepFailure = failure;
                executor.execute(() -> {
                    // For example, if a step started in generation 5 and a suspend moved the node
                    // to generation 6, both its result and its failure are ignored, so no error is
                    // recorded.
                    if (stepGeneration != generation) {
                        return;
                    }
                    if (null == stepFailure) {
                        next.run();
                    } else {
                        LOGGER.error("Node step failed in state {}", currentState.nodeState(), stepFailure);
                        // A failure without a message falls back to its toString, so errorMessage
                        // is never null after a failure.
                        errorMessage = stepFailure.getMessage() == null ? stepFailure.toString() : stepFailure.getMessage();
                        moveTo(NodeStateName.ERROR);
                    }
                });
            });
        }
    }
}
