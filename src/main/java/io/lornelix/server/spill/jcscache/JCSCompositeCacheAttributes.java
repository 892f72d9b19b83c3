package io.lornelix.server.spill.jcscache;

import org.apache.commons.jcs.engine.CompositeCacheAttributes;

/**
 * Cache attributes with a maximum memory size in bytes, above which the memory cache spools.
 */
public class JCSCompositeCacheAttributes extends CompositeCacheAttributes {

    private static final long serialVersionUID = 1L;

    private long maximumSize = Long.MAX_VALUE;

    public long getMaximumSize() {
        return maximumSize;
    }

    public void setMaximumSize(long maximumSize) {
        this.maximumSize = maximumSize;
    }
}
