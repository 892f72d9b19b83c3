package io.lornelix.joins;

import io.lornelix.Table;
import io.lornelix.memory.Memory;
import io.lornelix.tree.Join;

import java.util.Arrays;

/**
 * Walks the combinations of joined rows. Joins whose keys depend on each other share a group:
 * their rows are aligned and move together; independent groups combine as a cartesian product.
 */
public class JoinCursor {

    /** Group of each join. */
    private int[] groups = new int[0];
    private int groupCount;
    /** Rows (pairs) of each group for the current source line, and the current one. */
    private int[] counts = new int[0];
    private int[] positions = new int[0];
    private boolean hasNext;

    /**
     * Puts a join in the group of the join its key depends on.
     */
    public void setDependencies(Join[] joins) {
        int n = joins == null ? 0 : joins.length;
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = i;
        }
        for (int i = 0; i < n; i++) {
            int dep = JoinOrdering.dependency(joins[i]);
            if (dep >= 0 && dep < n) {
                parent[find(parent, i)] = find(parent, dep);
            }
        }
        groups = new int[n];
        int[] groupOfRoot = new int[n];
        Arrays.fill(groupOfRoot, -1);
        groupCount = 0;
        for (int i = 0; i < n; i++) {
            int root = find(parent, i);
            if (groupOfRoot[root] < 0) {
                groupOfRoot[root] = groupCount++;
            }
            groups[i] = groupOfRoot[root];
        }
        counts = new int[groupCount];
        positions = new int[groupCount];
        hasNext = false;
    }

    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    /**
     * Starts on the first combination of these rows. A join without rows still gives one
     * combination, where its table reads as null.
     */
    public void setRows(Table.JoinRow[] jrows) {
        Arrays.fill(counts, 1);
        Arrays.fill(positions, 0);
        for (int i = 0; i < jrows.length && i < groups.length; i++) {
            if (jrows[i] != null) {
                counts[groups[i]] = Math.max(counts[groups[i]], jrows[i].size / 2);
            }
        }
        hasNext = true;
    }

    public boolean hasNext() {
        return hasNext;
    }

    /**
     * @return the offset in the rows of join i of the current combination.
     */
    public int getY(int i) {
        return positions[groups[i]] * 2;
    }

    public void next() {
        for (int g = groupCount - 1; g >= 0; g--) {
            if (++positions[g] < counts[g]) {
                return;
            }
            positions[g] = 0;
        }
        hasNext = false;
    }

    public long getMemorySize() {
        return Memory.getStructSize(this) + Memory.getSize(groups) + Memory.getSize(counts) + Memory.getSize(positions);
    }
}
