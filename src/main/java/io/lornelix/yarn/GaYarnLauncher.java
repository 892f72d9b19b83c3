/*
 * Starts the application on YARN in one of two ways, chosen by main's arguments: with the master
 * flag it starts the in-container application directly; otherwise it submits an application-master
 * request and waits for the launch. On the submit path, submitMasterApplication creates the client
 * and sets appId, which the two wait methods and printSubmissionInfo then read, so it must run
 * first. A shutdown hook kills the submitted application if the JVM exits before the static
 * normalShutdown flag is set. The process exits with 1 when the application does not reach RUNNING
 * or too few nodes start in dynamic mode, with 2 on the container timeout, and with 0 otherwise.
 */
package io.lornelix.yarn;

import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfYarnOptions;
import io.lornelix.conf.LogConfiguration;
import io.lornelix.exec.Executor;
import io.lornelix.server.StartupChecks;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.ContainerState;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.util.Records;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main Yarn launcher. Submits the master application to Yarn, or starts it when run inside a container.
 */
public class GaYarnLauncher {

  /**
   * Stays null until main assigns it after the startup checks, so any method that logs must not
   * run before that point.
   */
  private static Logger LOGGER;

  private static final String DEFAULT_YARN_QUEUE = "default";
  private static final String APPLICATION_TYPE = "INDEXIMA";
  private static final String OPTION_PREFIX = "--";
  private static final String OPTION_MASTER = OPTION_PREFIX + "master";

  static {
    // Runs during class initialization, before CAPACITY_MEMORY_SIZE reads its option and before
    // main runs, so logging is configured before main obtains LOGGER.
    LogConfiguration.initLog();
  }

  /**
   * Read once at class initialization and used as the memory of the master container in
   * getApplicationContext.
   */
  public static final int CAPACITY_MEMORY_SIZE = ConfYarnOptions.MEMORY_MASTER.getInt();
  public static final int CAPACITY_VCORE = 1;
  /**
   * Shared configuration object; main applies the YARN properties to it before the launcher is
   * constructed, so the client created from it sees them.
   */
  private final Configuration yarnConf;
  private YarnClient yarnClient;

  private String yarnQueue;
  private ApplicationId appId;

  // Private attribute used to check if the shutdown is abrupt
  private static boolean normalShutdown = false;

  private GaYarnLauncher() {
    yarnConf = ConfYarnOptions.YARN_CONFIGURATION;
  }

  /**
   * Must run before any yarnClient call; init comes before start in the YARN service lifecycle.
   */
  private void initializeYarnClient() {
    yarnClient = YarnClient.createYarnClient();
    yarnClient.init(yarnConf);
    yarnClient.start();
  }

  private void submitMasterApplication() throws IOException, YarnException {
    initializeYarnClient();

    LOGGER.info("GaYarn will be submitted on queue: " + yarnQueue);
    ApplicationSubmissionContext appContext = getApplicationContext();
    // Get an application Id
    appId = appContext.getApplicationId();
    LOGGER.info("GaYarn will be submitted as " + appId + ".");

    yarnClient.submitApplication(appContext);

    // The hook is added only after submitApplication returns, so if the submit throws, there is no
    // application for the hook to kill.
    registerAbruptKillAction();
  }

  /**
   * Add a ShutdownHook to stop the App if the Launcher is killed
   */
  private void registerAbruptKillAction() {
    Runtime.getRuntime()
                    .addShutdownHook(new Thread() {
                      @Override
                      public void run() {
                        // normalShutdown is set only just before the final exit in
                        // waitContainersStarting, so the exits with code 1 still kill the
                        // application.
                        if (!normalShutdown) {
                          try {
                            LOGGER.info(" launcher was killed before exiting, "
                                                            + "try to unregister application (" + appId + ")");
                            // Exceptions are swallowed because the JVM is already shutting down.
                            yarnClient.killApplication(appId);
                          } catch (Exception e) {
                            // Nothing to do but just get out
                          }
                        }
                      }
                    });
  }

  private void waitApplicationSubmission() throws IOException, YarnException {
    LOGGER.info("Wait the end of submission...");
    ApplicationReport appReport = yarnClient.getApplicationReport(appId);
    YarnApplicationState appState = appReport.getYarnApplicationState();
    // No time limit: polls every 100 ms until the state is RUNNING, FINISHED, FAILED or KILLED.
    while (isNotYetSubmitted(appState)) {
      Executor.pause(100);
      appReport = yarnClient.getApplicationReport(appId);
      appState = appReport.getYarnApplicationState();
    }
    // finished, failed or killed
    if (appState != YarnApplicationState.RUNNING) {
      printSubmissionInfo();
      // normalShutdown is still false here, so the shutdown hook will try to kill the application.
      System.exit(1);
    }
  }

  /**
   * True for any other state, for example ACCEPTED, which keeps the polling loop waiting.
   */
  private boolean isNotYetSubmitted(YarnApplicationState appState) {
    return appState != YarnApplicationState.RUNNING && appState != YarnApplicationState.FAILED
                    && appState != YarnApplicationState.KILLED && appState != YarnApplicationState.FINISHED;
  }

  private void waitContainersStarting() throws IOException, YarnException {
    LOGGER.info("Wait expected containers are started...");

    ApplicationReport appReport = yarnClient.getApplicationReport(appId);
    ApplicationAttemptId attemptId = appReport.getCurrentApplicationAttemptId();
    long nbRunningContainers = getContainersRunningCount(attemptId);
    // Dynamic mode (no host constraints) expects the requested node count, and static mode expects
    // one container per listed host; three hosts plus the master give 4.
    long nbExpectedContainers = GaYarnUtils.isDynamicMode()
                    ? ConfBaseOptions.NODES_REQUESTED.getInt()
                    : ConfYarnOptions.NODES_CONSTRAINT.getArray().length;
    nbExpectedContainers += 1; // for the master container

    long start = System.currentTimeMillis();
    // Compute timeoutTime
    long timeout = start + ConfBaseOptions.NODES_CONNECT_TIMEOUT.getInt() * 1000;
    int pauseTime = 100;
    while (nbRunningContainers < nbExpectedContainers && start < timeout) {
      Executor.pause(pauseTime);
      nbRunningContainers = getContainersRunningCount(attemptId);
      LOGGER.debug("Running containers : " + nbRunningContainers + " - Expected containers "
                      + nbExpectedContainers);
      // Time advances by the pause length rather than by reading the clock, so the setting bounds
      // the number of polls (30 s allows 300) rather than wall time.
      start += pauseTime;
    }

    // Also true if the last poll reached the expected count exactly at the deadline.
    boolean hasTimeout = start >= timeout;

    int expectedMinNodes = ConfBaseOptions.NODES_CONNECT_MIN_NODES.getInt();
    // The count includes the master container; the minimum is enforced only in dynamic mode, so
    // static mode continues below it.
    boolean hasMinimumNode = (nbRunningContainers >= expectedMinNodes);

    if (GaYarnUtils.isDynamicMode() && !hasMinimumNode) {
      LOGGER.warn("GaYarn has not yet succeeded to run the minimum nodes (" + nbRunningContainers + "/"
                      + expectedMinNodes + ")");
      System.exit(1);
    }

    printSubmissionInfo();

    normalShutdown = true;
    // Code 2 reports a timeout and 0 success; both set normalShutdown first, so the application
    // keeps running.
    System.exit(hasTimeout ? 2 : 0);
  }

  private void printSubmissionInfo() throws IOException, YarnException {
    ApplicationReport appReport = yarnClient.getApplicationReport(appId);
    ApplicationAttemptId attemptId = appReport.getCurrentApplicationAttemptId();
    YarnApplicationState appState = appReport.getYarnApplicationState();
    // Measured from the application's start time in the report, not from when this launcher
    // started.
    long elapsed = System.currentTimeMillis() - appReport.getStartTime();
    LOGGER.info("GaYarn was submitted as " + appId + ".");
    LOGGER.info("Running containers: " + getContainersRunningCount(attemptId));
    LOGGER.info("Application state: " + appState);
    LOGGER.info("Submission took " + elapsed + "ms.");
  }

  private ApplicationSubmissionContext getApplicationContext() throws IOException, YarnException {
    // Set container specification
    Resource capability = Records.newRecord(Resource.class);
    capability.setMemory(CAPACITY_MEMORY_SIZE);
    capability.setVirtualCores(CAPACITY_VCORE);
    ApplicationSubmissionContext appContext;
    // Set master container specification
    String tokenRenewer = yarnClient.getConfig()
                    .get("yarn.resourcemanager.principal");
    // The master container reruns the start script with --master, which sends main into the
    // in-container branch; true uploads the deployment files to HDFS.
    ContainerLaunchContext ctx = GaYarnUtils.getContext("./start-yarn.sh " + OPTION_MASTER, true,
                    GaYarnUtils.getSerializedTokens(tokenRenewer));

    // createApplication obtains a new application id from the ResourceManager, carried in this
    // context.
    appContext = yarnClient.createApplication()
                    .getApplicationSubmissionContext();
    // Name of the application
    appContext.setApplicationName(ConfYarnOptions.NAME.getString());
    appContext.setApplicationType(APPLICATION_TYPE);
    appContext.setAMContainerSpec(ctx);
    appContext.setResource(capability);
    appContext.setQueue(yarnQueue);
    return appContext;
  }

  /**
   * Get the current number of container running with the specified Application Attempt.
   */
  private long getContainersRunningCount(ApplicationAttemptId attemptId) throws IOException, YarnException {
    // Only containers in the RUNNING state of this attempt are counted, so allocated or completed
    // ones are excluded.
    return yarnClient.getContainers(attemptId).stream()
                    .filter((containerReport) -> containerReport.getContainerState() == ContainerState.RUNNING)
                    .count();
  }

  private void setYarnQueue(String queue) {
    this.yarnQueue = queue;
  }

  /**
   * @param args The arguments for the application. The queue to submit the application is allowed as a non-option
   *        argument
   */
  @SuppressWarnings("squid:S1148")
  public static void main(String[] args) throws IOException, YarnException {
    // These checks run before LOGGER is assigned.
    StartupChecks.checkMandatoryFiles();
    StartupChecks.checkConfigurationProperties();
    StartupChecks.checkConfigurationValidity();
    StartupChecks.checkGaYarnWorkingDirectoriesAreUsable();

    GaYarnUtils.checkConfiguration();
    LOGGER = LogManager.getLogger(GaYarnLauncher.class);

    GaYarnUtils.applyYarnProperties(ConfYarnOptions.YARN_CONFIGURATION);
    GaYarnUtils.printYarnConfiguration(ConfYarnOptions.YARN_CONFIGURATION);

    List<String> options = Arrays.asList(args);
    // Take a non-option argument as the queue
    String queue = options.stream()
                    .filter(option -> !option.startsWith(OPTION_PREFIX))
                    .findAny()
                    .orElse(DEFAULT_YARN_QUEUE);

    // Only an exact "--master" argument selects master mode.
    if (options.contains(OPTION_MASTER)) {
      LOGGER.info("Starting GaYarn in a container");
      GaYarnApplication.get().start();
    } else {
      LOGGER.info("Starting GaYarn as Yarn application");
      GaYarnLauncher launcher = new GaYarnLauncher();
      launcher.setYarnQueue(queue);
      // Order matters: each later call depends on the client and appId set up by the submit.
      launcher.submitMasterApplication();
      launcher.waitApplicationSubmission();
      launcher.waitContainersStarting();
    }
  }
}
