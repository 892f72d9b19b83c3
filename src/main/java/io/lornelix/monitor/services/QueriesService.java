/*
 * Serves the monitor's query-history endpoints: listing queries in a time window, counting them,
 * fetching one query's full statement, killing a query, and streaming a zip of daily history
 * exports. Listing and counting parse the request strings into a QueriesInterval and then read
 * per-day QueryList data through getQueryList, which narrows results to the caller's own queries
 * unless the caller may see all of them. Descending listings try the in-memory list first and fall
 * back to the files when it holds fewer than the limit. Results are sorted by end time, trimmed to
 * the limit and written as JSON by QuerySenderHelper.
 */
package io.lornelix.monitor.services;

import com.google.common.annotations.VisibleForTesting;

import io.lornelix.KillQueryManager;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.admin.privilege.PrivilegeNames;
import io.lornelix.conf.ConfWebOptions;
import io.lornelix.file.IO;
import io.lornelix.monitor.Web;
import io.lornelix.monitor.WebRoutePrivilege;
import io.lornelix.monitor.WebUtils;
import io.lornelix.monitor.services.diagnostic.DiagnosticService;
import io.lornelix.server.Cluster;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.events.QueryList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipOutputStream;

import javax.json.stream.JsonGenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Response;

public class QueriesService {
    private static final Logger LOGGER = LogManager.getLogger(QueriesService.class);

    /**
     * Loads one day's queries, read from startTS, and removes every query whose user differs from
     * the caller, ignoring case. This happens when the caller lacks the all-queries right, and
     * also for a limited user even when that right is granted.
     */
    @VisibleForTesting
    public Collection<QueryInfo> getQueryList(String user, String date, long startTS) {
        Collection<QueryInfo> all = QueryList.getQueries(date, startTS).values();
        if (!canShowAllQueries(user) || WebUtils.isLimitedUser(user)) {
            all.removeIf(info -> !info.getUser().equalsIgnoreCase(user));
        }
        return all;
    }

    /**
     * Applies the same per-user filtering as getQueryList to the current list's in-memory queries.
     */
    public Collection<QueryInfo> getInMemoryQueryList(String user) {
        Collection<QueryInfo> all = QueryList.getCurrent().getInMemory().values();
        if (!canShowAllQueries(user) || WebUtils.isLimitedUser(user)) {
            all.removeIf(info -> !info.getUser().equalsIgnoreCase(user));
        }
        return all;
    }

    /**
     * Copies the queries into a new list and orders it by end time. The descending comparator
     * swaps q1 and q2 so the latest end time comes first; ties keep their input order because
     * List.sort is stable.
     */
    public List<QueryInfo> sort(Collection<QueryInfo> queries, boolean descending) {
        ArrayList<QueryInfo> list = new ArrayList<>();
        list.addAll(queries);
        if (descending) {
            list.sort((q1, q2) -> Long.compare(q2.getEndTime(), q1.getEndTime()));
        } else {
            list.sort((q1, q2) -> Long.compare(q1.getEndTime(), q2.getEndTime()));
        }
        return list;
    }

    public String getQueriesDesc(String user, Response res, String startTime, String endTime, String limit) {
        return getQueries(user, res, startTime, endTime, limit, true);
    }

    public String getQueriesAsc(String user, Response res, String startTime, String endTime, String limit) {
        return getQueries(user, res, startTime, endTime, limit, false);
    }

    private String getQueries(String user, Response res, String startTime, String endTime, String limit, boolean descending) {
        // Returns an error string while the cluster restarts, before anything is written to the
        // response.
        if (Cluster.getInstance().getStatus().isRestarting()) {
            return WebUtils.generateError("Cluster is initializing, please wait a moment...");
        }

        QueriesInterval qry = new QueriesInterval();
        qry.build(startTime, endTime, limit);
        // Any error recorded while parsing the start, end or limit ends the request here.
        if (qry.getError() != null) {
            return WebUtils.generateError(qry.getError());
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getQueries from " + QueriesInterval.getDateTime(qry.getStart()) + " to " + QueriesInterval.getDateTime(qry.getEnd()));
        }

        try (OutputStream os = WebUtils.getOutputStream(res); JsonGenerator json = WebUtils.buildJsonGenerator(os)) {
            List<QueryInfo> infos = new ArrayList<>();
            // Only descending listings consult the in-memory list; for ascending ones infos stays
            // empty at this point.
            if (descending) {
                Collection<QueryInfo> inMemory = getInMemoryQueryList(user);
                inMemory.removeIf(info -> !info.isBetween(qry.getStart(), qry.getEnd()));
                infos.addAll(inMemory);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Retrieved in memory " + infos.size() + " (for " + qry.getLimit() + ")");
                }
            }
            // A partial in-memory result is discarded entirely and the days are re-read from
            // files, so the two sources are never mixed. For example, with a limit of 50 and 30
            // matching in-memory queries, all 30 are cleared and the files supply the result. With
            // a limit of 0 this test fails and no files are read.
            if (infos.size() < qry.getLimit()) {
                infos.clear(); // we get from files
                getQueries(qry, descending, infos, user);
            }
            // Sorting happens before trimming so the limit keeps the latest end times (descending)
            // or the earliest (ascending).
            List<QueryInfo> sorted = sort(infos, descending);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Sorted list size " + sorted.size());
                if (!sorted.isEmpty()) {
                    LOGGER.debug("Sorted first : " + QueriesInterval.getDateTime(sorted.get(0).getStartTime()));
                    LOGGER.debug("Sorted last  : " + QueriesInterval.getDateTime(sorted.get(sorted.size() - 1).getStartTime()));
                }
            }

            // A fresh list receives at most getLimit() entries from the sorted list.
            infos = new ArrayList<>();
            addToList(infos, sorted, qry.getLimit());
            QuerySenderHelper.sendQueries(infos, json, user);
        } catch (NumberFormatException | IOException ex) {
            return WebUtils.generateError(ex);
        }

        // The JSON body has already been streamed to the response, so an empty string is returned.
        return "";
    }

    /**
     * Walks day indexes and adds each day's in-interval queries to infos. Descending goes from the
     * last day, getNbDays() - 1, down to 0; ascending goes from the first, 0, up to getNbDays() - 1.
     * Whole days are added, so infos can exceed the limit; the caller sorts and trims.
     */
    private void getQueries(QueriesInterval qry, boolean descending, List<QueryInfo> infos, String user) {
        boolean stop = false;
        // Descending starts at the last day of the interval and ascending at the first.
        int i = descending ? qry.getNbDays() - 1 : 0;
        while (!stop) {
            String date = qry.getDay(i);

            Collection<QueryInfo> list = getQueryList(user, date, qry.getStart());
            int total = list.size();
            // Per-day data can include queries outside the interval, so they are dropped before
            // counting toward the limit.
            list.removeIf(info -> !info.isBetween(qry.getStart(), qry.getEnd()));

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("QueryList " + date + " : " + total + " queries.");
                LOGGER.debug("QueryList " + date + " : " + list.size() + " queries after interval filtering.");
            }
            infos.addAll(list);
            // Stops only once the total is strictly above the limit. For example, with a limit of
            // 100, a day adding exactly 100 queries still moves on to the next day.
            if (infos.size() > qry.getLimit()) {
                stop = true;
            } else {
                if (!descending) {
                    i++;
                    if (i >= qry.getNbDays()) {
                        stop = true; // no more
                    }
                } else {
                    i--;
                    if (i < 0) {
                        stop = true; // no more
                    }
                }
            }
        }
    }

    /**
     * Appends toAdd in iteration order until infos holds limit entries; a limit of 0 or below adds
     * nothing.
     */
    private void addToList(Collection<QueryInfo> infos, Collection<QueryInfo> toAdd, long limit) {
        for (QueryInfo qi : toAdd) {
            if (infos.size() >= limit) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Size limit reached at " + QueriesInterval.getDateTime(qi.getStartTime()));
                }
                break;
            }
            infos.add(qi);
        }
    }

    /**
     * Counts matching queries on every day of the interval, with no early stop, and writes
     * {"count": n}. The limit string "0" is passed only because build expects one.
     */
    public String getQueriesCount(String user, Response res, String startTime, String endTime) {
        if (Cluster.getInstance().getStatus().isRestarting()) {
            return WebUtils.generateError("Cluster is initializing, please wait a moment...");
        }

        QueriesInterval qry = new QueriesInterval();
        qry.build(startTime, endTime, "0");
        if (qry.getError() != null) {
            return WebUtils.generateError(qry.getError());
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getQueriesCount from " + QueriesInterval.getDateTime(qry.getStart()) + " to " + QueriesInterval.getDateTime(qry.getEnd()));
        }
        long count = 0;
        try (OutputStream os = WebUtils.getOutputStream(res); JsonGenerator json = WebUtils.buildJsonGenerator(os)) {
            for (int i = 0; i < qry.getNbDays(); i++) {
                String date = qry.getDay(i);

                Collection<QueryInfo> list = getQueryList(user, date, qry.getStart());
                int total = list.size();
                list.removeIf(info -> !info.isBetween(qry.getStart(), qry.getEnd()));

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("QueryListCount " + date + " : " + total + " queries.");
                    LOGGER.debug("QueryListCount " + date + " : " + list.size() + " queries after interval filtering.");
                }
                count += list.size();
            }
            json.writeStartObject();
            json.write("count", count);
            json.writeEnd();
            json.close();
            os.flush();
        } catch (NumberFormatException | IOException ex) {
            return WebUtils.generateError(ex);
        }

        return "";
    }

    /**
     * Returns the full, untruncated statement of a single query matched by unique id and exact
     * start time. The start time serves as both ends of the interval, and only the interval's
     * first day, getDay(0), is searched; "SQL not found" is sent when nothing matches.
     */
    public String getQuerySQL(String user, Response res, String startTimeStr, String identifierStr) {
        if (Cluster.getInstance().getStatus().isRestarting()) {
            return WebUtils.generateError("Cluster is initializing, please wait a moment...");
        }

        QueriesInterval qry = new QueriesInterval();
        qry.build(startTimeStr, startTimeStr, "0");
        if (qry.getError() != null) {
            return WebUtils.generateError(qry.getError());
        }

        try (OutputStream os = WebUtils.getOutputStream(res); JsonGenerator json = WebUtils.buildJsonGenerator(os)) {
            // A non-numeric id or start time raises NumberFormatException, which the catch below
            // turns into an error string.
            int identifier = Integer.parseInt(identifierStr);
            long startTime = Long.parseLong(startTimeStr);
            Collection<QueryInfo> list = getQueryList(user, qry.getDay(0), qry.getStart());
            String querySql = findQuery(list, identifier, startTime)
                    .map(QueryInfo::getStatement)
                    .map(QuerySenderHelper::complexString)
                    .orElse("SQL not found");
            json.writeStartObject();
            json.write("sql", querySql);
            json.writeEnd();
            json.close();
            os.flush();
        } catch (NumberFormatException | IOException ex) {
            return WebUtils.generateError(ex);
        }

        return "";
    }

    /**
     * Both the id and the start time must match. If several queries match, findAny may return any
     * one of them.
     */
    private static Optional<QueryInfo> findQuery(Collection<QueryInfo> queries, final int identifier, final long startTime) {
        return queries.stream()
                .filter(queryInfo -> identifier == queryInfo.getUniqueId())
                .filter(queryInfo -> startTime == queryInfo.getStartTime())
                .findAny();
    }

    /**
     * A non-numeric id yields an error string; otherwise the kill request is passed on with the
     * reason "User action", and "{}" is returned without checking any outcome.
     */
    public Object killQuery(String sId, String user) {
        int id;
        try {
            id = Integer.parseInt(sId);
        } catch (NumberFormatException nfe) {
            return WebUtils.generateError(nfe);
        }

        KillQueryManager.kill(id, user, "User action");
        return "{}";
    }

    public Object getDownload(String user, String fromDate, String toDate, Response resp) throws IOException {
        if (Cluster.getInstance().getStatus().isRestarting()) {
            return WebUtils.generateError("Cluster is initializing, please wait a moment...");
        }

        // fromDate is parsed with DiagnosticService.DFMT, but toDate uses LocalDate's default ISO
        // format. A parse failure propagates before the temp file is created.
        LocalDate dStart = LocalDate.parse(fromDate, DiagnosticService.DFMT);
        LocalDate dEnd = LocalDate.parse(toDate);
        File f = File.createTempFile("history", ".zip");
        LOGGER.info("Downloading queries from " + fromDate + " to " + toDate);

        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            // the running list's pending queries are written first, so each day's file holds them
            QueryList.getCurrent().flushHistory(false);
            // Both dates are inclusive; if fromDate is after toDate the zip has no entries.
            while (!dStart.isAfter(dEnd)) {
                addHistory(dStart, out);
                dStart = dStart.plusDays(1);
            }
        } catch (Exception ex) {
            // The partial zip is removed before the error is returned.
            f.delete();
            return WebUtils.generateError(ex);
        }

        resp.raw().setContentType("application/octet-stream");
        resp.raw().setHeader("Content-Disposition", "attachment; filename=history_" + fromDate + "_" + toDate + ".zip");
        try (OutputStream outputStream = new BufferedOutputStream(resp.raw().getOutputStream());
                BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(f))) {
            // Copies the temp zip to the raw servlet stream in 1 KB chunks; the finally block
            // deletes the file even if the copy fails.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = bufferedInputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
        } finally {
            f.delete();
        }

        return "";
    }

    private static void addHistory(LocalDate date, ZipOutputStream out) throws IOException {
        // A null date maps to the export named "last". Days with no export file are only logged,
        // so gaps in history leave gaps in the zip.
        String d = (date != null) ? DiagnosticService.DFMT.format(date) : "last";
        QueryList ql = new QueryList(d);
        if (IO.fileExists(ql.getExportPath())) {
            LOGGER.info("Adding queries at " + ql.getExportPath());
            DiagnosticService.addToZip(ql.getExportFileName(), ql.getExportPath(), out);
        } else {
            LOGGER.info("No queries at " + ql.getExportPath());
        }
    }

    /**
     * When web authentication is off or UI rights are disabled, every user may see all queries.
     * Otherwise the MONITOR_QUERIES privilege decides.
     */
    private boolean canShowAllQueries(String user) {
        if (Web.get().authIsOn() && ConfWebOptions.UI_RIGHTS.getBoolean()) {
            return PrivilegeEntryPoint.isGranted(user, PrivilegeNames.getByName(WebRoutePrivilege.MONITOR_QUERIES.name()));
        }
        return true;
    }

}
