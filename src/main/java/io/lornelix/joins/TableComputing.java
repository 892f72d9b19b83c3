/*
 * Per-table state shared between producers, which call submitTask, and one worker, which calls
 * pollTask. It holds a bounded queue of rows, a running flag, a pending counter and a lazily
 * created PreJoinComputer. The counter is raised before a row is queued and lowered only after the
 * worker handles it, so waitLines can tell when all accepted rows are processed. stop() refuses
 * further rows, discards the queue, zeroes the counter and stops and drops the computer, after
 * which isClosed() is true.
 */
package io.lornelix.joins;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.exception.IndexTooBigException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class TableComputing {
	/**
	 * Capacity comes from configuration; producers block in offerTask while it is full.
	 */
	private final BlockingQueue<PreJoinTask> tasks = new ArrayBlockingQueue<>(ConfBaseOptions.JOIN_TASKS.getInt());
	private final AtomicBoolean running = new AtomicBoolean(true);
	private final AtomicLong pendingTaskCounter = new AtomicLong(0L);

	private final int requestId;
	private final VTable vTable;
	private final Table table;
	private final InsertRowFunction insertRowFunction;

	private volatile PreJoinComputer computer;
	/**
	 * Only ever set to true, by updateLoadInterrupted.
	 */
	private boolean isLoadInterrupted = false;

	public TableComputing(int requestId, VTable vTable, Table table, InsertRowFunction insertRowFunction) {
		this.requestId = requestId;
		this.vTable = vTable;
		this.table = table;
		this.insertRowFunction = insertRowFunction;
	}

	public boolean isRunning() {
		return running.get();
	}

	public void submitTask(PreJoinTask task) throws IOException {
		checkPreJoinComputerState();
		// The row is counted before the running check. If the table has stopped, the count is
		// undone and the row is refused.
		incrementPendingTasks();
		if (!isRunning()) {
			decrementPendingTasks();
			throw new IOException("Table-computing stopped no more task accepted for pre-join computing on table: "
					+ table().getFullName());
		}
		offerTask(task);
	}

	/**
	 * Retries each second with no limit. On interrupt it stops trying, lowers the pending count,
	 * restores the thread's interrupt flag and reports the task as not queued.
	 */
	private void offerTask(PreJoinTask task) throws IOException {
		try {
			boolean inserted = tasks.offer(task, 1, TimeUnit.SECONDS);
			while (!inserted) {
				inserted = tasks.offer(task, 1, TimeUnit.SECONDS);
			}
		} catch (InterruptedException ex) {
			decrementPendingTasks();
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while queueing pre-join task on table: " + table().getFullName());
		}
	}

	public PreJoinTask pollTask() throws InterruptedException {
		if (!isRunning()) {
			return null;
		}
		// Waits at most one second and returns null on timeout, letting the worker recheck
		// running.
		return tasks.poll(1, TimeUnit.SECONDS);
	}

	public boolean isClosed() {
		// True before the first preJoinComputer() call and again after stop().
		return computer == null;
	}

	public void stop() {
		// Clearing running first stops workers and submitters. Zeroing the counter lets waitLines
		// see no pending tasks.
		running.set(false);
		tasks.clear();
		pendingTaskCounter.set(0L);

		// The field is read once into a local, so a concurrent stop cannot null it between the
		// check and the call.
		PreJoinComputer computer = this.computer;
		if (computer != null) {
			computer.stop();
			this.computer = null;
		}
	}

	public void updateLoadInterrupted(boolean isLoadInterrupted) {
		if (isLoadInterrupted) {
			this.isLoadInterrupted = true;
		}
	}

	public boolean isLoadInterrupted() {
		return isLoadInterrupted;
	}

	public PreJoinComputer preJoinComputer() {
		// Double-checked locking: the volatile field makes the fully built computer visible to
		// other threads, and the lock ensures only one is created.
		if (computer == null) {
			synchronized (this) {
				if (computer == null) {
					computer = new PreJoinComputer(table);
				}
			}
		}
		return computer;
	}

	public void checkPreJoinComputerState() throws IOException {
		// With no computer yet, no error state can exist, so nothing is thrown.
		PreJoinComputer preJoinComputer = computer;
		if (null != preJoinComputer) {
			if (preJoinComputer.isTooBigStop()) {
				String tableName = table().getFullName();
				throw new IndexTooBigException("We do not accept more rows as " + tableName + " is already too big");
			}
			if (preJoinComputer.isEmergencyStop()) {
				String tableName = table().getFullName();
				throw new IOException("Exception during pre-join computing on table: " + tableName);
			}
		}
	}

	public void incrementPendingTasks() {
		pendingTaskCounter.incrementAndGet();
	}

	public void decrementPendingTasks() {
		pendingTaskCounter.decrementAndGet();
	}

	public boolean hasPendingTasks() {
		return 0 < pendingTaskCounter.get();
	}

	public int requestId() {
		return requestId;
	}

	public VTable vTable() {
		return vTable;
	}

	public Table table() {
		return table;
	}

	public InsertRowFunction insertRowFunction() {
		return insertRowFunction;
	}

}
