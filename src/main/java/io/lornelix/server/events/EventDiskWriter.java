/*
 * Buffers journal events and writes them on two single-thread executors that every writer shares.
 * The export path appends CSV lines, with an optional header. The save path writes binary records
 * to the history file. Each request adds events to a locked pending list and submits a task that
 * drains the whole list when it runs, so one task can write several batches, and a later task may
 * find the list empty and return. In synchronous mode the caller waits up to 30 seconds for its
 * task. A failure or timeout is logged rather than thrown, and a task that times out keeps
 * running.
 */
package io.lornelix.server.events;

import au.com.bytecode.opencsv.CSVWriter;

import io.lornelix.file.IO;
import io.lornelix.util.NamedThreadFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventDiskWriter<T extends JournalEvent> {

	private static final ExecutorService POOL_EXPORT = Executors
			.newSingleThreadExecutor(new NamedThreadFactory("ExportEventDiskWriter"));
	private static final ExecutorService POOL_SAVE = Executors
			.newSingleThreadExecutor(new NamedThreadFactory("EventDiskWriter"));
	private static final Logger LOGGER = LogManager.getLogger(EventDiskWriter.class);

	private final JournalList owner;
	private final String fileName;
	/**
	 * A null value means the existence of the export file has not been checked yet for this
	 * writer.
	 */
	Boolean generateHeader = null;
	
	private final List<T> exportList = new ArrayList<>();
	private final List<T> saveList = new ArrayList<>();
	
	EventDiskWriter(final JournalList owner, final String name) {
		this.fileName = name;
		this.owner = owner;
	}

	/**
	 * Export is queued before save, and both use the same list of events.
	 */
	public void flush(final List<T> evts, boolean async) {
		exportEvents(evts, async);
		saveEvents(evts, async);
	}
	
	/**
	 * Write incrementally ongoing events into disk, just for live.
	 * Do not export them.
	 * @param evts events to save
	 */
	public void flushLive(final List<T> evts) {
		saveEvents(evts, true);
	}
	
	/**
	 * Copying and clearing under one lock means events added at the same moment go to the next
	 * drain, so none is written twice or skipped.
	 */
	private List<T> getExports() {
		List<T> copy;
		synchronized (exportList) {
			copy = new ArrayList<>(exportList);
			exportList.clear();
		}
		return copy;
	}

	private void addExports(final List<T> evts) {
		synchronized (exportList) {
			exportList.addAll(evts);
		}
	}
	
	private List<T> getSaves() {
		List<T> copy;
		synchronized (saveList) {
			copy = new ArrayList<>(saveList);
			saveList.clear();
		}
		return copy;
	}

	private void addSaves(final List<T> evts) {
		synchronized (saveList) {
			saveList.addAll(evts);
		}
	}
	
	@SuppressWarnings("resource")
	private void exportEvents(List<T> events, boolean async) {
		if (!owner.shouldExport())
			return;

		final String export = owner.getExportPath(fileName);

		// File already exists or user ask to not export meta data (for performance) ?
		if (owner.generateJournalHeader()) {
			// Whether the file exists is checked only once per writer. Because the field is set to
			// false after the first submit that queues events, at most one export task writes a header.
			if (generateHeader == null) {
				try {
					generateHeader = !IO.fileExists(export);
				} catch (final IOException e) {
					LOGGER.error("Unable to check file (" + export + ")", e);
					generateHeader = false;
				}
			}
		} else {
			generateHeader = false;
		}
		
		addExports(events);

		// The flag's value is fixed at submit time, because the field may change before the task
		// runs.
		final boolean writeHeader = generateHeader;
		final Future<?> f = POOL_EXPORT.submit(() -> {
			export(export, writeHeader);
		});
		if (!async) {
			try {
				// On timeout the export still finishes in the background, and the caller goes on.
				f.get(30, TimeUnit.SECONDS);
			} catch (final Exception ex) {
				LOGGER.error("Fail to write events", ex);
			}
		}
		if (!events.isEmpty())
			generateHeader = false;
	}
	
	private void export(final String export, final boolean generateHeader) {
		final List<T> events = getExports();
		if (events.isEmpty())
			return;
		// Try-with-resources closes the CSV writer and the stream even when writing fails. The
		// batch was already drained, so an error logs it and does not put it back.
		try (OutputStream exportOut = IO.getOutputStream(export, true); CSVWriter exportCsv = new CSVWriter(
				new BufferedWriter(new OutputStreamWriter(exportOut)))) {

			// User ask to generate a header?
			if (generateHeader)
				owner.exportJournalHeader(exportCsv);

			if (LOGGER.isDebugEnabled())
				LOGGER.debug(String.format("Exporting %d events ..", events.size()));

			for (T qi : events) {
				// Some events may not be exported
				if (qi.shouldExport())
					qi.export(exportCsv);
			}
		} catch (final Exception e) {
			LOGGER.error("Error flushing export file '" + export + "'.", e);
		}
	}

	private void saveEvents(List<T> events, boolean async) {
		final String path = owner.getPath(fileName);
		
		addSaves(events);
		final Future<?> f = POOL_SAVE.submit(() -> {
			save(path);
		});
		if (!async) {
			try {
				f.get(30, TimeUnit.SECONDS);
			} catch (final Exception ex) {
				LOGGER.error("Fail to write events", ex);
			}
		}
	}
	
	/**
	 * The save pool has only one thread, and the lock also keeps any direct callers from running
	 * at the same time.
	 */
	private synchronized void save(final String path) {
		final List<T> events = getSaves();
		if (events.isEmpty())
			return;
		// Each event that is saved writes an int length followed by its serialized bytes, as
		// JournalEvent.save does, so a reader can take one record at a time.
		try (DataOutputStream oos = getStream(path)) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug(String.format("Saving %d events ..", events.size()));
			for (T qi : events) {
				// Some events may not be saved
				if (qi.shouldSave())
					qi.save(oos);
			}
			oos.flush();
		} catch (final Exception e) {
			LOGGER.error("Error flushing history file '" + path + "'.", e);
		}
	}
	
	private DataOutputStream getStream(final String path) throws IOException {
		// Buffering gathers the many small writeInt and write calls into larger writes to the
		// underlying stream.
		return new DataOutputStream(new BufferedOutputStream(IO.getOutputStream(path, true)));
	}
}
