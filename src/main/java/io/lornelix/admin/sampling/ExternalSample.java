package io.lornelix.admin.sampling;

import io.lornelix.VTable;
import io.lornelix.admin.AnalyserFactory;
import io.lornelix.admin.CardinalityComputer;

/**
 * Cardinalities of an external table from a sampling read from its database as the user.
 */
public class ExternalSample extends CardinalityComputer {

  public ExternalSample(VTable vtable, String logPrefix, String user) {
    super(vtable, user, AnalyserFactory.createSampling(vtable, logPrefix, user));
  }
}
