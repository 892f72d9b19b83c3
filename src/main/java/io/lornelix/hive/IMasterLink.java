package io.lornelix.hive;

import java.io.IOException;

/**
 * Gives the SQL front end the master of this node.
 */
public interface IMasterLink {

    IMaster getMaster() throws IOException;
}
