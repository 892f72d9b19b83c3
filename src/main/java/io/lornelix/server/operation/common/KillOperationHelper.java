package io.lornelix.server.operation.common;

import io.lornelix.KillQueryManager;
import io.lornelix.server.Request;
import io.lornelix.server.operation.kill_query.KillQueryMasterOperation;

import java.util.function.Function;

/**
 * Ends an operation on a fatal error reported by a node.
 */
public final class KillOperationHelper {

    private KillOperationHelper() {
    }

    /**
     * Records the error on the request, kills the request on every node, then throws the error
     * built from the message.
     */
    public static <E extends Exception> void killOnFatalError(Request request, FatalError fatalError,
            Function<String, E> exceptionFactory) throws E {
        request.setError(fatalError.message());
        if (!request.isKilled()) {
            KillQueryMasterOperation.execute(new KillQueryManager.KillContext(request.getId(), fatalError.reason(),
                    fatalError.message(), request.getSql().getVTable() == null ? null : request.getSql().getVTable().getFullName()));
        }
        throw exceptionFactory.apply(fatalError.message());
    }
}
