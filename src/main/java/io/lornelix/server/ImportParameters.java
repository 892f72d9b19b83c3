/*
 * Holds the values of one IMPORT statement in final fields set once by the constructor and
 * returned unchanged by the getters; unlike ExportParameters it names no tables and takes a load
 * format.
 */
package io.lornelix.server;

import io.lornelix.server.load.LoadContext;

/**
 * What an IMPORT statement reads: where, in which format, with which separator.
 */
public class ImportParameters {

    private final String path;
    private final LoadContext.Format type;
    private final String separator;

    public ImportParameters(String path, LoadContext.Format type, String separator) {
        this.path = path;
        this.type = type;
        this.separator = separator;
    }

    public String getPath() {
        return path;
    }

    public LoadContext.Format getType() {
        return type;
    }

    public String getSeparator() {
        return separator;
    }
}
