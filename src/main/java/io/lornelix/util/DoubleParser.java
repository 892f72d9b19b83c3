package io.lornelix.util;

import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class DoubleParser {

    private DoubleParser() {}

    /**
     * Number format of the locale given as a language tag ("en", "fr-FR"); English when none is
     * given.
     */
    public static NumberFormat getNumberFormat(String locale) {
        Locale l = StringUtils.isBlank(locale) ? Locale.ENGLISH : Locale.forLanguageTag(locale.replace('_', '-'));
        return NumberFormat.getNumberInstance(l);
    }
}
