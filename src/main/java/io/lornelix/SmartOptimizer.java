/*
 * Keeps a table from optimizer name to merge policy and index target, built from the
 * optimize_index.json resource and the analyser options, and says which names are the default and
 * limited optimizers and which names exist. The static block loads it once. reLoadConfiguration
 * builds a fresh map in locals and only then publishes the map and the two names through volatile
 * fields. Readers therefore see either the old set or the new one without locking, though the
 * three fields are not swapped as one.
 */
package io.lornelix;

import io.lornelix.conf.ConfAnalyserOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The optimizers a table may use to propose its indexes, read from optimize_index.json: one for
 * the tables by default and one for the limited tables. The default optimizer takes its merge
 * policy and index target from the analyser options.
 */
public final class SmartOptimizer {

    private static final Logger LOGGER = LogManager.getLogger(SmartOptimizer.class);
    static final String RESOURCE = "optimize_index.json";

    /**
     * Merge policy and index target of one entry; toString gives for example "COEF/-1" in the
     * debug log.
     */
    private static final class Optimizer {
        private final String mergePolicy;
        private final int maxExpectedIndexes;

        private Optimizer(String mergePolicy, int maxExpectedIndexes) {
            this.mergePolicy = mergePolicy;
            this.maxExpectedIndexes = maxExpectedIndexes;
        }

        @Override
        public String toString() {
            return mergePolicy + "/" + maxExpectedIndexes;
        }
    }

    /**
     * Replaced whole on each reload and not changed in place afterwards, which lets
     * isValidOptimizer read it without synchronization.
     */
    private static volatile Map<String, Optimizer> optimizers = new LinkedHashMap<>();
    private static volatile String defaultOptimizer = "default";
    private static volatile String limitedOptimizer = "limited";

    static {
        reLoadConfiguration();
    }

    private SmartOptimizer() {
    }

    /**
     * Reads the optimizers again; the default one takes the current analyser options.
     */
    public static synchronized void reLoadConfiguration() {
        Map<String, Optimizer> map = new LinkedHashMap<>();
        String def = "default";
        String limited = "limited";
        try (InputStream in = SmartOptimizer.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in == null) {
                LOGGER.error("Missing " + RESOURCE);
            } else {
                try (JsonReader reader = Json.createReader(in)) {
                    JsonObject object = reader.readObject();
                    def = object.getString("default_optimizer", def);
                    limited = object.getString("limited_optimizer", limited);
                    for (JsonValue v : object.getJsonArray("optimizers")) {
                        JsonObject o = v.asJsonObject();
                        // An entry without merge_policy or max_expected_indexes gets COEF and -1.
                        // A missing name or optimizers array throws a RuntimeException, which the
                        // catch below logs, keeping the entries already read.
                        map.put(o.getString("name"), new Optimizer(o.getString("merge_policy", "COEF"), o.getInt("max_expected_indexes", -1)));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Unable to read " + RESOURCE, e);
        }
        String policy = ConfAnalyserOptions.ANALYSER_DEFAULT_MERGE_POLICY.getString();
        int max = ConfAnalyserOptions.ANALYSER_DEFAULT_MAX_EXPECTED_INDEXES.getInt();
        // Runs even when the resource is missing or unreadable, so the default name is always
        // defined; it also replaces any JSON entry of that name with the analyser options.
        map.put(def, new Optimizer(policy, max));
        optimizers = map;
        defaultOptimizer = def;
        // A limited name that no entry defines falls back to the default optimizer.
        limitedOptimizer = map.containsKey(limited) ? limited : def;
        LOGGER.debug("Smart optimizers: " + map);
    }

    public static String getDefaultOptimizer() {
        return defaultOptimizer;
    }

    public static String getLimitedOptimizer() {
        return limitedOptimizer;
    }

    public static boolean isValidOptimizer(String name) {
        return name != null && optimizers.containsKey(name);
    }
}
