package io.lornelix.server.comm;

import io.lornelix.server.Cluster;

import org.apache.hadoop.conf.Configuration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Announces where this node takes SQL once it has loaded. Service discovery through ZooKeeper is
 * not used (hive.server2.support.dynamic.service.discovery is off): the clients connect to the
 * port that hive-site.xml names.
 */
public final class Init {

    private static final Logger LOGGER = LogManager.getLogger(Init.class);

    private Init() {
    }

    public static void registerZoo() {
        Configuration conf = new Configuration(false);
        conf.addResource("hive-site.xml");
        if (conf.getBoolean("hive.server2.support.dynamic.service.discovery", false)) {
            LOGGER.warn("ZooKeeper service discovery is not available, clients must connect to the node directly");
        }
        LOGGER.info("Node " + Cluster.getInstance().getHost().getNodeIdentifier() + " takes SQL on port "
                    + conf.getInt("hive.server2.thrift.port", 10000)
                    + (Cluster.getInstance().getHost().isPrimaryMaster() ? " (primary master)" : ""));
    }
}
