package io.lornelix.server.load;

import io.lornelix.exec.UserExecutor;

/**
 * A load of rows into a table run on one node; it can be killed through the kill manager.
 */
public abstract class DataLoader extends UserExecutor {

    public abstract LoadContext getContext();

    public abstract int getMasterNodeId();

    public abstract int getUniqueId();

    /**
     * False once the load is stopped, killed or has met a fatal error.
     */
    public abstract boolean isAlive();

    public abstract void doError(Throwable e);

    public abstract void doError(Throwable e, FileLoadStatus.Reason reason);

    public abstract boolean isSafelyKillable();

    public abstract void stopTask();

    public abstract boolean isStopped();
}
