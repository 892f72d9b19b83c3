/*
 * Turns the tokens of a LOAD statement into settings on the parser's shared SQL object. It marks
 * the operation as a load and sets a four-column result schema. It then rebuilds the quoted data
 * location and reads the target table. Next it walks the remaining keyword/value options and
 * finally writes the collected values into the SQL's load parameters. A jdbc: location switches
 * the format to JDBC and is replaced by the driver-parsed URL. For any format other than MEMORY or
 * JDBC, the location's existence is checked first, as a proxy user when impersonation is on.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;
import com.google.common.annotations.VisibleForTesting;

import io.lornelix.conf.ConfSecurityOptions;
import io.lornelix.file.IO;
import io.lornelix.jdbc.Drivers;
import io.lornelix.server.load.LoadContext;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.security.UserGroupInformation;

public class ParseLoad {
    private final Parser parser;
    /**
     * Taken from the parser once; parseLoad returns nothing and writes every result into this
     * shared object.
     */
    private final SQL sql;

    public ParseLoad(Parser parser) {
        this.parser = parser;
        this.sql = parser.getSql();
    }

    public void parseLoad(String statement) throws StandardException {
        sql.operation = SQL.Operation.LOAD;

        // Each row is a column name and its type: the loaded path, insert and error counts, and a
        // message.
        String[][] schema = {{"path", "STRING"},
                             {"inserts", "BIGINT"},
                             {"errors", "BIGINT"},
                             {"message", "STRING"}};
        sql.setResultSchema(schema);

        String[] toks = ParserUtils.extractTokens(statement);
        // load [...] in xxx...
        sql.isLocal = toks[2].equalsIgnoreCase("local");
        // If the third token is LOCAL, the path starts one token later, at index 4 instead of 3;
        // the statement must have at least three tokens.
        int ipath = (sql.isLocal ? 4 : 3);

        StringBuilder sb = new StringBuilder();
        // A path containing spaces arrives split over several tokens; they are rejoined with
        // single spaces, and ipath moves to the token that holds the closing quote.
        ipath = aggregateDatadir(toks, ipath, sb);

        // Drops the first and last characters, the surrounding quotes: "'/data/in'" becomes
        // "/data/in".
        String dataDir = sb.substring(1, sb.length() - 1);
        // The table name is three tokens after the closing path token, e.g. path closing at index
        // 3 puts the name at 6, and options then start at 7.
        String name = toks[ipath + 3].toLowerCase();
        sql.vtable = parser.parseTableName(name);
        if (sql.vtable.isTemporaryTable()) {
            throw new StandardException("You cannot load data file on a temporary table. Use INSERT INTO");
        }

        // A null separator, pattern or format here means the option was not given; dataSep is
        // later filled from the format's default.
        boolean isJDBCLoad = false;
        String dataPrefix = "";
        String dataSuffix = "";
        String dataSep = null;
        String pattern = null;
        String dpattern = null;
        String dataSample = "";
        String locale = Locale.ENGLISH.getLanguage();
        String timestampFormat = null;
        String dateFormat = null;
        String driverVersion = null;

        LoadContext.Format dataFormat = LoadContext.Format.TEXT;
        /**
         * check if a prefix / format was given else use default TEXT value
         * /bigstorage/data prefix '+' format csv
         * /bigstorage/data format csv
         */
        for (int n = ipath + 4; n < toks.length; n++) {
            // Each branch that reads a value advances n past it with ++n, so the loop resumes on
            // the next keyword; an unknown keyword aborts the parse.
            if (toks[n].equalsIgnoreCase("prefix")) {
                // Triggers only when QUERY came earlier, since isJDBCLoad is set only by QUERY; a
                // PREFIX before QUERY is refused in the QUERY branch.
                if (StringUtils.isNotBlank(dataPrefix) && isJDBCLoad) {
                    throw new StandardException("You can't set a PREFIX on JDBC LOAD. You can add your prefix in the SQL query.");
                }
                checkNextTokenIsPresent(toks, n);
                dataPrefix = Parser.unescapeSQLString(toks[++n]);
            } else if (toks[n].equalsIgnoreCase("suffix")) {
                checkNextTokenIsPresent(toks, n);
                dataSuffix = Parser.unescapeSQLString(toks[++n]);
            } else if (toks[n].equalsIgnoreCase("separator")) {
                // Passing true also requires the value token to start with a quote; PREFIX,
                // SUFFIX, FORMAT, LIMIT, SKIP and DRIVERVERSION only need a following token.
                checkNextTokenIsPresent(toks, n, true);
                dataSep = Parser.unescapeSQLString(toks[++n]);
            } else if (toks[n].equalsIgnoreCase("pattern")) {
                checkNextTokenIsPresent(toks, n, true);
                pattern = Parser.unescapeSQLString(toks[++n]);
                // The unescaped value \* is stored as null, the same as giving no pattern.
                if (pattern.equals("\\*"))
                    pattern = null;
            } else if (toks[n].equalsIgnoreCase("dpattern")) {
                checkNextTokenIsPresent(toks, n, true);
                dpattern = Parser.unescapeSQLString(toks[++n]);
                if (dpattern.equals("\\*"))
                    dpattern = null;
                // A trailing slash is dropped, so 'dir/' and 'dir' store the same directory
                // pattern.
                if (dpattern != null && dpattern.endsWith("/"))
                    dpattern = dpattern.substring(0, dpattern.length() - 1);
            } else if (toks[n].equalsIgnoreCase("format")) {
                checkNextTokenIsPresent(toks, n);
                String format = toks[++n];
                // A quoted FORMAT value is taken as the separator and leaves the format as it is;
                // an unquoted name that decode does not recognise (null) keeps the current format
                // without error.
                if( format.startsWith("'") ) {
                    dataSep = Parser.unescapeSQLString(format);
                } else {
                    LoadContext.Format decoded = LoadContext.decode(format);
                    if( decoded != null ) {
                        dataFormat = decoded;
                    }
                }
            } else if (toks[n].equalsIgnoreCase("limit")) {
                checkNextTokenIsPresent(toks, n);
                // LIMIT is stored as the raw string; parsing only checks it is a long, so "100"
                // passes and "10k" throws.
                dataSample = toks[++n];
                try {
                    Long.parseLong(dataSample);
                } catch (NumberFormatException e) {
                    throw new StandardException("LIMIT parameter should be a number. Actual value is \"" + dataSample + "\".");
                }
            } else if (toks[n].equalsIgnoreCase("locale")) {
                checkNextTokenIsPresent(toks, n, true);
                locale = Parser.unescapeSQLString(toks[++n]);
                // The value must be exactly two characters and match, case-insensitively, the
                // language of some locale available in the JVM; "fr" passes, "fra" fails here.
                if( locale.length() != 2 ) {
                    throw new StandardException("Locale should have a 2 letters country code");
                }
                // Copied into a final variable because the lambda below cannot capture locale,
                // which is reassigned.
                final String country = locale;
                boolean localeExist = Arrays.stream(Locale.getAvailableLocales()).filter(val -> {
                    return val.getLanguage().equalsIgnoreCase(country);
                }).findAny().isPresent();
                if( !localeExist ) {
                    throw new StandardException("Locale " + locale + " isn't available");
                }
            } else if (toks[n].equalsIgnoreCase("TIMESTAMP_FORMAT")) {
                checkNextTokenIsPresent(toks, n, true);
                timestampFormat = Parser.unescapeSQLString(toks[++n]);
                // Only checks that the pattern compiles; the string itself is what gets stored.
                validateDateTimeFormatterPattern("TIMESTAMP_FORMAT", timestampFormat);
            } else if (toks[n].equalsIgnoreCase("DATE_FORMAT")) {
                checkNextTokenIsPresent(toks, n, true);
                dateFormat = Parser.unescapeSQLString(toks[++n]);
                validateDateTimeFormatterPattern("DATE_FORMAT", dateFormat);
            } else if (toks[n].equalsIgnoreCase("query")) {
                // QUERY after a non-blank PREFIX is refused, because the query text takes over
                // dataPrefix.
                if (StringUtils.isNotBlank(dataPrefix)) {
                    throw new StandardException("You can't set a PREFIX on JDBC LOAD. You can add your prefix in the SQL query.");
                }
                StringBuilder stringBuilder = new StringBuilder();
                // Read all tokens between quote to add this content in the
                // dataPrefix
                n = getQuoteTokens(toks, ++n, stringBuilder);
                // n now points at the token with the closing quote, so the loop continues with the
                // token after it.
                dataPrefix = stringBuilder.toString();
                isJDBCLoad = true;
            } else if (toks[n].equalsIgnoreCase("skip")) {
                checkNextTokenIsPresent(toks, n);
                String skip = toks[++n];
                try {
                    // Unlike most options, SKIP and NOCHECK are written to the load parameters
                    // immediately rather than collected in locals.
                    sql.getLoadParameters().setSkip(Long.parseLong(skip));
                } catch (NumberFormatException e) {
                    throw new StandardException("SKIP parameter should be a number. Actual value is \"" + skip + "\".");
                }
            } else if (toks[n].equalsIgnoreCase("nocheck")) {
                sql.getLoadParameters().setNoCheck(true);
            } else if (toks[n].equalsIgnoreCase("driverversion")) {
                checkNextTokenIsPresent(toks, n);
                // Used only when the location starts with jdbc:, where it is passed to the driver
                // parser.
                driverVersion = Parser.removeSurroundingSimpleQuotes(toks[++n]);
            } else {
                throw new StandardException("Parameter '" + toks[n] + "' doesn't exist for LOAD operation.");
            }
        }

        // JDBC is chosen from the location prefix, not from FORMAT, and overrides any format
        // given.
        if( dataDir.startsWith("jdbc:")) {
            sql.getLoadParameters().setDataJdbc(Drivers.parse(dataDir, driverVersion));
            dataDir = sql.getLoadParameters().getDataJdbc().getUrl();
            dataFormat = LoadContext.Format.JDBC;
        }

        // Only MEMORY and JDBC skip the existence check; an IOException from the check is rethrown
        // with the same missing-file message.
        if( dataFormat != LoadContext.Format.MEMORY && dataFormat != LoadContext.Format.JDBC ) {
            try {
                if (!checkLoadFolderExists(dataDir)) {
                    throw new StandardException("File " + dataDir + " doesn't exists. Can't load from this file or folder");
                }
            } catch (IOException e) {
                throw new StandardException(
                        "File " + dataDir + " doesn't exists. Can't load from this file or folder", e);
            }
        }
        sql.getLoadParameters().setDataDir(dataDir);
        sql.getLoadParameters().setDataFormat(dataFormat);
        sql.getLoadParameters().setDataPrefix(dataPrefix);
        sql.getLoadParameters().setDataSuffix(dataSuffix);
        sql.getLoadParameters().setDataSample(dataSample);
        // The default separator is looked up from the final format, after any jdbc: override.
        if( dataSep == null ) {
            dataSep = LoadContext.getDefaultSeparator(dataFormat);
        }
        sql.getLoadParameters().setDataSep(dataSep);
        sql.getLoadParameters().setLocale(locale);
        sql.getLoadParameters().setTimestampFormat(timestampFormat);
        sql.getLoadParameters().setDateFormat(dateFormat);
        sql.getLoadParameters().setPattern(pattern);
        sql.getLoadParameters().setDirectoryPattern(dpattern);
    }

    /**
     * Requires only that a value token follows, without checking for a quote.
     */
    private void checkNextTokenIsPresent(String[] toks, int position) throws StandardException {
        checkNextTokenIsPresent(toks, position, false);
    }

    private void checkNextTokenIsPresent(String[] toks, int position, boolean checkQuotedString) throws StandardException {
        // Raised when the keyword is the last token; the keyword itself is named in the message.
        if (position + 1 >= toks.length)
            throw new StandardException("Parameter " + toks[position] + " doesn't have a quoted value after. Syntax is : " + toks[position] + " 'value'");
        // Only the first character is checked for a quote; the closing quote is not.
        if (checkQuotedString && !toks[position + 1].startsWith("'")) {
            throw new StandardException("Parameter " + toks[position] + " doesn't have a quoted value after. Syntax is : " + toks[position] + " '" + toks[position + 1] + "'");
        }
    }

    private boolean checkLoadFolderExists(final String dataDir) throws IOException, StandardException {
        // Without impersonation the check runs as the service's own user; with it, it runs as a
        // proxy for sql.user on top of the login user.
        if (!ConfSecurityOptions.IMPERSONATION.getBoolean()) {
            return io.lornelix.file.IO.fileExists(dataDir);
        }

        try {
            UserGroupInformation ugi = UserGroupInformation.createProxyUser(sql.user, UserGroupInformation.getLoginUser());
            return ugi.doAs(new PrivilegedExceptionAction<Boolean>() {

                @Override
                public Boolean run() throws Exception {
                    return io.lornelix.file.IO.fileExists(dataDir);
                }
            });
        } catch (Throwable e) {
            // Any failure, including creating the proxy user, is reported as the location not
            // existing.
            throw new StandardException("File " + dataDir + " doesn't exists. Can't load from this file or folder", e);
        }
    }

    /**
     * This parseString just aggregates tokens between quote and returns the index of last touch token
     *
     * @throws StandardException
     */
    private int getQuoteTokens(String[] toks, int pos, StringBuilder sb) throws StandardException {
        // The first token must open with a quote, which is then stripped in place, so the caller's
        // token array is modified.
        if (!toks[pos].startsWith("'"))
            throw new StandardException("Quote ' is expected");
        toks[pos] = toks[pos].substring(1);
        for (int n = pos; n < toks.length; n++) {
            // Tokens are rejoined with single spaces, so "'select", "*", "from", "t'" yields
            // "select * from t"; the original spacing inside the quotes is lost.
            if (sb.length() > 0)
                sb.append(' ');
            String token = toks[n];
            for (int i = 0; i < token.length(); i++) {
                // A backslash followed by a quote becomes a literal quote; a bare quote ends the
                // text and returns its token index, dropping anything after it in that token.
                if (token.charAt(i) == '\\' && i + 1 < token.length() && token.charAt(i + 1) == '\'') {
                    sb.append('\'');
                    i++;
                } else if (token.charAt(i) == '\'')
                    return n;
                else
                    sb.append(token.charAt(i));
            }
        }
        // Reached only when the tokens run out without a closing quote.
        throw new StandardException("Quote ' is expected");
    }


    /**
     * This method will try to instantiate a DatetimeFormatter from the given pattern and throw an exception
     * if the pattern is not valid
     *
     * @param pattern the pattern to test
     * @throws StandardException in case of pattern validation exception
     */
    private static void validateDateTimeFormatterPattern(String parameterName, String pattern) throws StandardException {
        try {
            // ofPattern throws IllegalArgumentException for a malformed pattern, which is wrapped
            // with the parameter name.
            DateTimeFormatter.ofPattern(pattern);
        } catch (IllegalArgumentException e) {
            throw new StandardException(String.format("Pattern '%s' for parameter '%s' is not valid", pattern, parameterName), e);
        }
    }
    @VisibleForTesting
    /** Appends tokens from the given index up to the first one ending with a quote,
     * separated by spaces, and returns the index of that token */
    public int aggregateDatadir(String[] tokens, int index, StringBuilder sb) {

        // Either quote character ends the path. Example: ["'/my", "dir'"] from index 0 gives "'/my
        // dir'" and returns 1. With no closing token, it returns tokens.length and sb keeps a
        // trailing space.
        for (; index < tokens.length; index++) {
            if (tokens[index].endsWith("\'") || tokens[index].endsWith("\"")) {
                sb.append(tokens[index]);
                return index;
            } else
                sb.append(tokens[index]).append(" ");
        }
        return index;
    }
}
