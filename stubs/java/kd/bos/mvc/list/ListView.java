/*
 * Stand-in for the host platform (kd.bos): an open list of an entity, run by the entity's list
 * plug-ins. Its rows come from the store through the list's filters, the pickers' custom filters
 * and the plug-ins' setFilter; a tree list also takes its tree filter and builds its tree from the
 * rows by parent, each node showing the row's number. A run selects rows, deletes, exports, or picks.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.TreeModel;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ListView extends BaseView {

    public static final String BILL_LIST = "billlistap";
    private static final String ASSISTANT_DATA = "bos_assistantdata_detail";

    private final TreeModel treeModel = new TreeModel();
    private List<DynamicObject> records = new ArrayList<>();
    private final ListSelectedRowCollection rows = new ListSelectedRowCollection();
    private List<QFilter> customFilters = new ArrayList<>();
    private BasedataEdit pickerEdit;
    private int pickerRow;

    public ListView(ListShowParameter parameter) {
        super(parameter, EntityMetadataCache.getDataEntityType(parameter.getBillFormId()));
    }

    /** Makes this list the picker of a field of the opener. */
    public void parentForPicker(BaseView opener, BasedataEdit edit, int row, List<QFilter> customFilters) {
        setParent(opener);
        this.pickerEdit = edit;
        this.pickerRow = row;
        this.customFilters = customFilters;
    }

    public ListShowParameter getListShowParameter() {
        return (ListShowParameter) parameter;
    }

    @Override
    public void start() {
        addControl(BILL_LIST, new BillList());
        createPlugins("listPlugins");
        if (!preOpen()) {
            return;
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) plugin).initializeTree(e);
            }
        }
        refresh();
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(e);
        }
    }

    /** Reads the rows again through every filter, and rebuilds the tree. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(customFilters);
        ListShowParameter list = getListShowParameter();
        if (list.getListFilterParameter() != null) {
            filters.addAll(list.getListFilterParameter().getQFilters());
            filters.add(list.getListFilterParameter().getFilter());
        }
        filters.addAll(list.getTreeFilterParameter().getQFilters());
        filters.addAll(treeModel.getTreeFilter());
        // The assistant data list shows the records of the group its opener names.
        if (ASSISTANT_DATA.equals(list.getBillFormId()) && list.getCustomParam("group") != null) {
            filters.add(new QFilter("group", "=", list.getCustomParam("group")));
        }
        SetFilterEvent e = new SetFilterEvent(this);
        for (AbstractFormPlugin plugin : plugins) {
            ((AbstractListPlugin) plugin).setFilter(e);
        }
        filters.addAll(e.getQFilters());
        records = type == null ? new ArrayList<>() : DataStore.load(type.getName(), filters.toArray(new QFilter[0]));
        rows.clear();
        Map<String, TreeNode> nodes = new HashMap<>();
        for (DynamicObject record : records) {
            rows.add(new ListSelectedRow(record.getPkValue(), record.getString("number"), record.getString("name")));
            nodes.put(String.valueOf(record.getPkValue()), new TreeNode(record.getString("number")));
        }
        TreeNode root = new TreeNode("");
        for (DynamicObject record : records) {
            TreeNode parent = nodes.getOrDefault(String.valueOf(record.get("parent")), root);
            parent.getChildren().add(nodes.get(String.valueOf(record.getPkValue())));
        }
        treeModel.setRoot(root);
    }

    public TreeModel getTreeModel() {
        return treeModel;
    }

    public ListSelectedRowCollection getRows() {
        return rows;
    }

    private ListSelectedRowCollection rowsOf(Object... pks) {
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        for (Object pk : pks) {
            for (ListSelectedRow row : rows) {
                if (String.valueOf(row.getPrimaryKeyValue()).equals(String.valueOf(pk))) {
                    picked.add(row);
                }
            }
        }
        return picked;
    }

    /** Selects rows of the list by their pks. */
    public void select(Object... pks) {
        ((BillList) getControl(BILL_LIST)).setSelectedRows(rowsOf(pks));
    }

    /**
     * Picks rows by their pks. As a field's picker it sets the field, then the field's edit hears
     * afterF7Select; else it returns the rows to its opener. Either way the list closes.
     */
    public void pick(Object... pks) {
        ListSelectedRowCollection picked = rowsOf(pks);
        if (pickerEdit != null) {
            List<Object> values = new ArrayList<>();
            for (ListSelectedRow row : picked) {
                values.add(row.getPrimaryKeyValue());
            }
            getParentView().getModel().setValue(pickerEdit.getKey(),
                    getListShowParameter().isMultiSelect() ? values : values.isEmpty() ? null : values.get(0), pickerRow);
            for (AfterF7SelectListener listener : pickerEdit.getAfterF7SelectListeners()) {
                listener.afterF7Select(new AfterF7SelectEvent(pickerEdit, picked));
            }
        } else {
            returnDataToParent(picked);
        }
        close();
    }

    /** Exports the listed records; the list plug-ins see them first. */
    public DynamicObject[] export() {
        DynamicObject[] values = records.toArray(new DynamicObject[0]);
        AfterQueryOfExportEvent e = new AfterQueryOfExportEvent(this, values);
        for (AbstractFormPlugin plugin : plugins) {
            ((AbstractListPlugin) plugin).afterQueryOfExport(e);
        }
        return values;
    }

    @Override
    protected void beforeOperation(FormOperate operation) {
        operation.setListSelectedData(((BillList) getControl(BILL_LIST)).getSelectedRows());
    }

    /** The host's part of an operation on a list: Delete deletes the selected rows. */
    @Override
    protected boolean doOperation(FormOperate operation, String[] kind) {
        if (operation instanceof Delete) {
            List<Object> pks = new ArrayList<>();
            for (ListSelectedRow row : operation.getListSelectedData()) {
                pks.add(row.getPrimaryKeyValue());
            }
            DataStore.delete(type.getName(), new QFilter[]{new QFilter("id", "in", pks)});
            ((BillList) getControl(BILL_LIST)).clearSelection();
            refresh();
        }
        return true;
    }

}
