package io.lornelix.tree;

/**
 * Walks a tree (Tree.visit(TreeVisitor)): called on every node, references included.
 */
public class TreeVisitor {

    public void visit(Tree tree) {
    }

    public void visit(RefTree tree) {
    }

    public void visit(RefAgg tree) {
        visit((RefTree) tree);
    }
}
