package io.lornelix.admin;

/**
 * What a function costs to evaluate, for the index analyser.
 */
public enum AnalyserFunctionCostHint {
  /** Worth precomputing in an index even when its input columns are there. */
  COSTLY
}
