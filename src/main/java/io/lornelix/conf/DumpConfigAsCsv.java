/*
 * Writes one CSV row per configuration option held in a ConfOption field of a fixed list of
 * classes, after a header row. dump opens the target, and generateLines scans each class's
 * declared fields. buildLine fills a blank row from the option itself, then from its Documentation
 * annotation when one is present. All rows are sorted by category, sub-category and key before
 * they are written. The Deprecates column comes from a map built once, when the class loads, from
 * the renamed and migrated properties.
 */
package io.lornelix.conf;

import com.opencsv.CSVWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Dump Config options as CSV.
 */
public class DumpConfigAsCsv {

    /**
     * Each comparator reads a fixed cell: index 0, 1 and 2 match Category, Sub-Category and Key in
     * HEADER. Options without Documentation keep an empty category, so they sort before every
     * documented option.
     */
    private static final Comparator<String[]> CATEGORY_COMPARATOR = Comparator.comparing(line -> line[0]);
    private static final Comparator<String[]> SUB_CATEGORY_COMPARATOR = Comparator.comparing(line -> line[1]);
    private static final Comparator<String[]> KEY_COMPARATOR = Comparator.comparing(line -> line[2]);
    private static final Comparator<String[]> LINE_COMPARATOR = CATEGORY_COMPARATOR.thenComparing(SUB_CATEGORY_COMPARATOR)
            .thenComparing(KEY_COMPARATOR);

    /**
     * HEADER's length sets the width of every row in buildLine. The indices written by both
     * fillLine methods must follow this column order.
     */
    private static final String[] HEADER =
            new String[] { "Category", "Sub-Category", "Key", "Type", "Default Value", "Required", "Dynamic", "Possible Values",
                    "Deprecates", "Deprecated Since", "Visible In Show Config", "Description" };

    private static final Class<?>[] CONFIG_CLASSES = new Class<?>[] { ConfAnalyserOptions.class, ConfBaseOptions.class,
            ConfDatavizOptions.class, ConfHistoryOptions.class, ConfJdbcOptions.class, ConfLimitOptions.class,
            ConfMonitoringOptions.class, ConfNetworkOptions.class, ConfOtherOptions.class, ConfQueryOptions.class,
            ConfSecurityOptions.class, ConfSpillOptions.class, ConfStorageOptions.class, ConfWebOptions.class,
            ConfYarnOptions.class, WarehouseConfiguration.class, DriversConfiguration.class };

    /**
     * Keys are deprecated property names and values are the current keys they map to;
     * retrieveDeprecates searches by value. Migrated entries are added last, so they win when a
     * name appears in both sources.
     */
    private static final Map<String, String> PROPERTY_DEPRECATES = new HashMap<>();

    static {
        PROPERTY_DEPRECATES.putAll(DeprecatedProperties.renamedProperties());
        PROPERTY_DEPRECATES.putAll(DeprecatedProperties.migratedProperties());
    }

    public static void dump(String outputPath) throws IOException {
        // A null outputPath writes to standard output. The resources are closed when the block
        // ends, and that includes System.out when it is the target.
        try (OutputStream outputStream = (null == outputPath) ? System.out : new FileOutputStream(outputPath);
             CSVWriter csvWriter = new CSVWriter(new OutputStreamWriter(outputStream));) {
            csvWriter.writeNext(HEADER);

            // sorted buffers the rows of every class before any are written, so the output order
            // does not depend on the order of CONFIG_CLASSES.
            Arrays.stream(CONFIG_CLASSES).flatMap(DumpConfigAsCsv::generateLines).sorted(LINE_COMPARATOR).forEach(csvWriter::writeNext);
        }
    }

    private static Stream<String[]> generateLines(Class<?> clazz) {
        // The == test keeps only fields whose declared type is exactly ConfOption; a field
        // declared with a subtype or supertype is skipped.
        return Arrays.stream(clazz.getDeclaredFields()).filter(field -> ConfOption.class == field.getType())
                .map(field -> buildLine(clazz, field));
    }

    private static String[] buildLine(Class<?> clazz, Field field) {
        // Every cell starts as an empty string, so columns that neither fillLine sets stay blank,
        // for example Category when the field has no annotation.
        String[] line = new String[HEADER.length];
        Arrays.fill(line, "");

        ConfOption confOption = retrieveConfOption(clazz, field);
        fillLine(line, confOption);

        Documentation documentation = field.getAnnotation(Documentation.class);
        if (null != documentation) {
            fillLine(line, documentation);
        }

        return line;
    }

    private static ConfOption retrieveConfOption(Class<?> clazz, Field field) {
        try {
            // Field.get ignores its argument for a static field, so passing the Class object reads
            // the option value. An IllegalAccessException is rethrown unchecked and stops the
            // whole dump.
            return (ConfOption) field.get(clazz);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void fillLine(String[] line, ConfOption confOption) {
        line[2] = confOption.getKey();
        // For options flagged isNoValueInShowConfig, the default is written as "*****" instead of
        // the real value.
        Object defaultValue = confOption.isNoValueInShowConfig() ? "*****" : confOption.getDefaultValue();
        line[4] = (null == defaultValue) ? "" : String.valueOf(defaultValue);
        line[6] = String.valueOf(ConfOptions.isDynamic(confOption));
        line[8] = String.join(",", retrieveDeprecates(confOption));
        line[10] = String.valueOf(confOption.isVisibleInShowConfig());
        line[11] = confOption.getDescription();
    }

    private static void fillLine(String[] line, Documentation documentation) {
        line[0] = documentation.category();
        line[1] = documentation.subCategory();
        // The type is given as a lower-cased simple name: boolean.class gives "boolean" and
        // String.class gives "string".
        line[3] = documentation.type().getSimpleName().toLowerCase();
        line[5] = String.valueOf(documentation.required());
        line[7] = String.join(",", documentation.possibleValues());
        line[9] = documentation.deprecatedSince();
    }

    private static String[] retrieveDeprecates(ConfOption confOption) {
        // Every map entry is scanned for each option. The names come out in HashMap iteration
        // order, which is not sorted.
        return PROPERTY_DEPRECATES.entrySet().stream().filter(entry -> confOption.getKey().equals(entry.getValue()))
                .map(Map.Entry::getKey).toArray(String[]::new);
    }
}
