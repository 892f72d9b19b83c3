package io.lornelix.admin.sampling;

import io.lornelix.VTable;
import io.lornelix.admin.CardinalitySampling;
import io.lornelix.conf.ConfAnalyserOptions;

import java.io.IOException;

/**
 * A sampling of an external table, read from its database as the user, of up to
 * sampling.external.max rows.
 */
public class ExternalTableSampling extends CardinalitySampling {

  private final String user;

  public ExternalTableSampling(VTable vtable, String logPrefix, String user) {
    super(vtable, logPrefix);
    this.user = user == null ? "" : user;
  }

  @Override
  protected void sample() throws IOException {
    sampleBySql(user, ConfAnalyserOptions.SAMPLING_EXTERNAL_MAX.getInt());
  }
}
