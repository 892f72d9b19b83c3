/*
 * Helpers that run internal SQL requests for a user and turn a non-empty error message into an
 * IOException. They also record an error on a request, keeping the most severe exception level and
 * the first error text. Finally they convert raw string, long or double values into Java objects
 * according to the type of the selected field. The string overload of getObject parses numbers and
 * hands them to the long or double overloads, which map DATE and TIMESTAMP fields to java.sql
 * types.
 */
package io.lornelix.server;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.tree.SQL;
import io.lornelix.util.TimestampParser;

import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RequestHelper {

	private static final Logger LOGGER = LogManager.getLogger(RequestHelper.class);

	/**
	 * Returns the request after executeAndCleanRequest so that callers can read its state
	 * afterwards, such as the error message that checkRequestError inspects.
	 */
	public static Request executeHiddenRequest(String user, String sqlText) throws IOException {
		Master master = Master.get();
		Request req = master.createHiddenRequest(sqlText, user);
		master.executeAndCleanRequest(req);
		return req;
	}

	/**
	 * Runs as the user taken from the originating request's SQL; the hidden request is discarded
	 * and its errors are not checked.
	 */
	public static void executeHiddenRequest(Request originRequest, String sqlText) throws IOException {
		executeHiddenRequest(originRequest.getSql().getUser(), sqlText);
	}

	public static void executeHiddenRequestAndCheckError(String user, String sqlText) throws IOException {
		Request req = executeHiddenRequest(user, sqlText);
		checkRequestError(req);
	}

	public static void executeHiddenRequestAndCheckError(Request originRequest, String sqlText) throws IOException {
		executeHiddenRequestAndCheckError(originRequest.getSql().getUser(), sqlText);
	}

	/**
	 * A null or empty error message counts as success; any other message becomes the IOException
	 * text.
	 */
	public static void checkRequestError(Request req) throws IOException {
		if (!StringUtils.isEmpty(req.getErrorMessage())) {
			throw new IOException(req.getErrorMessage());
		}
	}

	/**
	 * Keeps the most severe level: the level is replaced when none is set or the current one is
	 * less specific, so a WARN is raised to ERROR but an ERROR is never lowered to WARN.
	 */
	public static void handleError(Request req, String errorMessage, Level exceptionLevel) {
		try {
			if (req.getExceptionLevel() == null || req.getExceptionLevel().isLessSpecificThan(exceptionLevel)) {
				req.setExceptionLevel(exceptionLevel);
			}
			QueryInfo infos = req.getInfos();
			// The first error text wins; a later message that differs, ignoring case, is only
			// logged, and any exception here is logged and swallowed so error handling never
			// throws to the caller.
			if (StringUtils.isEmpty(infos.getError())) {
				infos.setError(errorMessage);
			} else if (!errorMessage.equalsIgnoreCase(infos.getError())) {
				LOGGER.error("The same request encountered 2 errors: '{}' and '{}'", errorMessage, infos.getError());
			}
		} catch (Exception e) {
			LOGGER.error("Fail to handle the error", e);
		}
	}

	public static void setErrorFromNode(Request req, String error, int nodeId) {
		// With nodeId 3 and error "boom", the stored error is "[Node 3] boom".
		req.setError(String.format("[Node %s] %s", nodeId, error));
	}

	public static void cleanRequestAfterExecution(Request req) {
		req.close();
		req.cleanup();
	}

	/**
	 * returns the object from val according to the field type
	 * 
	 * @param val      string value
	 * @param nselect selected field index
	 * @return an Object
	 */
	public static Object getObject(Request req, String val, int nselect) {
		final SQL sql = req.getSql();
		try {
			// Values that Constants.isNullValue flags become null before any type dispatch.
			if (Constants.isNullValue(val)) {
				return null;
			}
			final Object o;
			// The type comes from selectFieldType at index nselect; any parse failure below lands
			// in the catch block and yields null.
			switch (sql.selectFieldType[nselect]) {
			case DATE: // Loaded in string format
				// Sub-requests keep DATE and TIMESTAMP values as their raw string, while top-level
				// requests convert them.
				if (!req.isSubRequest()) {
					return new java.sql.Date(TimestampParser.fromDateOrTsStringToMillis(val));
				} else {
					return val;
				}
			case STRING:
				o = val;
				break;
			case INT:
			case SMALLINT:
			case TINYINT:
			case BIGINT:
			case BOOLEAN:
				// Integer and boolean types both need numeric text such as "1", because "true"
				// throws in Long.parseLong and yields null; the parsed long then goes through the
				// long overload, which can map sentinel values to null.
				long l = Long.parseLong(val);
				o = getObject(req, l, nselect);
				break;
			case FLOAT:
			case DOUBLE:
				double d = Double.parseDouble(val);
				o = getObject(req, d, nselect);
				break;
			case TIMESTAMP:
				if (req.isSubRequest()) {
					return val;
				}
				// A value exactly ten characters long, the length of the date-only pattern, goes
				// through the date-or-timestamp parser; longer values go through the date-time
				// parser.
				if (val.length() == "yyyy-MM-dd".length()) {
					return new Timestamp(TimestampParser.fromDateOrTsStringToMillis(val));
				}
				return TimestampParser.fromDateTimeStringToTS(val);
			default:
				o = val;
			}
			return o;
		} catch (Exception e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Wrong format: " + val + " for " + sql.select[nselect].getFullName() + "@"
						+ sql.selectFieldType[nselect].name());
			}
			return null;
		}
	}

	/**
	 * returns the object from val according to the field type
	 * 
	 * @param lval      long value
	 * @param nselect selected field index
	 * @return an Object
	 */
	public static Object getObject(Request req, long lval, int nselect) {
		// For TIMESTAMP fields the millis are read as an instant in Constants.DEFAULT_ZONE, the
		// wall-clock time is kept, and that time is reinterpreted in the JVM zone; if the two
		// zones differed by two hours, the instant would shift by 7200000 ms.
		if (Constants.isNullValue(lval)) {
			return null;
		}
		final SQL sql = req.getSql();
		final Object o;
		if (sql.selectFieldType[nselect] == Field.Type.DATE) {
			o = new java.sql.Date(lval);
		} else if (sql.selectFieldType[nselect] == Field.Type.TIMESTAMP) {
			o = Timestamp.from(Instant.ofEpochMilli(lval).atZone(Constants.DEFAULT_ZONE)
					.withZoneSameLocal(ZoneId.systemDefault()).toInstant());
		} else {
			o = lval;
		}
		return o;

	}

	/**
	 * returns the object from val according to the selected field type
	 * 
	 * @param dval      double value
	 * @param nselect selected field index
	 * @return an Object
	 */
	public static Object getObject(Request req, double dval, int nselect) {
		// For DATE and TIMESTAMP fields the cast truncates toward zero, so 1500.9 becomes 1500 ms;
		// other types return the boxed Double unchanged.
		if (Constants.isNullValue(dval)) {
			return null;
		}
		final SQL sql = req.getSql();
		final Object o;
		if (sql.selectFieldType[nselect] == Field.Type.DATE) {
			o = new java.sql.Date((long) dval);
		} else if (sql.selectFieldType[nselect] == Field.Type.TIMESTAMP) {
			o = Timestamp.from(Instant.ofEpochMilli((long) dval).atZone(Constants.DEFAULT_ZONE)
					.withZoneSameLocal(ZoneId.systemDefault()).toInstant());
		} else {
			o = dval;
		}
		return o;
	}

}
