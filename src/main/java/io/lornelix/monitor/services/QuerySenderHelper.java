/*
 * Serialises QueryInfo records into the monitor's JSON through a streaming JsonGenerator.
 * sendQueries wraps one object holding finished queries under "reqs", active ones under
 * "runnings", and "last", the greatest end time seen. Each query is written by sendQuery, which
 * truncates the statement and adds metrics for its operation, index-hit details and delegated
 * external-source details. Every method writes into whatever structure the caller has open, so
 * calls must follow the generator's nesting order. complexString flattens text to one line and
 * doubles backslashes.
 */
package io.lornelix.monitor.services;

import com.google.common.annotations.VisibleForTesting;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.server.events.QueryExternalInformation;
import io.lornelix.server.events.QueryIndexInformation;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.List;

import javax.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;
import org.roaringbitmap.RoaringBitmap;

public class QuerySenderHelper {

    /**
     * Statements longer than this many characters are cut in list views.
     */
    private static final int SQL_LENGTH = 100;

    public static void sendQueries(final List<QueryInfo> qlist, final JsonGenerator js, final String user) throws IOException {
        js.writeStartObject();

        // queries
        js.writeStartArray("reqs");
        // Starts at 0, so an empty list reports "last" as 0. End times of running queries are also
        // considered.
        long last = 0;
        // Two passes over the same list place each query in exactly one array, keeping qlist order
        // within each.
        for (QueryInfo req : qlist) {
            if (isRunning(req)) {
                continue;
            }
            last = (req.getEndTime() > last) ? req.getEndTime() : last;
            QuerySenderHelper.sendQuery(req, js, user);
        }
        js.writeEnd();

        // runnings
        js.writeStartArray("runnings");
        for (QueryInfo req : qlist) {
            if (!isRunning(req)) {
                continue;
            }
            last = (req.getEndTime() > last) ? req.getEndTime() : last;
            QuerySenderHelper.sendQuery(req, js, user);
        }
        js.writeEnd();

        // last
        js.write("last", last);
        js.writeEnd(); // eof
    }

    /**
     * Pending and initialized queries count as running, so they appear under "runnings".
     */
    private static boolean isRunning(QueryInfo req) {
        return req.isRunning() || req.isPending() || req.isInitialized();
    }

    /**
     * The statement length is measured after complexString flattens it. For example, a
     * 250-character statement is sent as its first 100 characters plus " ...", with sqlTrunc set
     * to true, while one of exactly 100 characters is sent whole.
     */
    public static void sendQuery(QueryInfo req, JsonGenerator js, String user) throws IOException {
        js.writeStartObject();
        String s = complexString(req.getStatement());
        int sLength = s.length();
        if (sLength > SQL_LENGTH) {
            js.write("sql", s.substring(0, SQL_LENGTH) + " ...");
            js.write("sqlTrunc", true);
        } else {
            js.write("sql", s);
            js.write("sqlTrunc", false);
        }

        // With a null operation the key is omitted, and none of the operation-specific blocks
        // below match.
        if (req.getOperation() != null) {
            js.write("operation", req.getOperation().name());
        }
        js.write("submit", req.getSubmittedTask());
        js.write("finished", req.getFinishedTask());
        js.write("perf", req.getDuration());
        js.write("date", req.getStartTime());
        js.write("error", complexString(req.getError()));
        js.write("warning", complexString(req.getWarning()));
        js.write("id", req.getUniqueId());
        js.write("killable", req.isKillable(user));
        js.write("killed", req.isKilled());
        js.write("load", req.isReloaded());
        js.write("nb", req.getNbResult());
        js.write("user", req.getUser());
        js.write("ip", req.getIp());
        js.write("run", req.isRunning());
        // Initialized queries are reported as pending too.
        js.write("pending", req.isPending() || req.isInitialized());
        js.write("pending_duration", req.getPendingDuration());
        js.write("initialization_duration", req.getRequestInitializationDuration());
        js.write("freezing", req.isFreezing());
        js.write("freeze_duration", req.getQueryFreeze());
        js.write("bigindex", req.isBigIndex());
        js.write("cached", req.isCached());
        js.write("delegated", req.isDelegated());

        js.write("elapsed", req.getElapsedTime());
        js.write("pending_start", req.getPendingQueueStartTime());
        js.write("pending_end", req.getPendingQueueEndTime());

        if (req.getOperation() == SQL.Operation.LOAD) {
            js.write("load_current_size", req.getLoadStatus().getLoadProgression());
            js.write("load_total_size", req.getLoadStatus().getTotalLoadProgression());
            js.write("load_inserts", req.getLoadStatus().getTotalInsert());
            js.write("load_errors", req.getLoadStatus().getTotalError());
        }

        // EXPORT reuses the load status, reporting its total load progression as
        // export_total_inserts.
        if (req.getOperation() == SQL.Operation.EXPORT) {
            js.write("export_inserts", req.getLoadStatus().getTotalInsert());
            js.write("export_total_inserts", req.getLoadStatus().getTotalLoadProgression());
            js.write("export_errors", req.getLoadStatus().getTotalError());
        }

        // ADD_INDEX reuses the load_* progress keys, filled from the add-index status counts.
        if (req.getOperation() == SQL.Operation.ADD_INDEX) {
            js.write("load_current_size", req.getAddIndexStatus().getTotalInsert());
            js.write("load_total_size", req.getAddIndexStatus().getTotalLines());
        }

        // Memory, eviction and spill statistics are sent only for SELECT and UNION.
        if (req.getOperation() == SQL.Operation.SELECT ||
            req.getOperation() == SQL.Operation.UNION) {

            js.write("request_evictions", req.getRequestEvictions());
            js.write("query_evictions", req.getQueryEvictions());

            js.write("max_worker_memory", req.getMaxWorkerMemory());
            js.write("request_master_memory", req.getMasterMemory());
            js.write("read_lines_from_buckets", req.getReadLinesFromBuckets());
            js.write("disk_usage", req.getDiskUsage());
            js.write("resultset_size", req.getResultSetSize());
            js.write("has_spill", req.hasSpill());
        }

        // Index information
        sendIndexInformations(req, js);
        sendExternalInformations(req, js);

        js.writeEnd();
    }

    /**
     * Always writes a "cols" array, which is empty when tableName or tableFields is null. Each
     * field gets hit 1 if it is a dimension whose identifier is in hitDims, 2 if it is a column
     * whose columnId is in hitCols, otherwise 0. A dimension therefore never gets 2, and a column
     * never gets 1.
     */
    public static void sendHit(String tableName, Field[] tableFields, RoaringBitmap hitDims, RoaringBitmap hitCols, JsonGenerator js) throws IOException {
        js.writeStartArray("cols");
        if (tableName != null) {
            if (tableFields != null) {
                for (Field f : tableFields) {
                    js.writeStartObject();
                    Field fi = f;
                    int hit = 0;
                    if (fi.isDim) {
                        if (hitDims != null && hitDims.contains(fi.getDimIdentifier())) {
                            hit = 1;
                        }
                    } else {
                        if (hitCols != null && hitCols.contains(fi.columnId)) {
                            hit = 2;
                        }
                    }
                    // Expression fields are named by their lowercased calcSource; null names
                    // become "".
                    js.write("name", notNull(fi.isExpression() ? fi.calcSource.toLowerCase() : fi.name));
                    js.write("hit", hit);
                    js.writeEnd();
                }
            }
        }
        js.writeEnd();
    }

    public static void sendHit(QueryIndexInformation info, JsonGenerator js) throws IOException {
        sendHit(info.getTableName(), info.getTableFields(), info.getHitDims(), info.getHitCols(), js);
    }

    public static void sendExternalInformations(QueryInfo req, JsonGenerator js) {
        QueryExternalInformation info = req.getExternal();
        // The "external" object is written only for delegated queries that carry external
        // information; null table names and dialects become "".
        if (info != null && req.isDelegated()) {
            js.writeStartObject("external");
            js.write("table", (info.getJdbcTableName() == null) ? "" : info.getJdbcTableName());
            js.write("dialect", (info.getDialect() == null) ? "" : info.getDialect());
            js.write("duration", info.getDuration());
            js.write("query_execution_duration", info.getQueryExecutionDuration());
            js.write("nb_external_rows", info.getNbRowsFetched());
            js.write("error", complexString(info.getError()));
            js.writeEnd();
        }
    }

    public static void sendIndexInformations(QueryInfo req, JsonGenerator js) throws IOException {
        QueryIndexInformation info = req.getInformation();
        List<QueryIndexInformation> subinfos = req.getSubInformations();
        // The array is always written, even when empty. Each sub-information is passed through
        // sendIndexInformation, which applies its own skip rules.
        js.writeStartArray("indexInformations");
        if (info != null) {
            if (info.getTableName() != null) {
                sendIndexInformation(info, js);
            }
        }
        if (subinfos != null) {
            for (QueryIndexInformation subinfo : subinfos) {
                sendIndexInformation(subinfo, js);
            }
        }

        js.writeEnd();
    }

    @VisibleForTesting
    public static void sendIndexInformation(QueryIndexInformation info, JsonGenerator js) throws IOException {
        Table table = info.getTable();
        // Subquery tables and null or empty table names produce no entry at all.
        if ((table != null && table.isSubQuery()) || StringUtils.isEmpty(info.getTableName())) {
            return; // no sub queries
        }

        js.writeStartObject();

        js.write("tableName", info.getTableName());
        js.write("computedJoins", info.getComputedJoins());

        sendHit(info, js);

        js.writeEnd();
    }

    /**
     * Returns "" for null, otherwise toString().
     */
    public static String notNull(Object val) {
        return val == null ? "" : val.toString();
    }

    /**
     * Removes carriage returns, turns newlines and tabs into spaces, then doubles each backslash.
     * For example, "a", CR, LF, "b" becomes "a b", and a single backslash becomes two. Null gives
     * "".
     */
    public static String complexString(Object s) {
        return s == null ? ""
                : s.toString().replace("\r", "").replaceAll("[\\n\\t]", " ").replace("\\", "\\\\");
    }

}
