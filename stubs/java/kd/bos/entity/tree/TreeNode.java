/* Stand-in for the host platform (kd.bos): a node of a tree list. */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private String text;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }
}
