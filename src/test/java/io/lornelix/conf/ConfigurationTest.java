/*
 * Checks the configuration options and the singletons built from them: the shipped defaults, how
 * WarehouseConfiguration splits the warehouse setting into protocol, bucket and directory,
 * case-blind matching of admin and limited users, and the CSV and template dumps. Tests change
 * shared static options through overrides, so the AfterEach step clears each override a test sets
 * and re-reads the warehouse configuration before the next test runs.
 */
package io.lornelix.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {

    @AfterEach
    void clear() {
        ConfBaseOptions.WAREHOUSE.clearOverride();
        ConfBaseOptions.W_S3_ENDPOINT.clearOverride();
        ConfSecurityOptions.ADMIN_USERS.clearOverride();
        ConfSecurityOptions.LIMITED_USERS.clearOverride();
        // the protocol in force takes part in reading the next warehouse path
        WarehouseConfiguration.getInstance().setProtocol(null);
        WarehouseConfiguration.getInstance().init();
    }

    @Test
    void shippedConfigurationGivesALocalWarehouseAndDefaultsFillTheRest() {
        assertEquals("warehouse", ConfBaseOptions.WAREHOUSE.getString());
        assertEquals("MyCluster", ConfBaseOptions.CLUSTER_NAME.getString());
        // init derives the protocol and directory from the current options, and the queries below
        // read its result.
        WarehouseConfiguration.getInstance().init();
        assertTrue(WarehouseConfiguration.getInstance().isLocalFS());
        // With no URI scheme the warehouse is a local path, and getPath joins the name under it.
        assertEquals("warehouse/_roles", WarehouseConfiguration.getInstance().getPath("_roles"));
    }

    @Test
    void warehouseUriGivesProtocolBucketAndKey() {
        WarehouseConfiguration conf = WarehouseConfiguration.getInstance();
        ConfBaseOptions.WAREHOUSE.setOverride("hdfs://namenode:8020/wh/");
        conf.init();
        assertTrue(conf.isHDFS());
        // The trailing slash is dropped, and for HDFS the directory keeps its scheme and
        // authority.
        assertEquals("hdfs://namenode:8020/wh", conf.getDirectory());

        ConfBaseOptions.WAREHOUSE.setOverride("s3a://bucket/data/wh");
        conf.init();
        assertTrue(conf.isS3());
        assertEquals("bucket", conf.getS3Bucket());
        // For S3 the first path segment is the bucket and the rest, without a leading slash, is
        // the directory.
        assertEquals("data/wh", conf.getDirectory());

        ConfBaseOptions.WAREHOUSE.setOverride("/data/wh");
        ConfBaseOptions.W_S3_ENDPOINT.setOverride("http://localhost:9000");
        conf.init();
        // A plain path still counts as S3 once an S3 endpoint is set.
        assertTrue(conf.isS3());
        assertEquals("http://localhost:9000", conf.getS3EndPoint());
    }

    @Test
    void adminAndLimitedUsersCompareWithoutCase() {
        // No admin users are configured by default.
        assertTrue(UserPrivilegeConfiguration.usersInAdminRole().isEmpty());
        ConfSecurityOptions.ADMIN_USERS.setOverride("Alice, bob");
        ConfSecurityOptions.LIMITED_USERS.setOverride("carol");
        // The list is split on commas with spaces trimmed, and a returned name keeps its case.
        assertEquals("Alice", UserPrivilegeConfiguration.firstUserInAdminRole().orElse(""));
        assertTrue(UserPrivilegeConfiguration.isUserAdmin("ALICE"));
        // A user in the limited list is not an admin.
        assertFalse(UserPrivilegeConfiguration.isUserAdmin("carol"));
        assertTrue(UserPrivilegeConfiguration.isUserLimited("Carol"));
    }

    @Test
    void dumpsWriteEveryOptionWithItsDefault(@TempDir Path dir) throws IOException {
        Path csv = dir.resolve("conf.csv");
        Path template = dir.resolve("lornelix.conf");
        DumpConfigAsCsv.dump(csv.toString());
        DumpTemplate.dump(template.toString());

        String csvText = new String(Files.readAllBytes(csv), StandardCharsets.UTF_8);
        assertTrue(csvText.startsWith("\"Category\""));
        // Each CSV row quotes the option's name, type and default.
        assertTrue(csvText.contains("\"webui.port\",\"integer\",\"9999\""));
        // The value of a secret option is masked in the CSV.
        assertTrue(csvText.contains("\"monitor.api.key\",\"string\",\"*****\""));

        String templateText = new String(Files.readAllBytes(template), StandardCharsets.UTF_8);
        // The template writes defaults as commented lines, except the warehouse line, which is
        // active, and it leaves the secret's value empty.
        assertTrue(templateText.contains("\n#webui.port=9999\n"));
        assertTrue(templateText.contains("\nwarehouse=/home/nimbus/warehouse\n"));
        assertTrue(templateText.contains("\n#monitor.api.key=\n"));
    }
}
