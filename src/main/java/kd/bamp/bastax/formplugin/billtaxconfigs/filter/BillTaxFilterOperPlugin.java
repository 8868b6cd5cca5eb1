/*
 * Runs a dialog where the user builds a list of filter rows for one bill type, and returns them to
 * the calling form as JSON plus a readable description. On open, the "billNumber" custom parameter
 * selects the bill, and any earlier rows passed as "callconditionjson" are loaded back into the
 * entry grid. Each row's field and condition are picked through F7 lists, narrowed in
 * beforeF7Select. Clicking the value cell opens a lookup list, a combo helper list or a date
 * dialog, depending on the field's property type. closedCallBack writes the picked result back to
 * that row, and the OK button checks every row, builds the value objects and hands the map to the
 * parent.
 */
package kd.bamp.bastax.formplugin.billtaxconfigs.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bamp.bastax.business.billfields.BillFieldsBusiness;
import kd.bamp.bastax.common.constant.CommonConstant;
import kd.bamp.bastax.common.util.FilterFieldsUtil;
import kd.bamp.bastax.common.util.JsonUtil;
import kd.bamp.bastax.common.vo.BillTaxFilterVo;
import kd.bamp.bastax.common.util.DateUtils;
import kd.bamp.bastax.common.vo.FieldsColumnVo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @描述 高级条件设置操作界面插件
 */
public class BillTaxFilterOperPlugin extends AbstractFormPlugin implements CellClickListener, BeforeF7SelectListener {
    /**
     * Control keys used throughout. VALUE holds the text shown to the user, while TRUEVALUE holds
     * the comma-joined values that go into the filter.
     */
    private static final String BTNOK = "btnok";
    private static final String BTCANCEL = "btncancel";
    public static final String DATETIME = "datetime";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String LEFT_BRACKET = "leftbracket";
    private static final String FIELD = "field";
    private static final String CONDITION = "condition";
    private static final String VALUE = "value";
    private static final String TRUEVALUE = "truevalue";
    private static final String RIGHT_BRACKET = "rightbracket";
    private static final String LOGIC = "logic";
    private static final String FIELDS_TYPE = "fieldtype";
    /**
     * Page-cache key under which getEqualId keeps the id of the "=" compare type, so the lookup
     * query runs at most once per page.
     */
    private static final String EQUAL_ID = "equalId";
    public static final String BILLNUMBER = "billNumber";
    public static final String CALLCONDITION = "callcondition";
    public static final String CALLCONDITIONJSON = "callconditionjson";
    public static final String FILTERCOLUNMS = "filterColunms";
    /**
     * Custom parameter from the caller; when it is Boolean true, the field F7 list is limited to
     * the bill's own properties.
     */
    public static final String DISPLAY_HEADER = "display_header";
    /**
     * Prefix of close-callback action ids for list pickers; ids look like "settingBasedata#3" or
     * "settingCombo#3", where the number after '#' is the grid row.
     */
    private static final String SETTING = "setting";
    private static final String SETTING_BASEDATA = SETTING + "Basedata";
    private static final String SETTING_COMBO = SETTING + "Combo";
    /**
     * Date-picker action prefix; "dateSetting#2" does not start with "setting", so closedCallBack
     * sends it to the date branch rather than the list branch.
     */
    private static final String DATE_SETTING = "dateSetting";


    /**
     * Localized "or" joiner, compared against the end of the description in getFilterDesc.
     */
    private String getOrCn(){
        return ResManager.loadKDString("或者", "BillTaxFilterOperPlugin_0", "bamp-bastax-formplugin", new Object[0]);
    }

    private String getAndCn() {
        return ResManager.loadKDString("并且", "BillTaxFilterOperPlugin_1", "bamp-bastax-formplugin", new Object[0]);
    }

    /**
     * Cancels the open with a message when no bill number was passed, so the dialog always works
     * against a known bill.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        String billNumber = (String) showParameter.getCustomParams().get(BILLNUMBER);
        if (StringUtils.isEmpty(billNumber)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("请匹配单据编码。", "BillTaxFilterOperPlugin_2", "bamp-bastax-formplugin", new Object[0]));
        }
        BillFieldsBusiness.newOrUpdateFields(billNumber);
    }

    /**
     * Registers the same plugin as click, cell-click and F7 listener. The field and condition
     * editors both route to beforeF7Select, which only acts on the field key.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTNOK, BTCANCEL);
        EntryGrid grid = this.getControl(ENTRY_ENTITY);
        grid.addCellClickListener(this);
        BasedataEdit field = this.getControl(FIELD);
        field.addBeforeF7SelectListener(this);
        BasedataEdit conditionfield = this.getControl(CONDITION);
        conditionfield.addBeforeF7SelectListener(this);
    }

    /**
     * Restores rows from the JSON list passed by the caller, one grid row per element, adding rows
     * when the grid has fewer. Field is written before condition, and both before the value
     * columns. When FIELD changes, propertyChanged resets the condition and clears VALUE and
     * TRUEVALUE, so the value columns are written last with setValueFast straight onto the row
     * object. Example: a saved list of three rows on an empty grid creates rows 0, 1 and 2 and
     * fills each from its element.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String json = (String) this.getView().getFormShowParameter().getCustomParams().get(CALLCONDITIONJSON);
        if (StringUtils.isEmpty(json)) {
            return;
        }
        List<BillTaxFilterVo> dtos = JsonUtil.fromJsonList(json, BillTaxFilterVo.class);
        //动态对象类型
        DynamicObjectType dynamicObjectType = this.getModel().getEntryEntity(ENTRY_ENTITY).getDynamicObjectType();
        for (int i = 0; i < dtos.size(); i++) {
            if (getModel().getEntryRowCount(ENTRY_ENTITY) <= i) {
                // 不存在新建一行
                getModel().createNewEntryRow(ENTRY_ENTITY);
            }
            DynamicObject dyo = this.getModel().getEntryRowEntity(ENTRY_ENTITY, i);
            BillTaxFilterVo dto = dtos.get(i);
            dynamicObjectType.getProperty(LEFT_BRACKET).setValueFast(dyo, dto.getLeftBracket());
            dynamicObjectType.getProperty(FIELD).setValueFast(dyo, dto.getField());
            dynamicObjectType.getProperty(CONDITION).setValueFast(dyo, dto.getConditon());
            getModel().setValue(LEFT_BRACKET, dto.getLeftBracket(), i);
            getModel().setValue(FIELD, dto.getField(), i);
            getModel().setValue(CONDITION, dto.getConditon(), i);
            // 设置不需要填值的条件为只读
            if ("is null".equals(dto.getConditonNumber()) || "is not null".equals(dto.getConditonNumber())) {
                // "is null" and "is not null" compare nothing, so the value cell of that row is
                // locked, matching the rule in checkValue.
                getView().setEnable(Boolean.FALSE, i, VALUE);
            }
            dynamicObjectType.getProperty(VALUE).setValueFast(dyo, dto.getValueCn());
            // The stored value list is rejoined with the common comma, e.g. ["10","20"] becomes
            // "10,20". This is the reverse of the split in buildFilterDto.
            dynamicObjectType.getProperty(TRUEVALUE).setValueFast(dyo, String.join(CommonConstant.COMMA + "", dto.getValue()));
            dynamicObjectType.getProperty(RIGHT_BRACKET).setValueFast(dyo, dto.getRightBracket());
            dynamicObjectType.getProperty(LOGIC).setValueFast(dyo, dto.getLogic());
            dynamicObjectType.getProperty(FIELDS_TYPE).setValueFast(dyo, dto.getFieldType());
        }
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Only clicks on the value cell do anything. It looks up the row's chosen field in the bill's
     * filter columns and opens an editor that fits the field's property type. A row with no field,
     * or a field no longer found among the columns, shows a tip and stops.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        Map<String, FieldsColumnVo> filterColumns = getFilterColumns();
        String key = cellClickEvent.getFieldKey();
        int index = cellClickEvent.getRow();
        // Both keys are compared without case, so the grid's field key must equal "value" apart
        // from case.
        if (StringUtils.equalsIgnoreCase(key, VALUE)) {
            Object field = this.getModel().getEntryRowEntity(ENTRY_ENTITY, index).get(FIELD);
            if (ObjectUtils.isEmpty(field)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择字段。", "BillTaxFilterOperPlugin_3", "bamp-bastax-formplugin", new Object[0]));
                return;
            }
            // 字段key
            String fieldNumber = ((DynamicObject) field).getString("number");
            // 字段名称
            String fieldName = ((DynamicObject) field).getString("name");
            Object value = this.getModel().getEntryRowEntity(ENTRY_ENTITY, index).get(VALUE);
            FieldsColumnVo fieldsColumnVo = filterColumns.get(fieldNumber);
            if (ObjectUtils.isEmpty(fieldsColumnVo)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("字段%s已发生改变或被删除，请重新配置。", "BillTaxFilterOperPlugin_4", "bamp-bastax-formplugin", new Object[0]), fieldName));
                return;
            }
            // 字段类型属性
            IDataEntityProperty fieldProperty = fieldsColumnVo.getFieldEntityProperty();
            if (fieldProperty instanceof BasedataProp) {
                // The condition number decides multi-select. "in" and "not in" let the user pick
                // several records; every other condition allows one pick.
                String condition = this.getModel().getEntryRowEntity(ENTRY_ENTITY, index).getDynamicObject(CONDITION).getString("number");
                boolean isMultiSelect = false;
                if (StringUtils.equalsIgnoreCase("in", condition) || StringUtils.equalsIgnoreCase("not in", condition)) {
                    isMultiSelect = true;
                }
                // 辅助基础资料
                if (fieldProperty instanceof AssistantProp) {
                    Map<String, Object> parasMap = new HashMap<>();
                    parasMap.put("group", ((AssistantProp) fieldProperty).getAsstTypeId());
                    openSettingPage(SETTING_BASEDATA + "#" + index, ((BasedataProp) fieldProperty).getBaseEntityId(), isMultiSelect, null, parasMap);
                } else {
                    openSettingPage(SETTING_BASEDATA + "#" + index, ((BasedataProp) fieldProperty).getBaseEntityId(), isMultiSelect, null, null);
                }
            } else if (fieldProperty instanceof ComboProp) {
                // 下拉框
                insertValue2AssistTable((ComboProp) fieldProperty);
                openSettingPage(SETTING_COMBO + "#" + index, "bdtaxr_combo_assist", false, null, null);
            } else if (fieldProperty instanceof DateTimeProp) {
                // 日期
                openDateSetting(DATE_SETTING + "#" + index, "bdtaxr_date_assist", value);
            } else if (fieldProperty instanceof AdminDivisionProp) {
                openSettingPage(SETTING_BASEDATA + "#" + index, fieldsColumnVo.getBaseEntityId(), false, null, null);
            } else if (fieldProperty instanceof BooleanProp) {
                // Boolean fields reuse the combo path with a built yes/no option set, so the
                // stored value is "1" or "0".
                insertValue2AssistTable(createComboProp());
                openSettingPage(SETTING_COMBO + "#" + index, "bdtaxr_combo_assist", false, null, null);
            }
            // Records the simple Java type name of the property on the row, which buildFilterDto
            // copies into the value object as the field type.
            if (null != fieldProperty.getPropertyType()) {
                this.getModel().setValue(FIELDS_TYPE, fieldProperty.getPropertyType().getSimpleName(), index);
            }

        }
    }

    /**
     * A double click is handled exactly like a single click.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        this.cellClick(cellClickEvent);
    }

    /**
     * Keeps each row consistent as the user edits it, using the row of the first change in the
     * change set. A new field resets the condition to "=", unlocks the value cell and clears both
     * value columns. A new condition clears the value columns, and a typed value is copied into
     * TRUEVALUE as is.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        int index = e.getChangeSet()[0].getRowIndex();
        if (StringUtils.equalsIgnoreCase(propertyName, FIELD)) {
            this.getModel().setValue(CONDITION, getEqualId(), index);
            this.getView().setEnable(Boolean.TRUE, index, new String[]{VALUE});
            this.getModel().setValue(VALUE, null, index);
            this.getModel().setValue(TRUEVALUE, null, index);
        } else if (StringUtils.equalsIgnoreCase(propertyName, CONDITION)) {
            this.getModel().setValue(VALUE, null, index);
            this.getModel().setValue(TRUEVALUE, null, index);
        } else if (StringUtils.equalsIgnoreCase(propertyName, VALUE)) {
            this.getModel().setValue(TRUEVALUE, e.getChangeSet()[0].getNewValue(), index);
        }
    }

    /**
     * 布尔字段使用的是/否下拉框
     *
     * @return 下拉框
     */
    private ComboProp createComboProp() {
        // Option values follow the usual boolean encoding: yes is "1" and no is "0".
        ComboProp comboProp = new ComboProp();
        List<ValueMapItem> comboItems = new ArrayList<>();
        ValueMapItem itemOne = new ValueMapItem();
        itemOne.setName(new LocaleString(ResManager.loadKDString("是", "BillTaxFilterOperPlugin_5", "bamp-bastax-formplugin", new Object[0])));
        itemOne.setValue("1");
        ValueMapItem itemTwo = new ValueMapItem();
        itemTwo.setName(new LocaleString(ResManager.loadKDString("否", "BillTaxFilterOperPlugin_6", "bamp-bastax-formplugin", new Object[0])));
        itemTwo.setValue("0");
        comboItems.add(itemOne);
        comboItems.add(itemTwo);
        comboProp.setComboItems(comboItems);
        return comboProp;
    }

    /**
     * Returns the id of the compare type whose number is "=", taken from the page cache when
     * present and queried and cached otherwise. If no such record exists it returns null and
     * nothing is cached, so the next call queries again.
     */
    private Long getEqualId() {
        String id = this.getPageCache().get(EQUAL_ID);
        if (StringUtils.isEmpty(id)) {
            DynamicObject dyo = QueryServiceHelper.queryOne("bdtaxr_comparetype", "id", new QFilter[]{new QFilter("number", "=", "=")});
            if (null != dyo) {
                this.getPageCache().put(EQUAL_ID, String.valueOf(dyo.getLong("id")));
                return dyo.getLong("id");
            }
            return null;
        } else {
            return Long.parseLong(id);
        }
    }

    /**
     * Handles results from the pickers. The row index is parsed from the text after '#' in the
     * action id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (actionId.startsWith(SETTING)) {
            // 基础资料或下拉框
            ListSelectedRowCollection collection = (ListSelectedRowCollection) evt.getReturnData();
            // Closing the list without a selection leaves the row unchanged.
            if (null == collection || collection.size() == 0) {
                return;
            }
            String[] subs = evt.getActionId().split("#");
            int index = Integer.parseInt(subs[1]);
            StringBuilder value = new StringBuilder();
            StringBuilder trueValue = new StringBuilder();
            // Builds parallel comma lists. Display text uses each row's name and falls back to its
            // primary key when the name is empty. Stored values use the row number for combo
            // pickers, which is the option value saved by insertValue2AssistTable, and the primary
            // key otherwise. Example: picked records named "A" and "B" with keys 10 and 20 give
            // value "A,B" and trueValue "10,20".
            for (int i = 0; i < collection.size(); i++) {
                String pkId = String.valueOf(collection.get(i).getPrimaryKeyValue());
                if (StringUtils.isEmpty(collection.get(i).getName())) {
                    value.append(pkId);
                } else {
                    value.append(collection.get(i).getName());
                }
                if (actionId.contains("Combo")) {
                    trueValue.append(collection.get(i).getNumber());
                } else {
                    trueValue.append(pkId);
                }
                if (i != collection.size() - 1) {
                    value.append(",");
                    trueValue.append(",");
                }
            }
            // VALUE is set before TRUEVALUE. If the VALUE change reaches propertyChanged and is
            // copied into TRUEVALUE, the second call then overwrites it with the real values.
            this.getModel().setValue(VALUE, value, index);
            this.getModel().setValue(TRUEVALUE, trueValue, index);
        } else if (actionId.startsWith(DATE_SETTING)) {
            String[] subs = evt.getActionId().split("#");
            int index = Integer.parseInt(subs[1]);
            // The date dialog returns a map whose "datetime" entry is formatted once and used for
            // both the shown and the stored value.
            Map map = (Map) evt.getReturnData();
            if (!ObjectUtils.isEmpty(map)) {
                String date = DateUtils.format((Date) map.get(DATETIME));
                this.getModel().setValue(VALUE, date, index);
                this.getModel().setValue(TRUEVALUE, date, index);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // OK validates first; checkBeforeReturn returning true means a tip was already shown and
        // the dialog must stay open.
        if (BTNOK.equalsIgnoreCase(key)) {
            if (checkBeforeReturn()) {
                //某行字段未配置，不能保存
                return;
            }
            Map<String, Object> ret = getConfig();
            this.getView().returnDataToParent(ret);
            this.getView().close();
        }
    }

    /**
     * Limits the field picker to fields of the current bill and hands the bill number on to the
     * list page. Entries whose number ends in ".number" or ".name" are filtered out by the two
     * "not like" patterns.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String key = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equalsIgnoreCase(key, FIELD)) {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter numberFilter = new QFilter("billnumber", "=", getEntityNumber());
            formShowParameter.setCustomParam(BILLNUMBER, getEntityNumber());
            // 限制字段名排除属性
            numberFilter.and("number", "not like", "%.number")
                    .and("number", "not like", "%.name");

            // The header filter is added only when the caller passed DISPLAY_HEADER as a Boolean
            // true; a missing value or any other type is treated as false.
            if (getView().getFormShowParameter().getCustomParam(DISPLAY_HEADER) instanceof Boolean && (Boolean) getView().getFormShowParameter().getCustomParam(DISPLAY_HEADER)) {
                formShowParameter.getListFilterParameter().getQFilters().add(addHeaderQFilter(getEntityNumber()));
            }

            formShowParameter.getListFilterParameter().getQFilters().add(numberFilter);
        }
    }

    /**
     * 下拉框插入辅助表
     *
     * @param comboProp 下拉框
     */
    private void insertValue2AssistTable(ComboProp comboProp) {
        // Clears the whole helper table before refilling it, so the list shows only the current
        // field's options. Options with an empty name are skipped; each saved row keeps the option
        // name as name and its value as number.
        DeleteServiceHelper.delete("bdtaxr_combo_assist", null);
        List<DynamicObject> dyos = new ArrayList<>(10);
        for (ValueMapItem item : comboProp.getComboItems()) {
            if (item.getName().isEmpty()) {
                continue;
            }
            DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("bdtaxr_combo_assist");
            dyo.set("name", item.getName());
            dyo.set("number", item.getValue());
            dyos.add(dyo);
        }
        SaveServiceHelper.save(dyos.toArray(new DynamicObject[dyos.size()]));
    }

    /**
     * 打开字段设置页面
     *
     * @param entityName 实体名称
     */
    private void openSettingPage(String actionId, String entityName, boolean isMultiSelect, ListFilterParameter listFilterParameter, Map<String, Object> paramsmap) {
        // 打开基础资料列表
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityName);
        FormConfig formConfig = FormMetadataCache.getListFormConfig(entityName);
        if (ObjectUtils.isEmpty(formConfig)) {
            this.getView().showErrorNotification(ResManager.loadKDString("打开异常。", "BillTaxFilterOperPlugin_7", "bamp-bastax-formplugin", new Object[0]));
            return;
        }

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        if (ObjectUtils.isEmpty(entityType.getAlias())) {
            this.getView().showErrorNotification(ResManager.loadKDString("已选择基础资料类型的表不存在，请检查。", "BillTaxFilterOperPlugin_8", "bamp-bastax-formplugin", new Object[0]));
            return;
        }
        // 获取列表的F7页面
        parameter.setFormId(formConfig.getF7ListFormId());
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        parameter.getOpenStyle().setInlineStyleCss(css);
        // 弹出形式为Modal
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 隐藏默认标题
        parameter.setShowTitle(false);
        // 设置F7页面是否为多选页面
        parameter.setMultiSelect(isMultiSelect);
        // 设置为LookUp
        parameter.setLookUp(true);
        // Custom parameters read by the opened list page; extra entries such as the assistant
        // "group" are merged after them and override any key they share.
        parameter.setCustomParam("selectaction", "doOpenParent");
        parameter.setCustomParam("modeltype", "BaseFormModel");
        parameter.setCustomParam("isShowAllNoOrg", "true");
        if (null != paramsmap) {
            parameter.getCustomParams().putAll(paramsmap);
        }
        // 列表过滤条件
        parameter.setListFilterParameter(listFilterParameter);
        // 获得页面关闭时的返回值
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * 打开日期选择控件
     *
     * @param entityName 实体编码
     * @param date       已选日期
     */
    private void openDateSetting(String actionId, String entityName, Object date) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entityName);
        parameter.setCaption(ResManager.loadKDString("请选择日期", "BillTaxFilterOperPlugin_9", "bamp-bastax-formplugin", new Object[0]));
        parameter.setCustomParam(DATETIME, date);
        // 获得页面关闭时的返回值
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        parameter.setCloseCallBack(closeCallBack);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * 单据编码
     *
     * @return 单据编码
     */
    private String getEntityNumber() {
        return this.getView().getFormShowParameter().getCustomParam(BILLNUMBER);
    }

    /**
     * Maps field numbers to their column info for the current bill; cellClick uses it to resolve
     * the row's field.
     */
    private Map<String, FieldsColumnVo> getFilterColumns() {
        return FilterFieldsUtil.getFilterColumns(getEntityNumber());
    }

    /**
     * Returns true and shows the 1-based row number for the first row missing a field, a condition
     * or a needed value. Example: a problem in grid row 0 is reported as row 1.
     */
    private boolean checkBeforeReturn() {
        int rowCount = getModel().getEntryRowCount(ENTRY_ENTITY);
        for (int i = 0; i < rowCount; i++) {
            if (null == getModel().getValue(FIELD, i) || null == getModel().getValue(CONDITION, i)
                    || checkValue((DynamicObject) getModel().getValue(CONDITION, i), (String) getModel().getValue(VALUE, i))) {
                getView().showTipNotification(String.format(ResManager.loadKDString("第%s行有必填内容未设置。", "BillTaxFilterOperPlugin_10", "bamp-bastax-formplugin", new Object[0]), i + 1));
                return true;
            }
        }
        return false;
    }

    /**
     * 检查条件值是否为空
     *
     * @param condition 条件
     * @param value     条件值
     */
    private boolean checkValue(DynamicObject condition, String value) {
        String qCp = condition.getString("number");
        if ("is null".equals(qCp) || "is not null".equals(qCp)) {
            return false;
        }
        return StringUtils.isEmpty(value);
    }

    /**
     * 组织高级条件dto
     *
     * @return 高级条件dto
     */
    private List<BillTaxFilterVo> buildFilterDto() {
        int rowCount = getModel().getEntryRowCount(ENTRY_ENTITY);
        List<BillTaxFilterVo> filterDtos = new ArrayList<>(10);
        for (int i = 0; i < rowCount; i++) {
            BillTaxFilterVo dto = new BillTaxFilterVo();
            dto.setLeftBracket((String) getModel().getValue(LEFT_BRACKET, i));
            DynamicObject condition = (DynamicObject) getModel().getValue(CONDITION, i);
            dto.setConditon(condition.getLong("id"));
            dto.setConditonCn(condition.getString("name"));
            dto.setConditonNumber(condition.getString("number"));
            DynamicObject field = (DynamicObject) getModel().getValue(FIELD, i);
            dto.setField(field.getLong("id"));
            dto.setFieldCn(field.getString("name"));
            dto.setFieldNumber(field.getString("number"));
            dto.setRightBracket((String) getModel().getValue(RIGHT_BRACKET, i));
            dto.setLogic((String) getModel().getValue(LOGIC, i));
            String truevalue = (String) getModel().getValue(TRUEVALUE, i);
            // The stored values are split on the common comma, e.g. "10,20" becomes ["10","20"].
            // When TRUEVALUE is empty the split yields one empty string, and the display text is
            // inserted before it. Example: "" with value "abc" gives ["abc", ""].
            List<String> filterValues = new ArrayList<>(Arrays.asList(truevalue.split(CommonConstant.COMMA + "")));
            if (filterValues.size() == 1 && StringUtils.isEmpty(filterValues.get(0))) {
                filterValues.add(0, (String) getModel().getValue(VALUE, i));
            }
            dto.setValue(filterValues);
            dto.setValueCn((String) getModel().getValue(VALUE, i));
            dto.setFieldType((String) getModel().getValue(FIELDS_TYPE, i));
            filterDtos.add(dto);
        }
        return filterDtos;
    }

    /**
     * Returns an empty map when the grid has no rows; otherwise it holds the JSON of the rows
     * under "callconditionjson" and their description under "callcondition".
     */
    private Map<String, Object> getConfig() {
        Map<String, Object> data = new HashMap<>();
        List<BillTaxFilterVo> dto = buildFilterDto();
        if (dto != null && dto.size() != 0) {
            data.put(CALLCONDITIONJSON, JsonUtil.toJson(dto));
            data.put(CALLCONDITION, getFilterDesc(dto));
            return data;
        } else {
            return data;
        }
    }

    /**
     * 条件描述
     *
     * @param dtos 条件dto
     * @return 条件描述
     */
    private String getFilterDesc(List<BillTaxFilterVo> dtos) {
        StringBuilder sb = new StringBuilder();
        for (BillTaxFilterVo dto : dtos) {
            sb.append(dto.toCnString()).append(' ');
        }
        String desc = sb.toString().trim();
        // Drops a trailing logic word, by its own length.
        String logic = desc.endsWith(getAndCn()) ? getAndCn() : getOrCn();
        if (desc.endsWith(logic)) {
            desc = desc.substring(0, desc.length() - logic.length());
        }
        return desc;
    }

    /**
     * 增加表头字段属性过滤条件
     *
     * @param entityNumber 单据编码
     * @return 表头字段过滤条件
     */
    private QFilter addHeaderQFilter(String entityNumber) {
        // 实体类型
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        DataEntityPropertyCollection collection = mainEntityType.getProperties();
        List<String> list = collection.stream().map(o -> o.getName()).collect(Collectors.toList());
        QFilter qFilter = new QFilter("number", "in", list.toArray());
        return qFilter;
    }
}
