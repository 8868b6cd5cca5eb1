/* Stand-in for the host platform (kd.bos): the tree of a tree list: its filter and its nodes. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeModel {

    private final List<QFilter> treeFilter = new ArrayList<>();
    private TreeNode root = new TreeNode("");

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }
}
