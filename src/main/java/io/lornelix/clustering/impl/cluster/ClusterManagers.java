/*
 * Builds a cluster manager that moves between ClusterState objects and hands each one the same
 * per-manager context. moveToState cancels the timed tasks the old state scheduled, runs the old
 * state's onExit, and then enters the new state. States schedule their follow-up work through
 * schedule, and re-initialization orders are passed to the current state on the executor. run
 * starts the manager in the idle state. RuntimeExceptions from state hooks and tasks are logged
 * and not propagated.
 */
package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ClusterConfiguration;
import io.lornelix.clustering.api.cluster.ClusterContext;
import io.lornelix.clustering.api.cluster.ClusterManager;
import io.lornelix.clustering.api.cluster.ClusterNetworkInterface;
import io.lornelix.clustering.api.cluster.ClusterState;
import io.lornelix.clustering.api.cluster.ServerClusterStatus;
import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.impl.common.ScheduledTasks;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClusterManagers {

    private ClusterManagers() {
    }

    /**
     * A cluster manager that starts idle; all its work runs on the executor, which must have one
     * thread.
     */
    public static ClusterManager createClusterManager(ScheduledExecutorService executor,
                                                      ClusterConfiguration configuration,
                                                      ClusterNetworkInterface networkInterface,
                                                      ServerClusterStatus serverClusterStatus,
                                                      NodeConfiguration nodeConfiguration) {
        // A new context per manager; every state hook of this manager receives this one instance.
        return new SimpleClusterManager(executor,
                new SimpleClusterContext(configuration, networkInterface, serverClusterStatus, nodeConfiguration));
    }

    private static final class SimpleClusterManager implements ClusterManager {

        private static final Logger LOGGER = LogManager.getLogger(SimpleClusterManager.class);

        private final ScheduledTasks tasks;
        private final ClusterContext context;
        /**
         * Null until run. It is volatile so that currentState() called from another thread sees
         * the latest state set by moveToState.
         */
        private volatile ClusterState currentState;

        private SimpleClusterManager(ScheduledExecutorService executor, ClusterContext context) {
            this.tasks = new ScheduledTasks(executor);
            this.context = context;
        }

        @Override
        public void run() {
            moveToState(ClusterStates.idle());
        }

        @Override
        public ClusterState currentState() {
            return currentState;
        }

        @Override
        public void moveToState(ClusterState state) {
            // Cancelling before the switch keeps the old state's pending tasks from firing in the
            // new state. cancel(false) lets a task that is already running finish.
            tasks.cancelAll();
            ClusterState previous = currentState;
            try {
                if (null != previous) {
                    previous.onExit(this, context);
                }
                // On the first move there is no previous state, so the log shows null as the
                // source.
                LOGGER.info("Cluster state: {} -> {}", null == previous ? null : previous.clusterState(), state.clusterState());
                // Assigned before onEnter so that tasks and moves started from onEnter see the new
                // state. If onExit throws, control jumps to the catch, the old state stays current
                // and the new one is never entered.
                currentState = state;
                state.onEnter(this, context);
            } catch (RuntimeException e) {
                LOGGER.error("Cluster state {} failed", state.clusterState(), e);
            }
        }

        @Override
        public void schedule(Runnable task, long delay, TimeUnit unit) {
            // The wrapper logs a failing task. Without it, the executor would keep the exception
            // only inside the task's future, where nothing reads it.
            tasks.schedule(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    LOGGER.error("Cluster task failed in state {}", currentState.clusterState(), e);
                }
            }, delay, unit);
        }

        @Override
        public void handleReInitCluster(boolean reloadWarehouse) {
            // This runs through execute and is not tracked, so cancelAll does not reach it. The
            // state that handles the order is the one current when the task runs, not the one
            // current when the order arrived.
            tasks.execute(() -> currentState.handleReInitCluster(this, context, reloadWarehouse));
        }
    }
}
