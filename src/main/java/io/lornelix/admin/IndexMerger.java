package io.lornelix.admin;

import io.lornelix.Field;
import io.lornelix.conf.ConfAnalyserOptions;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Merges proposals so that fewer indexes answer the same requests. Proposals of very high
 * cardinality may first be merged all together; then, by COEF, two proposals merge when their
 * merged cardinality stays within coefMerge times the bigger one, smallest first; by MAX_INDEX
 * the pair that grows least merges until maxExpectedIndexes are left. Nothing merges without a
 * sample to measure.
 */
class IndexMerger {

  private static final Logger LOGGER = LogManager.getLogger(IndexMerger.class);

  private final AnalyserParameters.MergeStrategy strategy;
  private final String logPrefix;

  IndexMerger(AnalyserParameters.MergeStrategy strategy, String logPrefix) {
    this.strategy = strategy;
    this.logPrefix = logPrefix;
  }

  List<AbstractReq> merge(List<AbstractReq> proposals, CardinalityComputer computer) {
    List<AbstractReq> list = new ArrayList<>(proposals);
    if (computer.getNumberOfSamples() == 0 || list.size() < 2) {
      return list;
    }
    int before = list.size();
    if (ConfAnalyserOptions.ANALYSER_AUTOMATICALLY_MERGE_VERY_BIG_INDEX_ENABLED.getBoolean()) {
      mergeVeryBig(list, computer);
    }
    if (strategy.mergePolicy() == AnalyserParameters.MergePolicy.MAX_INDEX) {
      while (strategy.maxExpectedIndexes() > 0 && list.size() > strategy.maxExpectedIndexes() && mergeBest(list, computer, Long.MAX_VALUE, true)) {
        // merged the pair that grows least
      }
    } else if (strategy.coefMerge() > 0) {
      while (mergeBest(list, computer, strategy.coefMerge(), false)) {
        // merged the pair of smallest cardinality within the coefficient
      }
    }
    LOGGER.info(logPrefix + "Index merging (" + strategy.mergePolicy() + "): " + before + " proposals to " + list.size());
    return list;
  }

  private static long cardinality(AbstractReq req, CardinalityComputer computer) {
    return computer.getCardinality(req.getAllFields());
  }

  private static long mergedCardinality(AbstractReq a, AbstractReq b, CardinalityComputer computer) {
    List<Field> all = new ArrayList<>(a.getAllFields());
    b.getAllFields().stream().filter(f -> all.stream().noneMatch(g -> ReqFields.checkWithoutAlias(f, g))).forEach(all::add);
    return computer.getCardinality(all);
  }

  /**
   * Merges the best pair: by growth when byGrowth, otherwise by merged cardinality among those
   * within coef times the bigger one.
   */
  private static boolean mergeBest(List<AbstractReq> list, CardinalityComputer computer, long coef, boolean byGrowth) {
    AbstractReq bestFrom = null;
    AbstractReq bestInto = null;
    long bestScore = Long.MAX_VALUE;
    for (int i = 0; i < list.size(); i++) {
      for (int j = 0; j < list.size(); j++) {
        AbstractReq from = list.get(i);
        AbstractReq into = list.get(j);
        if (i == j || !from.isMergeableInto(into)) {
          continue;
        }
        long bigger = Math.max(cardinality(from, computer), cardinality(into, computer));
        long merged = mergedCardinality(from, into, computer);
        if (!byGrowth && merged > coef * Math.max(1, bigger)) {
          continue;
        }
        long score = byGrowth ? merged - bigger : merged;
        if (score < bestScore) {
          bestScore = score;
          bestFrom = from;
          bestInto = into;
        }
      }
    }
    if (bestFrom == null) {
      return false;
    }
    bestFrom.mergeInto(bestInto);
    list.remove(bestFrom);
    return true;
  }

  /**
   * Merges together the proposals whose cardinality passes the threshold percentage of the rows
   * sampled.
   */
  private static void mergeVeryBig(List<AbstractReq> list, CardinalityComputer computer) {
    double threshold = ConfAnalyserOptions.ANALYSER_AUTOMATICALLY_MERGE_VERY_BIG_INDEX_THRESHOLD_PERCENTAGE.getDouble() * computer.getNumberOfSamples();
    List<AbstractReq> bigs = new ArrayList<>();
    for (AbstractReq req : list) {
      if (cardinality(req, computer) >= threshold) {
        bigs.add(req);
      }
    }
    for (int i = 1; i < bigs.size(); i++) {
      AbstractReq from = bigs.get(i);
      for (int j = 0; j < i; j++) {
        AbstractReq into = bigs.get(j);
        if (list.contains(into) && from.isMergeableInto(into)) {
          from.mergeInto(into);
          list.remove(from);
          break;
        }
      }
    }
  }
}
