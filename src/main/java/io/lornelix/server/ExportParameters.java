/*
 * Holds the values of one EXPORT statement in final fields set once by the constructor; the
 * getters return them as stored.
 */
package io.lornelix.server;

import io.lornelix.VTable;
import io.lornelix.export.storage.ExportType;

import java.util.ArrayList;
import java.util.List;

/**
 * What an EXPORT statement writes: its tables, where, in which format, with which separator.
 */
public class ExportParameters {

    private final List<VTable> vtables;
    private final String path;
    private final ExportType type;
    private final String separator;

    public ExportParameters(List<VTable> vtables, String path, ExportType type, String separator) {
        // The list is copied, so later changes to the caller's list do not reach this object;
        // getVTables returns this copy itself, not a further one.
        this.vtables = new ArrayList<>(vtables);
        this.path = path;
        this.type = type;
        this.separator = separator;
    }

    public List<VTable> getVTables() {
        return vtables;
    }

    public String getPath() {
        return path;
    }

    public ExportType getType() {
        return type;
    }

    public String getSeparator() {
        return separator;
    }
}
