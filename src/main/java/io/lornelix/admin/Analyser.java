/*
 * Builds an index analysis for one table by replaying recorded SELECT statements against it. The
 * static analyse entry points work out the days to read, then create the analyser, whose
 * constructor builds and registers a cardinality computer. In-memory queries are fed through
 * selectQueries first, then each stored day, with one SQL cache and one statistics object shared
 * across all of them. Each query that passes the filters is parsed into Req objects and added with
 * weight 1, after which the inherited analyse step runs. The watcher start/end and the closing of
 * the sample are both held in finally blocks.
 */
package io.lornelix.admin;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.events.QueryList;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Analyser extends AbstractAnalyser {

    private static final Logger LOGGER = LogManager.getLogger(Analyser.class);

    private final CardinalityComputer samp;

	/**
	 * logPrefix here is the inherited field, read after super(...) returns; init receives the same
	 * computer that getCardinalityComputer and getSample later return.
	 */
	Analyser(VTable vtable, AnalyserParameters parameters, long analysisId, IndexMerger indexMerger) {
        super(vtable, parameters, analysisId, indexMerger);
        this.samp = AnalyserFactory.createSample(vtable, logPrefix, parameters.getUser());
        init(samp);
    }

    @Override
    public CardinalityComputer getCardinalityComputer() {
        return samp;
    }

    public CardinalityComputer getSample() {
        return samp;
    }

    /**
     * Returns at once on a null collection; an empty one only produces the two log lines.
     */
    private void selectQueries(Collection<QueryInfo> infos, SQLCache sqlCache,
    		String day, AnalyserFactory.AnalyseWindow w,
    		ReqStatistics stats, String logPrefix) {
       if (infos == null){
           return;
       }

       LOGGER.info(logPrefix+"For day '"+day+"', checking "+infos.size()+" SQL sentences ..");
       long start = System.currentTimeMillis();
       for (QueryInfo info:infos){
           // The cutoff applies to the time of day, in the system zone, on every day read. With
           // hour 14 and minute 30, a query started at 14:31 or 15:00 is skipped, while 14:30 and
           // 09:00 are kept.
           if (w.getHour()!=null){
               // If hours and minutes are specified, drop all queries not matching
               LocalDateTime date = LocalDateTime.ofInstant(Instant.ofEpochMilli(info.getStartTime()), ZoneId.systemDefault());
               if (date.getHour()>w.getHour()){
                   continue;
               }
               if (date.getHour()==w.getHour() && date.getMinute() > w.getMinute()){
                   continue;
               }
           }
           // Only SELECT statements whose error is null or empty are parsed; every Req they yield
           // counts once.
           if ( SQL.Operation.SELECT.equals(info.getOperation()) && !StringUtils.isNotEmpty(info.getError())){
                   List<Req> reqs = Req.getReqs(vtable.getSchema().getName(),
                           vtable.getAllPossibleNames(),
                           info.getStatement(),
                           parameters,
                           samp,
                           sqlCache,
                           stats, logPrefix);
                   for (Req nreq:reqs){
                       addRequest(nreq, 1);
                   }
           }
       }
       long end = System.currentTimeMillis();
       LOGGER.info(logPrefix+"For day '"+day+"', checking "+infos.size()+" SQL sentences done in ("+(end-start)+"ms)");
    }

    /**
     * start is taken before any work so that the timestamp passed to res.analyse covers the query
     * selection phase too.
     */
    private static Analyser analyse(String tableName, Collection<String> dates, AnalyserParameters parameters, AnalyserFactory.AnalyseWindow w) throws IOException{
        long start = System.currentTimeMillis();
        long analyzeId= ANALYSIS_ID.incrementAndGet();
        String logPrefix = createLogPrefix(analyzeId);
        try {
        	AnalyserWatcher.getInstance().start(analyzeId);
            LOGGER.info(logPrefix+"Starting analysis on table ("+tableName+")  on dates ("+dates+")");
            LOGGER.info(logPrefix+"analysis parameter: "+parameters.toFormattedJson());
            VTable vtable = Schemas.getVTable(Schemas.getTableFromName(tableName));
            IndexMerger indexMerger = IndexMergerFactory.createIndexMerger(parameters, analyzeId);
            Analyser res = new Analyser(vtable, parameters, analyzeId, indexMerger);
            try {
                LOGGER.info(logPrefix+"Selecting queries for analysis");
                // One cache and one statistics object serve the live queries and every day, so the
                // logged counts are totals for the whole run.
                SQLCache sqlCache = new SQLCache();
                ReqStatistics stats = new ReqStatistics();
                // live
                res.selectQueries(QueryList.getCurrents().values(), sqlCache, "in-memory", w, stats, logPrefix);
                // from disk
                for (String day : dates) {
                    Collection<QueryInfo> list = QueryList.getQueries(day, 0L).values();
                    res.selectQueries(list, sqlCache, day, w, stats, logPrefix);
                }
                LOGGER.info(logPrefix+"Query analysis \n count="+stats.getCount()
                        +" \n table-match="+stats.getTableMatch()
                        +" \n errors="+stats.getErrors()
                        +" \n not-valid="+stats.getNotValid());
                // The cache is cleared once all queries are parsed and before the analysis step
                // runs.
                sqlCache.clear();
                res.analyse(start);
                return res;
            } finally {
                // This runs even when selection or analysis throws. The sample is therefore
                // already closed when the analyser is returned.
                if (res.getSample()!=null){
                    res.getSample().close();
                }
            }
        } finally {
            // Ends the watcher entry for this id even if the table lookup, merger creation or
            // construction fails.
            AnalyserWatcher.getInstance().end(analyzeId);
        }
    }

    static Analyser analyse(String tableName, AnalyserParameters parameters)throws IOException{
        LocalDate endDate = LocalDate.now();
        // With nbDays=7 the range runs from seven days ago up to today. The window carries no
        // hour, so no time-of-day filtering takes place.
        LocalDate startDate = endDate.minusDays(parameters.getNbDays());
        Collection<String> dates = QueryList.getCurrent().getDates(startDate, endDate);
        AnalyserFactory.AnalyseWindow w = new AnalyserFactory.AnalyseWindow(startDate,endDate);
        return analyse(tableName, dates, parameters, w);
    }

    static Analyser analyse(String tableName, AnalyserParameters parameters, AnalyserFactory.AnalyseWindow w)throws IOException{
        Collection<String> dates = QueryList.getCurrent().getDates(w.getStart(), w.getEnd());
        return analyse(tableName, dates, parameters, w);
    }
}
