package io.lornelix.server.events;

import au.com.bytecode.opencsv.CSVWriter;

import io.lornelix.util.TimestampParser;

public class EventInfo extends JournalEvent {

	/**
	 * Saved events are read back with Java serialization. Changing this value makes previously
	 * saved files unreadable.
	 */
	private static final long serialVersionUID = -3878193052464955663L;
	
	/**
	 * Constants are saved by name and exported via name(), so renaming one breaks reading saved
	 * events and changes the exported text.
	 */
	public static enum EventType {
		/**
		 * Master node is starting it's cluster
		 */
		CLUSTER_START,
		/**
		 * User has run shutdown on cluster
		 */
		CLUSTER_STOP,

		/**
		 * A node is lost
		 */
		NODE_DOWN,

		/**
		 * Processing in background a CLUSTER INIT command
		 */
		CLUSTER_INIT,

		/**
		 * Detected low memory ressources on a node
		 */
		MEMORY_LOW,
		/**
		 * A table has been loaded into memory
		 */
		TABLE_LOADED,
		/**
		 * A model has been loaded in memory
		 */
		MODEL_LOADED,
		/**
		 * Background object preloading have finished
		 */
		PRELOAD_FINISHED,
		/**
		 * Saving recent metadata changes for tables and schema
		 */
		SAVE_METADATA,
		/**
		 * Table need to be committed/compacted
		 */
		TABLE_NEED_COMMIT,
		/**
		 * Unload a large index to free up memory
		 */
		HYPER_INDEX_UNLOADED,
		/**
		 * A hyper index is being loaded in memory
		 */
		HYPER_INDEX_LOAD,
		/**
		 * Table metadata loaded in memory
		 */
		TABLE_METADATA_LOADED;
	}

	private final EventType type;
	// Optional comments (will be displayed in the logs)
	private String comment;

	public EventInfo(final EventType t) {
		this.type = t;
	}

	public EventType getType() {
		return type;
	}

	public EventInfo setComment(final String comment) {
		this.comment = comment;
		return this;
	}

	public String getComment() {
		return comment;
	}

	@Override
	protected boolean shouldExport() {
		return true;
	}
	
	@Override
	public void export(CSVWriter writer) {
		// The row is sized from EventList.HEADERS. The columns below must stay in the same order
		// as that array: TYPE, DURATION, START_TIME, COMMENT, ERROR.
		final String[] line = new String[EventList.HEADERS.length];
		int i = 0;
		line[i++] = type.name();
		line[i++] = String.valueOf(getDuration());
		line[i++] = TimestampParser.format(getStartTime());
		// Comment and error may be null and are passed to the writer as they are.
		line[i++] = comment;
		line[i++] = getError();
		writer.writeNext(line);
	}

}
