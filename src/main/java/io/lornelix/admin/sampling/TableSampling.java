package io.lornelix.admin.sampling;

import io.lornelix.VTable;
import io.lornelix.admin.CardinalitySampling;
import io.lornelix.conf.ConfAnalyserOptions;

import java.io.IOException;

/**
 * A sampling of a table of the warehouse, of up to sampling.internal.max rows.
 */
public class TableSampling extends CardinalitySampling {

  public TableSampling(VTable vtable, String logPrefix) {
    super(vtable, logPrefix);
  }

  @Override
  protected void sample() throws IOException {
    sampleBySql(null, ConfAnalyserOptions.SAMPLING_INTERNAL_MAX.getInt());
  }
}
