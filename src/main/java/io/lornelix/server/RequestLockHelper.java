package io.lornelix.server;

import io.lornelix.Schemas.SchemaTable;
import io.lornelix.TableLock;
import io.lornelix.VTable;

/**
 * Static helpers only; lock ownership is tracked per RequestContext.
 */
public final class RequestLockHelper {

	private RequestLockHelper() {
	}

	/**
	 * Execute a runnable with performed operations protected from other write operations on the same table. <br>
	 * Note : if a lock of the same type has already been acquired on this table and not yet released (by the same request or its parent), then the lock is not acquired again (nor released).
	 * 
	 * @param request         request requesting the lock [mandatory]
	 * @param requestRunnable runnable to be executed while the protection is active [mandatory]
	 * @param schemaTable     the table to protect against other operations [mandatory]
	 * @param isDrop          true if the operation is a drop
	 * @throws Exception if any exception occurs while executing the runnable or acquiring the lock
	 */
	public static void executeWriteProtected(Request request, RequestRunnable requestRunnable,
			SchemaTable schemaTable, boolean isDrop) throws Exception {
		// Re-entrant: if this request or an ancestor already owns the write lock, the runnable
		// runs without acquiring it again, and release stays with that owner.
		if (hasWriteLock(schemaTable)) {
			requestRunnable.run();
		} else {
			// Acquired outside the try so that a failed acquisition never triggers a release of a
			// lock that was not taken.
			acquireWriteLock(request, schemaTable, isDrop);
			try {
				// execute the request with a write lock on this table
				requestRunnable.run();
			} finally {
				// Runs even if the runnable throws, so the table lock and the context's ownership
				// record are both cleared.
				releaseWriteLock(request, schemaTable);
			}
		}
	}

	/**
	 * Execute a runnable with performed operations protected from other operations on the table of the request. <br>
	 * Note : if a lock of the same type has already been acquired on this table and not yet released (by the same request or its parent), then the lock is not acquired again (nor released).
	 * 
	 * @param request         request requesting the lock [mandatory]
	 * @param requestRunnable runnable to be executed while the protection is active [mandatory]
	 * @param isDrop          true if the operation is a drop
	 * @throws Exception if any exception occurs while executing the runnable or acquiring the lock
	 */
	public static void executeWriteProtected(Request request, RequestRunnable requestRunnable, boolean isDrop)
			throws Exception {
		final SchemaTable schemaTable = toSchemaTable(request.getSql().getVTable());
		executeWriteProtected(request, requestRunnable, schemaTable, isDrop);
	}

	private static void acquireWriteLock(Request request, SchemaTable schemaTable, boolean isDrop) throws Exception {
		boolean locked = TableLock.getInstance().lockWriteOnVTable(request, schemaTable, isDrop);
		if (!locked) {
			throw new Exception("Unable to acquire write lock for performing request on table: " + schemaTable);
		}
		// Ownership is recorded only after TableLock grants the lock, so the context never claims
		// a lock it lacks.
		RequestContexts.getRequestContext().addOwnedWriteLock(schemaTable);
	}

	private static void releaseWriteLock(Request request, SchemaTable schemaTable) {
		// The table lock is released first, then the ownership record is removed from the current
		// context.
		TableLock.getInstance().unlockWriteOnVTable(request, schemaTable);
		RequestContexts.getRequestContext().removeOwnedWriteLock(schemaTable);
	}

	/**
	 * Execute a runnable with performed operations protected from other write operations on the same table. <br>
	 * Note : reading operations are allowed in parallel. <br>
	 * Note : if a lock of the same type has already been acquired on this table and not yet released (by the same request or its parent), then the lock is not acquired again (nor released).
	 * 
	 * @param request         request requesting the lock [mandatory]
	 * @param requestRunnable runnable to be executed while the protection is active [mandatory]
	 * @param schemaTable      the table to protect against write operations [mandatory]
	 * @throws Exception if any exception occurs while executing the runnable or acquiring the lock
	 */
	public static void executeReadProtected(Request request, RequestRunnable requestRunnable, SchemaTable schemaTable)
			throws Exception {
		// A write lock owned by this request or an ancestor also counts, so a read nested inside a
		// write does not take a second lock.
		if (hasReadLock(schemaTable)) {
			requestRunnable.run();
		} else {
			acquireReadLock(request, schemaTable);
			try {
				// execute the request with a read lock on this table
				requestRunnable.run();
			} finally {
				releaseReadLock(request, schemaTable);
			}
		}
	}

	/**
	 * Execute a runnable with performed operations protected from other write operations on the same table. <br>
	 * Note : reading operations are allowed in parallel. <br>
	 * Note : if a lock of the same type has already been acquired on this table and not yet released (by the same request or its parent), then the lock is not acquired again (nor released).
	 * 
	 * @param request         request requesting the lock [mandatory]
	 * @param requestRunnable runnable to be executed while the protection is active [mandatory]
	 * @param vTable          the table to protect against write operations, can be null
	 * @throws Exception if any exception occurs while executing the runnable or acquiring the lock
	 */
	public static void executeReadProtected(Request request, RequestRunnable requestRunnable, VTable vTable)
			throws Exception {
		// A null vTable gives a null schemaTable, which is passed on unchanged to the lock checks
		// and TableLock.
		final SchemaTable schemaTable = toSchemaTable(vTable);
		executeReadProtected(request, requestRunnable, schemaTable);
	}

	/**
	 * Execute a runnable with performed operations protected from other write operations on the same table. <br>
	 * Note : reading operations are allowed in parallel. <br>
	 * Note : if a lock of the same type has already been acquired on this table and not yet released (by the same request or its parent), then the lock is not acquired again (nor released).
	 * 
	 * @param request         request requesting the lock [mandatory]
	 * @param requestRunnable runnable to be executed while the protection is active [mandatory]
	 * @throws Exception if any exception occurs while executing the runnable or acquiring the lock
	 */
	public static void executeReadProtected(Request request, RequestRunnable requestRunnable) throws Exception {
		final VTable vTable = request.getSql().getVTable();
		executeReadProtected(request, requestRunnable, vTable);
	}

	private static void acquireReadLock(Request request, SchemaTable schemaTable) throws Exception {
		boolean locked = TableLock.getInstance().lockReadOnVTable(request, schemaTable);
		if (!locked) {
			throw new Exception("Unable to acquire read lock for performing request on table: " + schemaTable);
		}
		RequestContexts.getRequestContext().addOwnedReadLock(schemaTable);
	}

	private static void releaseReadLock(Request request, SchemaTable schemaTable) {
		TableLock.getInstance().unlockReadOnVTable(request, schemaTable);
		RequestContexts.getRequestContext().removeOwnedReadLock(schemaTable);
	}

	private static boolean hasWriteLock(SchemaTable schemaTable) {
		final RequestContext requestContext = RequestContexts.getRequestContext();
		return hasWriteLock(requestContext, schemaTable);
	}

	/**
	 * Walks up the parent contexts; a missing context means no lock is owned at that level.
	 */
	private static boolean hasWriteLock(RequestContext requestContext, SchemaTable schemaTable) {
		if (null == requestContext) {
			return false;
		}
		if (requestContext.ownWriteLock(schemaTable)) {
			return true;
		}
		return requestContext.parentContext()
				.map(parentContext -> hasWriteLock(parentContext, schemaTable))
				.orElse(false);
	}

	private static boolean hasReadLock(SchemaTable schemaTable) {
		final RequestContext requestContext = RequestContexts.getRequestContext();
		return hasReadLock(requestContext, schemaTable);
	}

	private static boolean hasReadLock(RequestContext requestContext, SchemaTable schemaTable) {
		if (null == requestContext) {
			return false;
		}
		if (requestContext.ownReadLock(schemaTable)) {
			return true;
		}
		// having a write lock means having a read lock
		if (requestContext.ownWriteLock(schemaTable)) {
			return true;
		}
		return requestContext.parentContext()
				.map(parentContext -> hasReadLock(parentContext, schemaTable))
				.orElse(false);
	}

	private static SchemaTable toSchemaTable(VTable vTable) {
		// Locks are keyed by schema name and table name, so different VTable instances of the same
		// table share one lock.
		return null == vTable ? null : new SchemaTable(vTable.getSchema().getName(), vTable.getName());
	}

}
