package io.lornelix.server;

import io.lornelix.server.result.RequestResultOutput;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Relays the rows of a sub-query result to the nodes: to this node only when the select runs on
 * one node, else to every node, or spread over the nodes when each one holds all the data it
 * joins with.
 */
public final class SendRowHelper {

    private SendRowHelper() {
    }

    private static int[] targets(boolean selectOnOneNode) {
        if (selectOnOneNode) {
            return new int[]{Cluster.getInstance().getHost().getNodeIdentifier()};
        }
        int count = Math.max(1, Cluster.getInstance().getNodes().getRunningNodeCount());
        int[] nodes = new int[count];
        for (int i = 0; i < count; i++) {
            nodes[i] = i;
        }
        return nodes;
    }

    /**
     * Opens the streams without rows, so the nodes see an empty, complete sub-query.
     */
    public static void sendEmptyRows(SendRowSession session, boolean selectOnOneNode) throws IOException {
        for (int node : targets(selectOnOneNode)) {
            session.open(node);
        }
    }

    public static void sendRow(SendRowSession session, Object[] line, boolean selectOnOneNode) throws IOException {
        for (int node : targets(selectOnOneNode)) {
            session.send(node, line);
        }
    }

    public static void sendRow(SendRowSession session, RequestResultOutput output, boolean selectOnOneNode) throws IOException {
        sendRowSplit(session, output, selectOnOneNode, false);
    }

    /**
     * With hasAllData each row goes to one node, in turn; else every node gets every row.
     */
    public static void sendRowSplit(SendRowSession session, RequestResultOutput output, boolean selectOnOneNode,
                                    boolean hasAllData) throws IOException {
        int[] nodes = targets(selectOnOneNode);
        sendEmptyRows(session, selectOnOneNode);
        if (output == null) {
            return;
        }
        AtomicLong count = new AtomicLong();
        try {
            output.forEachResult(row -> {
                try {
                    if (hasAllData) {
                        session.send(nodes[(int) (count.getAndIncrement() % nodes.length)], row);
                    } else {
                        for (int node : nodes) {
                            session.send(node, row);
                        }
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }
}
