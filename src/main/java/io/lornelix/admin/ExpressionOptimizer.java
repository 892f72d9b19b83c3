package io.lornelix.admin;

import io.lornelix.tree.Tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reduces a function to what an index should hold of it: the parts hinted of low cardinality
 * when it has some (their value is enough to answer it), otherwise the whole function.
 */
class ExpressionOptimizer {

  private final Tree tree;
  private final AnalyserParameters params;

  ExpressionOptimizer(Tree tree, AnalyserParameters params) {
    this.tree = tree;
    this.params = params;
  }

  List<Tree> optimize() {
    if (!tree.isCachable()) {
      return Collections.emptyList();
    }
    List<Tree> reductions = new ArrayList<>();
    collectLowCardinality(tree, reductions);
    if (reductions.isEmpty() || params.getHandling() == AnalyserParameters.Handling.FUNCTIONS) {
      return Collections.singletonList(tree);
    }
    return reductions;
  }

  private static void collectLowCardinality(Tree t, List<Tree> reductions) {
    if (t.isFunction() && !t.isAggregate() && t.isCachable() && t.getFunctionHint() == AnalyserFunctionHint.LOW_CARDINALITY) {
      reductions.add(t);
      return;
    }
    for (Tree child : t.getChildren()) {
      collectLowCardinality(child, reductions);
    }
  }
}
