/*
 * Deep-copies an expression tree. Tree.clone makes the copy first, then a visitor walks it and
 * gives each RefTree or RefAgg the result of fullClone on its field. Calculated trees behind those
 * fields are cloned and walked the same way.
 */
package io.lornelix.tree;

public class CloneTree {

    public static Tree clone(Tree t) {
        Tree tClone = (Tree) t.clone();
        tClone.visit(new CloneTreeVisitor());
        return tClone;
    }

    private static class CloneTreeVisitor extends TreeVisitor {

        private void assignNewField(RefTree tree) {
            // The field is replaced before the check below, so calcTree is read from the copy.
            tree.field = tree.field.fullClone(tree.field);
            // if this field refer to a calculated tree, then copy it as well
            if (tree.field.calcTree != null) {
                // A new visitor walks the cloned calculated tree, so references nested inside it
                // also get copied fields.
                Tree treeCopy = (Tree) tree.field.calcTree.clone();
                treeCopy.visit(new CloneTreeVisitor());
                tree.field.setCalcTree(treeCopy);
                tree.field.setAsValue();
            }
        }

        @Override
        public void visit(RefTree tree) {
            assignNewField(tree);
        }

        @Override
        public void visit(RefAgg tree) {
            assignNewField(tree);
        }

    }

}
