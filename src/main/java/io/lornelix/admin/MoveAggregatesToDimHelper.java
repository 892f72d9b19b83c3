/*
 * Decides, for one request, which single-column aggregates can be answered by making their column
 * a key of the proposed index instead. Aggregates are tried in source order, and each accepted
 * column is added both to the local key list and to the caller's dims, so every later test
 * measures cardinality against keys that already include the earlier moves. The returned list
 * holds the aggregates moved.
 */
package io.lornelix.admin;

import io.lornelix.Field;
import io.lornelix.admin.AbstractReq.ColHit;
import io.lornelix.admin.ReqFields.AggregateInfo;
import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.tree.RefTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * When analyser.move-aggregate-to-dim.enabled, an aggregate of a single column becomes a key of
 * the index instead, if that grows the cardinality of the keys by no more than
 * analyser.move-aggregate-to-dim.max-percentage.
 */
final class MoveAggregatesToDimHelper {

  private MoveAggregatesToDimHelper() {
  }

  /**
   * Adds the moved columns to the dimensions.
   *
   * @return the aggregates moved
   */
  static Collection<AggregateInfo> moveAggregatesToDim(AbstractReq req, ReqFields reqFields, List<ColHit> dims) {
    // With the option off or no aggregates, nothing is moved and dims is left untouched.
    if (!ConfAnalyserOptions.ANALYSER_MOVE_AGGREGATE_TO_DIM_ENABLED.getBoolean() || reqFields.getAggregates().isEmpty()) {
      return Collections.emptyList();
    }
    double maxRatio = ConfAnalyserOptions.ANALYSER_MOVE_AGGREGATE_TO_DIM_MAX_PERCENTAGE.getDouble();
    CardinalityComputer computer = req.getCardinalityComputer();
    List<Field> keys = dims.stream().map(ColHit::getField).collect(Collectors.toList());
    List<AggregateInfo> moved = new ArrayList<>();
    // Sorting by source makes the order of moves fixed, and so which ones pass, whatever the
    // iteration order of the aggregate map.
    for (AggregateInfo aggregate : reqFields.getAggregates().keySet().stream().sorted().collect(Collectors.toList())) {
      List<RefTree> refs = new ArrayList<>();
      aggregate.aggregateOp().getReferences(refs, refs);
      // Only an aggregate over exactly one reference that resolves to a field qualifies; an
      // aggregate of a product of two columns has two references and stays.
      if (refs.size() != 1 || refs.get(0).getField() == null) {
        continue;
      }
      Field field = refs.get(0).getField();
      // A column that is already a key costs nothing, so its aggregate counts as moved without
      // adding a key or a hit.
      if (keys.stream().anyMatch(k -> ReqFields.checkWithoutAlias(k, field))) {
        moved.add(aggregate);
        continue;
      }
      // Recomputed on each pass because keys may have grown by an earlier move.
      long before = computer.getCardinality(keys);
      List<Field> with = new ArrayList<>(keys);
      with.add(field);
      // With before 1000 and maxRatio 1.2, the column is moved when the cardinality with it is at
      // most 1200; a zero before never moves anything.
      if (before > 0 && computer.getCardinality(with) <= before * maxRatio) {
        keys.add(field);
        dims.add(req.createHit(field, null, false));
        moved.add(aggregate);
      }
    }
    return moved;
  }
}
