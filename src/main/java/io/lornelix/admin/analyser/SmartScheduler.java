/*
 * A lazily built singleton: its constructor starts the default Quartz scheduler and registers
 * SmartJob on the cron, and each firing of SmartJob calls run on that one instance. run gathers a
 * metric per candidate table, has rank turn them into an ordered list through score, then hands
 * each table in turn to a new SmartIndexer with whatever is left of a single time budget. One
 * SmartAuditing instance is shared by every run and every indexer it starts, and each run brackets
 * its analysis lines with a start and an end line.
 */
package io.lornelix.admin.analyser;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.admin.AnalyserParameters;
import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.server.Cluster;
import io.lornelix.util.Scheduling;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.ScheduleBuilder;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Runs the analyses on their schedules: starts the scheduler that the tables' own schedules
 * (VTableQuartz) use, and on analyser.smart.scheduling.cron analyses the tables of the warehouse
 * by descending score, for at most analyser.smart.scheduling.duration.minutes, creating and
 * dropping the indexes proposed. A table's score weighs the share of its executions that read
 * buckets, were slow or delegated, its share of the memory and of the executions.
 */
public final class SmartScheduler extends Scheduling {

  private static final Logger LOGGER = LogManager.getLogger(SmartScheduler.class);

  /**
   * Holder idiom: the instance is built when getInstance first touches Holder, and class
   * initialisation makes that happen once.
   */
  private static final class Holder {
    private static final SmartScheduler INSTANCE = new SmartScheduler();
  }

  private final SmartAuditing auditing = new SmartAuditing();

  private SmartScheduler() {
    super("analyzer", "smart", SmartJob.class);
    // A failure to start the scheduler is only logged, so construction still reaches updateRate.
    try {
      StdSchedulerFactory.getDefaultScheduler().start();
    } catch (SchedulerException e) {
      LOGGER.error("Fail starting the analysis scheduler", e);
    }
    updateRate();
  }

  public static SmartScheduler getInstance() {
    return Holder.INSTANCE;
  }

  @Override
  protected ScheduleBuilder<?> getSchedule() {
    // The cron expression is read from the configuration each time a schedule is built.
    return CronScheduleBuilder.cronSchedule(ConfAnalyserOptions.ANALYSER_SMART_CRON.getString());
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  /**
   * Takes the cron again: scheduled when set, unscheduled otherwise.
   */
  public void updateRate() {
    // Unscheduling first means a repeated call leaves a single schedule, and disabling leaves
    // none.
    unschedule();
    if (ConfAnalyserOptions.isSmartTableEnable()) {
      schedule();
    }
  }

  /**
   * The tables to analyse, by descending score; those of no score are left out.
   */
  static List<VTable> rank(Map<VTable, SmartMetrics.Metric> metrics) {
    // These totals are the denominators of the traffic and size shares in score.
    long totalCount = metrics.values().stream().mapToLong(SmartMetrics.Metric::getCount).sum();
    long totalSize = metrics.keySet().stream().mapToLong(VTable::getMemorySize).sum();
    Map<VTable, Double> scores = new LinkedHashMap<>();
    metrics.forEach((vt, m) -> scores.put(vt, score(m, totalCount, vt.getMemorySize(), totalSize)));
    List<VTable> ranked = new ArrayList<>();
    // The stream is ordered and sorted is stable, so tables of equal score keep their order from
    // the metrics map.
    scores.entrySet().stream().filter(e -> e.getValue() > 0)
        .sorted(Map.Entry.<VTable, Double>comparingByValue(Comparator.reverseOrder()))
        .forEach(e -> ranked.add(e.getKey()));
    return ranked;
  }

  static double score(SmartMetrics.Metric m, long totalCount, long size, long totalSize) {
    // A table with no execution in the window scores 0 and is dropped by rank, whatever its size.
    if (m.getCount() == 0) {
      return 0;
    }
    double count = m.getCount();
    // Example with every weight 1: count 10, bucketHits 5, slow 2, delegated 0, size 100 of 400,
    // 40 executions in all gives 0.5 + 0.2 + 0 + 0.25 + 0.25 = 1.2, then multiplied by the overall
    // weight. An overall weight of zero or less therefore makes every score non-positive, and rank
    // returns nothing.
    double score = ConfAnalyserOptions.ANALYSER_SMART_WEIGHT_BUCKET.getDouble() * m.getBucketHits() / count
        + ConfAnalyserOptions.ANALYSER_SMART_WEIGHT_SPEED.getDouble() * m.getSlow() / count
        + ConfAnalyserOptions.ANALYSER_SMART_WEIGHT_DELEGATE.getDouble() * m.getDelegated() / count
        + ConfAnalyserOptions.ANALYSER_SMART_WEIGHT_SIZE.getDouble() * (totalSize == 0 ? 0 : (double) size / totalSize)
        + ConfAnalyserOptions.ANALYSER_SMART_WEIGHT_TRAFFIC.getDouble() * (totalCount == 0 ? 0 : count / totalCount);
    return ConfAnalyserOptions.ANALYSER_SMART_WEIGHT.getDouble() * score;
  }

  /**
   * One scheduled run, on the primary master.
   */
  void run() {
    // Other hosts return without writing any audit line.
    if (!Cluster.getInstance().getHost().isPrimaryMaster()) {
      return;
    }
    // One deadline for the whole run; each table gets only what the tables before it left.
    long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(ConfAnalyserOptions.ANALYSER_SMART_CRON_DURATION.getInt());
    auditing.addLine(new SmartAuditing.AuditLine(SmartAuditing.AuditLine.Action.SCHEDULING_START, ""));
    Map<VTable, SmartMetrics.Metric> metrics = new LinkedHashMap<>();
    for (VTable vt : Schemas.getVTablesWithoutDummy()) {
      if (!vt.isView() && !vt.isTemporaryTable() && !vt.isDimensionTable()) {
        metrics.put(vt, IncrementalService.getInstance().getOrCreateMetrics(vt));
      }
    }
    for (VTable vt : rank(metrics)) {
      // Checked before each table. A wait cut short at the deadline makes this zero or less on the
      // next pass, which ends the loop.
      long left = deadline - System.currentTimeMillis();
      if (left <= 0) {
        break;
      }
      auditing.addLine(new SmartAuditing.AuditLine(SmartAuditing.AuditLine.Action.ANALYSIS, vt.getFullName()));
      SmartIndexer indexer = new SmartIndexer(vt, parameters());
      indexer.setAuditing(auditing);
      // Whole minutes left, rounded down but at least 1: 150 s gives 2, 40 s gives 1.
      Optional<Future<?>> indexing = indexer.execute(Math.max(1, TimeUnit.MILLISECONDS.toMinutes(left)));
      if (indexing.isPresent()) {
        try {
          // Waits at least 1 ms. A timeout, an interruption or a failure of the indexing all land
          // in the catch and are logged, and the loop goes on to the next table.
          indexing.get().get(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
          LOGGER.warn("Smart indexing of " + vt.getFullName() + " not finished: " + e.getMessage());
        }
      }
    }
    auditing.addLine(new SmartAuditing.AuditLine(SmartAuditing.AuditLine.Action.SCHEDULING_END, ""));
  }

  private static AnalyserParameters parameters() {
    AnalyserParameters parameters = new AnalyserParameters();
    // The analysis covers the same number of days as the metrics window.
    parameters.setNbDays(ConfAnalyserOptions.ANALYSER_SMART_WINDOW.getInt());
    parameters.setAutomatic(AnalyserParameters.AutomaticHandling.CREATE_DELETE);
    return parameters;
  }

  public static class SmartJob implements Job {
    @Override
    public void execute(JobExecutionContext context) {
      // Quartz builds a new job object for each firing, so all state lives in the singleton.
      getInstance().run();
    }
  }
}
