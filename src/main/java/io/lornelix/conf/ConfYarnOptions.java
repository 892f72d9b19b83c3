/*
 * Declares YARN deployment options and holds one Hadoop YarnConfiguration shared by the whole
 * process. getVirtualCores reads the scheduler's minimum and maximum vcore allocation from that
 * configuration. It then clamps the CORES option into that range and logs the chosen count and
 * both bounds.
 */
package io.lornelix.conf;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfYarnOptions {

    private static final Logger LOGGER = LogManager.getLogger(ConfYarnOptions.class);

    @Documentation(category = "Yarn", type = String.class)
    public static final ConfOption RESOURCE_MANAGER = new ConfOption("yarn.resourcemanager.hostname", "localhost", "YARN resource manager host name");
    @Documentation(category = "Yarn", type = Integer.class)
    public static final ConfOption MEMORY = new ConfOption("yarn.memory.mb", 30000, "YARN memory");
    @Documentation(category = "Yarn", type = Integer.class)
    public static final ConfOption MEMORY_MASTER = new ConfOption("yarn.memory.master.mb", 256, "YARN memory for the master");
    @Documentation(category = "Yarn", type = String.class)
    public static final ConfOption DIRECTORY = new ConfOption("yarn.dir", "hdfs://localhost:8020/tmp/nebulon", "YARN HDFS directory for storage");
    @Documentation(category = "Yarn", type = String.class)
    public static final ConfOption NAME = new ConfOption("yarn.name", "Nebulon", "YARN application name");
    @Documentation(category = "Yarn", type = boolean.class)
    public static final ConfOption KERBEROS = new ConfOption("yarn.kerberos", false, "YARN Kerberos mode");
    @Documentation(category = "Yarn", type = boolean.class)
    public static final ConfOption RELAX_LOCALITY = new ConfOption("yarn.relax-locality", true, "YARN relax locality");
    @Documentation(category = "Yarn", type = String[].class)
    public static final ConfOption NODES_CONSTRAINT = new ConfOption("yarn.nodes-constraint", "", "YARN constraint to request that the containers are placed on one of those hosts");
    @Documentation(category = "Yarn", type = String[].class)
    public static final ConfOption RACKS = new ConfOption("yarn.racks", "", "YARN constraint to request that the containers are placed on one of those racks");
    @Documentation(category = "Yarn", type = Integer.class)
    public static final ConfOption TIMEOUT = new ConfOption.ConfOptionBuilder("yarn.timeout", 10000, "Timeout used when we try to reach each containers.").withVisibleInShowConfig(false).build();
    @Documentation(category = "Yarn", type = boolean.class)
    public static final ConfOption GAYARN_API = new ConfOption.ConfOptionBuilder("debug.gayarn.api.enable", false, "Enable GaYarn API web server to communicate trough HTTP.").withVisibleInShowConfig(false).build();
    @Documentation(category = "Yarn", type = Integer.class)
    public static final ConfOption GAYARN_API_PORT = new ConfOption.ConfOptionBuilder("debug.gayarn.api.port", 9992, "GaYarn API server port.").withVisibleInShowConfig(false).build();
    @Documentation(category = "Yarn", type = boolean.class)
    public static final ConfOption GAYARN_RESTART_NODES = new ConfOption.ConfOptionBuilder("debug.gayarn.restart.nodes", true, "Allows GaYarn to restart completed nodes with a bad exit status.").withVisibleInShowConfig(false).build();
    @Documentation(category = "Yarn", type = boolean.class)
    public static final ConfOption GAYARN_STAY_ALONE = new ConfOption.ConfOptionBuilder("debug.gayarn.stay-alone", false, "Allows GaYarn to stay alone even if all containers are completed.").withVisibleInShowConfig(false).build();

    /**
     * Created when the class loads. YarnConfiguration reads the YARN site resources found on the
     * classpath, and every caller shares this single instance.
     */
    public static final Configuration YARN_CONFIGURATION = new YarnConfiguration();

    /**
     * Returns CORES clamped to the scheduler's vcore limits. For example, CORES 16 with minimum 1
     * and maximum 8 gives 8, and CORES 2 with minimum 4 and maximum 8 gives 4.
     */
    public static int getVirtualCores() {

        // Both bounds fall back to 1, so if neither can be read the result is always 1.
        int minCores = 1;
        int maxCores = 1;
        try {

            // A missing key makes get return null and parseInt throw, and the catch logs this and
            // keeps the fallback. If only the maximum fails, the parsed minimum is kept while the
            // maximum stays 1.
            minCores = Integer.parseInt(YARN_CONFIGURATION.get("yarn.scheduler.minimum-allocation-vcores"));
            maxCores = Integer.parseInt(YARN_CONFIGURATION.get("yarn.scheduler.maximum-allocation-vcores"));
        } catch (Exception exc) {
            LOGGER.error("Fail to look for allocation vcores", exc);
        }

        int nbCores = ConfBaseOptions.CORES.getInt();

        if (nbCores < minCores) {
            nbCores = minCores;
        }
        // The maximum is checked last, so when the minimum exceeds the maximum, the maximum wins.
        if (nbCores > maxCores) {
            nbCores = maxCores;
        }

        LOGGER.info("Requiring '" + nbCores + "' cores for Nebulon slave containers.");
        LOGGER.info("Max cores detected '" + maxCores + "'.");
        LOGGER.info("Min cores detected '" + minCores + "'.");

        return nbCores;
    }
}
