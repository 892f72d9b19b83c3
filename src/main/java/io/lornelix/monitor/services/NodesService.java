/*
 * Builds the JSON that the monitor shows for cluster nodes. getNodes lists the names of running
 * nodes, and getStatus returns a status object. getStatus wraps writeNodesStatus, which writes one
 * entry per node through writeNodeStatus, together with the cluster's restarting flag and this
 * host's primary flag. writeNodeStatus is public and static, so other code can embed the same node
 * entry in its own generator. The private helpers work out the translated texts, the error flag
 * and how stale each status is.
 */
package io.lornelix.monitor.services;

import io.lornelix.clustering.api.node.NodeStateName;
import io.lornelix.conf.ConfNetworkOptions;
import io.lornelix.i18n.I18n;
import io.lornelix.monitor.WebUtils;
import io.lornelix.server.Cluster;
import io.lornelix.server.operation.node_status.NodeStatusInfo;
import io.lornelix.server.operation.node_status.NodeStatusMasterOperation;

import java.io.StringWriter;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;

public class NodesService {

    public String getNodes() {
        final StringWriter sw = new StringWriter();
        try (JsonGenerator builder = Json.createGenerator(sw)) {

            // "nodesDown" is opened and closed at once, so it is always an empty array; only
            // running nodes are listed, under "nodesUp".
            builder.writeStartObject().writeStartArray("nodesDown");
            builder.writeEnd();
            builder.writeStartArray("nodesUp");
            for (String s : Cluster.getInstance().getNodes().getRunningNodes()) {
                // Null entries in the running-node list are skipped so they never reach the JSON
                // array.
                if (s == null) {
                    continue;
                }
                builder.write(s);
            }
            builder.writeEnd();
            builder.writeEnd();
            builder.close();
            sw.flush();
            return sw.getBuffer().toString();
        } catch (Exception ex) {
            return WebUtils.generateError(ex);
        }
    }

    public Object getStatus() {
        StringWriter sw = new StringWriter();
        try (JsonGenerator builder = Json.createGenerator(sw)) {
            builder.writeStartObject();
            writeNodesStatus(builder);
            builder.write("restarting", Cluster.getInstance().getStatus().isRestarting());
            builder.write("primary", Cluster.getInstance().getHost().isPrimaryMaster());
            builder.writeEnd();
            builder.flush();
            builder.close();
            sw.flush();
            return sw.getBuffer().toString();
        } catch (Exception e) {
            return WebUtils.generateError(e);
        }
    }

    /**
     * Writes a named array, so the builder must already be inside an object, as getStatus ensures
     * by calling writeStartObject first.
     */
    public void writeNodesStatus(JsonGenerator builder) {
        builder.writeStartArray("nodes");
        NodeStatusMasterOperation.retrieveNodesStatus()
                                 .forEach(nodeStatus -> writeNodeStatus(builder, nodeStatus));
        builder.writeEnd();
    }

    /**
     * Writes one object per node with address, id, state, translated messages, flags and progress
     * counters; it must be called where an array element is allowed.
     */
    public static void writeNodeStatus(JsonGenerator builder, NodeStatusInfo nodeStatus) {
        builder.writeStartObject();
        builder.write("node", nodeStatus.nodeAddress());
        builder.write("node-id", nodeStatus.nodeId());
        builder.write("state", nodeStatus.nodeState().name());
        builder.write("state-message", buildStateMessage(nodeStatus));
        builder.write("role", buildRole(nodeStatus));
        builder.write("serving", nodeStatus.isServing());
        builder.write("attached", nodeStatus.isAttached());
        builder.write("current-progress", nodeStatus.currentProgression());
        builder.write("total-progress", nodeStatus.totalProgression());
        builder.write("error", isOnError(nodeStatus));
        builder.write("error-message", nodeStatus.errorMessage());
        builder.write("primary", nodeStatus.isPrimary());
        builder.write("outdated-status", isStatusOutdated(nodeStatus));
        builder.writeEnd();
    }

    private static String buildStateMessage(NodeStatusInfo nodeStatus) {
        // The caption key is built from the state name, so every NodeStateName needs a matching
        // "node-status.state-message.<NAME>" entry in I18n.
        String key = "node-status.state-message." + nodeStatus.nodeState().name();
        return I18n.getCaption(key);
    }

    private static String buildRole(NodeStatusInfo nodeStatus) {
        // The initialized check comes first, so a node that is primary but not yet initialized is
        // shown as not initialized.
        if (!nodeStatus.isInitialized()) {
            return I18n.getCaption("node-status.role.not-initialized");
        }
        if (nodeStatus.isPrimary()) {
            return I18n.getCaption("node-status.role.primary");
        }
        return I18n.getCaption("node-status.role.secondary", nodeStatus.nodeId());
    }

    private static boolean isOnError(NodeStatusInfo nodeStatus) {
        // A node counts as in error either by its ERROR state or by any non-empty error message,
        // even when its state is different.
        return NodeStateName.ERROR == nodeStatus.nodeState() || StringUtils.isNotEmpty(nodeStatus.errorMessage());
    }

    private static boolean isStatusOutdated(NodeStatusInfo nodeStatus) {
        // A status is outdated once it is older than both twice the publish period and the outdated delay
        final long statusAgeMillis = System.currentTimeMillis() - nodeStatus.lastUpdateTime();
        // With a publish period of 5000 ms and a delay of 15000 ms, the limit is max(10000, 15000)
        // = 15000, so a status last updated 20000 ms ago is outdated.
        final long maxAgeBeforeOutdatedMillis = Math.max(
                2 * ConfNetworkOptions.CLUSTERING_PUBLISH_STATUS_PERIOD_MS.getLong(),
                ConfNetworkOptions.CLUSTERING_OUTDATED_STATUS_DELAY_MS.getLong());
        return maxAgeBeforeOutdatedMillis < statusAgeMillis;
    }
}
