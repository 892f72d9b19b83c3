package io.lornelix.server;

import io.lornelix.Schemas.SchemaTable;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The table locks that one running request owns. A request run from inside another one gets the
 * caller's context as parent, so it sees the locks its parent already holds.
 */
public class RequestContext {

    private final RequestContext parent;
    private final Set<SchemaTable> ownedWriteLocks = ConcurrentHashMap.newKeySet();
    private final Set<SchemaTable> ownedReadLocks = ConcurrentHashMap.newKeySet();

    RequestContext(RequestContext parent) {
        this.parent = parent;
    }

    public Optional<RequestContext> parentContext() {
        return Optional.ofNullable(parent);
    }

    public boolean ownWriteLock(SchemaTable schemaTable) {
        return schemaTable != null && ownedWriteLocks.contains(schemaTable);
    }

    public boolean ownReadLock(SchemaTable schemaTable) {
        return schemaTable != null && ownedReadLocks.contains(schemaTable);
    }

    public void addOwnedWriteLock(SchemaTable schemaTable) {
        if (schemaTable != null) ownedWriteLocks.add(schemaTable);
    }

    public void removeOwnedWriteLock(SchemaTable schemaTable) {
        if (schemaTable != null) ownedWriteLocks.remove(schemaTable);
    }

    public void addOwnedReadLock(SchemaTable schemaTable) {
        if (schemaTable != null) ownedReadLocks.add(schemaTable);
    }

    public void removeOwnedReadLock(SchemaTable schemaTable) {
        if (schemaTable != null) ownedReadLocks.remove(schemaTable);
    }
}
