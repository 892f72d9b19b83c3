/*
 * A process-wide singleton that starts and stops background join computation for the tables of a
 * VTable. Starting builds one TableComputing for each table that has joins and wraps them in a
 * PreJoinSession. It then submits one PreJoinWorker per TableComputing to a cached thread pool and
 * records the session as active. Stopping either waits in the caller for each table's pending rows
 * and a final compute, or, when interrupted, hands the work to a shared stop pool and returns at
 * once. Both stop paths end by stopping the session and removing it from the active set.
 */
package io.lornelix.joins;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.exec.Executor;
import io.lornelix.util.NamedThreadFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PreJoinExecutor {
	private static final Logger LOGGER = LogManager.getLogger(PreJoinExecutor.class);

	private static final CompletableFuture<?>[] EMPTY_COMPLETABLE_FUTURES = new CompletableFuture[0];
	/**
	 * Counted only when the load was interrupted: waitLines tests count values 0 through 11 after
	 * each pause, and 11 > 10 is the first true one, so it breaks after the twelfth pause.
	 */
	private static final int MAX_WAIT_LOOP_WHEN_LOAD_INTERRUPTED = 10;

	/**
	 * A shared pool of 4 threads. It runs the outer interrupted-stop task; the per-table stop tasks
	 * run on the instance pool.
	 */
	private static final java.util.concurrent.ExecutorService ASYNC_STOP = java.util.concurrent.Executors
			.newFixedThreadPool(4, new NamedThreadFactory("PrejoinAsyncStop"));

	/**
	 * Cached, so each worker gets its own thread; a worker loops until its TableComputing stops.
	 * The same pool also runs the per-table stop tasks of an interrupted stop.
	 */
	private final java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors
			.newCachedThreadPool(new NamedThreadFactory("PreJoinExecutor"));

	/**
	 * Concurrent set, because sessions are added by callers of startJoinComputing and removed from
	 * ASYNC_STOP threads.
	 */
	private final Set<PreJoinSession> activePreJoinSessions = ConcurrentHashMap.newKeySet();

	private PreJoinExecutor() {
	}

	public static PreJoinExecutor getInstance() {
		return PreJoinExecutorHolder.INSTANCE;
	}

	/**
	 * The holder class creates the instance lazily on first getInstance, and the JVM's class
	 * initialisation makes that creation thread-safe.
	 */
	private static class PreJoinExecutorHolder {
		private static final PreJoinExecutor INSTANCE = new PreJoinExecutor();
	}

	public void stop() {
		// Stopping a session stops each of its TableComputing objects, which ends their worker
		// loops.
		activePreJoinSessions.forEach(PreJoinSession::stop);
		activePreJoinSessions.clear();
	}

	private void stopAndRemovePreJoinSession(PreJoinSession preJoinSession) {
		preJoinSession.stop();
		activePreJoinSessions.remove(preJoinSession);
	}

	public PreJoinSession startJoinComputing(int requestId, VTable vTable,
			InsertRowFunction insertRowFunction) {
		// Tables without joins are dropped. If every table is dropped, the map is empty and an
		// empty session results, with no workers. toMap throws IllegalStateException if two
		// computations share a table key.
		Map<Table, TableComputing> map = vTable.getTables().stream()
				.map(table -> createTableComputingIfNeeded(requestId, vTable, table, insertRowFunction))
				.filter(Optional::isPresent).map(Optional::get)
				.collect(Collectors.toMap(TableComputing::table, tableComputing -> tableComputing));
		PreJoinSession preJoinSession = PreJoinSessions.createPreJoinContexts(map);
		startPreJoinWorker(preJoinSession);
		return preJoinSession;
	}

	public PreJoinSession startJoinComputing(int requestId, VTable vTable,
			Table table, InsertRowFunction insertRowFunction) {
		PreJoinSession preJoinSession = createTableComputingIfNeeded(requestId, vTable, table, insertRowFunction)
				.map(PreJoinSessions::createPreJoinContexts)
				.orElseGet(PreJoinSessions::emptyPreJoinContexts);
		startPreJoinWorker(preJoinSession);
		return preJoinSession;
	}

	private static Optional<TableComputing> createTableComputingIfNeeded(int requestId, VTable vTable, Table table,
			InsertRowFunction insertRowFunction) {
		// Joins must be built before getJoins() is checked, or a table with joins could look
		// empty.
		table.ensureJoinBuilded();
		if (table.getJoins().isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(createComputer(requestId, vTable, table, insertRowFunction));
	}

	private static TableComputing createComputer(int requestId, VTable vTable,
			Table table, InsertRowFunction insertRowFunction) {
		return new TableComputing(requestId, vTable, table, insertRowFunction);
	}

	private void startPreJoinWorker(PreJoinSession preJoinSession) {
		// Workers are submitted before the session is registered, so a concurrent stop() may miss
		// a session that is just starting.
		preJoinSession.allTableComputing().forEach(tableComputing -> pool.submit(new PreJoinWorker(tableComputing)));
		activePreJoinSessions.add(preJoinSession);
	}

	public void stopJoinComputing(PreJoinSession preJoinSession) throws IOException {
		stopJoinComputing(preJoinSession, false);
	}

	public void stopJoinComputing(PreJoinSession preJoinSession, boolean isInterrupted) throws IOException {
		try {
			if (isInterrupted) {
				stopJoinComputingInterrupted(preJoinSession);
			} else {
				stopJoinComputingNotInterrupted(preJoinSession);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.warn("Unexpected error while stopping pre-join executor", e);
			throw new IOException("Pre-join executor failed to properly stop: " + e.getMessage(), e);
		}
	}

	/*
	 * Waits for the pending tasks of each table before stopping the session
	 */
	private void stopJoinComputingNotInterrupted(PreJoinSession preJoinSession) throws IOException {
		// Tables are stopped one after another in the caller's thread. An exception from one table
		// ends the loop, so later tables are not drained, but the finally block still stops the
		// whole session.
		try {
			for (TableComputing tableComputing : preJoinSession.allTableComputing()) {
				stopTableComputing(tableComputing, false);
			}
		} finally {
			stopAndRemovePreJoinSession(preJoinSession);
		}
	}

	private void stopJoinComputingInterrupted(PreJoinSession preJoinSession) {
		// Returns immediately: the caller does not wait, and per-table IOExceptions are only
		// logged.
		ASYNC_STOP.submit(() -> {
			try {
				List<CompletableFuture<Void>> futures = new ArrayList<>();
				for (TableComputing tableComputing : preJoinSession.allTableComputing()) {
					CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
						try {
							stopTableComputing(tableComputing, true);
						} catch (IOException e) {
							LOGGER.error("Stop join computing problem", e);
						}
					}, pool);
					futures.add(future);
				}
				// Blocks this stop thread until every per-table stop finishes, so the session is
				// not stopped while a table is still computing.
				CompletableFuture.allOf(futures.toArray(EMPTY_COMPLETABLE_FUTURES)).join();
			} finally {
				stopAndRemovePreJoinSession(preJoinSession);
			}
		});
	}

	private static void stopTableComputing(TableComputing tableComputing,
			boolean isLoadInterrupted) throws IOException {
		// The flag is only ever raised, so an earlier interrupted stop keeps waitLines bounded.
		tableComputing.updateLoadInterrupted(isLoadInterrupted);
		PreJoinComputer preJoinComputer = tableComputing.preJoinComputer();
		// When the computer already says to stop, waiting and the final compute are skipped, but
		// its error state is still checked.
		if (!preJoinComputer.shouldStop()) {
			waitLines(tableComputing);
			// Computes whatever rows remain buffered after the queue has drained.
			preJoinComputer.computeIfNotEmpty(tableComputing);
		}
		// Turns a too-big or emergency state reached during the final compute into an exception.
		tableComputing.checkPreJoinComputerState();
	}

	private static void waitLines(TableComputing tc) throws IOException {
		int count = 0;
		// preJoinComputer() has just created the computer if it was absent, so isClosed turns true
		// only if stop() runs meanwhile. Without an interrupted load there is no bound: the loop
		// lasts while tasks are pending.
		while (!tc.isClosed() && tc.hasPendingTasks()) {
			// Ends the wait with an exception as soon as the computer reports too-big or
			// emergency.
			tc.checkPreJoinComputerState();
			Executor.pause(100L);
			if (tc.isLoadInterrupted() && count++ > MAX_WAIT_LOOP_WHEN_LOAD_INTERRUPTED) {
				LOGGER.info("waitLines on (" + tc.table().name
						+ ") exit forced because load was interrupted");
				break;
			}
		}
	}

}
