/*
 * Keeps the journal of query records. One shared instance named "last" holds the live queries, and
 * instances named by date read stored history. Only an instance built with that name gets a map
 * from QueryIdentifier to QueryInfo. The add, remove and clear hooks keep this map in step with
 * the live list, so createIfAbsent can find a query by its identifier. Static helpers add to the
 * live list, read from it and merge it with a date's history. A static map of the highest stored
 * timestamp per date lets doGetQueries skip reading a date that cannot hold the requested start.
 */
package io.lornelix.server.events;

import au.com.bytecode.opencsv.CSVWriter;

import io.lornelix.file.IO;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QueryList extends JournalList<QueryInfo> {

    private static final Logger LOGGER = LogManager.getLogger(QueryList.class);
    /**
     * Matches names shaped like yyyy-MM-dd; getDates() uses it to pick history files.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");
    public static final String CURRENT = "last";
    public static final String PREFIX = "qry_";
    /**
     * The single live instance; instances for dates are created separately through createList.
     */
    private static final QueryList current = new QueryList(CURRENT);
    /**
     * Non-null only for an instance named CURRENT; getById always reads it from the static current
     * instance.
     */
    private Map<QueryIdentifier, QueryInfo> map;
    /**
     * Static, so shared by every instance, and keyed by date string; it is a plain HashMap.
     */
    private static final Map<String, Long> lastDates = new HashMap<>();

    public QueryList(String fileName) {
        super(fileName, "queries");
        // Any instance built with the name "last" gets a map, not only the static one.
        if (CURRENT.equals(fileName)) {
            map = new ConcurrentHashMap<>();
            LOGGER.info("Creating current history @ " + LocalDateTime.now());
        }
    }

    @Override
    public String getPrefix() {
        return PREFIX;
    }

    @Override
    protected void addElementToLiveList(QueryInfo req) {
        if (map != null) {
            // Keyed by getMapIdentifier, the same key removedFromLiveList uses, so entries added
            // here can be removed again.
            map.put(req.getMapIdentifier(), req);
        }
        super.addElementToLiveList(req);
    }

    @Override
    protected void removedFromLiveList(QueryInfo req) {
        // A null record is ignored; unlike the add and clear hooks, the base class hook is not
        // called here.
        if (map != null && req != null) {
            map.remove(req.getMapIdentifier());
        }
    }

    @Override
    protected void clearLiveList() {
        if (map != null) {
            map.clear();
        }
        super.clearLiveList();
    }

    @Override
    boolean isShared() {
        return true;
    }

    @Override
    String getCurrentName() {
        return CURRENT;
    }

    @Override
    JournalList getCurrentList() {
        return current;
    }

    @Override
    boolean isDirectoryNodeDependent() {
        return false;
    }

    @Override
    QueryInfo create() {
        return new QueryInfo();
    }

    @Override
    QueryList createList(String name) {
        return new QueryList(name);
    }

    /**
     * Always adds to the static live list, whichever date is involved, and returns the same
     * object.
     */
    public static QueryInfo add(QueryInfo req) {
        if (req == null) {
            return null;
        }
        QueryList.getCurrent().doAdd(req);
        return req;
    }

    /**
     * Stored history entries with sub id 0 go in first, then the live list's entries, so a live
     * record replaces a stored one with an equal identifier.
     */
    public Map<QueryIdentifier, QueryInfo> getInMemory() {
        Map<QueryIdentifier, QueryInfo> queries = new HashMap<>();
        List<QueryInfo> list = super.doGetHistory(info -> info.getSubId() == 0);
        for (QueryInfo q : list) {
            queries.put(q.getIdentifier(), q);
        }
        QueryList current = getCurrent();
        list = current.getList();
        for (QueryInfo q : list) {
            queries.put(q.getIdentifier(), q);
        }
        return queries;
    }

    /**
     * Leaves out subqueries (non-zero sub id) and records whose statement is null or empty.
     */
    public List<QueryInfo> getList() {
        return super.doGetList(QueryList::notASubQuery);
    }

    private static boolean notASubQuery(QueryInfo queryInfo) {
        if (0 != queryInfo.getSubId()) {
            return false;
        }
        return null != queryInfo.getStatement() && !queryInfo.getStatement().isEmpty();
    }

    /**
     * Applies no filter, so subqueries and records without a statement are included.
     */
    public List<QueryInfo> getListWithSubQueries() {
        return super.doGetList();
    }

    public static QueryList getCurrent() {
        return current;
    }

    /**
     * Reads the static current list, not this instance, whatever list it is called on.
     */
    public Map<QueryIdentifier, QueryInfo> doGetCurrents() {
        Map<QueryIdentifier, QueryInfo> currents = new HashMap<>();
        for (QueryInfo q : current.getList()) {
            currents.put(q.getIdentifier(), q);
        }
        return currents;
    }

    public static Map<QueryIdentifier, QueryInfo> getCurrents() {
        return current.doGetCurrents();
    }

    @Override
    protected long getLastStored(String date) {
        // 0 means nothing is recorded for the date, which turns off the skip in doGetQueries.
        Long last = lastDates.get(date);
        return last != null ? last : 0;
    }

    @Override
    public void setLastStored(String date, long maximum) {
        lastDates.put(date, maximum);
    }

    protected Map<QueryIdentifier, QueryInfo> doGetQueries(String date, long startTS) {
        Map<QueryIdentifier, QueryInfo> queries = new HashMap<>();
        long last = getLastStored(date);
        // If the stored maximum for a date is 1000, a startTS of 1500 returns an empty map without
        // reading the file, while 900 or an unrecorded date reads it.
        if (last > 0 && startTS > last) {
            return new HashMap<>();
        }
        // A separate list is built for the date's file, and its entries are read through getList,
        // so subqueries are dropped.
        QueryList list = createList(date);
        list.setMasterNode(0);
        for (QueryInfo q : list.getList()) {
            queries.put(q.getIdentifier(), q);
        }
        return queries;
    }

    public static Map<QueryIdentifier, QueryInfo> getQueries(String date, long startTS) {
        // for today's date, the live queries are merged in as well
        if (date == null || date.equalsIgnoreCase(QueryList.computeFileName())) {
            Map<QueryIdentifier, QueryInfo> map = current.doGetQueries(date, startTS);
            // Live entries are put in last, so they replace stored ones with equal identifiers.
            map.putAll(getCurrents());
            return map;
        }
        return current.doGetQueries(date, startTS);
    }

    public static void waitForPendingQueryInfo(long maxWaitTimeNano) throws InterruptedException {
        if (current != null) {
            current.waitForSubmittedTaskCompleted(maxWaitTimeNano);
        }
    }

    public Set<String> getDates(LocalDate startDate, LocalDate endDate) throws IOException {
        // With no history directory this returns only "last", whereas getDates() without arguments
        // returns today's file name.
        String directory = getDirectory(getHistoryDirectory());
        if (!IO.fileExists(directory)) {
            Set<String> res = new HashSet<>();
            res.add(CURRENT);
            return res;
        }
        List<IO.FileSpec> fileNames = IO.listFiles(directory, IO.Listing.FILES);
        Set<String> selNames = new HashSet<>();
        for (IO.FileSpec fs : fileNames) {
            String fileName = fs.getName();
            int ext = fileName.lastIndexOf('.');
            // Cuts the name at its last dot; a name with no dot is used whole, and names that do
            // not parse as dates are skipped.
            String sdate = ext > 0 ? fileName.substring(0, ext) : fileName;
            try {
                LocalDate date = LocalDate.parse(sdate, DATE_FMT);
                // startDate is excluded and endDate included, so a file dated exactly startDate is
                // left out, as is any file after endDate.
                if ((date.isBefore(endDate) && date.isAfter(startDate)) || date.isEqual(endDate)) {
                    selNames.add(sdate);
                }
            } catch (DateTimeParseException dtpe) {
                // unknown - skipping
            }
        }
        return selNames;
    }

    public Set<String> getDates() throws IOException {
        String directory = getDirectory(getHistoryDirectory());
        Set<String> res = new HashSet<>();
        String currentDate = QueryList.computeFileName();
        // Today's name is included even when no file exists for it yet.
        res.add(currentDate);
        if (!IO.fileExists(directory)) {
            return res;
        }
        List<IO.FileSpec> files = IO.listFiles(directory, IO.Listing.FILES);
        for (IO.FileSpec fs : files) {
            String name = fs.getName();
            // Drops the last four characters, the length of ".log", before the pattern test, so
            // only names made of a date plus a four-character suffix pass.
            String dateFileName = name.substring(0, name.length() - ".log".length());
            if (DATE_PATTERN.matcher(dateFileName).matches()) {
                res.add(dateFileName);
            }
        }
        return res;
    }

    private QueryInfo getById(QueryIdentifier qi) {
        QueryList list = getCurrent();
        // Always uses the CURRENT instance's map, whichever instance is called.
        return list.map.get(qi);
    }

    /**
     * Synchronized on this instance, so the check and the add happen together only for callers
     * using the same instance. A new record takes the node, unique id and sub id, but not the
     * identifier's start.
     */
    public synchronized QueryInfo createIfAbsent(QueryIdentifier qi, int fromNodeNumber) {
        QueryInfo queryInfo = getById(qi);
        if (queryInfo == null) {
            queryInfo = create();
            queryInfo.setMasterNode(fromNodeNumber);
            queryInfo.setUniqueId(qi.getUniqueId());
            queryInfo.setSubId(qi.getSubId());
            add(queryInfo);
        }
        return queryInfo;
    }

    @Override
    protected void exportJournalHeader(CSVWriter writer) throws IOException {
        writer.writeNext(QueryInfo.HEADERS);
    }

    @Override
    protected boolean generateJournalHeader() {
        return true;
    }

    @Override
    protected boolean shouldExport() {
        return true;
    }

    /**
     * Identifies a query by its unique id, its sub id and its start time.
     */
    public static class QueryIdentifier {

        private final int uniqueId;
        private final int subId;
        private long start;

        public QueryIdentifier(int uniqueId, int subId) {
            this.uniqueId = uniqueId;
            this.subId = subId;
        }

        public int getUniqueId() {
            return uniqueId;
        }

        public int getSubId() {
            return subId;
        }

        public void setStart(long start) {
            this.start = start;
        }

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 59 * hash + this.uniqueId;
            hash = 59 * hash + this.subId;
            // Folds the 64-bit start into an int by xoring its high and low halves.
            hash = 59 * hash + (int) (this.start ^ (this.start >>> 32));
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // An exact class check, so an instance of a subclass never equals a plain
            // QueryIdentifier.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final QueryIdentifier other = (QueryIdentifier) obj;
            if (this.uniqueId != other.uniqueId) {
                return false;
            }
            if (this.subId != other.subId) {
                return false;
            }
            if (this.start != other.start) {
                return false;
            }
            return true;
        }

    }
}
