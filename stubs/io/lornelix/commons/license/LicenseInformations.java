// Stand-in for the maker's licence library (io.lornelix.commons.license): it always refuses.
package io.lornelix.commons.license;

/**
 * What a licence grants. The stand-in grants nothing.
 */
public class LicenseInformations {

    public enum Product {
        ANALYTICS_SERVER
    }

    public enum Version {
        V1,
        V2
    }

    private final int limitedTables;
    private final long limitedLines;

    LicenseInformations(int limitedTables, long limitedLines) {
        this.limitedTables = limitedTables;
        this.limitedLines = limitedLines;
    }

    public int getLimitedTables() {
        return limitedTables;
    }

    public long getLimitedLines() {
        return limitedLines;
    }
}
