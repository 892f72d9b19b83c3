/*
 * Static helpers for a load. retrieveLimit turns the data-sample parameter into a row cap.
 * getPrefixRow joins the values of "key=value" directory segments into one string, using the
 * load's data separator. buildValueConverter assembles a ValueConverter from the load parameters:
 * a locale-based number parser, plus timestamp and date parsers. Those two parsers are built from
 * optional patterns and fall back to the ValueConverter defaults.
 */
package io.lornelix.server.load;

import io.lornelix.ValueConverter;
import io.lornelix.collection.Constants;
import io.lornelix.tree.LoadParameters;
import io.lornelix.util.DoubleParser;

import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class LoadHelper {
    /**
     * Sentinel returned by retrieveLimit when no data sample is set, meaning rows are not capped.
     */
    public static final long NO_LIMIT = -1;

    private LoadHelper() {
    }

    /**
     * A null or empty data sample gives NO_LIMIT. Any other text goes to Long.parseLong, so
     * non-numeric text throws NumberFormatException here instead of loading with no cap.
     */
    public static long retrieveLimit(LoadParameters loadParameters) {
        String dataSample = loadParameters.getDataSample();
        return StringUtils.isEmpty(dataSample) ? NO_LIMIT : Long.parseLong(dataSample);
    }

    public static String getPrefixRow(LoadParameters loadParameters, final String dir) {
        return getPrefixRow(loadParameters, dir, null);
    }

    /**
     * Only segments that contain '=' contribute, and each adds the text after its first '='. With
     * dir "year=2020/month=05", dataSep "," and no prefix, the result is "2020,05". With prefix
     * "p" it is "p,2020,05". An empty dir returns "" even when a prefix is given.
     */
    public static String getPrefixRow(LoadParameters loadParameters, final String dir, final String prefix) {
        if (dir.isEmpty()) {
            return "";
        }
        String dataSep = loadParameters.getDataSep();
        StringBuilder sb = new StringBuilder();
        if (prefix != null) {
            sb.append(prefix);
        }
        String[] parts = DIRECTORY_SEPARATOR_PATTERN.split(dir);
        for (String part : parts) {
            int ie = part.indexOf('=');
            if (ie != -1) {
                // A separator is added only between pieces, and not when the text already ends
                // with one, so no doubled separator appears after a prefix that ends with dataSep.
                if (sb.length() > 0 && !sb.toString().endsWith(dataSep)) {
                    sb.append(dataSep);
                }
                sb.append(part.substring(ie + 1));
            }
        }
        return sb.toString();
    }

    /**
     * Splits on both forward slashes and backslashes, so paths in either style give the same
     * segments.
     */
    private static final Pattern DIRECTORY_SEPARATOR_PATTERN = Pattern.compile("[/\\\\]");

    static ValueConverter buildValueConverter(LoadContext context) {
        LoadParameters parameters = context.getParams();
        boolean noCheck = parameters.isNoCheck();
        String locale = parameters.getLocale();

        NumberFormat numberFormat = DoubleParser.getNumberFormat(locale);
        ValueConverter.FloatingDecimalParser floatingDecimalParser = new NumberFormatFloatingDecimalParser(numberFormat);

        ValueConverter.TimestampConverter timestampConverter = parameters.getTimestampFormat()
                .map(pattern -> buildTimestampConverter(pattern, locale))
                .orElse(ValueConverter.DEFAULT_TIMESTAMP_CONVERTER);

        ValueConverter.DateConverter dateConverter = parameters.getDateFormat()
                .map(pattern -> buildDateConverter(pattern, locale))
                .orElse(ValueConverter.DEFAULT_DATE_CONVERTER);

        // Only noCheck and the three parsers are taken from the load parameters; the other
        // arguments are fixed.
        return new ValueConverter(false, noCheck, false, null, floatingDecimalParser, timestampConverter, dateConverter);
    }

    private static ValueConverter.TimestampConverter buildTimestampConverter(String pattern, String locale) {
        // Parsing is case-insensitive and lenient and uses the locale from the language tag.
        // Values that carry no zone are read in Constants.DEFAULT_ZONE.
        DateTimeFormatter timestampFormatter = new DateTimeFormatterBuilder()
                .parseCaseInsensitive()
                .parseLenient()
                .appendPattern(pattern)
                .toFormatter(Locale.forLanguageTag(locale))
                .withZone(Constants.DEFAULT_ZONE);
        return new PatternTimestampConverter(timestampFormatter);
    }

    private static ValueConverter.DateConverter buildDateConverter(String pattern, String locale) {
        // Built the same way as the timestamp formatter; PatternDateConverter later keeps only the
        // date part of what this parses.
        DateTimeFormatter dateFormatter = new DateTimeFormatterBuilder()
                .parseCaseInsensitive()
                .parseLenient()
                .appendPattern(pattern)
                .toFormatter(Locale.forLanguageTag(locale))
                .withZone(Constants.DEFAULT_ZONE);
        return new PatternDateConverter(dateFormatter);
    }

}
