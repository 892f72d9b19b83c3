/*
 * Declares the analyser's configuration options as static ConfOption constants, each with a key, a
 * default, a description and often bounds, a dynamic flag and show-config visibility set through
 * ConfOptionBuilder. Some options register a setter. Each setter first stores the value as the
 * option's override and then notifies the component that depends on it: the incremental service's
 * table invalidation, the smart scheduler's rate, or the optimizer's configuration reload.
 * isSmartTableEnable derives whether smart tables are on from whether the cron option is blank.
 * Static fields initialise in textual order, so defaults computed from other options are read
 * once, at class initialisation.
 */
package io.lornelix.conf;

import io.lornelix.SmartOptimizer;
import io.lornelix.admin.AnalyserParameters;
import io.lornelix.admin.analyser.IncrementalService;
import io.lornelix.admin.analyser.SmartScheduler;
import io.lornelix.conf.ConfOption.ConfOptionBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * Analyser options
 */
public class ConfAnalyserOptions {

  // Analyzer
  //@formatter:off
  @Documentation(category = "Analyzer", type = String.class, possibleValues = {"PARSING", "INCREMENTAL"})
  public static final ConfOption ANALYZER_MODE = new ConfOption("analyzer.mode", "INCREMENTAL", "Analyzer default mode", true);
  @Documentation(category = "Analyzer", type = Integer.class)
  public static final ConfOption ANALYZER_STORE_THREADS = new ConfOptionBuilder("analyzer.store.threads", ConfQueryOptions.QUERIES.getInt() / 2, "Number of threads for storing plans.").withVisibleInShowConfig(false).withMin(0).withMax(1000).build();
  @Documentation(category = "Analyzer", type = Integer.class)
  public static final ConfOption ANALYZER_HITS = new ConfOptionBuilder("analyzer.hits", 3, "Analyzer default hits selected").withVisibleInShowConfig(false).withMin(0).withMax(1000000).build();
  @Documentation(category = "Analyzer", type = Integer.class)
  public static final ConfOption ANALYZER_DAYS = new ConfOptionBuilder("analyzer.days", 30, "Analyzer default days selected").withVisibleInShowConfig(false).withMin(0).withMax(1000).build();
  @Documentation(category = "Analyzer", type = Integer.class)
  public static final ConfOption ANALYZER_CARDINALITY = new ConfOptionBuilder("analyzer.cardinality", 4, "Analyzer default index coefficient selected").withVisibleInShowConfig(false).withMin(0).withMax(100).build();
  @Documentation(category = "Analyzer", type = Integer.class)
  public static final ConfOption ANALYZER_EXTERNAL_ALL_COLUMNS = new ConfOptionBuilder("analyzer.external.all.columns", 0, "Number of allowed 'all' fields in Analyzer proposals.").withDynamic(true).withVisibleInShowConfig(false).withMin(0).withMax(100).build();
  @Documentation(category = "Analyzer", type = Integer.class)
  public static final ConfOption SAMPLING_EXTERNAL_MAX = new ConfOptionBuilder("sampling.external.max", 100000000, "Max number of lines when external sampling").withSetter(val -> setSamplingExternalMax(val)).withMin(0).withMax(Integer.MAX_VALUE).withDynamic(true).withVisibleInShowConfig(false).build();
  @Documentation(category = "Analyzer", type = Integer.class)
  public static final ConfOption SAMPLING_INTERNAL_MAX = new ConfOptionBuilder("sampling.internal.max", 10000, "Max number of lines when internal sampling").withSetter(val -> setSamplingInternalMax(val)).withMin(0).withMax(Integer.MAX_VALUE).withDynamic(true).withVisibleInShowConfig(false).build();
  @Documentation(category = "Analyzer", type = Integer.class)
  public static final ConfOption EVAL_CARDINALITY_SMALL = new ConfOption("analyzer.evaluation.cardinality.small", 10, "Cardinality evaluation SMALL level (as a percent of sampling)");
  @Documentation(category = "Analyzer", type = Integer.class)
  public static final ConfOption EVAL_CARDINALITY_MEDIUM = new ConfOption("analyzer.evaluation.cardinality.medium", 20, "Cardinality evaluation MEDIUM level (as a percent of sampling)");
  @Documentation(category = "Analyzer", type = Integer.class)
  public static final ConfOption EVAL_CARDINALITY_BIG = new ConfOption("analyzer.evaluation.cardinality.big", 40, "Cardinality evaluation BIG level (as a percent of sampling)");

  @Documentation(category = "Analyzer", type = Integer.class)
  public static final ConfOption ANALYZER_CACHE_SIZE = new ConfOptionBuilder("analyzer.cache.size.bytes", 1000000, "Cache size per analyzis").withMin(0).withMax(Integer.MAX_VALUE).withVisibleInShowConfig(false).build();

  @Documentation(category = "Analyzer", type = String.class)
  public static final ConfOption ANALYZER_CACHE_DISK_PATH = new ConfOptionBuilder("analyzer.cache.disk.path",  ConfBaseOptions.buildTemporaryPath("acmedb-analyser-cache"), "Disk cache data").withVisibleInShowConfig(false).build();
  //@formatter:on

  @Documentation(category = "Analyzer", type = Integer.class)
  public static final ConfOption ANALYZER_HISTORY_DURATION = new ConfOption("analyser.history.duration.days", 30, "Analyser incremental history duration.", true);

  /**
   * The history keys use the "analyser." spelling while earlier keys use "analyzer.". Keys are
   * matched as written, so the exact spelling must be kept when setting them.
   */
  @Documentation(category = "Analyzer", type = Integer.class)
  public static final ConfOption ANALYZER_HISTORY_MAX = new ConfOption("analyser.history.size.max", 10_000, "Max number of incremental plans stored by days.", true);

  /**
   * The maximum is 31 days in seconds, 31 * 86400 = 2,678,400. The minimum of -1 is accepted.
   */
  @Documentation(category = "Analyzer", type = Integer.class)
  public static final ConfOption ANALYSER_HISTORY_FLUSH = new ConfOptionBuilder("analyser.history.flush.seconds", 10, "Flush history on disk every X seconds.")
    .withDynamic(true)
    .withMin(-1)
    .withMax(31 * 86400L)
    .withVisibleInShowConfig(false)
    .build();

  /**
   * Sliding window length, in days, for smart table metrics; the default is 15.
   */
  @Documentation(category = "Analyzer", subCategory = "Smart Tables", type = Integer.class)
  public static final ConfOption ANALYSER_SMART_WINDOW = new ConfOption("analyser.smart.metrics.days", 15, "Window for smart table sliding metrics.", true);

  /**
   * The default is the literal optimizer name "Last month tuning", given as a plain string.
   */
  @Documentation(category = "Analyzer", subCategory = "Smart Tables", type = String.class)
  public static final ConfOption ANALYSER_SMART_OPTIMIZER = new ConfOption("analyser.smart.optimizer", "Last month tuning", "Optimizer to be used by the smart table engine.", true);

  /**
   * The empty default leaves smart tables disabled, since isSmartTableEnable tests this value for
   * blankness. setSmartCron is passed straight to the constructor as the setter.
   */
  @Documentation(category = "Analyzer", subCategory = "Smart Tables", type = String.class)
  public static final ConfOption ANALYSER_SMART_CRON = new ConfOption("analyser.smart.scheduling.cron","", "Cron to schedule smart tables.", ConfAnalyserOptions::setSmartCron);

  /**
   * The default "120" is given as a string although the documented type is Integer. It is a
   * duration in minutes, so the default is two hours.
   */
  @Documentation(category = "Analyzer", subCategory = "Smart Tables", type = Integer.class)
  public static final ConfOption ANALYSER_SMART_CRON_DURATION = new ConfOption("analyser.smart.scheduling.duration.minutes", "120", "Duration of the smart table analysis.", true);

  /**
   * Defaults to 2 threads, written as a string.
   */
  @Documentation(category = "Analyzer", subCategory = "Smart Tables", type = Integer.class)
  public static final ConfOption ANALYSER_SMART_THREADS = new ConfOption("analyser.smart.threads", "2", "Number of threads used for smart tables indexing.", false);

  /**
   * Caps each smart table at 20 indexes by default.
   */
  @Documentation(category = "Analyzer", subCategory = "Smart Tables", type = Integer.class)
  public static final ConfOption ANALYSER_SMART_MAX_INDEXES = new ConfOption("analyser.smart.max.indexes", "20", "Maximum number of indexes for a smart table", true);

  /**
   * A request taking 2000 ms or more by default is treated as slow.
   */
  @Documentation(category = "Analyzer", subCategory = "Smart Tables", type = Integer.class)
  public static final ConfOption ANALYSER_SMART_SLOW = new ConfOption("analyser.smart.threshold.slow.ms", "2000", "Speed threshold where a request is considered slow.", false);

  /**
   * This default weight and the five specific weights below all default to "1". With those
   * defaults, each ratio counts equally in the score.
   */
  @Documentation(category = "Analyzer", subCategory = "Smart Tables", type = Integer.class)
  public static final ConfOption ANALYSER_SMART_WEIGHT = new ConfOption("analyser.smart.weight", "1", "Default weight for score computation");

  @Documentation(category = "Analyzer", subCategory = "Smart Tables", type = Integer.class)
  public static final ConfOption ANALYSER_SMART_WEIGHT_BUCKET = new ConfOption("analyser.smart.weight.bucket", "1", "Weight of the bucket ratio for score computation.", true);

  @Documentation(category = "Analyzer", subCategory = "Smart Tables", type = Integer.class)
  public static final ConfOption ANALYSER_SMART_WEIGHT_SPEED = new ConfOption("analyser.smart.weight.speed", "1", "Weight of the speed ratio for score computation.", true);

  @Documentation(category = "Analyzer", subCategory = "Smart Tables", type = Integer.class)
  public static final ConfOption ANALYSER_SMART_WEIGHT_DELEGATE = new ConfOption("analyser.smart.weight.delegate", "1", "Weight of the delegation ratio for score computation.", true);

  @Documentation(category = "Analyzer", subCategory = "Smart Tables", type = Integer.class)
  public static final ConfOption ANALYSER_SMART_WEIGHT_SIZE = new ConfOption("analyser.smart.weight.size", "1", "Weight of the table size ratio for score computation.", true);

  @Documentation(category = "Analyzer", subCategory = "Smart Tables", type = Integer.class)
  public static final ConfOption ANALYSER_SMART_WEIGHT_TRAFFIC = new ConfOption("analyser.smart.weight.traffic", "1", "Weight of the traffic ratio for score computation.", true);

  /**
   * The default is taken from the MergePolicy.COEF enum constant's toString, so it tracks that
   * constant rather than a separate literal.
   */
  @Documentation(category = "Analyzer", type = String.class, possibleValues = {"COEF", "MAX_INDEX"})
  public static final ConfOption ANALYSER_DEFAULT_MERGE_POLICY = new ConfOptionBuilder(
    "analyser.default-merge-policy",
    AnalyserParameters.MergePolicy.COEF.toString(),
    "Default policy used to merge indexes (COEF, MAX_INDEX).")
    .withSetter(ConfAnalyserOptions::setDefaultMergePolicy)
    .build();

  /**
   * Only meaningful under the MAX_INDEX merge policy. Its setter reloads the optimizer just as the
   * merge policy setter does.
   */
  @Documentation(category = "Analyzer", type = Integer.class)
  public static final ConfOption ANALYSER_DEFAULT_MAX_EXPECTED_INDEXES = new ConfOptionBuilder(
    "analyser.default-max-expected-indexes",
    "8",
    "Maximum targeted index count when use MAX_INDEX merge index policy.")
    .withSetter(ConfAnalyserOptions::setDefaultMaxExpectedIndexes)
    .build();

  @Documentation(category = "Analyzer", type = boolean.class)
  public static final ConfOption ANALYSER_MOVE_AGGREGATE_TO_DIM_ENABLED = new ConfOptionBuilder("analyser.move-aggregate-to-dim.enabled", false, "Allow to move aggregated fields to dimension if the index cardinality is not increased too much (see analyser.move-aggregate-to-dim.max-percentage option).")
    .withDynamic(true)
    .withVisibleInShowConfig(false)
    .build();

  /**
   * Acts as a multiplier on cardinality. With the default 1.05, an index of cardinality 1000 may
   * grow to 1050 when an aggregated field is moved to a dimension. This option applies only while
   * the enabled flag above is true.
   */
  @Documentation(category = "Analyzer", type = double.class)
  public static final ConfOption ANALYSER_MOVE_AGGREGATE_TO_DIM_MAX_PERCENTAGE = new ConfOptionBuilder("analyser.move-aggregate-to-dim.max-percentage", 1.05, "Maximum allowed cardinality increase when move an aggregated fields to a dimension (e.g. 1.05 means the index cardinality can grow up to 105%)")
    .withDynamic(true)
    .withVisibleInShowConfig(false)
    .build();

  @Documentation(category = "Analyzer", type = boolean.class)
  public static final ConfOption ANALYSER_AUTOMATICALLY_MERGE_VERY_BIG_INDEX_ENABLED = new ConfOptionBuilder("analyser.automatically-merge-very-big-index.enabled", true, "Allow to automatically merge all very big indexes.")
    .withDynamic(true)
    .withVisibleInShowConfig(false)
    .build();

  /**
   * A fraction, not a percent: with 0.9, an index must reach at least 90% cardinality to be a
   * candidate for automatic merging.
   */
  @Documentation(category = "Analyzer", type = double.class)
  public static final ConfOption ANALYSER_AUTOMATICALLY_MERGE_VERY_BIG_INDEX_THRESHOLD_PERCENTAGE = new ConfOptionBuilder("analyser.automatically-merge-very-big-index.threshold-percentage", 0.9, "Minimum cardinality percentage required to allow automatic very big index merge (e.g. 0.9 means the index cardinality must be at least 90% to be candidate for very big index automatic merge).")
    .withDynamic(true)
    .withVisibleInShowConfig(false)
    .build();

  @Documentation(category = "Analyzer", type = boolean.class)
  public static final ConfOption NO_HIGH_CARDINALITY_FOR_SMALL_TABLE_ENABLE = new ConfOptionBuilder("analyser.no-high-cardinality-for-small-table.enable", false, "Allow to consider all fields from a small table having a small cardinality.")
    .withDynamic(true)
    .withVisibleInShowConfig(false)
    .build();
  
  /**
   * Worked example: with 10,000 requested samples and the default ratio 0.9, the limit is 9,000.
   * Found samples of 8,500 satisfy 9,000 >= found, while 9,500 do not.
   */
  @Documentation(category = "Analyzer", type = double.class)
  public static final ConfOption NO_HIGH_CARDINALITY_FOR_SMALL_TABLE_REQUESTED_SAMPLES_RATIO = new ConfOptionBuilder("analyser.no-high-cardinality-for-small-table.requested-sample-ratio", 0.9, "Ratio to apply to the requested number of sample to determine if fields from a small table can have small cardinality ((ratio * requestedSamples) >= foundSamples).")
    .withDynamic(true)
    .withVisibleInShowConfig(false)
    .build();

  @Documentation(category = "Analyzer", type = Integer.class)
  public static final ConfOption NO_HIGH_CARDINALITY_FOR_SMALL_TABLE_MAX_LINES = new ConfOptionBuilder("analyser.no-high-cardinality-for-small-table.max-lines", 10_000, "Max number of distinct values for a field to consider it as a small cardinality if the table is small (see analyser.no-high-cardinality-for-small-table.enable).")
    .withDynamic(true)
    .withVisibleInShowConfig(false)
    .build();

  /**
   * @return is smart table enable
   */
  public static boolean isSmartTableEnable() {
    // StringUtils.isNotBlank treats null, empty and whitespace-only strings alike, so any of them
    // leaves smart tables disabled.
    return StringUtils.isNotBlank(ConfAnalyserOptions.ANALYSER_SMART_CRON.getString());
  }

  /**
   * Set cron
   *
   * @param value the cron
   */
  static void setSmartCron(String value) {
    // A null value skips the override entirely, but the scheduler rate is still updated below.
    if (value != null) {
      // Every single and double quote is removed, not only the surrounding ones, before trimming.
      // For example, "\"0 0 2 * * ?\" " becomes 0 0 2 * * ?.
      value = value.replace("'", "").replace("\"", "").trim();
      ANALYSER_SMART_CRON.setOverride(value);
    }
    // Runs after the override is stored, so the scheduler recomputes its rate from the new cron
    // value.
    SmartScheduler.getInstance().updateRate();
  }

  private static void setSamplingInternalMax(String val) {
    // The override is stored before invalidation, and the same raw string is passed on to the
    // incremental service.
    SAMPLING_INTERNAL_MAX.setOverride(val);
    IncrementalService.invalidateInternalTables(val);
  }

  private static void setSamplingExternalMax(String val) {
    // Mirrors the internal setter, but invalidates external tables.
    SAMPLING_EXTERNAL_MAX.setOverride(val);
    IncrementalService.invalidateExternalTables(val);
  }

  /**
   * Changes the default table merge policy to use.
   *
   * @param value The merge policy to use.
   */
  private static void setDefaultMergePolicy(String value) {
    // The override must be stored before the reload, so that the optimizer reads the new policy
    // rather than the previous one.
    ANALYSER_DEFAULT_MERGE_POLICY.setOverride(value);
    SmartOptimizer.reLoadConfiguration();
  }

  /**
   * Changes the default targeted max index count to use.
   *
   * @param value the new value to use.
   */
  private static void setDefaultMaxExpectedIndexes(String value) {
    // Same order as the merge policy setter: store the value first, then reload the optimizer.
    ANALYSER_DEFAULT_MAX_EXPECTED_INDEXES.setOverride(value);
    SmartOptimizer.reLoadConfiguration();
  }

}
