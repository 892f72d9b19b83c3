/*
 * Builds a lornelix.conf template by reflection. It reads each static ConfOption field of the
 * classes in ConfOptions.OPTION_CLASSES, keeps those visible in show-config and sorts them by
 * category, subcategory and key. It then prints one commented block per option under a heading for
 * each section. Reading a static field initializes its class, so this doesn't depend on
 * ConfOptions.getAll having run.
 */
package io.lornelix.conf;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Writes a lornelix.conf template: every option shown in the configuration, by category, with its
 * description and its default value commented out.
 */
public final class DumpTemplate {

    private DumpTemplate() {
    }

    private static final class Entry {
        final String category;
        final String subCategory;
        final ConfOption option;
        final Documentation documentation;

        Entry(ConfOption option, Documentation documentation) {
            this.option = option;
            this.documentation = documentation;
            // A field without @Documentation goes to category "Other" with no subcategory, and
            // sorts among the categories under that name.
            this.category = documentation == null ? "Other" : documentation.category();
            this.subCategory = documentation == null ? "" : documentation.subCategory();
        }
    }

    /**
     * A null path writes to System.out.
     */
    public static void dump(String outputPath) throws IOException {
        List<Entry> entries = new ArrayList<>();
        for (Class<?> clazz : ConfOptions.OPTION_CLASSES) {
            for (Field field : clazz.getDeclaredFields()) {
                // Skips fields that are not exactly of type ConfOption or not static;
                // field.get(null) only works on static fields.
                if (field.getType() != ConfOption.class || !Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                ConfOption option;
                try {
                    // Lets the reflective read reach fields that are not public.
                    field.setAccessible(true);
                    option = (ConfOption) field.get(null);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                if (option.isVisibleInShowConfig()) {
                    entries.add(new Entry(option, field.getAnnotation(Documentation.class)));
                }
            }
        }
        // Sorting puts the entries of each section next to each other, which the heading logic
        // below needs.
        entries.sort(Comparator.<Entry, String>comparing(e -> e.category).thenComparing(e -> e.subCategory)
                .thenComparing(e -> e.option.getKey()));

        // A null path writes to standard output; otherwise the file is created, or truncated if it
        // already exists.
        OutputStream out = outputPath == null ? System.out : new FileOutputStream(outputPath);
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8))) {
            String section = null;
            for (Entry entry : entries) {
                String title = entry.subCategory.isEmpty() ? entry.category : entry.category + " / " + entry.subCategory;
                // A heading prints only when the title changes; for example "Security / S3"
                // follows "Security / Monitor" and prints once before its two keys.
                if (!title.equals(section)) {
                    section = title;
                    writer.println();
                    writer.println("#### " + title);
                }
                writer.println();
                writer.println("# " + entry.option.getDescription());
                if (entry.documentation != null && entry.documentation.possibleValues().length > 0) {
                    writer.println("# Possible values: " + String.join(", ", entry.documentation.possibleValues()));
                }
                Object defaultValue = entry.option.getDefaultValue();
                // Secrets and null defaults give an empty value, and a default that is itself a
                // ConfOption prints that option's current string. Anything else uses toString, so
                // 30 prints as 30.
                String value = defaultValue == null || entry.option.isNoValueInShowConfig() ? ""
                        : defaultValue instanceof ConfOption ? ((ConfOption) defaultValue).getString() : defaultValue.toString();
                boolean required = entry.documentation != null && entry.documentation.required();
                // Only options documented as required are written active; all the others are
                // commented out, for example #jdbc.timeout.seconds=30.
                writer.println((required ? "" : "#") + entry.option.getKey() + "=" + value);
            }
        }
    }
}
