package io.lornelix.admin;

/**
 * The merger that the merge strategy of an analysis asks for.
 */
final class IndexMergerFactory {

  private IndexMergerFactory() {
  }

  static IndexMerger createIndexMerger(AnalyserParameters parameters, long analysisId) {
    return new IndexMerger(parameters.getMergeStrategy(), AbstractAnalyser.createLogPrefix(analysisId));
  }
}
