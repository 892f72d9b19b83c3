/*
 * Runs on the executor pool for one TableComputing, looping while it is running. Each pass waits
 * up to one second for a queued row and feeds it to the table's computer. A stopped table
 * therefore ends the loop within about a second.
 */
package io.lornelix.joins;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PreJoinWorker implements Runnable {
	private static final Logger LOGGER = LogManager.getLogger(PreJoinWorker.class);
	private final TableComputing tableComputing;

	public PreJoinWorker(TableComputing tableComputing) {
		this.tableComputing = tableComputing;
	}

	@Override
	public void run() {
		while (tableComputing.isRunning()) {
			try {
				PreJoinTask task = tableComputing.pollTask();
				if (task != null) {
					processTask(task);
				}
			} catch (Throwable e) {
				LOGGER.error("Fail computing join.", e);
			}
		}
	}

	private void processTask(PreJoinTask task) {
		try {
			PreJoinComputer computer = tableComputing.preJoinComputer();
			// Rows that arrive after the computer has said to stop are dropped, yet still counted
			// down below.
			if (computer.shouldStop()) {
				return;
			}
			computer.insertLineAndComputeIfFull(tableComputing, task.row());
		} finally {
			// Decremented in finally so waitLines sees the count fall even when a row is skipped
			// or its insert throws.
			tableComputing.decrementPendingTasks();
		}
	}
}
