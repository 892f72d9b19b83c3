package io.lornelix.server;

import io.lornelix.hive.IMaster;
import io.lornelix.hive.IMasterLink;

import java.io.IOException;

/**
 * The link that the SQL front end follows to this node's master.
 */
public class HiveLink implements IMasterLink {

    @Override
    public IMaster getMaster() throws IOException {
        return Master.get();
    }
}
