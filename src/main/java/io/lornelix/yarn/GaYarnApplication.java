/*
 * Runs a YARN application master that starts one node server per requested container, watches them
 * until they end and then unregisters. start drives the whole run: it creates the resource manager
 * and node manager clients, queues container requests, starts node servers on granted containers
 * until enough are running, then loops every observation interval. Each loop turn handles
 * completed containers, pings the hosts that are running and applies pending stop or restart
 * requests. All methods share the nodeServers list, the two client fields and the success and
 * failure flags. Those flags pick the final status reported at unregistration.
 */
package io.lornelix.yarn;

import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfYarnOptions;
import io.lornelix.exec.Executor;
import io.lornelix.yarn.NodeServerLaunchContext.StatusRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.yarn.api.protocolrecords.AllocateResponse;
import org.apache.hadoop.yarn.api.records.Container;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.ContainerStatus;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.api.records.Priority;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.client.api.AMRMClient;
import org.apache.hadoop.yarn.client.api.AMRMClient.ContainerRequest;
import org.apache.hadoop.yarn.client.api.NMClient;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.security.AMRMTokenIdentifier;
import org.apache.hadoop.yarn.util.Records;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds mutable run state without synchronization, and its methods are only called from the thread
 * that runs start.
 */
public class GaYarnApplication
{

    private static final Logger LOGGER = LogManager.getLogger(GaYarnApplication.class);

    private static final int OBSERVE_CONTAINERS_INTERVAL = 1000; // one second
    /**
     * Exit status counted as a clean finish. Any other status is a failure unless the node had a
     * stop request pending.
     */
    private static final int COMPLETED_CONTAINER_EXIT_STATUS = 0;
    /**
     * Compared against differences of System.currentTimeMillis, so this bounds askForNewContainer
     * to about ten seconds of waiting.
     */
    private static final long REQUEST_NEW_CONTAINER_TIMEOUT = 10000; // ten seconds
    /**
     * Number of isReachable attempts made for one host in one check, used only when every attempt
     * times out.
     */
    private static final int TIMEOUT_RETRY = 3;
    /**
     * Pause between allocate heartbeats while the first containers are being gathered.
     */
    private static final int YARN_ALLOCATE_PAUSE = 1000;

    /**
     * Both clients stay null until initializeClients runs, so every other method depends on start
     * having called it first.
     */
    private AMRMClient resourceManager = null;
    private NMClient nodeManager = null;

    /**
     * The same priority and capability objects go into every request and every getMatchingRequests
     * lookup, so lookups find the requests this class queued.
     */
    private final Priority priority = Records.newRecord(Priority.class);
    private final Resource capability = Records.newRecord(Resource.class);
    /**
     * Entries are only ever added, and each one's id is the list size at the time it was added, so
     * a node's id equals its index.
     */
    private final List<NodeServerLaunchContext> nodeServers = new LinkedList<>();

    /**
     * Read together at unregistration, where the run is reported FAILED only when some node failed
     * and none finished cleanly.
     */
    private boolean anyNodeSucceeded = false;
    private boolean anyNodeFailed = false;

    /**
     * Host that every dynamic node attaches to. It is fixed by the configured primary, or else by
     * the first container started.
     */
    private String dynamicMasterHost;
    private int memory;
    private int vcores;

    /**
     * The JVM creates INSTANCE once, when get first touches this holder class.
     */
    private static class GaYarnApplicationHolder
    {
        private static final GaYarnApplication INSTANCE = new GaYarnApplication();
    }

    /**
     * GaYarnApplication is a singleton, so its constructor must remain private.
     */
    private GaYarnApplication()
    {
        // Priority 0 is used for all container requests this class makes.
        priority.setPriority(0);
    }

    /**
     * Each client must be initialized with the YARN configuration before it is started, and the
     * calls run in that order.
     */
    private void initializeClients()
    {
        LOGGER.info("Clients for ResourceManager and NodeManager are initializing...");
        resourceManager = AMRMClient.createAMRMClient();
        resourceManager.init(ConfYarnOptions.YARN_CONFIGURATION);
        resourceManager.start();
        LOGGER.info("ResourceManager client has been initialized.");
        nodeManager = NMClient.createNMClient();
        nodeManager.init(ConfYarnOptions.YARN_CONFIGURATION);
        nodeManager.start();
        LOGGER.info("NodeManager client has been initialized.");
    }

    /**
     * Start container allocation and observe NodeServer until all are completed.
     * Possible incident on containers will cause them to be restarted.
     * 
     * @throws IOException
     * @throws YarnException
     */
    public void start() throws IOException, YarnException
    {
        // Capability must be filled in before createAllNeededContainers, since every request built
        // there shares that capability object.
        initializeClients();
        //
        // Set GaYarnApplication frame
        //
        initializeResources();
        //
        // Launch REST api if it is activated.
        //
        if (ConfYarnOptions.GAYARN_API.getBoolean())
        {
            LOGGER.info("Starting GaYarn web server api...");
            GaYarnWebServer.get().start();
        }
        //
        // Register the GaYarn AppMaster 
        //
        LOGGER.info("Starting nodes allocation...");
        // Registers with an empty host, port 0 and an empty tracking URL.
        resourceManager.registerApplicationMaster("", 0, "");
        //
        // Allocate as many containers as asked
        //
        int requestedContainers = createAllNeededContainers();
        LOGGER.info(String.format("Allocating %d container ..", requestedContainers));
        // Blocks until requestedContainers node servers have been started; failed starts do not
        // count.
        allocate(requestedContainers);
        //
        // Wait completion of all NodeServers 
        //
        waitAllNodeServerEnd();
        // Unregistration reports FAILED when containers failed and none finished correctly.
        FinalApplicationStatus finalStatus = anyNodeFailed && !anyNodeSucceeded ? FinalApplicationStatus.FAILED : FinalApplicationStatus.SUCCEEDED;
        // Unregistration happens only after the observation loop exits, which never occurs while
        // GAYARN_STAY_ALONE is true.
        resourceManager.unregisterApplicationMaster(finalStatus, "", "");
    }

    /**
     * Ask Resource Manager to allocate requested containers.
     * 
     * @param requestedContainers
     * @throws YarnException
     * @throws IOException
     */
    private void allocate(int requestedContainers) throws YarnException, IOException
    {
        // Only consulted in dynamic mode, where each host may carry at most one node server.
        Set<String> usedHosts = new HashSet<>();
        // Counts only containers whose node server started, so failed or duplicate-host containers
        // lead to more heartbeats until the target is reached.
        int count = 0;
        while (count < requestedContainers)
        {
            // Each allocate call sends the share of node servers that are not running.
            AllocateResponse response = resourceManager.allocate(getProgressIndicator());
            // Used only for logging; the memory and vcores figures are the totals for all
            // requested containers.
            Resource resource = response.getAvailableResources();

            LOGGER.info("Allocate: resource: available resources: (" + resource + "). We are asking for: memory: "
                    + requestedContainers * memory + " vcores: " + requestedContainers * vcores + ".");

            LOGGER.info("AllocatedContainers: " + response.getAllocatedContainers().size());
            for (Container container : response.getAllocatedContainers())
            {

                String host = container.getNodeId().getHost();
                LOGGER.info("Get allocated container : " + host);

                // A second container on an already used host is given back, and its request is
                // re-queued so the resource manager offers another container.
                if (GaYarnUtils.isDynamicMode() && usedHosts.contains(host))
                {
                    LOGGER.info("Releasing used-node container " + container.getId());
                    resourceManager.releaseAssignedContainer(container.getId());
                    renewContainerRequest(container);
                    continue;
                }
                try
                {

                    // The command is built before the node is added to nodeServers, so for the
                    // very first container the list is still empty and its host becomes the
                    // dynamic master.
                    ContainerLaunchContext context = GaYarnUtils.getContext(getNextStartingCommand(container), false, getTokens());
                    // For example, with two nodes already added the new node gets id 2.
                    int id = nodeServers.size();
                    NodeServerLaunchContext node = new NodeServerLaunchContext(id);
                    node.setContainer(container);
                    node.setContainerLaunchContext(context);
                    // Started before it is added to the list. If starting throws, the node is
                    // never recorded and count stays unchanged.
                    startNodeServer(node);
                    usedHosts.add(container.getNodeId().getHost());
                    nodeServers.add(node);
                    count++;
                    LOGGER.info("Added node " + container.getNodeId().toString());

                }
                catch (Exception e)
                {
                    LOGGER.error("Fail starting Lornelix on the requested container.", e);
                    // The request is re-queued so a replacement container can be granted on a
                    // later heartbeat.
                    renewContainerRequest(container);
                }
            }
            // Runs after each heartbeat, including ones that granted nothing.
            Executor.pause(YARN_ALLOCATE_PAUSE);
        }
    }

    /**
     * Wait completion of all NodeServers.
     * Apply any required changes (stop or start a container).
     * This method ends when all NodeServers have completed.
     * 
     * @throws YarnException
     * @throws IOException
     */
    private void waitAllNodeServerEnd() throws YarnException, IOException
    {
        LOGGER.info("Wait completion of all NodeServers");
        // With GAYARN_STAY_ALONE set, the loop keeps polling even after every node has stopped.
        while (atLeastOneNodeIsRunning() || ConfYarnOptions.GAYARN_STAY_ALONE.getBoolean())
        {
            // Completed containers are processed first, so the restart requests they set are acted
            // on by applyRequestsOnNodeServers in the same turn.
            checkCompletedContainers();
            checkNodeHosts();
            applyRequestsOnNodeServers();
            Executor.pause(OBSERVE_CONTAINERS_INTERVAL);
        }
        LOGGER.info("All nodes are completed. GaYarn is closing...");
        // The web server is stopped here even when GAYARN_API did not start it.
        GaYarnWebServer.get().stop();
    }

    /**
     * Removes the first pending request matching this priority and capability, then adds it back.
     * In dynamic mode any location matches; otherwise only the container's host does. Nothing
     * happens when no request matches.
     */
    private void renewContainerRequest(Container container)
    {
        String match = GaYarnUtils.isDynamicMode() ? "*" : container.getNodeId().getHost();
        List<? extends Collection<ContainerRequest>> requests = resourceManager.getMatchingRequests(priority, match, capability);
        if (!requests.isEmpty() && !requests.get(0).isEmpty())
        {
            ContainerRequest req = requests.get(0).iterator().next();
            resourceManager.removeContainerRequest(req);
            resourceManager.addContainerRequest(req);
        }
    }

    /**
     * Stops are applied before restarts, so a node whose request changes from STOPPING to STARTING
     * is only started here on a later turn.
     */
    private void applyRequestsOnNodeServers()
    {

        List<NodeServerLaunchContext> nodesToStop = getNodeServerWithRequest(StatusRequest.STOPPING);
        if (!nodesToStop.isEmpty())
        {
            LOGGER.info(nodesToStop.size() + " NodeServer(s) will be stopped.");
            nodesToStop.forEach(this::stopNodeServer);
        }

        List<NodeServerLaunchContext> nodesToRestart = getNodeServerWithRequest(StatusRequest.STARTING);
        if (!nodesToRestart.isEmpty())
        {
            LOGGER.info(nodesToRestart.size() + " NodeServer(s) will be restarted.");
            nodesToRestart.forEach(this::restartNodeServer);
        }
    }

    private List<NodeServerLaunchContext> getNodeServerWithRequest(StatusRequest request)
    {
        return nodeServers
                .stream()
                .filter(node -> node.hasStatusRequest(request))
                .collect(Collectors.toList());
    }

    /**
     * An unreachable node keeps its running flag; only its container is released and a restart is
     * requested.
     */
    private void checkNodeHosts()
    {
        for (NodeServerLaunchContext node : getNodeServers())
        {
            if (node.isRunning())
            {
                if (!nodeIsReachable(node))
                {
                    LOGGER.info("Node " + node.getId() + " is not reachable: release his container");
                    resourceManager.releaseAssignedContainer(node.getContainer().getId());

                    LOGGER.info("Node " + node.getId() + " will be started on new container.");
                    node.setStatusRequest(StatusRequest.STARTING);
                }
            }
        }
    }

    /**
     * Verify that container's host is reachable.
     * 
     * @param node
     * @return true if the node is reachable.
     */
    private boolean nodeIsReachable(NodeServerLaunchContext node)
    {

        String host = node.getHost();
        try
        {
            // An unknown host throws UnknownHostException, an IOException, so the catch below
            // reports it as unreachable.
            InetAddress address = InetAddress.getByName(host);
            /*
             * Connection may be refused or give a timeout,
             * According to the time, we can know the reason of failure.
             */
            for (int i = 1; i <= TIMEOUT_RETRY; i++)
            {
                long start = System.currentTimeMillis();
                // The timeout is read from configuration on every attempt.
                int timeoutPingNode = ConfYarnOptions.TIMEOUT.getInt();
                if (address.isReachable(timeoutPingNode))
                {
                    return true;
                }
                else
                {
                    // For example, with a timeout of 1000, a failure after 300 is below 900, so it
                    // is taken as a refusal and no retry follows. A failure after 990 counts as a
                    // timeout and is retried.
                    long end = System.currentTimeMillis();

                    // if it failed more than 100ms before the timeout, we consider that connection was refused and no retry is necessary
                    if ((end - start) < timeoutPingNode - 100)
                    {
                        LOGGER.info("Host (" + host + ") is not reachable. (Connection was refused)");
                        return false;
                    }
                    LOGGER.info("Host (" + host + ") is not reachable. (Connection timeout). Retry. " + i + "/" + TIMEOUT_RETRY);
                }
            }
            // Reached only when all TIMEOUT_RETRY attempts timed out.
            return false;
        }
        catch (IOException e)
        {
            LOGGER.error("Error while trying to reach node " + node.getHost(), e);
            return false;
        }
    }

    /**
     * Each call is also the heartbeat to the resource manager during the observation loop.
     */
    private void checkCompletedContainers() throws IOException, YarnException
    {
        AllocateResponse response = resourceManager.allocate(getProgressIndicator());
        // Containers granted after their request was withdrawn are handed back.
        for (Container container : response.getAllocatedContainers())
        {
            resourceManager.releaseAssignedContainer(container.getId());
        }
        for (ContainerStatus status : response.getCompletedContainersStatuses())
        {
            // Completed statuses are matched to nodes by comparing container ids as strings.
            String containerId = status.getContainerId().toString();
            Optional<NodeServerLaunchContext> onode = getNodeServerByContainerId(containerId);
            if (!onode.isPresent())
            {
                LOGGER.info("Container " + containerId + " has no node server inside, forgetting ...");
                continue;
            }

            NodeServerLaunchContext node = onode.get();
            // Cleared for every completed container, whatever its exit status, so the loop ends
            // once no node is left running.
            node.setRunning(false);
            LOGGER.info("Node " + node.getId() + " has been stopped his container is completed. (" + containerId + ")");

            if (COMPLETED_CONTAINER_EXIT_STATUS == status.getExitStatus())
            {
                LOGGER.info("Container " + containerId + " did finish correctly.");
                anyNodeSucceeded = true;
            }
            else
            {
                // A non-zero exit that follows a requested stop clears the request and is not
                // counted as a failure.
                if (node.hasStatusRequest(StatusRequest.STOPPING))
                {
                    LOGGER.info("Container " + containerId + " was stopped as requested previously.");
                    node.removeStatusRequest();
                }
                else
                {
                    LOGGER.info("Container " + containerId + " did not finish correctly. (" + status.getExitStatus() + ")");
                    anyNodeFailed = true;
                    // Without GAYARN_RESTART_NODES a failed node stays stopped, and only
                    // anyNodeFailed records it.
                    if (ConfYarnOptions.GAYARN_RESTART_NODES.getBoolean())
                    {
                        node.setStatusRequest(StatusRequest.STARTING);
                        LOGGER.info("Node " + node.getId() + " will be started on a new container.");
                    }
                }
            }
        }
    }

    private boolean atLeastOneNodeIsRunning()
    {
        return nodeServers.stream().anyMatch(NodeServerLaunchContext::isRunning);
    }

    /**
     * Resource values come from configuration and are copied into the shared capability before any
     * request is built.
     */
    private void initializeResources()
    {
        memory = ConfYarnOptions.MEMORY.getInt();
        vcores = ConfYarnOptions.getVirtualCores();
        capability.setMemory(memory);
        capability.setVirtualCores(vcores);
    }

    private boolean isKerberizedYarn()
    {
        return ConfYarnOptions.KERBEROS.getBoolean();
    }

    /**
     * Returns null when Kerberos is off; otherwise it returns the current user's credentials
     * serialized into a buffer for container launch contexts.
     */
    private ByteBuffer getTokens() throws IOException
    {
        if (!isKerberizedYarn())
        {
            return null;
        }

        Credentials credentials = UserGroupInformation.getCurrentUser().getCredentials();
        DataOutputBuffer dob = new DataOutputBuffer();
        Iterator<Token<?>> iter = credentials.getAllTokens().iterator();
        LOGGER.info("Executing with tokens:");
        while (iter.hasNext())
        {
            Token<?> token = iter.next();
            LOGGER.debug(token.toString());
            if (token.getKind().equals(AMRMTokenIdentifier.KIND_NAME))
            {
                iter.remove();
            }
        }
        // Serialize only once the AM token has been removed, so containers do not receive it
        credentials.writeTokenStorageToStream(dob);
        // Only the first getLength bytes of the backing array are wrapped, since that array can be
        // longer than the data written.
        return ByteBuffer.wrap(dob.getData(), 0, dob.getLength());
    }

    /**
     * Releases the old container, waits for a new one, rebuilds the launch context and starts the
     * node server. Any exception is logged and leaves the STARTING request in place, so the next
     * loop turn tries again.
     */
    private void restartNodeServer(NodeServerLaunchContext node)
    {
        String oldContainerId = node.getContainer().getId().toString();
        LOGGER.info("Restart NodeServer associate to container " + oldContainerId + "...");
        try
        {
            LOGGER.info("A new container for a stopped NodeServer is requested...");
            // Release the old container
            resourceManager.releaseAssignedContainer(node.getContainer().getId());
            // Ask for a new container
            Container availableContainer = askForNewContainer(node);
            // Check if we got one.
            if (availableContainer == null)
            {
                // Thrown only to reach the shared catch. The node keeps its STARTING request and
                // is retried on the next loop turn.
                throw new IOException("No available container for the moment.");
            }
            node.setContainer(availableContainer);
            LOGGER.info("An available container has been found.");
            // The launch context is rebuilt for the new container, so its command names the host
            // that container runs on.
            node.setContainerLaunchContext(GaYarnUtils.getContext(getNextStartingCommand(availableContainer), false, getTokens()));
            // The status request is cleared and the node marked running only after this start call
            // returns without throwing.
            nodeManager.startContainer(node.getContainer(), node.getContainerLaunchContext());
            node.removeStatusRequest();
            node.setRunning(true);
            LOGGER.info("This NodeServer is now running on container " + availableContainer.getId().toString());
        }
        catch (Exception e)
        {
            // Failed to start new container on YARN.
            LOGGER.error("NodeServer could not be restarted: " + e.getMessage(), e);
        }
    }

    /**
     * If the node manager cannot stop the container, the container is released through the
     * resource manager instead. The node's running flag then stays as it was until a completed
     * status arrives.
     */
    private void stopNodeServer(NodeServerLaunchContext node)
    {
        ContainerId oldContainerId = node.getContainer().getId();
        LOGGER.info("Stop NodeServer associate to " + oldContainerId.toString() + "...");
        try
        {
            nodeManager.stopContainer(oldContainerId, node.getContainer().getNodeId());
            // Set running to false as soon as we are sure the container have been stopped.
            node.setRunning(false);
            LOGGER.info("NodeServer " + node.getId() + " is now stopped on " + node.getHost());
        }
        catch (Exception e)
        {
            // Did not manage to stop container.
            LOGGER.error("Container could not be stopped: " + e.getMessage());
            // Release the old container.
            resourceManager.releaseAssignedContainer(oldContainerId);
            LOGGER.info("Container " + oldContainerId.toString() + " was released.");
        }
    }

    /**
     * Queues a fresh copy of the node's stored request, then sends heartbeats until a container
     * arrives or the timeout passes. Either way the request is withdrawn before returning, and the
     * result is null on timeout.
     */
    private Container askForNewContainer(NodeServerLaunchContext node) throws IOException, YarnException
    {
        long startedTime = System.currentTimeMillis();
        ContainerRequest request = node.getContainerRequest();

        // Create a new request to prevent on reusing an old one.
        String[] racks = new String[0];
        // Null racks become an empty array, while null nodes stay null below.
        if (request.getRacks() != null)
        {
            racks = request.getRacks().toArray(new String[request.getRacks().size()]);
        }
        // A new request keeps the first request's capability, nodes, racks, priority and
        // locality relaxation.
        String[] nodes = request.getNodes() == null ? null : request.getNodes().toArray(new String[request.getNodes().size()]);
        ContainerRequest newRequest = new ContainerRequest(
                request.getCapability(),
                nodes,
                racks,
                request.getPriority(),
                request.getRelaxLocality());
        Container availableContainer = null;

        LOGGER.info("Container request relax=" + newRequest.getRelaxLocality());
        if (newRequest.getNodes() != null)
        {
            LOGGER.info("Container request host=" + Arrays.toString(newRequest.getNodes().toArray()));
        }
        else
        {
            LOGGER.info("Container request, no host specified.");
        }

        // FIXME : Nothing can guarantee us that the container we get, meets our needs (host especially)

        LOGGER.info("Container request has been sent: " + newRequest + " on " + node.getHost());
        // The original request was removed in startNodeServer, so this copy is the only one
        // pending for the node.
        resourceManager.addContainerRequest(newRequest);

        LOGGER.info("Waiting for a new container for NodeServer " + node.getId());
        // We wait for a new container; if it takes too much time we cancel waiting.
        do
        {
            AllocateResponse response = resourceManager.allocate(getProgressIndicator());

            // allocate the container on host - if it fails from here we just continue and wait.
            if (!response.getAllocatedContainers().isEmpty())
            {
                // Only the first allocated container is taken. Others in the same response are
                // released.
                availableContainer = response.getAllocatedContainers().get(0);
                // Extra containers from the same response are released so they are not held idle.
                response.getAllocatedContainers().stream().skip(1).forEach(c -> resourceManager.releaseAssignedContainer(c.getId()));
            }

            Executor.pause(OBSERVE_CONTAINERS_INTERVAL);
        }
        // The body always runs at least once. With a one second pause per turn and a ten second
        // limit, about ten heartbeats are made before giving up.
        while (availableContainer == null &&
                System.currentTimeMillis() - startedTime < REQUEST_NEW_CONTAINER_TIMEOUT);
        // We are not waiting for this request anymore, remove it.
        resourceManager.removeContainerRequest(newRequest);
        if (availableContainer != null)
        {
            LOGGER.info("Container allocated on  " + availableContainer.getNodeId() + " @ " + availableContainer.getNodeId().getHost());
        }
        return availableContainer;
    }

    /**
     * Builds the start-node.sh command with the container's host and the master host to attach to.
     * For example, with no primary configured, the first container on h1 gives "./start-node.sh
     * --yarn --host h1 --attach h1", and later ones keep attaching to h1.
     */
    private String getDynamicNodeCommand(Container container)
    {
        String host = container.getNodeId().getHost();
        StringBuilder cmd = new StringBuilder();
        cmd.append("./start-node.sh --yarn --host ").append(host);
        String primary = ConfBaseOptions.NODES_PRIMARY.getString();
        if (!StringUtils.isEmpty(primary))
        {
            // Explicit primary host if set
            dynamicMasterHost = primary;
        }
        else
        {
            // Master host in dynamic mode is always FIRST element of nodes
            if (nodeServers.isEmpty())
            {
                dynamicMasterHost = host;
            }
        }
        // Add primary host
        cmd.append(" --attach ").append(dynamicMasterHost);
        return cmd.toString();
    }

    /**
     * Create all containers that we are expecting to have.
     * 
     * @return total number of container requests
     */
    private int createAllNeededContainers()
    {
        // Requests are queued with the resource manager before any allocate call, and their count
        // becomes the target number of running node servers.
        List<ContainerRequest> requests = getContainerRequests();
        LOGGER.info("List of container requests: {}", requests);
        requests.forEach(request -> resourceManager.addContainerRequest(request));
        return requests.size();
    }

    private String getNextStartingCommand(Container container)
    {
        return getDynamicNodeCommand(container);
    }

    /**
     * Starts the container, then removes the first still-pending matching request so the resource
     * manager stops asking for it. The node is marked running only when such a match is found.
     */
    private void startNodeServer(NodeServerLaunchContext context) throws IOException, YarnException
    {

        Container container = context.getContainer();
        String host = container.getNodeId().getHost();
        String match = GaYarnUtils.isDynamicMode() ? "*" : host;

        LOGGER.info("Launching NodeServer " + context.getId() + " on " + container.getId().toString());
        nodeManager.startContainer(container, context.getContainerLaunchContext());

        // We need to check that our request has been satisfied.
        List<? extends Collection<ContainerRequest>> satisfiedRequests = resourceManager.getMatchingRequests(priority, match, capability);
        LOGGER.info("Satisfied requests: " + satisfiedRequests);
        // If no matching request remains, the container is started but the node is not marked
        // running.
        if (!satisfiedRequests.isEmpty())
        {
            context.setRunning(true);
            // We just remove the first
            Iterator<ContainerRequest> it = satisfiedRequests.get(0).iterator();
            if (it.hasNext())
            {
                ContainerRequest req = it.next();
                LOGGER.info("Remove request: " + req);
                resourceManager.removeContainerRequest(req);
                // Reference the request for a possible restart
                if (context.getContainerRequest() == null)
                {
                    // Only the first request is kept, and askForNewContainer copies it on every
                    // restart.
                    context.setContainerRequest(req);
                }
            }
        }
    }

    /**
     * Returns the first node whose current container has this id, or empty when a container
     * carries no node server.
     */
    private Optional<NodeServerLaunchContext> getNodeServerByContainerId(String containerId)
    {
        return nodeServers
                .stream()
                .filter(n -> containerId.equals(n.getContainer().getId().toString()))
                .findFirst();
    }

    /**
     * In dynamic mode NODES_REQUESTED unpinned requests are built. Otherwise one request is built
     * per constrained node, so constraints [a, b] give two requests pinned to a and to b. All of
     * them share the configured racks and locality relaxation.
     */
    private List<ContainerRequest> getContainerRequests()
    {
        List<ContainerRequest> requests = new LinkedList<>();
        String[] yarnNodesConstraint = ConfYarnOptions.NODES_CONSTRAINT.getArray();

        String[] yarnRacks = ConfYarnOptions.RACKS.getArray();
        int containersRequested = GaYarnUtils.isDynamicMode() ? ConfBaseOptions.NODES_REQUESTED.getInt() : yarnNodesConstraint.length;
        boolean relaxLocality = ConfYarnOptions.RELAX_LOCALITY.getBoolean();

        for (int i = 0; i < containersRequested; i++)
        {
            String[] yarnNodesConstraintContainer = GaYarnUtils.isDynamicMode() ?
                    null : new String[] {yarnNodesConstraint[i]};
            requests.add(new ContainerRequest(capability, yarnNodesConstraintContainer, yarnRacks, priority, relaxLocality));
        }

        return requests;
    }

    private float getProgressIndicator()
    {
        // Progress is the share of node servers that are not running, from 0 to 1.
        if (nodeServers.isEmpty())
        {
            // Avoids dividing by zero before any node server exists.
            return 0f;
        }
        return (float) nodeServers.stream().filter(node -> !node.isRunning()).count() / nodeServers.size();
    }

    public static GaYarnApplication get()
    {
        return GaYarnApplicationHolder.INSTANCE;
    }

    public List<NodeServerLaunchContext> getNodeServers()
    {
        // Callers get a read-only view of the live list, so they see later additions but cannot
        // change it.
        return Collections.unmodifiableList(nodeServers);
    }
}
