/*
 * Checks the JDBC helpers. Drivers masks passwords in URLs and in statements that contain them,
 * recognizes drivers by URL prefix, and pulls the user and password out of a URL.
 * ExternalShowTable splits a quoted three-part name and re-quotes it.
 */
package io.lornelix.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.lornelix.jdbc.external.ExternalShowTable;

import org.junit.jupiter.api.Test;

class DriversTest {

    @Test
    void passwordsOfUrlsAndStatementsAreMasked() {
        // The password parameter is replaced by five stars, and the rest of the URL is left as is.
        assertEquals("jdbc:postgresql://h/db?user=u&password=*****&ssl=true",
                Drivers.maskPassword("jdbc:postgresql://h/db?user=u&password=s3cr3t&ssl=true"));
        // Semicolon-separated properties inside a statement are masked too, with the key written
        // in upper case.
        assertEquals("LOAD DATA 'jdbc:sqlserver://h;user=u;PWD=*****;db=d' INTO t",
                Drivers.maskPassword("LOAD DATA 'jdbc:sqlserver://h;user=u;PWD=x;db=d' INTO t"));
        // Credentials written as user/password@ or user:password@ before the host are masked as
        // well, and a URL without a password is unchanged.
        assertEquals("jdbc:oracle:thin:scott/*****@//h:1521/orcl", Drivers.maskPassword("jdbc:oracle:thin:scott/tiger@//h:1521/orcl"));
        assertEquals("jdbc:postgresql://u:*****@h/db", Drivers.maskPassword("jdbc:postgresql://u:pw@h/db"));
        assertEquals("jdbc:h2:mem:db", Drivers.maskPassword("jdbc:h2:mem:db"));
    }

    @Test
    void urlsGiveTheirDatabaseAndCredentials() {
        assertEquals(Drivers.HIVE2, Drivers.find("jdbc:hive2://h:10000/default"));
        assertEquals(Drivers.DENODO, Drivers.find("jdbc:vdb://h/db"));
        assertEquals(Drivers.OTHER, Drivers.find("jdbc:mysql://h/db"));
        // An unknown prefix and null both give OTHER.
        assertEquals(Drivers.OTHER, Drivers.find(null));

        JDBCConnect c = Drivers.parse("jdbc:postgresql://h/db?user=bob&password=pw", "");
        assertEquals("bob", c.getUser());
        assertEquals("pw", c.getPassword());
        // An empty driver version reads back as null.
        assertNull(c.getDriverVersion());
        c = Drivers.parse("jdbc:oracle:thin:scott/tiger@//h:1521/orcl", "2");
        assertEquals("scott", c.getUser());
        assertEquals("tiger", c.getPassword());
        assertEquals("2", c.getDriverVersion());
    }

    @Test
    void externalTableNamesAreReadWithTheirQuotes() {
        // Double quotes, backticks and brackets all delimit a part, a doubled backtick stands for
        // one backtick, and a dot inside a quoted part does not split it.
        ExternalShowTable t = ExternalShowTable.from("\"my db\".`sch``ema`.[ta.ble]");
        assertEquals("my db", t.getDatabase());
        assertEquals("sch`ema", t.getSchema());
        assertEquals("ta.ble", t.getTable());
        assertEquals("\"my db\".\"sch`ema\".\"ta.ble\"", t.format("\""));
        t = ExternalShowTable.from("orders");
        // A bare name is taken as the table alone.
        assertNull(t.getSchema());
        assertEquals("`orders`", t.format("`"));
        // A blank name gives null.
        assertNull(ExternalShowTable.from(" "));
    }
}
