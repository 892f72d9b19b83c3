package io.lornelix.server.events;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public abstract class JournalEvent implements Serializable {
	
	private static final long serialVersionUID = -2626551721984199141L;

	private long startTime;
	private int duration;
	private boolean running = false;
	// Original node used for processing
	private Integer node;
	// Store if an error was seen
	private String error;
	
	/**
	 * Mark this event as running or not
	 * @param running true if the event is running
	 */
	protected void setRunning(final boolean running) {
		this.running = running;
	}
	
	/**
	 * Get master node which processed this event. May be empty if not assigned
	 */
	public Optional<Integer> getMasterNode() {
		return node == null ? Optional.empty() : Optional.of(node);
	}
	
	public void setMasterNode(final Integer node) {
		this.node = node;
	}
	
	public boolean isRunning() {
		return running;
	}

	/**
	 * Resets timing only. The running flag and error are left as they are.
	 */
	public JournalEvent create() {
		startTime = System.currentTimeMillis();
		duration = 0;
		return this;
	}
	
	public JournalEvent start() {
		startTime = System.currentTimeMillis();
		duration = 0;
		running = true;
		return this;
	}
	
	/**
	 * Update duration of this event, in case it needs to be refreshed
	 * from a long running task
	 * @return this event
	 */
	public JournalEvent updateDuration() {
		// The elapsed milliseconds are cast to int, so durations beyond 2,147,483,647 ms (about
		// 24.8 days) wrap around.
		duration = (int)(System.currentTimeMillis() - startTime);
		return this;
	}
	
	/** 
	 * Event is completed
	 * @return this event
	 */
	public JournalEvent stop() {
		duration = (int)(System.currentTimeMillis() - startTime);
		running = false;
		return this;
	}
	
	public String getError() {
		return error;
	}
	
	public void setError(final String error) {
		// Only the first line is kept: "a\nb" is stored as "a". Null stays null.
		final int idx = error != null ? error.indexOf('\n') : -1;
		if (idx >= 0)
			this.error = error.substring(0,  idx);
		else
			this.error = error;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	void setStartTime(final long startTime) {
		this.startTime = startTime;
	}
	
	void setDuration(final int duration) {
		this.duration = duration;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public long getEndTime() {
		// While running, the end time equals the start time, since the duration is not final yet.
		return running ? startTime : duration + startTime;
	}
	
	/**
	 * Get elapsed milliseconds for this event
	 */
	public long getElapsedTime() {
		return !running ? duration : (System.currentTimeMillis() - startTime);
	}
	
	/**
	 * @return true if this is a sub event
	 */
	public boolean isSubEvent() {
		return false;
	}
	
	public void export(final CSVWriter writer) {
	}	
	
	/**
	 * Check if event was executed between the two timestamps
	 */
	public boolean isBetween(long start, long end) {
		final long timeStart = getStartTime(); 

		// A running event has no end yet, so it matches any window that ends at or after its
		// start. With start 100 and duration 50 (end 150), isBetween(140, 200) is true and
		// isBetween(151, 200) is false.
		if (running)
			return timeStart <= end;
		final long timeEnd = getEndTime();
		return timeStart <= end && timeEnd >= start;
	}

	protected boolean shouldExport() {
		return true;
	}
	
	protected boolean shouldSave() {
		return true;
	}
	
	/**
	 * Record format: a 4-byte length, then that many bytes of a serialized object. load reads the
	 * same framing. The object's lock is held while serializing.
	 */
	public void save(final DataOutputStream out) throws IOException {
		// Serialize into a separate buffer so the size can be written first
		synchronized (this) {
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			try (ObjectOutputStream oos = new ObjectOutputStream(byteArrayOutputStream)) {
				oos.writeObject(this);
				oos.flush();
			}
			final byte[] bytes = byteArrayOutputStream.toByteArray();
			out.writeInt(bytes.length);
			out.write(bytes);
		}
	}
	
	public JournalEvent load(final DataInputStream is) throws IOException {
		try {
			final int size = is.readInt();
			final byte[] b = new byte[size];
			is.readFully(b);
			Object read;
			try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b))) {
				read = ois.readObject();
			} catch (final ClassNotFoundException ex) {
				throw new IOException(ex);
			}
			if (!(read instanceof JournalEvent))
				return null;
			((JournalEvent) read).loaded();
			return (JournalEvent) read;
		} catch (EOFException eof) {
			// Silently ignore when we are at the end of the stream
			return null;
		}
	}
	
	/**
	 * Called when this event has been loaded from disk
	 */
	public void loaded() {
	}
	
	/**
	 * Empty or non-numeric text gives 0. For example "12a" gives 0.
	 */
	static int parseInt(final String col) {
		if (StringUtils.isEmpty(col))
			return 0;
		try {
			return Integer.parseInt(col);
		} catch (final NumberFormatException e) {
		}
		return 0;
	}
	
	static long parseLong(final String col) {
		if (StringUtils.isEmpty(col))
			return 0;
		try {
			return Long.parseLong(col);
		} catch (final NumberFormatException e) {
		}
		return 0;
	}
	
	public boolean parseBoolean(final String col) {
		// True for "true" in any case or for "1". Null, "false" in any case, and any other text
		// give false.
		return !"false".equals(col) && ("true".equalsIgnoreCase(col) || parseInt(col) == 1);
	}
	
	static String nullEmpty(final String s) {
		// s must not be null. An empty string becomes null.
		if (s.length() == 0)
			return null;
		return s;
	}
	
	protected String[] getLine(final BufferedReader in, final int expectedLength) throws IOException {
		final String line = in.readLine();
		if (line == null)
			return null;
		// String.split drops trailing empty fields, so "a\t\t" yields only ["a"]. Padding restores
		// them: with expectedLength 3 the result is ["a", "", ""]. Extra columns beyond
		// expectedLength are kept.
		final String[] list = line.split("\t");
		final String[] col = new String[Math.max(list.length, expectedLength)];
		for (int n = 0; n < col.length; n++) {
			if (n >= list.length)
				col[n] = "";
			else
				col[n] = list[n];
		}
		return col;
	}
	
}
