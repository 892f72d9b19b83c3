/*
 * Builds the single ArbiterManager implementation, which keeps the current ArbiterState and a
 * shared ArbiterContext and forwards every event to that state. Scheduled work goes through a
 * ScheduledTasks wrapper over the executor, and each state change cancels what is pending, so no
 * task of the old state fires in the new one. Runtime exceptions from state hooks and scheduled
 * tasks are logged instead of propagated.
 */
package io.lornelix.clustering.impl.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterConfiguration;
import io.lornelix.clustering.api.arbiter.ArbiterContext;
import io.lornelix.clustering.api.arbiter.ArbiterManager;
import io.lornelix.clustering.api.arbiter.ArbiterNetworkInterface;
import io.lornelix.clustering.api.arbiter.ArbiterState;
import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.impl.common.ScheduledTasks;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ArbiterManagers {

    private ArbiterManagers() {
    }

    /**
     * An arbiter manager that starts waiting for the first initialization; all its work runs on the
     * executor, which must have one thread.
     */
    public static ArbiterManager createArbiterManager(ScheduledExecutorService executor,
                                                      ArbiterConfiguration configuration,
                                                      ArbiterNetworkInterface networkInterface,
                                                      NodeConfiguration nodeConfiguration) {
        // Context and manager are created together; the context lasts as long as the manager and
        // carries data from one state to the next.
        return new SimpleArbiterManager(executor, new SimpleArbiterContext(configuration, networkInterface, nodeConfiguration));
    }

    private static final class SimpleArbiterManager implements ArbiterManager {

        private static final Logger LOGGER = LogManager.getLogger(SimpleArbiterManager.class);

        private final ScheduledTasks tasks;
        private final ArbiterContext context;
        /**
         * Null until run; volatile because tasks on the executor thread read it, while run may
         * have written it on another thread.
         */
        private volatile ArbiterState currentState;

        private SimpleArbiterManager(ScheduledExecutorService executor, ArbiterContext context) {
            this.tasks = new ScheduledTasks(executor);
            this.context = context;
        }

        @Override
        public void run() {
            moveToState(ArbiterStates.waitForFirstInitialization());
        }

        @Override
        public void moveToState(ArbiterState state) {
            // Pending tasks are cancelled before onExit, so a retry or timeout scheduled by the
            // old state cannot run once the switch starts.
            tasks.cancelAll();
            ArbiterState previous = currentState;
            try {
                if (null != previous) {
                    previous.onExit(this, context);
                }
                LOGGER.info("Arbiter state: {} -> {}", name(previous), name(state));
                // The new state becomes current before onEnter, so calls made from within onEnter
                // see it. If onEnter itself moves on, as ComputeLocalElectionResultArbiterState
                // can, the later state is the one left current.
                currentState = state;
                state.onEnter(this, context);
            } catch (RuntimeException e) {
                LOGGER.error("Arbiter state {} failed", name(state), e);
            }
        }

        private static String name(ArbiterState state) {
            return null == state ? null : state.getClass().getSimpleName();
        }

        @Override
        public void schedule(Runnable task, long delay, TimeUnit unit) {
            // Wraps the task so that an exception is logged with the current state's name rather
            // than lost in the executor.
            tasks.schedule(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    LOGGER.error("Arbiter task failed in state {}", name(currentState), e);
                }
            }, delay, unit);
        }

        @Override
        public void handleArbiterAliveResponse(String fromNodeAddress, String electionId) {
            // The call is handed to the task runner instead of running on the caller's thread, and
            // currentState is read when the task runs, not when the event arrived.
            tasks.execute(() -> currentState.handleArbiterAliveResponse(this, context, fromNodeAddress, electionId));
        }

        @Override
        public void handleStartElection(String fromNodeAddress) {
            tasks.execute(() -> currentState.handleStartElection(this, context, fromNodeAddress));
        }
    }
}
