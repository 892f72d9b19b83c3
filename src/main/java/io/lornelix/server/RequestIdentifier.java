/*
 * Keeps the master's requests in a concurrent map keyed by request id, plus a bounded set of ids
 * marked missing. allocRequest registers a request and freeRequest removes it, while the listing
 * methods work on snapshots, so they can run as requests come and go. The static methods act on a
 * single request: finish counts node replies through a set kept as a request attribute, and
 * logStart and logEnd write the log lines.
 */
package io.lornelix.server;

import io.lornelix.tree.SQL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registry of the requests this master runs, by unique id.
 */
public class RequestIdentifier {

    private static final Logger LOGGER = LogManager.getLogger(RequestIdentifier.class);
    static final String FINISHED_NODES_ATTR = "io.lornelix.server.RequestIdentifier.finishedNodes";
    /**
     * Once the missing set holds this many ids, setMissing empties it before adding, so it never
     * grows past 1000 entries but may forget older ids.
     */
    private static final int MAX_MISSING = 1000;

    private final Map<Integer, Request> requests = new ConcurrentHashMap<>();
    private final Set<Integer> missing = ConcurrentHashMap.newKeySet();

    public Collection<Request> getRequests() {
        // A copy of the values, so callers iterate a fixed list while other threads add or remove
        // requests.
        return new ArrayList<>(requests.values());
    }

    public Request getRequest(int id) {
        return requests.get(id);
    }

    public Request getRequestById(int id) {
        return getRequest(id);
    }

    public boolean isMissing(int id) {
        return missing.contains(id);
    }

    public void setMissing(int id) {
        // Example: with 1000 ids held, marking id 1001 clears all 1000 first, so afterwards
        // isMissing is true only for 1001.
        if (missing.size() >= MAX_MISSING) {
            missing.clear();
        }
        missing.add(id);
    }

    public void allocRequest(Request request) {
        requests.put(request.getId(), request);
    }

    public void freeRequest(Request request) {
        // Removes only if the id still maps to this same request object, so freeing an old request
        // does not drop a different one registered under the same id.
        requests.remove(request.getId(), request);
    }

    /**
     * Cancels every registered request with the message and hands back the futures of those
     * still running.
     */
    public void closeAllRequests(List<Future<Integer>> futures, String errorMessage) {
        for (Request request : getRequests()) {
            request.cancel(false, errorMessage);
            Future<Integer> future = request.getRequestRunnerFuture();
            if (future != null && !future.isDone()) {
                futures.add(future);
            }
        }
    }

    public void logState() {
        LOGGER.info("Master requests: " + requests.size());
        for (Request request : getRequests()) {
            LOGGER.info("  [" + request.getId() + "] " + operation(request) + " running=" + request.getInfos().isRunning()
                        + " finished " + request.getInfos().getFinishedTask() + "/" + request.getInfos().getSubmittedTask());
        }
    }

    /**
     * Counts one node's reply; a second reply of the same node for the same request is ignored.
     */
    public static void finish(Request request, int nodeId) {
        Set<Integer> nodes = request.<Set<Integer>>getAttribute(FINISHED_NODES_ATTR).orElse(null);
        if (nodes == null) {
            // The set is created under the request's monitor and checked again inside, so two
            // first replies arriving together share one set and neither is lost.
            synchronized (request) {
                nodes = request.<Set<Integer>>getAttribute(FINISHED_NODES_ATTR).orElse(null);
                if (nodes == null) {
                    nodes = ConcurrentHashMap.newKeySet();
                    request.setAttribute(FINISHED_NODES_ATTR, nodes);
                }
            }
        }
        if (nodes.add(nodeId)) {
            request.finish();
        } else {
            LOGGER.warn("Request " + request.getId() + " already finished on node " + nodeId);
        }
    }

    public static void logStart(Request request) {
        if (LOGGER.isInfoEnabled() && !request.getInfos().isHidden()) {
            // Hidden requests are not logged, and the statement is shortened to at most 200
            // characters.
            LOGGER.info("[" + request.getId() + "," + request.getSubRequestId() + "] Start " + operation(request) + " " + StringUtils.abbreviate(request.getInfos().getStatement(), 200));
        }
    }

    public static void logEnd(Request request) {
        if (LOGGER.isInfoEnabled() && !request.getInfos().isHidden()) {
            String error = request.getInfos().getError();
            LOGGER.info("[" + request.getId() + "," + request.getSubRequestId() + "] End " + operation(request)
                        + (StringUtils.isEmpty(error) ? "" : " with error: " + error));
        }
    }

    private static String operation(Request request) {
        SQL sql = request.getSql();
        // Gives an empty string when the request has no parsed statement or no operation, so the
        // log lines never show null.
        return sql == null || sql.getOperation() == null ? "" : sql.getOperation().name();
    }
}
