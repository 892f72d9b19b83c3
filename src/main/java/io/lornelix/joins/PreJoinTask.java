/*
 * Holds one queued row; the array is kept by reference, not copied.
 */
package io.lornelix.joins;

public final class PreJoinTask {
	private final Object[] row;

	public PreJoinTask(Object[] row) {
		this.row = row;
	}

	public Object[] row() {
		return row;
	}
}
