/*
 * Holds the settings of a load command in a mutable bean. These cover the data source, given
 * either as directory, patterns, prefix, suffix, separator and format, or as a JDBC connection
 * with bound query parameters. They also cover parsing options (skip count, locale, date and
 * timestamp formats, check flag) and inline data rows. Getters hand back the stored objects
 * themselves, so callers that change a returned list change this object. JDBC parameter values and
 * their types live in two parallel lists that addJdbcParameter fills together.
 */
package io.lornelix.tree;

import io.lornelix.jdbc.JDBCConnect;
import io.lornelix.server.load.LoadContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * This class contains the configuration of the loading command.
 */
public class LoadParameters {

    private String dataDir;

    private String dataPrefix;

    private String dataSuffix;

    private String dataSep;

    private JDBCConnect dataJdbc;

    private LoadContext.Format dataFormat;

    private String dataSample;

    /**
     * Defaults to 0, so no lines are skipped unless set.
     */
    private long skip = 0;

    private boolean noCheck = false;

    /**
     * Defaults to an empty string rather than null.
     */
    private String locale = "";

    /**
     * null means unset, which the getter turns into Optional.empty().
     */
    private String timestampFormat = null;

    private String dateFormat = null;

    private String pattern;

    private String dirPattern;

    /**
     * Starts as an empty list; setData replaces the reference.
     */
    private List<String[]> data = new ArrayList<>();

    private String driverVersion;

    /** Values bound to the ? of the JDBC query (dataPrefix), with their java.sql.Types. */
    private final List<String> jdbcParameters = new ArrayList<>();
    /**
     * Parallel to jdbcParameters: entry i is the java.sql.Types code of value i.
     */
    private final List<Integer> jdbcParameterTypes = new ArrayList<>();

    public String getDirectoryPattern() {
        return dirPattern;
    }

    public void setDirectoryPattern(String dpattern) {
        this.dirPattern = dpattern;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getDataDir() {
        return dataDir;
    }

    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }

    public String getDataPrefix() {
        return dataPrefix;
    }

    public void setDataPrefix(String dataPrefix) {
        this.dataPrefix = dataPrefix;
    }

    public String getDataSuffix() {
        return dataSuffix;
    }

    public void setDataSuffix(String dataSuffix) {
        this.dataSuffix = dataSuffix;
    }

    public String getDataSep() {
        return dataSep;
    }

    public void setDataSep(String dataSep) {
        this.dataSep = dataSep;
    }

    public JDBCConnect getDataJdbc() {
        return dataJdbc;
    }

    public void setDataJdbc(JDBCConnect dataJdbc) {
        this.dataJdbc = dataJdbc;
    }

    public LoadContext.Format getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(LoadContext.Format dataFormat) {
        this.dataFormat = dataFormat;
    }

    public String getDataSample() {
        return dataSample;
    }

    public void setDataSample(String dataSample) {
        this.dataSample = dataSample;
    }

    public long getSkip() {
        return skip;
    }

    public void setSkip(long skip) {
        this.skip = skip;
    }

    public boolean isNoCheck() {
        return noCheck;
    }

    public void setNoCheck(boolean nocheck) {
        this.noCheck = nocheck;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public Optional<String> getTimestampFormat() {
        // An unset (null) format comes back as Optional.empty() rather than null.
        return Optional.ofNullable(timestampFormat);
    }

    public void setTimestampFormat(String timestampFormat) {
        this.timestampFormat = timestampFormat;
    }

    public Optional<String> getDateFormat() {
        return Optional.ofNullable(dateFormat);
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public List<String[]> getData() {
        return data;
    }

    public void setData(List<String[]> data) {
        // The given list is stored as is, not copied.
        this.data = data;
    }

    /**
     * Set the driver version.
     *
     * @param data the driver version
     */
    public void setDriverVersion(String data) {
        driverVersion = data;
    }

    /**
     * Get the driver version.
     *
     * @return the driver version
     */
    public String getDriverVersion() {
        return driverVersion;
    }

    /**
     * Appends to both lists in one call, so their sizes stay equal and index i of each describes
     * the i-th added parameter.
     */
    public void addJdbcParameter(String value, int sqlType) {
        jdbcParameters.add(value);
        jdbcParameterTypes.add(sqlType);
    }

    public List<String> getJdbcParameters() {
        // Returns the live list; adding to it directly would leave it out of step with the type
        // list.
        return jdbcParameters;
    }

    public List<Integer> getJdbcParameterTypes() {
        return jdbcParameterTypes;
    }
}
