package io.lornelix.server.load;

import io.lornelix.Compression;
import io.lornelix.jdbc.JDBCConnect;
import io.lornelix.tree.LoadParameters;

import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * What one loader reads: the source path (a file, or the JDBC URL), the prefix (partition values
 * taken from the directories, or the JDBC query) and the load parameters.
 */
public class LoadContext {

    /**
     * Source formats of a load. MEMORY rows come with the statement, SELECT rows from a query.
     */
    public enum Format {
        TEXT, CSV, JSON, AVRO, ORC, PARQUET, MEMORY, JDBC, SELECT
    }

    private static final Pattern PASSWORD_PATTERN = Pattern.compile("(?i)((password|pwd)=)[^;&]*");
    private static final Pattern USER_INFO_PATTERN = Pattern.compile("(//[^/:@]*:)[^/@]*@");

    private final String path;
    private final String prefix;
    private final LoadParameters params;

    public LoadContext(String path, String prefix, LoadParameters params) {
        this.path = path;
        this.prefix = prefix;
        this.params = params;
    }

    /**
     * Case-insensitive; null for an unknown name.
     */
    public static Format decode(String format) {
        if (format == null) {
            return null;
        }
        try {
            return Format.valueOf(format.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Tab for TEXT (the layout of a TEXT export), comma for every other format.
     */
    public static String getDefaultSeparator(Format format) {
        return Format.TEXT == format ? "\t" : ",";
    }

    public String getPath() {
        return path;
    }

    /**
     * The path with any password in it hidden, for logs.
     */
    public String getMaskedPath() {
        if (path == null) {
            return null;
        }
        String masked = PASSWORD_PATTERN.matcher(path).replaceAll("$1*****");
        return USER_INFO_PATTERN.matcher(masked).replaceAll("$1*****@");
    }

    public String getPrefix() {
        return prefix;
    }

    public LoadParameters getParams() {
        return params;
    }

    public Format getFormat() {
        return params.getDataFormat() == null ? Format.TEXT : params.getDataFormat();
    }

    /**
     * The separator of the parameters, or the format's default when none was given.
     */
    public String getSeparator() {
        String separator = params.getDataSep();
        return StringUtils.isEmpty(separator) ? getDefaultSeparator(getFormat()) : separator;
    }

    public JDBCConnect getConnect() {
        return params.getDataJdbc();
    }

    /**
     * Taken from the file extension.
     */
    public Compression getCompression() {
        return Compression.fromName(FilenameUtils.getExtension(path));
    }
}
