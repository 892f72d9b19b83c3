package io.lornelix.admin.sampling;

import io.lornelix.VTable;
import io.lornelix.admin.AnalyserFactory;
import io.lornelix.admin.CardinalityComputer;

/**
 * Cardinalities of a warehouse table from a sampling of its rows.
 */
public class Sample extends CardinalityComputer {

  public Sample(VTable vtable, String logPrefix) {
    super(vtable, null, AnalyserFactory.createSampling(vtable, logPrefix, null));
  }
}
