/* Stand-in for the host platform (kd.bos): a tree list plug-in. */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.list.TreeModel;
import kd.bos.mvc.list.ListView;

public class AbstractTreeListPlugin extends AbstractListPlugin {

    public void initializeTree(EventObject e) {
    }

    public TreeModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }
}
