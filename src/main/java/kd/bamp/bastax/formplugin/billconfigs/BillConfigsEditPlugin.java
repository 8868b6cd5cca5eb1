/*
 * Backs the edit form that links a business bill to its condition fields and guards edits to that
 * link. The bill picker offers only bills with an enabled interface, and the condition-field
 * picker opens only once a bill is chosen and is passed that bill's number. Picked fields are
 * copied as comma-joined numbers and names into two plain fields. On opening in edit status, the
 * current condition fields go into the page cache, and the bill field is locked if any invoicing
 * config already calls this bill. Saving then compares the cached fields with the current ones and
 * refuses to drop a field that a calling config's condition JSON still uses.
 */
package kd.bamp.bastax.formplugin.billconfigs;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bamp.bastax.common.util.JsonUtil;
import kd.bamp.bastax.common.vo.BillTaxFilterVo;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 开票单据关联配置编辑插件。
 */
public class BillConfigsEditPlugin extends AbstractFormPlugin
        implements BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * 关联的业务单据字段标识-业务单据
     */
    private static final String BILL_ENTITY = "billentity";
    /**
     * 关联的业务单据字段标识-单据字段
     */
    private static final String BILL_FIELD = "billfield";
    /**
     * 关联的业务单据字段标识-单据隐藏字段
     */
    private static final String BILL_FIELD_NUMBER = "billfieldnumber";
    /**
     * 关联的业务单据字段标识-关联条件
     */
    private static final String WHERE_FIELD = "wherefield";
    /**
     * 修改前的标签
     */
    private static final String OLD_FIELDS = "oldFields";
    private static final String BDTAXR_BILLTAX_CONFIGS = "bdtaxr_billtax_configs";

    /**
     * Only the condition field gets an after-select listener, so afterF7Select handles only that
     * field's picks; the bill field gets only the before-select filter.
     */
    @Override
    public void registerListener(EventObject e) {
        MulBasedataEdit basedataEdit = this.getControl(WHERE_FIELD);
        basedataEdit.addBeforeF7SelectListener(this);
        basedataEdit.addAfterF7SelectListener(this);
        BasedataEdit bill = this.getControl(BILL_ENTITY);
        bill.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Each branch adjusts a different picker: the condition-field list needs the bill number,
        // and the bill list is narrowed to bills with an enabled interface.
        if (WHERE_FIELD.equals(evt.getProperty().getName())) {
            //获取关联的业务单据的number
            DynamicObject billObject = (DynamicObject) this.getModel().getValue(BILL_ENTITY);
            if (Objects.nonNull(billObject)) {
                String billNumber = billObject.getString("number");
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                formShowParameter.setCaption(ResManager.loadKDString("条件字段", "BillConfigsEditPlugin_0", "bamp-bastax-formplugin", new Object[0]));
                // The key "billNumber" is the same one BillFieldsListPlugin reads from its custom
                // parameters to filter its tree by bill.
                formShowParameter.setCustomParam("billNumber", billNumber);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择调用单据。", "BillConfigsEditPlugin_1", "bamp-bastax-formplugin", new Object[0]));
                // Cancelling stops the picker from opening, because without a bill there is no
                // field set to choose from.
                evt.setCancel(true);
            }

        } else if (BILL_ENTITY.equals(evt.getProperty().getName())) {
            //过滤出已启用接口的单据
            DynamicObject[] collection = BusinessDataServiceHelper.load("bastax_bill_interface", "bill",
                    new QFilter[]{new QFilter("enable", "=", "1")});
            List<String> billNumbers = new ArrayList<>(16);
            for (DynamicObject dyo : collection) {
                billNumbers.add(String.valueOf(dyo.getDynamicObject("bill").get("number")));
            }
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // The filter is added to the picker's own filter list, so it narrows whatever other
            // filters the list already has.
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("number", "in", billNumbers));
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        //选中后赋值到隐藏字段，用于后端匹配上下文
        ListSelectedRowCollection listSelectedRows = evt.getListSelectedRowCollection();
        // With an empty selection the hidden fields keep their previous values.
        if (!CollectionUtils.isEmpty(listSelectedRows)) {
            List<String> numberList = new ArrayList<>(listSelectedRows.size());
            List<String> nameList = new ArrayList<>(listSelectedRows.size());
            listSelectedRows.forEach(row -> {
                numberList.add(row.getNumber());
                nameList.add(row.getName());
            });
            // Numbers go to the hidden field and names to the display field in the same order. For
            // example, picking rows numbered amount and tax, named Amount and Tax, stores
            // "amount,tax" and "Amount,Tax".
            this.getModel().setValue(BILL_FIELD_NUMBER, StringUtils.join(numberList.toArray(), ","));
            this.getModel().setValue(BILL_FIELD, StringUtils.join(nameList.toArray(), ","));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        //保存操作
        if (source instanceof Save && OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            //获取缓存在页面的字段
            Map<String, String> oldFieldMap = SerializationUtils.fromJsonString(getPageCache().get(OLD_FIELDS), Map.class);
            //newFieldMap为当前页面中的条件字段，准备与oldFieldMap字段进行对比，用来判断页面中字段被删除了，并且这个字段被调用过，则不让修改或删除
            Map<String, String> newFieldMap = this.getFieldMap();

            //获取当前修改页的单据number，查询开票调用单据配置中是否激发调用
            DynamicObject billObject = (DynamicObject) this.getModel().getValue(BILL_ENTITY);
            List<String> names = new ArrayList<>();
            //查询业务单据调用开票单据配置中，调用单据的number是否为等于当前修改的billnumber，
            // 如果调用的话，则查询callconditionjson字段，用于判断该字段是否被调用
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(BDTAXR_BILLTAX_CONFIGS, "id,callconditionjson",
                    new QFilter[]{new QFilter("callbill", "=", billObject.getString("number"))});
            for (int i = 0; i < dynamicObjects.size(); i++) {
                DynamicObject dyo = dynamicObjects.get(i);
                //获取条件的json串，如果包含了属性fieldNumber，则说明被调用过，
                String conditionjson = dyo.getString("callconditionjson");
                // Only conditions that mention fieldNumber are parsed; configs with a null or
                // unrelated JSON are skipped.
                if (conditionjson != null && conditionjson.contains("fieldNumber")) {
                    //将json串转换为条件集合，并判断json串中的字段number是否在当前修改页面中
                    List<BillTaxFilterVo> dtos = JsonUtil.fromJsonList(conditionjson, BillTaxFilterVo.class);
                    dtos.forEach(row -> {
                        //当前json串中的条件字段
                        String fieldName = row.getFieldNumber();
                        //旧的字段标签
                        String field = oldFieldMap.get(fieldName);
                        //通过判断fieldNumber字段是否在页面中，获取被删除并且被调用过的标签
                        if (StringUtils.isNotBlank(field) && !newFieldMap.containsKey(fieldName)) {
                            names.add(field);
                        }
                    });
                }
            }
            //提示哪些字段被删除了并且被调用过，不能删除了
            if (names.size() > 0) {
                // Several configs can reference the same removed field, so names are de-duplicated
                // before joining, giving for example "Tax" rather than "Tax、Tax".
                String msg = names.stream().distinct().collect(Collectors.joining("、"));
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：存在引用不能被删除。", "BillConfigsEditPlugin_2", "bamp-bastax-formplugin", new Object[0]), msg));
                // Cancelling stops the save, so the removed, still-referenced fields stay stored
                // as before.
                args.setCancel(true);
                return;
            }

        }

    }


    /**
     * 获取条件字段的number和name，形成map集合。
     *
     * @return 条件字段number与name的映射
     */
    private Map<String, String> getFieldMap() {
        // Reads the condition field's current rows and builds a map from each row's field number
        // to its name.
        DynamicObjectCollection fieldObjects = (DynamicObjectCollection) this.getModel().getValue(WHERE_FIELD);
        Map<String, String> map;
        //无条件字段
        if (fieldObjects.isEmpty() || fieldObjects.get(0).get("fbasedataid") == null) {
            map = new HashMap<>();
        } else {
            //方便保存时对比先的条件字段与就的条件字段
            map = fieldObjects.stream()
                    .collect(Collectors.toMap(k -> k.getDynamicObject("fbasedataid").getString("number"),
                            v -> v.getDynamicObject("fbasedataid").getString("name")
                    ));
        }
        return map;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //监听关联的字段这个值是否改变，如果删除维度字段就清空隐藏字段
        if (WHERE_FIELD.equals(e.getProperty().getName())) {
            // Only the first entry of the change set is read, and it is taken as the new value of
            // the condition field.
            DynamicObjectCollection newValue = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            // Clearing every condition field would otherwise leave the old joined numbers and
            // names in the hidden fields, since afterF7Select only writes on a non-empty pick.
            if (newValue.size() == 0) {
                this.getModel().setValue(BILL_FIELD_NUMBER, null);
                this.getModel().setValue(BILL_FIELD, null);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        BaseView baseView = (BaseView) e.getSource();
        //修改页带出后，将页面刚开始的字段放置到缓存
        if (OperationStatus.EDIT.equals(baseView.getFormShowParameter().getStatus())) {
            DynamicObject billObject = (DynamicObject) this.getModel().getValue(BILL_ENTITY);
            //判断当前单据是否被配置过，若配置过，则不让修改关联的业务字段，只可以修改关联字段条件
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(BDTAXR_BILLTAX_CONFIGS, "id",
                    new QFilter[]{new QFilter("callbill", "=", billObject.getString("number"))});
            // A bill that an invoicing config already calls cannot be switched; only its condition
            // fields remain editable.
            if (Objects.nonNull(dynamicObject)) {
                this.getView().setEnable(Boolean.FALSE, BILL_ENTITY);
            }
            // Saves the field map as it stood on opening, so beforeDoOperation can see which
            // fields were removed before the save.
            this.getPageCache().put(OLD_FIELDS, SerializationUtils.toJsonString(this.getFieldMap()));
        } else {
            // In any other status the snapshot is dropped, so no earlier snapshot is left in this
            // page's cache.
            this.getPageCache().remove(OLD_FIELDS);
        }
    }
}
