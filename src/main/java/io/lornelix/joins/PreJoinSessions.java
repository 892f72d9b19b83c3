/*
 * Creates sessions. An empty map yields one shared empty session whose lookups return null or
 * false, whose collection is empty and whose stop does nothing. A non-empty map yields a session
 * backed by that map.
 */
package io.lornelix.joins;

import io.lornelix.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class PreJoinSessions {
	/**
	 * Stateless, so a single instance is shared by every empty session request.
	 */
	private static final PreJoinSession EMPTY_PRE_JOIN_CONTEXT = new EmptyPreJoinSession();

	private PreJoinSessions() {

	}

	public static PreJoinSession emptyPreJoinContexts() {
		return EMPTY_PRE_JOIN_CONTEXT;
	}

	public static PreJoinSession createPreJoinContexts(Map<Table, TableComputing> tableComputingMap) {
		if (tableComputingMap.isEmpty()) {
			return emptyPreJoinContexts();
		}
		// The map is stored as given, not copied, so the caller's later changes to it show through
		// the session.
		return new MultiPreJoinSession(tableComputingMap);
	}

	public static PreJoinSession createPreJoinContexts(TableComputing tableComputing) {
		// The single-entry map is immutable, keyed by the computation's own table.
		return createPreJoinContexts(Collections.singletonMap(tableComputing.table(), tableComputing));
	}

	private static class EmptyPreJoinSession implements PreJoinSession {
		@Override
		public TableComputing tableComputing(Table table) {
			return null;
		}

		@Override
		public boolean hasTableComputing(Table table) {
			return false;
		}

		@Override
		public Collection<TableComputing> allTableComputing() {
			return Collections.emptyList();
		}

		@Override
		public void stop() {
		}
	}

	private static class MultiPreJoinSession implements PreJoinSession {
		private final Map<Table, TableComputing> tableComputingMap;

		private MultiPreJoinSession(Map<Table, TableComputing> tableComputingMap) {
			this.tableComputingMap = tableComputingMap;
		}

		@Override
		public TableComputing tableComputing(Table table) {
			return tableComputingMap.get(table);
		}

		@Override
		public boolean hasTableComputing(Table table) {
			return tableComputingMap.containsKey(table);
		}

		@Override
		public Collection<TableComputing> allTableComputing() {
			// A live view of the map's values; PreJoinExecutor iterates it to submit workers and
			// to stop tables.
			return tableComputingMap.values();
		}

		@Override
		public void stop() {
			// Each computation is stopped but stays in the map, so lookups still find it
			// afterwards.
			tableComputingMap.values().forEach(TableComputing::stop);
		}
	}
}
