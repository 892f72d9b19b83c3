package io.lornelix.server;

import io.lornelix.tree.SQL;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Node side registry of the SELECT statements being run for a master, so that the rows the master
 * sends for their sub-queries find their statement. A statement that never came is banned, so
 * late rows for it are dropped at once.
 */
public class ClusterRequests {

    private static final int MAX_BANNED = 10_000;

    private final Map<String, Map<Integer, SQL>> requests = new ConcurrentHashMap<>();
    private final Set<String> banned = ConcurrentHashMap.newKeySet();

    private static String key(int imaster, int uniqueId) {
        return imaster + "@" + uniqueId;
    }

    public void addRequest(int imaster, int uniqueId, int inode, SQL sql) {
        requests.computeIfAbsent(key(imaster, uniqueId), k -> new ConcurrentHashMap<>()).put(inode, sql);
    }

    public SQL getRequest(int imaster, int uniqueId, int inode) {
        Map<Integer, SQL> byNode = requests.get(key(imaster, uniqueId));
        return byNode == null ? null : byNode.get(inode);
    }

    public List<SQL> getRequests(int imaster, int uniqueId) {
        Map<Integer, SQL> byNode = requests.get(key(imaster, uniqueId));
        return byNode == null ? new ArrayList<>() : new ArrayList<>(byNode.values());
    }

    public boolean isBannedRequest(int imaster, int uniqueId, int inode) {
        return banned.contains(key(imaster, uniqueId) + "@" + inode);
    }

    public void banRequest(int imaster, int uniqueId, int inode) {
        if (banned.size() >= MAX_BANNED) {
            banned.clear();
        }
        banned.add(key(imaster, uniqueId) + "@" + inode);
    }

    /**
     * Forgets every statement and ban of the request, whatever master sent it.
     */
    public void clearRequest(int uniqueId) {
        String suffix = "@" + uniqueId;
        requests.keySet().removeIf(k -> k.endsWith(suffix));
        banned.removeIf(k -> k.contains(suffix + "@"));
    }
}
