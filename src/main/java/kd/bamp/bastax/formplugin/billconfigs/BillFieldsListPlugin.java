/*
 * Shows a tree list of one business bill's fields, chosen by the "billNumber" custom parameter.
 * Before the form opens it sets a maximum depth in the "level" parameter and has
 * BillFieldsBusiness create or update that bill's field records. The same filter, on bill number
 * and on level up to the cap, is applied to both the tree and the list query. After binding, each
 * node's text is cut back to the part after its last dot.
 */
package kd.bamp.bastax.formplugin.billconfigs;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bamp.bastax.business.billfields.BillFieldsBusiness;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 业务单据字段树形插件。
 */
public class BillFieldsListPlugin extends AbstractTreeListPlugin {

    private static final String BILL_NUMBER = "billNumber";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        // 设置窗口的最大层级
        showParameter.setCustomParam("level", BillFieldsBusiness.totalLevel);
        String billNumber = (String) showParameter.getCustomParams().get(BILL_NUMBER);
        //新增或更新业务单据字段
        BillFieldsBusiness.newOrUpdateFields(billNumber);
    }


    @Override
    public void initializeTree(EventObject e) {
        // 初始化树实体的的自定义过滤条件
        QFilter qFilter = getCustomFilter();
        // Without a billNumber parameter no filter is added, so the tree is not narrowed to any
        // bill.
        if (qFilter == null)
            return;
        getTreeModel().getTreeFilter().add(qFilter);

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 设置树列表查询过滤条件
        QFilter qFilter = getCustomFilter();
        if (qFilter == null)
            return;
        e.getQFilters().add(qFilter);
    }

    /**
     * 构建树形字段查询条件对象
     *
     * @return QFilter
     */
    private QFilter getCustomFilter() {
        // Returns null when there is no billNumber; otherwise matches billnumber and adds level <=
        // the "level" parameter that preOpenForm sets.
        QFilter qFilter = null;
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        Object billNumber = map.get(BILL_NUMBER);
        if (billNumber != null) {
            qFilter = new QFilter("billnumber", "=", map.get(BILL_NUMBER).toString());
            Object level = map.containsKey("level");
            if (level != null)
                qFilter.and(new QFilter("level", "<=", Integer.valueOf(map.get("level").toString())));
        }
        return qFilter;
    }

    /**
     * 列表数据绑定完成后操作，处理节点名称
     */
    @Override
    public void afterBindData(EventObject e) {
        TreeNode root = getTreeModel().getRoot();
        List<TreeNode> childrenRoot = root.getChildren();
        setNodeText(childrenRoot);
    }

    /**
     * 设置节点的名称
     *
     * @param childrenRoot 子节点集合
     */
    private void setNodeText(List<TreeNode> childrenRoot) {
        if (null != childrenRoot) {
            for (TreeNode treeNode : childrenRoot) {
                String nodeText = treeNode.getText();
                if (StringUtils.isNotBlank(nodeText)) {
                    // Keeps only the text after the last dot. For example, "entry.subentry.amount"
                    // becomes "amount", and a text with no dot stays whole because lastIndexOf
                    // gives -1 and the substring starts at 0.
                    nodeText = nodeText.substring(nodeText.lastIndexOf('.') + 1);
                    treeNode.setText(nodeText);
                }
                // Recurses into each level of children, so every node in the tree is shortened,
                // not only the top level.
                if (treeNode.getChildren() != null && treeNode.getChildren().size() > 0) {
                    this.setNodeText(treeNode.getChildren());
                }
            }
        }
    }
}
