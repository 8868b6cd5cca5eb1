/*
 * Takes over deletion on the bill-config list. When rows are selected, it cancels the standard
 * delete and looks up which selected bills an invoicing config still calls through callbill. It
 * deletes only the rows that no config calls, directly by primary key, then clears the selection
 * and refreshes the list. A tip then names the bills it kept, or a success notice is shown if none
 * were kept.
 */
package kd.bamp.bastax.formplugin.billconfigs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 *  调用单据配置列表插件。
 */
public class BillConfigsListPlugin extends AbstractListPlugin {

    private static final String BDTAXR_BILLTAX_CONFIGS = "bdtaxr_billtax_configs";
    private static final String BDTAXR_BILL_CONFIGS = "bdtaxr_bill_configs";
    private static final String BILL_LISTAP = "billlistap";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // With no selected rows the standard delete is left to run unchanged.
        super.beforeDoOperation(args);
        //删除应该先判断开票单据配置中，是否调用，如果调用则不能被删除
        if (args.getSource() instanceof Delete) {
            ListSelectedRowCollection selectedRows = ((Delete) args.getSource()).getListSelectedData();
            if (selectedRows.size() > 0) {
                this.doSelectedRows(selectedRows);
                // The delete is cancelled even after doSelectedRows has deleted the rows it can,
                // because the rows were already removed here and the referenced ones must not be
                // deleted.
                args.setCancel(true);
                return;
            }

        }

    }

    /**
     * 处理业务单据调用开票单据配置表单的不可删除的限制字段
     *
     * @param selectedRows 列表选中行
     */
    private void doSelectedRows(ListSelectedRowCollection selectedRows) {
        List<String> names = new ArrayList<>();
        //number--id
        Map<String, Object> rowMap = selectedRows.stream().collect(Collectors.toMap(k -> k.getNumber(), v -> v.getPrimaryKeyValue()));
        //查询开票单据调用关联配置中，是否存在业务字段的引用，若存在，则不能被删除，剩余可以删除的主键保留在Map中。
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(BDTAXR_BILLTAX_CONFIGS, "id,callbill.name,callbill",
                new QFilter[]{new QFilter("callbill", "in", rowMap.keySet())});
        dynamicObjects.forEach(dynamicObject -> {
            //如果匹配到了，则从Map集合移除该单据number，剩下的则为可以删除的单据number，并提示哪些单据的字段被引用，不可以删除
            if (rowMap.containsKey(String.valueOf(dynamicObject.get("callbill")))) {
                names.add(String.valueOf(dynamicObject.get("callbill.name")));
                rowMap.remove(String.valueOf(dynamicObject.get("callbill")));
            }
        });
        //此时的集合为不会被引用的业务单据，执行删除逻辑
        this.deleteSelectedRows(new ArrayList<>(rowMap.values()));
        if (names.size() > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：存在引用不能被删除。", "BillConfigsListPlugin_0", "bamp-bastax-formplugin", new Object[0]), String.join("、", names)));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BillConfigsListPlugin_1", "bamp-bastax-formplugin", new Object[0]));
        }

    }

    /**
     * 将没有被关联的单据调用字段配置进行删除
     *
     * @param ids 待删除的主键
     */
    private void deleteSelectedRows(List<Object> ids) {
        // If every selected row is referenced, nothing is deleted and the list is left as it is.
        if (ids.size() > 0) {
            //单据调用事件配置实体标识名
            QFilter filter = new QFilter("id", "in", ids);
            DeleteServiceHelper.delete(BDTAXR_BILL_CONFIGS, new QFilter[]{filter});

            // Clearing the selection before refreshing keeps deleted rows from staying selected in
            // the reloaded list.
            BillList billlist = this.getControl(BILL_LISTAP);
            billlist.clearSelection();
            //刷新当前列表数据
            billlist.refreshData();
        }
    }
}
