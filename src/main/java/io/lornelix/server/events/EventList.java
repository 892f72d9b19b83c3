package io.lornelix.server.events;

import au.com.bytecode.opencsv.CSVWriter;

import io.lornelix.server.Cluster;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Store server events for later analysis
 * @see JournalList
 */
public class EventList extends JournalList<EventInfo> {
		
	/**
	 * First log file used when server starts.
	 */
	public static final String CURRENT = "last_events";
	public static final String PREFIX = "evt_";
	/**
	 * The order and length of this array define the columns EventInfo.export writes into each row.
	 */
	public static final String[] HEADERS = {
			"TYPE",
			"DURATION",
			"START_TIME",
			"COMMENT",
			"ERROR"
	};

	// Events since server started
	private static final EventList current = new EventList(CURRENT);

	/**
	 * Create an history object for a particular file name
	 * 
	 * @param fileName file name of the history
	 */
	public EventList(final String fileName) {
		super(fileName, "events");
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}

	@Override
	boolean isShared() {
		return false;
	}

	@Override
	String getCurrentName() {
		return CURRENT;
	}

	@Override
	EventList getCurrentList() {
		return current;
	}

	@Override
	boolean isDirectoryNodeDependent() {
		return true;
	}

	@Override
	EventInfo create() {
		return new EventInfo(null);
	}
	
	@Override
	EventList createList(final String name) {
		return new EventList(name);
	}
	
	/**
	 * Add a new event to the current list. Request will be reused later.
	 */
	public static EventInfo addAndCreate(final EventInfo req) {
		if (req == null)
			return null;
		// Store the request for later
		getCurrent().doAdd(req);
		// Recyle the request, so we only have one object in memory
		return (EventInfo) req.create();
	}
	
	/**
	 * As with addAndCreate, the stored instance is returned after start() resets its timing and
	 * marks it running.
	 */
	public static EventInfo addAndStart(final EventInfo req) {
		if (req == null)
			return null;
		// Store the request for later
		getCurrent().doAdd(req);
		// Recyle the request, so we only have one object in memory
		return (EventInfo) req.start();
	}

	public List<EventInfo> getList() {
		return super.doGetList();
	}
	
	public static EventList getCurrent() {
		return current;
	}
	
	public static Collection<EventInfo> getCurrents() {
		return current.doGetCurrents();
	}

	/**
	 * The result is a new list, so adding or removing entries in it leaves the journal's list
	 * unchanged.
	 */
	protected Collection<EventInfo> doGetCurrents() {
		final List<EventInfo> journals = new LinkedList<>();
		journals.addAll(getCurrentList().getList());
		return journals;
	}
	
	protected Collection<EventInfo> doGetQueries(final String date) {
		final List<EventInfo> journals = new LinkedList<>();
		// The date is used as the journal file name to read.
		final EventList list = createList(date);
		// HACK: we assign retrieved list with current node, since we are simply displaying data
		// that were written in a previous history, so we technically should use old
		// node Id.
		list.setMasterNode(Cluster.getInstance().getHost().getNodeIdentifier());
		journals.addAll(list.getList());
		return journals;
	}
	
	/**
	 * Return events for a queried date.
	 * If date is missing or the current one, events are returned from memory,
	 * otherwise they are read from disk.
	 * 
	 * @param date date
	 * @return list of events
	 */
	public static Collection<EventInfo> getEvents(final String date) {
		// The date is compared case-insensitively with the current file name. A null or matching
		// date reads from memory, and any other date reads the journal file of that name.
		if (date == null || date.equalsIgnoreCase(JournalList.computeFileName()))
			// For todays date, return from memory
			return current.doGetCurrents();
		// For old date, read from disk
		return current.doGetQueries(date);
	}
	
	/**
	 * Wait for the completion of submitted event tasks
	 */
	public static void waitForPendingEvents(final long maxWaitTimeNano) throws InterruptedException {
		if (current != null)
			current.waitForSubmittedTaskCompleted(maxWaitTimeNano);
	}

	@Override
	protected void exportJournalHeader(final CSVWriter writer) throws IOException {
		writer.writeNext(HEADERS);
	}

	@Override
	protected boolean generateJournalHeader() {
		return true;
	}
	
	@Override
	protected boolean shouldExport() {
		return true;
	}
	
}
