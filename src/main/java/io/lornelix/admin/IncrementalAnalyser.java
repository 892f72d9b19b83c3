/*
 * Runs one incremental index analysis of a table. It reads the plans stored for a date window and
 * turns each valid one into a request weighted by its hit count. The base analyser then builds the
 * proposal from those requests. A single CardinalityComputer serves every request and is stored
 * after the analysis so later runs can reuse its samplings. Its rows are released whether the
 * analysis ends or fails, and the watcher times the run from start to end.
 */
package io.lornelix.admin;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.admin.analyser.IncrementalService;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds a proposal in INCREMENTAL mode from the plans that the executions of the table stored,
 * each weighing its hits. The samplings it used are stored for the next analyses.
 */
class IncrementalAnalyser extends AbstractAnalyser {

  private static final Logger LOGGER = LogManager.getLogger(IncrementalAnalyser.class);

  private final CardinalityComputer samp;

  IncrementalAnalyser(VTable vtable, AnalyserParameters parameters, long analysisId, IndexMerger indexMerger) {
    super(vtable, parameters, analysisId, indexMerger);
    this.samp = AnalyserFactory.createSample(vtable, logPrefix, parameters.getUser());
    init(samp);
  }

  @Override
  public CardinalityComputer getCardinalityComputer() {
    return samp;
  }

  /**
   * Over the last nbDays days, today included.
   */
  static IncrementalAnalyser analyse(String tableName, AnalyserParameters parameters) throws IOException {
    LocalDate end = LocalDate.now();
    // With nbDays 7 on the 10th of a month, the window runs from the 3rd to the 10th.
    return analyse(tableName, parameters, new AnalyserFactory.AnalyseWindow(end.minusDays(parameters.getNbDays()), end));
  }

  static IncrementalAnalyser analyse(String tableName, AnalyserParameters parameters, AnalyserFactory.AnalyseWindow w) throws IOException {
    long start = System.currentTimeMillis();
    // Ids come from a shared counter, so each analysis logs under its own prefix.
    long analyzeId = ANALYSIS_ID.incrementAndGet();
    String logPrefix = createLogPrefix(analyzeId);
    try {
      AnalyserWatcher.getInstance().start(analyzeId);
      LOGGER.info(logPrefix + "Starting incremental analysis on table (" + tableName + ") from " + w.getStart() + " to " + w.getEnd());
      LOGGER.info(logPrefix + "analysis parameter: " + parameters.toFormattedJson());
      VTable vtable = Schemas.getVTable(Schemas.getTableFromName(tableName));
      if (vtable == null) {
        throw new IOException("Unknown table " + tableName);
      }
      IncrementalAnalyser res = new IncrementalAnalyser(vtable, parameters, analyzeId, IndexMergerFactory.createIndexMerger(parameters, analyzeId));
      try {
        List<IncrementalSQLPlan> plans = IncrementalService.getInstance().getPlans(vtable, w);
        int errors = 0;
        for (IncrementalSQLPlan plan : plans) {
          // Plans whose statement no longer parses or has no table are counted as unusable and
          // skipped.
          if (!plan.isValid()) {
            errors++;
            continue;
          }
          try {
            Req req = Req.create(plan, parameters, res.samp, logPrefix);
            if (req.isValid()) {
              res.addRequest(req, plan.getHits());
            }
          } catch (RuntimeException e) {
            errors++;
            LOGGER.warn(logPrefix + "Unable to analyse a plan: " + e.getMessage());
          }
        }
        LOGGER.info(logPrefix + plans.size() + " plans read, " + errors + " not usable");
        res.analyse(start);
        // Stored before the finally below clears its rows.
        IncrementalService.getInstance().storeSampling(res.samp);
        return res;
      } finally {
        res.samp.close();
      }
    } finally {
      // Ends the watcher entry even when the table is unknown or the analysis throws, so the
      // elapsed time is still logged.
      AnalyserWatcher.getInstance().end(analyzeId);
    }
  }
}
