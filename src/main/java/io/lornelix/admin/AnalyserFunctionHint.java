package io.lornelix.admin;

/**
 * What a function tells the index analyser about its result.
 */
public enum AnalyserFunctionHint {
  /** The result has few values, whatever the cardinality of its input. */
  LOW_CARDINALITY
}
