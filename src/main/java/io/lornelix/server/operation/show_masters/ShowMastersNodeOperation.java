/*
 * Answers SHOW MASTERS on a node. A node that is a primary or secondary master replies with its
 * name and UI port. Any other node replies with no entry, so the master can still count it as
 * finished.
 */
package io.lornelix.server.operation.show_masters;

import io.lornelix.conf.ConfWebOptions;
import io.lornelix.server.Client;
import io.lornelix.server.Cluster;
import io.lornelix.server.ClusterHost;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.ShowMastersRequest;
import io.lornelix.server.net.message.ShowMastersResponse;

/**
 * Node side of SHOW MASTERS: a node that runs a master gives its name and monitor port.
 */
public class ShowMastersNodeOperation {

    @NetMessageHandler
    public static void execute(int nodeId, ShowMastersRequest request) {
        ShowMastersResponse.Builder response = ShowMastersResponse.newBuilder()
                .setRequestUniqueId(request.getRequestUniqueId());
        ClusterHost host = Cluster.getInstance().getHost();
        // Nodes that are not masters skip the entry but still send the response below.
        if (host.isPrimaryMaster() || host.isSecondaryMaster()) {
            String name = Cluster.getInstance().getNodes().getNodeName(Client.get().getNodeIdentifier());
            // A missing node name is sent as an empty string, because the map takes no null key.
            response.putMonitorPorts(name == null ? "" : name, ConfWebOptions.UI_PORT.getInt());
        }
        NetworkService.instance().sendToNode(nodeId, response.build());
    }
}
