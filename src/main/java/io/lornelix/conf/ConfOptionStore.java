/*
 * Static registry of options by key, with a separate set of the options marked dynamic; addOption
 * fills both and the getters only read them.
 */
package io.lornelix.conf;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every option built, by key, and which of them can change at runtime.
 */
final class ConfOptionStore {

    /**
     * Insertion order is kept, so getOptions lists options in registration order. A second option
     * with the same key replaces the first but keeps the first one's position.
     */
    private static final Map<String, ConfOption> OPTIONS = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Holds the option objects themselves, so isDynamic depends on ConfOption's equality.
     */
    private static final Set<ConfOption> DYNAMIC = ConcurrentHashMap.newKeySet();

    private ConfOptionStore() {
    }

    static void addOption(ConfOption option, boolean dynamic) {
        OPTIONS.put(option.getKey(), option);
        if (dynamic) {
            DYNAMIC.add(option);
        }
    }

    static ConfOption getOption(String key) {
        return OPTIONS.get(key);
    }

    static Collection<ConfOption> getOptions() {
        // Iterating a synchronized map's view needs the map's lock; the copy made under it is
        // unmodifiable and doesn't change when options are added later.
        synchronized (OPTIONS) {
            return List.copyOf(OPTIONS.values());
        }
    }

    static boolean isDynamic(ConfOption option) {
        return DYNAMIC.contains(option);
    }
}
