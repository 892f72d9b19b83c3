/*
 * Represents one named configuration setting and resolves its current value as a string: an
 * override set at runtime wins, then the key in a Properties object (by default the one from
 * ConfigurationProperties), then the default. The default may itself be another ConfOption, which
 * chains the fallback to that option's own lookup. Every typed getter parses that resolved string.
 * Every constructor ends in the full one, which registers the new instance with ConfOptionStore.
 * updateValue checks the range and then either hands the value to a setter or stores it as the
 * override. ConfOptionBuilder gathers optional settings and calls the full constructor.
 */
package io.lornelix.conf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ConfOption {

    /**
     * These sentinels are the builder's range defaults, and hasMinimum/hasMaximum treat exactly
     * these values as "no bound".
     */
    public static final long MAXIMUM_ALLOWED_VALUE = Long.MAX_VALUE;
    public static final long MINIMUM_ALLOWED_VALUE = Long.MIN_VALUE;

    

    private static final Logger LOGGER = LogManager.getLogger(ConfOption.class);
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * By default the displayed value is the resolved string, override included.
     */
    private static final Function<ConfOption, String> DEFAULT_DISPLAY_FUNCTION = ConfOption::getString;
    private static final Function<String, String> DEFAULT_TRANSFORM_IN = ConfOption::defaultTransformIn;
    private static final Function<String, String> DEFAULT_TRANSFORM_OUT = ConfOption::defaultTransformOut;

    private final String key;
    private final Object defaultValue;
    /**
     * When non-null this wins over both the properties and the default in getString; setOverride
     * stores it trimmed and clearOverride resets it to null.
     */
    private String overridedValue;
    private final String description;
    private final Consumer<String> setValue;
    private final Function<String, String> tIn;
    private final Function<String, String> tOut;
    private final boolean printAtStartup;
    private final Function<ConfOption, String> displayFunction;
    private final boolean visibleInShowConfig;
    private boolean noValueInShowConfig;
    private final long min;
    private final long max;

    /**
     * Fields are assigned before registration, so the store receives a fully populated option; it
     * is marked dynamic when the flag is set or a setter is supplied.
     */
    ConfOption(String key, Object defaultValue, String description, Consumer<String> setValue, boolean dynamic, boolean printAtStartup,
            Function<ConfOption, String> displayFunction, boolean visibleInShowConfig, boolean noValueInShowConfig, long min, long max,
            Function<String, String> in, Function<String, String> out) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.description = description;
        this.setValue = setValue;
        this.printAtStartup = printAtStartup;
        this.displayFunction = displayFunction;
        this.visibleInShowConfig = visibleInShowConfig;
        this.noValueInShowConfig = noValueInShowConfig;
        this.min = min;
        this.max = max;
        this.tIn = in;
        this.tOut = out;
        ConfOptionStore.addOption(this, dynamic || setValue != null);
    }

    ConfOption(String key, Object defaultValue, String description) {
        this(key, defaultValue, description, false);
    }

    ConfOption(String key, Object defaultValue, String description, boolean dynamic) {
        this(key, defaultValue, description, dynamic, false);
    }

    ConfOption(String key, Object defaultValue, String description, Consumer<String> setter) {
        this(key, defaultValue, description, setter, false, DEFAULT_DISPLAY_FUNCTION);
    }

    ConfOption(String key, Object defaultValue, String description, Consumer<String> setter, boolean printAtStartup) {
        this(key, defaultValue, description, setter, printAtStartup, DEFAULT_DISPLAY_FUNCTION);
    }

    /**
     * Passes setter != null as the dynamic flag, so any option built with a setter registers as
     * dynamic.
     */
    ConfOption(String key, Object defaultValue, String description, Consumer<String> setter, boolean printAtStartup, Function<ConfOption, String> displayFunction) {
        this(key, defaultValue, description, setter, setter != null, printAtStartup, displayFunction, true, false, Long.MIN_VALUE, Long.MAX_VALUE, DEFAULT_TRANSFORM_IN, DEFAULT_TRANSFORM_OUT);
    }

    ConfOption(String key, Object defaultValue, String description, boolean dynamic, boolean printAtStartup) {
        this(key,defaultValue,description, null, dynamic, printAtStartup, DEFAULT_DISPLAY_FUNCTION, true, false, Long.MIN_VALUE, Long.MAX_VALUE, DEFAULT_TRANSFORM_IN, DEFAULT_TRANSFORM_OUT);
    }

    public String getKey() {
        return key;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public String getString() {
        return getString(defaultProperties());
    }

    /**
     * Removes quote characters anywhere in the value, not only at the ends: 'a'b' becomes ab.
     */
    public String getUnquotedString() {
        String s = getString();
        return s != null ? s.replace("'", "").replace("\"", "").trim() : null;
    }

    public String getString(Properties prop) {
        return this.getString(prop, defaultValue);
    }

    /**
     * The value is trimmed, so a null argument throws NullPointerException.
     */
    public void setOverride(String value) {
        overridedValue = value.trim();
    }

    public long getMin() {
        return min;
    }

    public long getMax() {
        return max;
    }

    /**
     * Parses only when a bound is set, so a non-numeric value then throws NumberFormatException.
     * Bounds are inclusive: with min 1 and max 10, "10" passes and "0" or "11" throws.
     */
    private void validate(String value) {
        if (hasMaximum() || hasMinimum()) {
            long newVal = Long.parseLong(value);
            if (newVal > max || newVal < min) {
                throw new IllegalArgumentException(String.format("Parameter '%s' should have a value between %d and %d", key, min, max));
            }
        }
    }
    public boolean hasMinimum() {
        return min != Long.MIN_VALUE;
    }

    public boolean hasMaximum() {
        return max != Long.MAX_VALUE;
    }

    /**
     * String.valueOf turns a null reference into the text "null", which becomes the override.
     */
    public void setOverride(Object value) {
        setOverride(String.valueOf(value));
    }

    public void clearOverride() {
        this.overridedValue = null;
    }

    public boolean printAtStartup() {
        return printAtStartup;
    }

    public boolean isVisibleInShowConfig() {
        return visibleInShowConfig;
    }

    public boolean isNoValueInShowConfig() {
        return noValueInShowConfig;
    }

    /**
     * With a ConfOption default and the key absent, this delegates to that option's
     * getString(prop), which checks that option's override first. If the key is present, the raw
     * property is returned. Otherwise the default's toString() is the fallback.
     */
    public String getDefaultValue(Properties prop, Object defValue) {
        if (defValue instanceof ConfOption) {
            if (!prop.containsKey(key)) {
                return ((ConfOption) defValue).getString(prop);
            }
            return prop.getProperty(key);
        }
        return prop.getProperty(key, defValue.toString());
    }

    /**
     * Order is override, then property or default, then trim. A null default with the key missing
     * yields null, and the numeric getters then fail when they parse it.
     */
    public String getString(Properties prop, Object defValue) {
        if (overridedValue != null) {
            return overridedValue;
        }
        String val = defValue != null ? getDefaultValue(prop, defValue) : prop.getProperty(key);
        return val != null ? val.trim() : null;
    }

    public String getString(Object defValue) {
        return getString(defaultProperties(),defValue);
    }

    public int getInt() {
        return getInt(defaultProperties());
    }

    public int getInt(Properties prop) {
        return Integer.parseInt(getString(prop));
    }

    public short getShort(Properties prop) {
        return Short.parseShort(getString(prop));
    }

    public short getShort() {
        return getShort(defaultProperties());
    }

    public double getDouble() {
        return getDouble(defaultProperties());
    }

    public double getDouble(Properties prop) {
        return Double.parseDouble(getString(prop));
    }

    /**
     * Multiplies after parsing: "5" with factor 1024 gives 5120. Long overflow wraps without an
     * error.
     */
    public long getFactor(Properties prop, long factor) {
        return Long.parseLong(getString(prop)) * factor;
    }

    public int getInt(Properties prop, Object defValue) {
        return Integer.parseInt(getString(prop, defValue));
    }

    public int getInt(Object defValue) {
        return getInt(defaultProperties(), defValue);
    }

    public long getLong() {
        return getLong(defaultProperties());
    }

    public long getLong(Properties prop) {
        return Long.parseLong(getString(prop));
    }

    public float getFloat() {
        return getFloat(defaultProperties());
    }

    public float getFloat(Properties prop) {
        return Float.parseFloat(getString(prop));
    }

    public String[] getArray() {
        return this.getArray(defaultProperties());
    }

    /**
     * Splits on commas, trims each piece and drops empty pieces: " a, ,b," gives [a, b]. A null
     * value returns the shared empty array.
     */
    public String[] getArray(Properties prop) {
        String val = getString(prop);

        if (val == null) {
            return EMPTY_STRING_ARRAY;
        } else {
            String[] tab = val.split(",");
            List<String> list = new ArrayList<>();
            for (String value : tab) {
                String s = value.trim();
                if (!StringUtils.isEmpty(s)) {
                    list.add(s);
                }
            }
            return list.toArray(EMPTY_STRING_ARRAY);
        }
    }

    public Set<String> getSet() {
        return this.getSet(defaultProperties());
    }

    public Set<String> getSet(Properties prop) {
        String[] array = getArray(prop);
        // Duplicates collapse and the order is not kept.
        Set<String> set = new HashSet<>(array.length);
        Collections.addAll(set, array);
        return set;
    }

    public List<String> getList(Properties prop) {
        String[] array = getArray(prop);
        // Arrays.asList returns a fixed-size list backed by the array, so add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(array);
    }

    public List<String> getList() {
        return this.getList(defaultProperties());
    }

    public boolean getBoolean() {
        return this.getBoolean(defaultProperties());
    }

    public boolean getBoolean(Properties props) {
        // Only a case-insensitive "true" gives true; any other text gives false. A null resolved
        // value throws NullPointerException.
        return getString(props).equalsIgnoreCase("true");
    }

    public String buildDisplayValue() {
        return displayFunction.apply(this);
    }

    /**
     * Parses a memory size with an optional 'm' or 'g' suffix.
     *
     * @return the value in bytes
     */
    @Deprecated
    public Long getMemory(Properties props) {
        // Suffixes are decimal: "512m" becomes "512000000" and "2g" becomes "2000000000" before
        // parsing.
        return Long.parseLong(getString(props).toLowerCase()
                .replace("m", "000000")
                .replace("g", "000000000"));
    }

    /**
     * "512m" gives 512 and "2g" becomes "2000", so 2000. A value with no suffix is read as
     * megabytes already.
     */
    public int getMegabyte(Properties props) {
        return Integer.parseInt(getString(props).toLowerCase()
                .replace("m", "")
                .replace("g", "000"));
    }

    public int getMegabyte() {
        return getMegabyte(defaultProperties());
    }

    /**
     * Validation runs first, so an out-of-range value is rejected before any change. Without a
     * setter the value becomes the override. With a setter no override is stored, and the setter
     * is responsible for applying the value.
     */
    public void updateValue(String value) {
        validate(value);
        if (setValue == null) {
            setOverride(value);
        } else {
            try {
                LOGGER.info("Parameter '{}' has changed his value to '{}'",key,value);
                setValue.accept(value);
            } catch (Exception exc) {
                LOGGER.error("Error updating configuration option value.", exc);
                // The setter's exception message, if any, is appended in parentheses, and the
                // original exception is logged before being replaced.
                String message = StringUtils.isEmpty(exc.getMessage()) ? "" : " (" + exc.getMessage() + ")";
                throw new IllegalArgumentException("The value '" + value + "' is not valid for key '" + key + "'" + message + ".");
            }
        }
    }

    /**
     * Both transforms are identity functions unless the builder supplied others.
     */
    public String transformOut(String value) {
        return tOut.apply(value);
    }

    public String transformIn(String value) {
        return tIn.apply(value);
    }

    private static String defaultTransformOut(String value) {
        return value;
    }

    private static String defaultTransformIn(String value) {
        return value;
    }

    /**
     * Integer division truncates: 5242880 gives 5 and 1048575 gives 0. The value is read from the
     * default properties.
     */
    public static String displayBytesAsMB(ConfOption option) {
        return Long.toString(option.getLong() / 1024L / 1024L);
    }

    /**
     * The properties are looked up on every call, so each getter sees whatever
     * ConfigurationProperties currently returns.
     */
    private static Properties defaultProperties() {
        return ConfigurationProperties.getProperties();
    }

    /**
     * Only the key is required. The other defaults match the convenience constructors: the
     * resolved string as the display value, visible in show-config, no range and identity
     * transforms.
     */
    public static class ConfOptionBuilder {

        private final String key;
        private final Object defaultValue;
        private String description;
        private Consumer<String> setValue = null;
        private Function<String, String> transformIn = DEFAULT_TRANSFORM_IN;
        private Function<String, String> transformOut = DEFAULT_TRANSFORM_OUT;
        private boolean dynamic = false;
        private boolean printAtStartup = false;
        private Function<ConfOption, String> displayFunction = DEFAULT_DISPLAY_FUNCTION;
        private boolean visibleInShowConfig = true;
        private boolean noValueInShowConfig = false;
        private long min = MINIMUM_ALLOWED_VALUE;
        private long max = MAXIMUM_ALLOWED_VALUE;

        public ConfOptionBuilder(String key, Object defaultValue, String description) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.description = description;
        }

        /**
         * With a null default, getString falls back to the bare property lookup and returns null
         * when the key is absent.
         */
        public ConfOptionBuilder(String key) {
            this(key, null, "");
        }

        public ConfOptionBuilder withTransform(Function<String, String> in, Function<String, String> out) {
            this.transformIn = in;
            this.transformOut = out;
            return this;
        }

        public ConfOptionBuilder withSetter(Consumer<String> setValue) {
            this.setValue = setValue;
            return this;
        }

        public ConfOptionBuilder withDynamic(boolean dynamic) {
            this.dynamic = dynamic;
            return this;
        }

        public ConfOptionBuilder withPrintAtStartup(boolean printAtStartup) {
            this.printAtStartup = printAtStartup;
            return this;
        }

        public ConfOptionBuilder withDisplayFunction(Function<ConfOption, String> displayFunction) {
            this.displayFunction = displayFunction;
            return this;
        }

        public ConfOptionBuilder withVisibleInShowConfig(boolean visibleInShowConfig) {
            this.visibleInShowConfig = visibleInShowConfig;
            return this;
        }

        public ConfOptionBuilder withMin(long minimum) {
            this.min = minimum;
            return this;
        }

        public ConfOptionBuilder withMax(long maximum) {
            this.max = maximum;
            return this;
        }

        public ConfOptionBuilder withNoValueInShowConfig(boolean noValueInShowConfig) {
            this.noValueInShowConfig = noValueInShowConfig;
            return this;
        }

        public ConfOptionBuilder withDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * Each call builds a new instance, and the constructor registers it with ConfOptionStore,
         * so calling build twice registers two options for the same key.
         */
        public ConfOption build() {
            return new ConfOption(key, defaultValue, description, setValue, dynamic, printAtStartup, displayFunction, visibleInShowConfig, noValueInShowConfig, min, max, transformIn, transformOut);
        }

    }

}
