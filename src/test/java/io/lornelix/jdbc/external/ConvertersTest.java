/*
 * Checks the SQL text each JDBCDelegation writes for one parsed statement: ExternalTables binds
 * ext.orders to a URL, the delegator is looked up by the URL's jdbc:<scheme> prefix, and the
 * expected template is expanded with that dialect's quote before comparing. A second test checks
 * how jdbc:vdb rewrites lpad and rpad.
 */
package io.lornelix.jdbc.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.lornelix.Delegate;
import io.lornelix.jdbc.ExternalTables;
import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.tree.SQL;

import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * What each database's converter writes for one statement with a filter (and a string literal), a
 * function, an aggregate, an order and a limit. In the expected text, {t} {c} {a} are the table and
 * its columns CITY and AMOUNT fully named, and ^ the database's quote.
 */
class ConvertersTest {

    /**
     * The literal 'it''s' shows each dialect's escaping, either a doubled quote or a backslash,
     * written \\' in the Java text; nvl appears in both the select list and GROUP BY, so its
     * rewriting shows twice.
     */
    private static final String STATEMENT = "SELECT nvl(city, 'none') AS c, sum(amount) AS total FROM ext.orders"
            + " WHERE amount > 10 AND city <> 'it''s' GROUP BY nvl(city, 'none') ORDER BY total DESC LIMIT 5";

    @TempDir
    static Path warehouse;

    /**
     * The double spaces before WHERE and before LIMIT are part of what the converters write. For
     * jdbc:oracle the nvl is cast to VARCHAR(255) and the limit becomes FETCH FIRST 5 ROWS ONLY,
     * for jdbc:sqlserver it becomes TOP 5 with no LIMIT, and jdbc:snowflake groups and orders by
     * positions 1 and 2.
     */
    static Stream<Arguments> databases() {
        return Stream.of(
            Arguments.of("jdbc:hive2://h/db",
                    "SELECT NVL({c}, 'none') AS ^c^, SUM({a}) AS ^total^ FROM {t}  WHERE (({a} > 10) AND ({c} <> 'it\\'s')) GROUP BY NVL({c}, 'none') ORDER BY ^total^ DESC  LIMIT 5"),
            Arguments.of("jdbc:impala://h/db",
                    "SELECT NVL({c}, 'none') AS ^c^, SUM({a}) AS ^total^ FROM {t}  WHERE (({a} > 10) AND ({c} <> 'it\\'s')) GROUP BY NVL({c}, 'none') ORDER BY ^total^ DESC  LIMIT 5"),
            Arguments.of("jdbc:bigquery://h;ProjectId=p",
                    "SELECT IFNULL({c}, 'none') AS ^c^, SUM({a}) AS ^total^ FROM {t}  WHERE (({a} > 10) AND ({c} <> 'it\\'s')) GROUP BY IFNULL({c}, 'none') ORDER BY ^total^ DESC  LIMIT 5"),
            Arguments.of("jdbc:oracle:thin:@//h/db",
                    "SELECT CAST(NVL({c}, 'none') AS VARCHAR(255)) AS ^c^, SUM({a}) AS ^total^ FROM {t}  WHERE (({a} > 10) AND ({c} <> 'it''s')) GROUP BY CAST(NVL({c}, 'none') AS VARCHAR(255)) ORDER BY ^total^ DESC  FETCH FIRST 5 ROWS ONLY"),
            Arguments.of("jdbc:redshift://h/db",
                    "SELECT COALESCE ({c}, 'none') AS ^c^, SUM({a}) AS ^total^ FROM {t}  WHERE (({a} > 10) AND ({c} <> 'it\\'s')) GROUP BY COALESCE ({c}, 'none') ORDER BY ^total^ DESC  LIMIT 5"),
            Arguments.of("jdbc:snowflake://h/?db=db",
                    "SELECT COALESCE({c}, 'none') AS ^c^, SUM({a}) AS ^total^ FROM {t}  WHERE (({a} > 10) AND ({c} <> 'it\\'s')) GROUP BY 1 ORDER BY 2 DESC  LIMIT 5"),
            Arguments.of("jdbc:vdb://h/db",
                    "SELECT COALESCE({c}, 'none') AS ^c^, SUM({a}) AS ^total^ FROM {t}  WHERE (({a} > 10) AND ({c} <> 'it''s')) GROUP BY COALESCE({c}, 'none') ORDER BY ^total^ DESC  LIMIT 5"),
            Arguments.of("jdbc:sqlserver://h;databaseName=db",
                    "SELECT TOP 5 COALESCE({c}, 'none') AS ^c^, SUM({a}) AS ^total^ FROM {t}  WHERE (({a} > 10) AND ({c} <> 'it''s')) GROUP BY COALESCE({c}, 'none') ORDER BY ^total^ DESC"),
            Arguments.of("jdbc:sap://h/?databaseName=db",
                    "SELECT COALESCE({c}, 'none') AS ^c^, SUM({a}) AS ^total^ FROM {t}  WHERE (({a} > 10) AND ({c} <> 'it''s')) GROUP BY COALESCE({c}, 'none') ORDER BY ^total^ DESC  LIMIT 5"),
            Arguments.of("jdbc:postgresql://h/db",
                    "SELECT COALESCE({c}, 'none') AS ^c^, SUM({a}) AS ^total^ FROM {t}  WHERE (({a} > 10) AND ({c} <> 'it''s')) GROUP BY COALESCE({c}, 'none') ORDER BY ^total^ DESC  LIMIT 5"),
            Arguments.of("jdbc:h2:mem:db",
                    "SELECT COALESCE({c}, 'none') AS ^c^, SUM({a}) AS ^total^ FROM {t}  WHERE (({a} > 10) AND ({c} <> 'it''s')) GROUP BY COALESCE({c}, 'none') ORDER BY ^total^ DESC  LIMIT 5"));
    }

    @ParameterizedTest
    @MethodSource("databases")
    void eachDatabaseGetsTheStatementInItsDialect(String url, String expected) throws Exception {
        ExternalTables.orders(warehouse, url, "\"SALES\".\"ORDERS\"");
        SQL sql = ExternalTables.parse(STATEMENT);
        assertNull(sql.getError());
        JDBCDelegation delegation = Delegate.getDelegators().get(url.substring(0, url.indexOf(':', 5)));
        // The dialect's quote replaces each ^ and wraps every part of {t}, {c} and {a}, e.g.
        // "SALES"."ORDERS"."CITY" with a double quote.
        String q = String.valueOf(delegation.getDialect().getQuoteToUse());
        String t = q + "SALES" + q + "." + q + "ORDERS" + q;
        assertEquals(expected.replace("{c}", t + "." + q + "CITY" + q).replace("{a}", t + "." + q + "AMOUNT" + q)
                .replace("{t}", t).replace("^", q), delegation.toSQL(sql));
    }

    /** Denodo has no lpad or rpad: the pad is repeated for the characters that the string lacks. */
    @Test
    void denodoPadsAStringUpToItsLength() throws Exception {
        // For a four-letter city such as Nice, 5 - LEN gives one '*', put before it by lpad and
        // after it by rpad; with no filter, order or limit the text ends at FROM.
        String url = "jdbc:vdb://h/db";
        ExternalTables.orders(warehouse, url, "\"SALES\".\"ORDERS\"");
        SQL sql = ExternalTables.parse("SELECT lpad(city, 5, '*') AS l, rpad(city, 5, '*') AS r FROM ext.orders");
        String c = "\"SALES\".\"ORDERS\".\"CITY\"";
        assertEquals("SELECT CONCAT(REPEAT('*', 5 - LEN(" + c + ")), " + c + ") AS \"l\", CONCAT(" + c + ", REPEAT('*', 5 - LEN(" + c
                + "))) AS \"r\" FROM \"SALES\".\"ORDERS\"", Delegate.getDelegators().get("jdbc:vdb").toSQL(sql));
    }
}
