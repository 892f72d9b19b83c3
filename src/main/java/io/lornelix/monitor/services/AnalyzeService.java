/*
 * Serves analyses of one table and the analysis schedules of tables, each answer a JSON string.
 * Every per-table entry point first resolves the table through getVTable, which returns null both
 * for an unknown table and for one the user may not see, so both cases get the same "does not
 * exist" error. Analysis results are written by writeAnalysis. Schedules are written by the two
 * writeSchedule overloads; the generator one is shared with getSchedules, which puts several
 * schedule objects in one array. Exceptions are caught and answered through WebUtils.generateError
 * instead of being thrown to the caller.
 */
package io.lornelix.monitor.services;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.VTableQuartz;
import io.lornelix.admin.AbstractAnalyser;
import io.lornelix.admin.AbstractReq;
import io.lornelix.admin.AnalyserFactory;
import io.lornelix.admin.AnalyserParameters;
import io.lornelix.monitor.WebUtils;

import java.io.StringWriter;
import java.time.LocalDate;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.stream.JsonGenerator;

import org.quartz.CronExpression;
import org.quartz.DateBuilder;

/**
 * Analyses of a table on demand, and the analysis schedules of the tables. A table that does not
 * exist, or that the user may not see, and a bad date, time or cron answer an error.
 */
public class AnalyzeService {

	/**
	 * The proposals of an analysis of the queries of the last days (analyzer.days).
	 */
	public String analyse(String table, String user) {
		try {
			final VTable vtable = getVTable(table, user);
			if (vtable == null) {
				return WebUtils.generateError("Table %s does not exist.", table);
			}
			// Runs with a fresh default AnalyserParameters; the day range comes from the factory,
			// not from this request.
			return writeAnalysis(AnalyserFactory.analyse(vtable.getFullName(), new AnalyserParameters()));
		} catch (Exception ex) {
			return WebUtils.generateError(ex);
		}
	}

	/**
	 * The proposals of an analysis of the queries from start to end (yyyy-MM-dd, both included).
	 */
	public String analyse(String table, String start, String end, String user) {
		try {
			final VTable vtable = getVTable(table, user);
			if (vtable == null) {
				return WebUtils.generateError("Table %s does not exist.", table);
			}
			// String.valueOf turns a null argument into the text "null", so a missing date fails
			// in LocalDate.parse rather than with a NullPointerException. Either failure is caught
			// below and answered as an error. Only the ISO form is accepted: a month or day
			// written with one digit does not parse.
			final LocalDate dStart = LocalDate.parse(String.valueOf(start));
			final LocalDate dEnd = LocalDate.parse(String.valueOf(end));
			return writeAnalysis(AnalyserFactory.analyse(vtable.getFullName(), new AnalyserParameters(), dStart, dEnd));
		} catch (Exception ex) {
			return WebUtils.generateError(ex);
		}
	}

	/**
	 * Builds {"table": name, "proposals": [{add, index?, hits, fields, joins}...], "drop": [index
	 * names]} from the analyser result.
	 */
	private static String writeAnalysis(AbstractAnalyser res) {
		final StringWriter sw = new StringWriter();
		// Closing the generator at the end of the try completes the JSON in sw, so sw is read only
		// after the block.
		try (JsonGenerator builder = Json.createGenerator(sw)) {
			builder.writeStartObject();
			builder.write("table", res.getVTable().getFullName());
			builder.writeStartArray("proposals");
			for (AbstractReq req : res.getProposals()) {
				builder.writeStartObject();
				builder.write("add", req.isAddProposal());
				// The "index" member is left out when there is no index name, so clients must
				// treat it as optional.
				if (req.getIndexName() != null) {
					builder.write("index", req.getIndexName());
				}
				builder.write("hits", req.getNbHit());
				writeArray(builder, "fields", req.getFieldsProposal());
				writeArray(builder, "joins", req.getJoinsProposal());
				builder.writeEnd();
			}
			builder.writeEnd();
			// the main index is kept whatever the proposals
			builder.writeStartArray("drop");
			// Only the names of the indexes to drop are written, as plain strings.
			res.getIndexToDrop().stream().filter(t -> !t.isMain()).forEach(t -> builder.write(t.getName()));
			builder.writeEnd();
			builder.writeEnd();
		}
		return sw.toString();
	}

	/**
	 * Writes a named array of the strings in order; an empty list gives an empty array.
	 */
	private static void writeArray(JsonGenerator builder, String name, List<String> values) {
		builder.writeStartArray(name);
		values.forEach(builder::write);
		builder.writeEnd();
	}

	/**
	 * Lists the schedule objects of every non-dummy table that has a schedule and that the user
	 * may see. Other tables are skipped without notice, so the answer may be an empty array.
	 */
	public String getSchedules(String user) {
		final StringWriter sw = new StringWriter();
		try (JsonGenerator builder = Json.createGenerator(sw)) {
			builder.writeStartArray();
			for (VTable vtable : Schemas.getVTablesWithoutDummy()) {
				if (vtable.getScheduling() != null && WebUtils.doShow(vtable, user)) {
					writeSchedule(builder, vtable);
				}
			}
			builder.writeEnd();
		} catch (Exception ex) {
			return WebUtils.generateError(ex);
		}
		return sw.toString();
	}

	/**
	 * Unlike getSchedules, a visible table without a schedule is answered as an error here.
	 */
	public String getSchedule(String table, String user) {
		try {
			final VTable vtable = getVTable(table, user);
			if (vtable == null) {
				return WebUtils.generateError("Table %s does not exist.", table);
			}
			if (vtable.getScheduling() == null) {
				return WebUtils.generateError("Table %s has no analysis schedule.", table);
			}
			return writeSchedule(vtable);
		} catch (Exception ex) {
			return WebUtils.generateError(ex);
		}
	}

	/**
	 * Creates or changes the schedule of the table, saved in its _quartz.json: on the cron of the
	 * body, or daily at its hour and minute, with the analysis parameters of the body.
	 */
	public String createSchedule(String table, String body, String user) {
		try {
			final VTable vtable = getVTable(table, user);
			if (vtable == null) {
				return WebUtils.generateError("Table %s does not exist.", table);
			}
			final JsonObject json = WebUtils.decodeJsonBody(body);
			// A missing cron defaults to empty, which selects the daily run at hour and minute.
			final String cron = WebUtils.extractJson("cron", json, false, "", null);
			// Missing hour and minute default to 0, which is midnight. A non-numeric value throws
			// NumberFormatException and is answered as an error.
			final int hour = Integer.parseInt(WebUtils.extractJson("hour", json, false, "0", null));
			final int minute = Integer.parseInt(WebUtils.extractJson("minute", json, false, "0", null));
			// The cron is validated only when one is given; a bad expression throws and nothing is
			// changed.
			if (!cron.isEmpty()) {
				CronExpression.validateExpression(cron);
			}
			// Hour (0 to 23) and minute (0 to 59) are checked even when a cron is given, so a
			// request with a cron must not carry an out-of-range hour or minute.
			DateBuilder.validateHour(hour);
			DateBuilder.validateMinute(minute);
			// the parameters are checked before the table gets a schedule
			new AnalyserParameters().read(json);
			final VTableQuartz scheduling = vtable.getOrCreateScheduling();
			scheduling.setCron(cron);
			scheduling.setHour(hour);
			scheduling.setMinute(minute);
			scheduling.getParameters().read(json);
			// The new values are saved to the file before the schedule is updated from them.
			scheduling.save();
			scheduling.updateSchedule();
			return writeSchedule(vtable);
		} catch (Exception ex) {
			return WebUtils.generateError(ex);
		}
	}

	public String dropSchedule(String table, String user) {
		try {
			final VTable vtable = getVTable(table, user);
			if (vtable == null) {
				return WebUtils.generateError("Table %s does not exist.", table);
			}
			// Read before deleting, so the answer tells whether a schedule existed. Deletion is
			// still called when there was none, which answers dropped false rather than an error.
			final boolean dropped = vtable.getScheduling() != null;
			vtable.deleteScheduling();
			final StringWriter sw = new StringWriter();
			try (JsonGenerator builder = Json.createGenerator(sw)) {
				builder.writeStartObject().write("table", vtable.getFullName()).write("dropped", dropped).writeEnd();
			}
			return sw.toString();
		} catch (Exception ex) {
			return WebUtils.generateError(ex);
		}
	}

	/**
	 * Callers must make sure the table has a schedule, because writeSchedule dereferences
	 * getScheduling() without a check; both callers test it first.
	 */
	private static String writeSchedule(VTable vtable) {
		final StringWriter sw = new StringWriter();
		try (JsonGenerator builder = Json.createGenerator(sw)) {
			writeSchedule(builder, vtable);
		}
		return sw.toString();
	}

	/**
	 * {"table": name, "schedule": what _quartz.json holds}
	 */
	private static void writeSchedule(JsonGenerator builder, VTable vtable) {
		builder.writeStartObject();
		builder.write("table", vtable.getFullName());
		builder.writeKey("schedule");
		// The scheduling writes its own value right after the "schedule" key.
		vtable.getScheduling().write(builder);
		builder.writeEnd();
	}

	/**
	 * The table name is parsed by Schemas.getTableFromName. A table hidden from the user is
	 * treated exactly like an unknown one.
	 */
	private static VTable getVTable(String table, String user) {
		final VTable vtable = Schemas.getVTable(Schemas.getTableFromName(table));
		return vtable != null && WebUtils.doShow(vtable, user) ? vtable : null;
	}
}
