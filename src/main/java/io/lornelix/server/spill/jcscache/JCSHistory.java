/*
 * Keeps, per key, an ordered list of timestamped cache actions (saves, reads, swaps, copies,
 * purgatory moves, gets, updates, retrievals) that show prints to standard output. Every add
 * method returns at once while DEBUG is false, so in that state history stays empty and show
 * prints nothing. One shared instance is reached through getInstance, and both writes and show
 * lock that instance because the map and lists are not thread-safe.
 */
package io.lornelix.server.spill.jcscache;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class JCSHistory {

	/**
	 * A compile-time constant, so the guarded recording code in each add method never runs while
	 * it is false.
	 */
	private static final boolean DEBUG = false;

	private Map<Object, LinkedList<Entry>> history = new HashMap<>();

	private JCSHistory() {
	}

	/**
	 * The holder class is only initialised on this first call, and JVM class initialisation makes
	 * that creation happen once across threads.
	 */
	public static JCSHistory getInstance() {
		return JCSHistoryHolder.INSTANCE;
	}

	private static class JCSHistoryHolder {
		private static final JCSHistory INSTANCE = new JCSHistory();
	}

	public void addSave(Object key, long size) {
		if (!DEBUG) {
			return;
		}
		add(new Entry(key, Entry.Action.SAVE, size));
	}

	public void addRead(Object key, Object value, long size) {
		if (!DEBUG) {
			return;
		}
		add(new Entry(key, Entry.Action.READ, size, value));
	}

	public void addSwap(Object key, Object value, long size) {
		if (!DEBUG) {
			return;
		}
		add(new Entry(key, Entry.Action.SWAP, size, value));
	}

	public void addCopy(Object key, Object value, long size) {
		if (!DEBUG) {
			return;
		}
		add(new Entry(key, Entry.Action.COPY, size, value));
	}

	public void addToPurgatory(Object key, Object value) {
		if (!DEBUG) {
			return;
		}
		add(new Entry(key, Entry.Action.ADD_PURGATORY, 0, value));
	}

	public void addGet(Object key) {
		if (!DEBUG) {
			return;
		}
		add(new Entry(key, Entry.Action.GET, 0));
	}

	public void addUpdate(Object key) {
		if (!DEBUG) {
			return;
		}
		add(new Entry(key, Entry.Action.UPDATE, 0));
	}

	public void addRetrieved(Object key, Object value,long v) {
		if (!DEBUG) {
			return;
		}
		add(new Entry(key, Entry.Action.RETRIEVE, 0,value));
	}

	public void removeToPurgatory(Object key, Object value) {
		if (!DEBUG) {
			return;
		}
		add(new Entry(key, Entry.Action.REMOVE_PURGATORY, 0, value));
	}

	/**
	 * show history for the key {@code key}
	 * 
	 * @param key
	 */
	public synchronized void show(Object key) {
		print(history.get(key));
	}

	/**
	 * Null means the key was never recorded; this runs only from show, under its lock.
	 */
	private void print(LinkedList<Entry> h) {
		if (h == null) {
			return;
		}
		h.forEach(e -> System.out
				.println(" Action " + e.getAction().toString() + " value= " + e.value + " size= " + e.size));
	}

	private synchronized void add(Entry e) {
		// Both steps run under the same lock, so a key's list is created once and entries are
		// appended in call order.
		history.putIfAbsent(e.getKey(), new LinkedList<>());
		history.get(e.getKey()).addLast(e);
	}

	static class Entry {

		private Object key;
		private Action action;
		private long time;
		private long size;
		private Object value;

		enum Action {
			SAVE, READ, ADD_PURGATORY, REMOVE_PURGATORY, SWAP, COPY, GET, UPDATE, RETRIEVE;
		}

		public Entry(Object key, Action action, long size) {
			this.key = key;
			this.action = action;
			// nanoTime values only order entries or measure gaps; they are not wall-clock times.
			this.time = System.nanoTime();
			this.size = size;
		}

		public Entry(Object key, Action action, long size, Object value) {
			this(key, action, size);
			this.value = value;
		}

		public Object getKey() {
			return key;
		}

		public Action getAction() {
			return action;
		}

		public long getTime() {
			return time;
		}

		public long getSize() {
			return size;
		}

		public Object getValue() {
			return value;
		}

	}

}
