/*
 * Declares the spill-to-disk options: the enable switch, the memory size before spilling, the
 * purgatory and disk element limits, the minimum time in memory, the disk path and the statistics
 * settings. Most setters store the override and then call SpillMapFactory.optionsChange so the
 * spill maps pick up the new settings. Two setters validate first: updateEnable refuses to enable
 * when the last checked path is unsupported, and updatePath runs checkPathAsSpillPath before
 * storing the path.
 */
package io.lornelix.conf;

import io.lornelix.server.spill.SpillMapFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfSpillOptions {
    /**
     * Used only by updateSpillMemorySize to warn about very large memory settings.
     */
    private final static Logger LOGGER = LogManager.getLogger(ConfSpillOptions.class);

    @Documentation(category = "Spill To Disk", type = boolean.class)
    public static final ConfOption SPILL_ENABLE = new ConfOption("spill.enable", true, "Enable spill to disk.", ConfSpillOptions::updateEnable);

    /**
     * The default is cast to long; the value is read as megabytes and multiplied by 1024 * 1024 in
     * the setter.
     */
    @Documentation(category = "Spill To Disk", type = double.class)
    public static final ConfOption SPILL_MEMORY_SIZE = new ConfOption("spill.memory.size.mb", (long) 512, "Maximum size (in Mb) in memory before spilling result on disk.", ConfSpillOptions::updateSpillMemorySize);

    /**
     * The default is cast to long, bounded to 0..Integer.MAX_VALUE, and changes trigger
     * SpillMapFactory.optionsChange.
     */
    @Documentation(category = "Spill To Disk", type = Integer.class)
    public static final ConfOption SPILL_PURGATORY_SIZE = new ConfOption.ConfOptionBuilder("spill.disk.purgatory.size", (long) 1000, "Number of line allowed in purgatory.")
            .withVisibleInShowConfig(false)
            .withMin(0)
            .withMax(Integer.MAX_VALUE)
            .withSetter(ConfSpillOptions::updatePurgatory)
            .build();

    @Documentation(category = "Spill To Disk", type = Integer.class)
    public static final ConfOption SPILL_DISK_MAX_ELEMENT = new ConfOption.ConfOptionBuilder("spill.disk.max.element", 5_000_000, "Maximum number of elements to put on the disk")
            .withVisibleInShowConfig(false)
            .withMin(0)
            .withMax(Integer.MAX_VALUE)
            .withSetter(ConfSpillOptions::updateDiskMaxElement)
            .build();

    @Documentation(category = "Spill To Disk", type = Integer.class)
    public static final ConfOption SPILL_MIN_TIME = new ConfOption.ConfOptionBuilder("spill.memory.minimum.time.ms", (long) 100, "Minimum time to stay in memory before being spilled again.")
            .withVisibleInShowConfig(false)
            .withDynamic(true)
            .build();

    /**
     * The default is built once from ConfBaseOptions.buildTemporaryPath with "lornelix-cache";
     * changes must pass updatePath's path check.
     */
    @Documentation(category = "Spill To Disk", type = String.class)
    public static final ConfOption SPILL_DISK_PATH = new ConfOption("spill.disk.path", ConfBaseOptions.buildTemporaryPath("lornelix-cache"), "Path where spill to disk occurs.", ConfSpillOptions::updatePath);

    @Documentation(category = "Spill To Disk", type = boolean.class)
    public static final ConfOption SPILL_STATISTICS = new ConfOption.ConfOptionBuilder("debug.spill.statistics.enable", false, "Print statistic at the end of a request / query about map utilization")
            .withVisibleInShowConfig(false)
            .withSetter(ConfSpillOptions::updateStats)
            .build();

    @Documentation(category = "Spill To Disk", type = long.class)
    public static final ConfOption SPILL_STATISTICS_THRESHOLD = new ConfOption.ConfOptionBuilder("debug.spill.statistics.threshold", 1000, "Store statistic each X threshold to avoid overhead from getting time")
            .withVisibleInShowConfig(false)
            .withDynamic(true)
            .build();

    /**
     * The check runs before the override when enabling. If the last checked spill path is not
     * supported, spill to disk cannot be enabled, but it can still be disabled.
     */
    public static void updateEnable(String value) {
        if (Boolean.parseBoolean(value) && !SpillMapFactory.isLastCheckedSupported()) {
            throw new IllegalArgumentException("Current " + SPILL_DISK_PATH.getKey() + " is not supported.");
        }
        SPILL_ENABLE.setOverride(value);
        SpillMapFactory.optionsChange();
    }

    /**
     * The value is parsed before the override is stored. A non-numeric value makes Long.parseLong
     * throw, and the previous size stays in effect.
     */
    private static void updateSpillMemorySize(String value) {
        long computed = Long.parseLong(value) * 1024 * 1024;
        SPILL_MEMORY_SIZE.setOverride(value);
        // 10737418240 is 10 * 1024^3 bytes. An input of 10240 MB gives exactly that, so it does
        // not warn, while 10241 does. The override is stored either way.
        if (computed > 10737418240L) {
            LOGGER.warn("You are gonna use a maximum of more than 10GB of memory before spilling result on disk (spill.memory.size.mb)");
        }
        SpillMapFactory.optionsChange();
    }

    /**
     * The path is checked before the override is stored, so if checkPathAsSpillPath throws, the
     * previous path and spill state stay unchanged.
     */
    public static void updatePath(String value) {
        SpillMapFactory.checkPathAsSpillPath(value);
        SPILL_DISK_PATH.setOverride(value);
        SpillMapFactory.optionsChange();
    }

    /**
     * The statistics flag, purgatory size and disk element limit setters below all follow one
     * order: store the override, then notify SpillMapFactory.
     */
    public static void updateStats(final String value) {
        SPILL_STATISTICS.setOverride(value);
        SpillMapFactory.optionsChange();
    }

    public static void updatePurgatory(final String value) {
        SPILL_PURGATORY_SIZE.setOverride(value);
        SpillMapFactory.optionsChange();
    }

    public static void updateDiskMaxElement(final String value) {
        SPILL_DISK_MAX_ELEMENT.setOverride(value);
        SpillMapFactory.optionsChange();
    }

}
