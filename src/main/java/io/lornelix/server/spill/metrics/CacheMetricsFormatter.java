/*
 * Renders one CacheMetrics as log text: its name indented two spaces, each part on its own line at
 * four spaces, and that part's key: value pairs at six; a null metrics gives a fixed placeholder
 * line.
 */
package io.lornelix.server.spill.metrics;

/**
 * Writes cache metrics as indented text for the logs.
 */
public class CacheMetricsFormatter {

    private final CacheMetrics metrics;

    public CacheMetricsFormatter(CacheMetrics metrics) {
        this.metrics = metrics;
    }

    public String format() {
        if (metrics == null) {
            return "  no statistics";
        }
        StringBuilder text = new StringBuilder("  ").append(metrics.getName());
        for (String part : metrics.getParts()) {
            text.append("\n    ").append(part);
            metrics.getValues(part).forEach((key, value) -> text.append("\n      ").append(key).append(": ").append(value));
        }
        return text.toString();
    }
}
