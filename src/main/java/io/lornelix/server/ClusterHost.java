package io.lornelix.server;

import io.lornelix.admin.privilege.UserPrivileges;

import javax.json.JsonObject;
import javax.json.stream.JsonGenerator;

/**
 * This node: its names, its identifier in the cluster, whether it is the primary master, its
 * master and the cluster-wide privileges saved in the warehouse metadata.
 */
public class ClusterHost {

    private volatile String hostName;
    private volatile String primaryHostName;
    private volatile int nodeIdentifier;
    private volatile boolean primaryMaster;
    private volatile Master master;
    private final UserPrivileges privileges = new UserPrivileges();


    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setPrimaryHostName(String primaryHostName) {
        this.primaryHostName = primaryHostName;
    }

    public int getNodeIdentifier() {
        return nodeIdentifier;
    }

    public void setHostIdentifier(int nodeIdentifier) {
        this.nodeIdentifier = nodeIdentifier;
    }

    public boolean isPrimaryMaster() {
        return primaryMaster;
    }

    public void setPrimaryMaster(boolean primaryMaster) {
        this.primaryMaster = primaryMaster;
    }

    public boolean isSecondaryMaster() {
        return !primaryMaster;
    }

    public Master getMaster() {
        return master;
    }

    /**
     * Called under the lock of this host by Cluster.getOrCreateMaster.
     */
    void createMaster() {
        if (master == null) {
            master = new Master();
        }
    }

    public UserPrivileges getPrivileges() {
        return privileges;
    }

    void loadPrivileges(JsonObject object) {
        privileges.getPrivileges().clear();
        UserPrivileges.loadUserPrivileges(object, privileges.getPrivileges());
    }

    void savePrivileges(JsonGenerator generator) {
        UserPrivileges.saveUserPrivileges(generator, privileges.getPrivileges());
    }
}
