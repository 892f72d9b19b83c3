package io.lornelix.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * The expressions a select groups on, in select order.
 */
public class GroupBy {
    private final List<Tree> groups = new ArrayList<>();

    public void add(Tree tree) {
        groups.add(tree);
    }

    public List<Tree> getGroups() {
        return groups;
    }

    public boolean contains(Tree tree) {
        return groups.contains(tree);
    }
}
