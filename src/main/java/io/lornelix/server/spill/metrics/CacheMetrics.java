package io.lornelix.server.spill.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.jcs.engine.stats.behavior.IStatElement;
import org.apache.commons.jcs.engine.stats.behavior.IStats;

/**
 * Snapshot of the statistics of a spill map: one block per cache part (memory, disk).
 */
public class CacheMetrics implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Type {
        MEMORY,
        DISK
    }

    private final String name;
    private final Map<String, Map<String, String>> parts = new LinkedHashMap<>();

    public CacheMetrics(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Adds a cache part from its JCS statistics, under the type name the statistics carry.
     */
    public CacheMetrics add(IStats stats) {
        Map<String, String> values = new LinkedHashMap<>();
        for (IStatElement<?> element : stats.getStatElements()) {
            values.put(element.getName(), String.valueOf(element.getData()));
        }
        parts.put(stats.getTypeName() == null ? "" : stats.getTypeName(), values);
        return this;
    }

    public List<String> getParts() {
        return new ArrayList<>(parts.keySet());
    }

    public Map<String, String> getValues(String part) {
        Map<String, String> values = parts.get(part);
        return values == null ? Collections.emptyMap() : Collections.unmodifiableMap(values);
    }
}
