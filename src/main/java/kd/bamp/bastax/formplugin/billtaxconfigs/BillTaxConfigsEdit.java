/*
 * Form plugin for the bill tax configuration edit page. It narrows F7 lookups by source bill,
 * country, taxation system or group, and opens a condition form whose result is written back into
 * the header or into entry rows. It also fills multi-value element columns from a list chosen for
 * the row's process type. Changing the country or the call bill while dependent data exists
 * triggers a confirm dialog. Cancelling that dialog restores the old value through a page-cache
 * flag, which stops the revert from prompting again. A specific-goods tab is shown only while the
 * current country has a currently valid record in bastax_drccountry.
 */
package kd.bamp.bastax.formplugin.billtaxconfigs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bamp.bastax.common.util.EmptyCheckUtils;
import kd.bamp.bastax.formplugin.billtaxconfigs.enums.BillTaxConfigsConfirmEnum;
import kd.bamp.bastax.formplugin.billtaxconfigs.enums.BillTaxConfigsSettingEnum;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * The instance registers itself as the before/after F7 and tab listener in registerListener, so
 * every callback below arrives on this same object.
 */
public class BillTaxConfigsEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener, TabSelectListener {

    /**
     * Field key of the call bill basedata field; choosing it drives the filter grid entity in
     * afterF7Select and the confirm flow in showConfirmTips.
     */
    private static final String CALLBILL = "callbill";

    /**
     * Filter grid whose entity number follows the call bill chosen in afterF7Select.
     */
    private static final String FILTERGRIDAP = "filtergridap";

    /**
     * Display entry rebuilt with exactly one row by createCallconditionEntity; its row 0 mirrors
     * the header callcondition.
     */
    private static final String CALLCONDITION_ENTITY = "callcondition_entity";

    /**
     * Used both as the Donothing operate key that opens the call condition form and as that form's
     * close-callback action id.
     */
    private static final String CALLCONDITION_SETTTING = "callcondition_settting";

    /**
     * Column in row 0 of the call condition entry that mirrors the header callcondition value.
     */
    private static final String CONDITION = "condition";

    /**
     * Element-field lookup whose list is limited to fields of the bill chosen in PRODUCT_SOURCE;
     * the next four keys pair with their sources the same way.
     */
    private static final String PRODUCT_FIELD = "productfield";

    private static final String ADDRESS_FIELD = "addressfield";

    private static final String SPECIFIC_FIELD = "specificfield";

    private static final String PARTY_FIELD = "partyfield";

    private static final String ELEMENT_FIELD = "elementfield";

    /**
     * Source bill fields; each is read in beforeF7Select to filter the matching *_FIELD lookup,
     * and changing one clears values that depend on it.
     */
    private static final String PRODUCT_SOURCE = "productsource";

    private static final String ADDRESS_SOURCE = "addresssource";

    private static final String SPECIFIC_SOURCE = "specificsource";

    private static final String PARTY_SOURCE = "partysource";

    private static final String ELEMENT_SOURCE = "elementsource";

    /**
     * Entity queried by showSpecificProduct to decide whether the specific goods tab is visible.
     */
    private static final String BASTAX_DRC_COUNTRY = "bastax_drccountry";

    /**
     * Routing list for beforeF7Select: a key in this list is handled by the bill-number branch.
     */
    public static final List<String> FIELD = Collections.unmodifiableList(Arrays.asList(PRODUCT_FIELD, ADDRESS_FIELD, SPECIFIC_FIELD, PARTY_FIELD, ELEMENT_FIELD));


    private static final String TABAP = "tabap";

    /**
     * Clickable element entry column; it holds the comma-joined names chosen through
     * showBaseDataForm, beside valueid and valuenumber.
     */
    private static final String VALUE_NAME = "valuename";

    /**
     * Entity loaded in click to read the chosen process type's kind and data source.
     */
    private static final String BASTAX_PROCESS_TYPE = "bastax_process_type";

    /**
     * 监听器
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // The six element and call bill fields get both F7 listeners, but afterF7Select only acts
        // on the call bill.
        super.registerListener(e);
        //要素值点击
        addClickListeners(VALUE_NAME);
        //获取管理产品字段
        BasedataEdit productfieldEdit = this.getControl(PRODUCT_FIELD);
        productfieldEdit.addBeforeF7SelectListener(this);
        productfieldEdit.addAfterF7SelectListener(this);
        //获取调用单据字段
        BasedataEdit bill = this.getControl(CALLBILL);
        bill.addBeforeF7SelectListener(this);
        bill.addAfterF7SelectListener(this);
        //获取按地址字段
        BasedataEdit addressfieldEdit = this.getControl(ADDRESS_FIELD);
        addressfieldEdit.addBeforeF7SelectListener(this);
        addressfieldEdit.addAfterF7SelectListener(this);
        //获取按特定货物字段
        BasedataEdit specificfieldEdit = this.getControl(SPECIFIC_FIELD);
        specificfieldEdit.addBeforeF7SelectListener(this);
        specificfieldEdit.addAfterF7SelectListener(this);
        //获取按相关方字段
        BasedataEdit partyfieldedit = this.getControl(PARTY_FIELD);
        partyfieldedit.addBeforeF7SelectListener(this);
        partyfieldedit.addAfterF7SelectListener(this);
        //获取按要素字段
        BasedataEdit elementfieldedit = this.getControl(ELEMENT_FIELD);
        elementfieldedit.addBeforeF7SelectListener(this);
        elementfieldedit.addAfterF7SelectListener(this);
        //获取产品
        BasedataEdit productEdit = this.getControl("product");
        // The fields from here on get only the before-F7 listener, so their lookups are filtered
        // but their selections need no follow-up.
        productEdit.addBeforeF7SelectListener(this);
        //获取相关方
        BasedataEdit partyEdit = this.getControl("party");
        partyEdit.addBeforeF7SelectListener(this);
        //设值过程
        BasedataEdit processEdit = this.getControl("process");
        processEdit.addBeforeF7SelectListener(this);

        //取值
        BasedataEdit valuerulesEdit = this.getControl("valuerules");
        valuerulesEdit.addBeforeF7SelectListener(this);
        //特定货物
        BasedataEdit specificproductEdit = this.getControl("specificproduct");
        specificproductEdit.addBeforeF7SelectListener(this);

        //Tab标签页绑定监听器
        Tab tab = getView().getControl(TABAP);
        // Registers tab switches so that tabSelected receives them.
        tab.addTabSelectListener(this);

    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runs before fields are bound so that the rebuilt call condition row and tab visibility
        // are already in the model when the page draws.
        super.beforeBindData(e);

        // Rebuilds the single display row from the stored header callcondition, so the grid shows
        // the saved value.
        this.createCallconditionEntity();

        // 国家地区存在有效的特定货物配置时显示特定货物tab
        this.showSpecificProduct();

    }

    @Override
    public void afterBindData(EventObject e) {

    }

    /**
     * Routes by field key into three groups: FIELD keys filter by their source bill, product and
     * specificproduct filter by country, and every other key is checked against valuerules, the
     * setting enum operate keys and the call bill. A key that matches none of these gets no extra
     * filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if (FIELD.contains(key)) {
            DynamicObject billObject = null;
            // Each element field reads its own source field; for example, opening addressfield
            // reads addresssource.
            if (StringUtils.equalsIgnoreCase(evt.getProperty().getName(), PRODUCT_FIELD)) {
                // 根据单据获取对应的配置信息
                billObject = (DynamicObject) this.getModel().getValue(PRODUCT_SOURCE);
            } else if (StringUtils.equalsIgnoreCase(evt.getProperty().getName(), ADDRESS_FIELD)) {
                billObject = (DynamicObject) this.getModel().getValue(ADDRESS_SOURCE);
            } else if (StringUtils.equalsIgnoreCase(evt.getProperty().getName(), SPECIFIC_FIELD)) {
                billObject = (DynamicObject) this.getModel().getValue(SPECIFIC_SOURCE);
            } else if (StringUtils.equalsIgnoreCase(evt.getProperty().getName(), PARTY_FIELD)) {
                billObject = (DynamicObject) this.getModel().getValue(PARTY_SOURCE);
            } else if (StringUtils.equalsIgnoreCase(evt.getProperty().getName(), ELEMENT_FIELD)) {
                billObject = (DynamicObject) this.getModel().getValue(ELEMENT_SOURCE);
            }

            // Without a source bill there is nothing to filter by, so the lookup is cancelled with
            // a tip.
            if (billObject != null) {
                String billNumber = billObject.getString("number");
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                formShowParameter.setCaption(ResManager.loadKDString("业务要素字段", "BillTaxConfigsEdit_0", "bamp-bastax-formplugin", new Object[0]));
                // The bill number goes to the list both as a custom parameter and as a billnumber
                // filter.
                formShowParameter.setCustomParam("billNumber", billNumber);

                QFilter billNumberQ = new QFilter("billnumber", "=", billNumber);
                formShowParameter.getListFilterParameter().getQFilters().add(billNumberQ);
//                过滤地址
                if (StringUtils.equalsIgnoreCase(evt.getProperty().getName(), ADDRESS_FIELD)) {
                    // The address lookup is narrowed further to element fields that refer to
                    // countries or administrative divisions.
                    QFilter refentitykeyFilter = new QFilter("refentitykey", "in", new String[]{"bd_country", "bd_admindivision"});
                    formShowParameter.getListFilterParameter().getQFilters().add(refentitykeyFilter);
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择业务要素来源。", "BillTaxConfigsEdit_1", "bamp-bastax-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        } else if (!StringUtils.equalsIgnoreCase(key, "product") && !StringUtils.equalsIgnoreCase(key, "specificproduct")) {
            if (StringUtils.equalsIgnoreCase(key, "valuerules")) {
                // With no country the id falls back to 0, so the taxation system query runs with
                // countryid 0.
                Long countryId = this.getModel().getValue("country") == null ? 0L : ((DynamicObject) this.getModel().getValue("country")).getLong("id");
                QFilter filter = new QFilter("countryid", "=", countryId);
                QFilter issystem = new QFilter("issystem", "=", "1");
                // Loads the taxation system rows for the country that have issystem set to 1; only
                // the first row's id is used.
                DynamicObject[] taxationsys = BusinessDataServiceHelper.load("bd_taxationsys", "id", new QFilter[]{filter, issystem});
                QFilter taxationsysid = null;
                // When there is no such system, id 0 is used instead of leaving the list
                // unfiltered.
                if (taxationsys.length > 0) {
                    taxationsysid = new QFilter("taxationsysid", "=", taxationsys[0].getPkValue());
                } else {
                    taxationsysid = new QFilter("taxationsysid", "=", 0L);
                }
                QFilter targetobjectid = new QFilter("targetobjectid", "=", "bastax_taxproduct");
                QFilter application = new QFilter("application.fbasedataid.number", "=", "ttc");
                // The chained and calls are applied to taxationsysid, which is the filter object
                // added to the list below.
                taxationsysid.and(targetobjectid).and(application);
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(taxationsysid);
            } else if (BillTaxConfigsSettingEnum.getOperateKeylist().contains(key)) {
                // The enum entry for this key gives the entry grid, the source column and the tip
                // text; the source is read from the grid's focused row.
                BillTaxConfigsSettingEnum settingEnum = BillTaxConfigsSettingEnum.getEnumByOperateKey(key);
                EntryGrid entryentity = this.getControl(settingEnum.getEntity());
                int focusRow = entryentity.getEntryState().getFocusRow();
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(settingEnum.getSource(), focusRow);
                // A row without a source cancels the lookup with the enum's own tip, because the
                // group filter needs the source id.
                if (ObjectUtils.isEmpty(dynamicObject)) {
                    getView().showTipNotification(settingEnum.getShowConfirm());
                    evt.setCancel(true);
                    return;
                }
//              按来源分组过滤
                Object type = dynamicObject.get("id");
                // The source object's id becomes the group filter, so only values in that source's
                // group are listed.
                QFilter groupFilter = new QFilter("group", "=", type);

//              过滤基础资料国家
                Long country = ((DynamicObject) this.getModel().getValue("country")).getLong("id");
                QFilter filter = new QFilter("country", "=", country);
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(filter.and(groupFilter));
                // Switches the list to the bos_listf7 form while keeping the filters added above.
                formShowParameter.setFormId("bos_listf7");
//              基础资料回填
                DynamicObject object = (DynamicObject) this.getModel().getValue(settingEnum.getOperateKey(), focusRow);
                // Preselects the row's current value in the list, or none when the cell is empty.
                Long selectRow = ObjectUtils.isEmpty(object) ? null : Long.valueOf(object.getLong("id"));
                formShowParameter.setSelectedRow(selectRow);
            }
//          调用单据调用接口配置过滤
            else if (CALLBILL.equals(key)) {
                // Only bills that have an enabled bastax_bill_interface record can be picked;
                // their numbers form the "in" filter.
                DynamicObject[] collection = BusinessDataServiceHelper.load("bastax_bill_interface", "bill", new QFilter[]{new QFilter("enable", "=", "1")});
                List<String> billNumbers = new ArrayList<>(16);
                for (DynamicObject dyo : collection) {
                    billNumbers.add(String.valueOf(dyo.getDynamicObject("bill").get("number")));
                }
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("number", "in", billNumbers));
            }
        } else {
            // product and specificproduct are limited to the chosen country, with id 0 when none
            // is set.
            Long countryId = this.getModel().getValue("country") == null ? 0L : ((DynamicObject) this.getModel().getValue("country")).getLong("id");
            QFilter filter = new QFilter("country", "=", countryId);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // 目前仅实现调用单据
        FilterGrid filterGrid = getView().getControl(FILTERGRIDAP);
        Object object = afterF7SelectEvent.getSource();
        if (object instanceof BasedataEdit) {
            BasedataEdit basedataEdit = (BasedataEdit) object;
            if (StringUtils.equalsIgnoreCase(basedataEdit.getFieldKey(), CALLBILL)) {
                DynamicObject callBill = (DynamicObject) this.getModel().getValue(CALLBILL);
                // The call bill's id, read as a string, is used as the entity number of the filter
                // grid, the same way beforeDoOperation passes it to the condition form.
                String entityNumber = callBill.getString("id");
                filterGrid.setEntityNumber(entityNumber);
                // 刷新过滤页面
                getView().updateView(FILTERGRIDAP);
            }
        }

    }


    /**
     * The if/else chain handles the confirm fields and the source fields, where a source change
     * clears values that were built from the old source. The two trailing ifs then handle the
     * element entry columns on their own.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (BillTaxConfigsConfirmEnum.getKeys().contains(fieldKey)) {
            // The first change-set entry's old value is passed on, so a cancelled confirm can
            // restore it.
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();

            this.showConfirmTips(fieldKey, oldValue);

        } else if (StringUtils.equalsIgnoreCase(fieldKey, BillTaxConfigsSettingEnum.BEFOREF7_ELEMENT.getSource())) {
            // A new source invalidates the value chosen under the old group, so that value is
            // cleared.
            getModel().setValue(BillTaxConfigsSettingEnum.BEFOREF7_ELEMENT.getOperateKey(), null);
        } else if (StringUtils.equalsIgnoreCase(fieldKey, BillTaxConfigsSettingEnum.BEFOREF7_PARTY.getSource())) {
            getModel().setValue(BillTaxConfigsSettingEnum.BEFOREF7_PARTY.getOperateKey(), null);
        } else if (StringUtils.equalsIgnoreCase(fieldKey, BillTaxConfigsSettingEnum.PRODUCT.getSource())) {
//      切换管理产品，要素值清空
            getModel().setValue(PRODUCT_FIELD, null);
            getModel().setValue(BillTaxConfigsSettingEnum.PRODUCT.getCondition(), null);
            getModel().setValue(BillTaxConfigsSettingEnum.PRODUCT.getConditionjson(), null);
        } else if (StringUtils.equalsIgnoreCase(fieldKey, BillTaxConfigsSettingEnum.PARTY.getSource())) {
//      切换相关方，要素值清空
            getModel().setValue(BillTaxConfigsSettingEnum.PARTY.getCondition(), null);
            getModel().setValue(BillTaxConfigsSettingEnum.PARTY.getConditionjson(), null);
        } else if (StringUtils.equalsIgnoreCase(fieldKey, BillTaxConfigsSettingEnum.ELEMENT.getSource())) {
//      切换要素，要素值清空
            getModel().setValue(BillTaxConfigsSettingEnum.ELEMENT.getCondition(), null);
            getModel().setValue(BillTaxConfigsSettingEnum.ELEMENT.getConditionjson(), null);
        } else if (StringUtils.equalsIgnoreCase(fieldKey, BillTaxConfigsSettingEnum.SPECIFIC.getSource())) {
//            切换特定货物，要素值清空
            getModel().setValue(SPECIFIC_FIELD, null);
            getModel().setValue(BillTaxConfigsSettingEnum.SPECIFIC.getCondition(), null);
            getModel().setValue(BillTaxConfigsSettingEnum.SPECIFIC.getConditionjson(), null);
        } else if (StringUtils.equalsIgnoreCase(fieldKey, ADDRESS_SOURCE)) {
//            按地址来源改变
            getModel().setValue(ADDRESS_FIELD, null);
        }
//        目标字段改变
        if ("processtype".equals(fieldKey)) {
            // A new process type makes the chosen values meaningless, so the name, id and number
            // of the current element row are cleared together.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("element_entity");
            getModel().setValue(VALUE_NAME, null, rowIndex);
            getModel().setValue("valueid", null, rowIndex);
            getModel().setValue("valuenumber", null, rowIndex);
        }
        if (VALUE_NAME.equals(fieldKey)) {
            // When the value name is emptied, id and number are cleared as well so the three
            // columns stay in step; a non-empty name leaves them untouched.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = this.getModel().getEntryCurrentRowIndex("element_entity");

            if (org.apache.commons.lang3.StringUtils.isEmpty(newValue)) {
                getModel().setValue("valueid", null, rowIndex);
                getModel().setValue("valuenumber", null, rowIndex);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // formId and zdysysType start empty and are set from the row's process type before the
        // list is opened.
        String key = ((Control) evt.getSource()).getKey();
        String formId = "";
        String zdysysType = "";
        if (VALUE_NAME.equalsIgnoreCase(key)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("element_entity");
            DynamicObject processType = (DynamicObject) this.getModel().getValue("processtype", rowIndex);
            if (processType != null) {
                Long id = processType.getLong("id");
                QFilter idQFilter = new QFilter("id", "=", id);
                List<QFilter> qFilters = new ArrayList<>();
                // Loads the process type with its kind and data source so the kind decides which
                // list to show.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BASTAX_PROCESS_TYPE, "id,name,number,processtype,datasourcevar", new QFilter[]{idQFilter});
                if (EmptyCheckUtils.isNotEmpty(dynamicObject)) {
                    String processtype = dynamicObject.getString("processtype");
                    // Kind "0" lists the form named by the data source's id with no extra filter.
                    // Kind "1" lists bastax_process filtered by group number equal to the process
                    // type number. Kind "2" opens nothing.
                    if ("0".equals(processtype)) {
                        DynamicObject dy = dynamicObject.getDynamicObject("datasourcevar");
                        if (dy != null) {
                            formId = dy.getString("id");
                        }
                        zdysysType = "0";
                    } else if ("1".equals(processtype)) {
                        formId = "bastax_process";
                        zdysysType = "1";
                        // 过滤参数
                        String type = String.valueOf(dynamicObject.get("number"));
                        qFilters.add(new QFilter("group.number", "=", type));
                    } else if ("2".equals(processtype)) {
                        return;
                    }
                }
                // The selection returns through closedCallBack under the action id
                // showFormCallBack.
                showBaseDataForm(formId, qFilters, zdysysType);
            }
        }
    }

    /**
     * Builds a list dialog for formId; only zdysysType "1" switches it to bos_listf7 and replaces
     * its filters with qFilters.
     */
    private void showBaseDataForm(String formId, List<QFilter> qFilters, String zdysysType) {
        // 创建列表显示参数
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(formId, false);
        if ("1".equals(zdysysType)) {
            listShowParameter.setFormId("bos_listf7");
            listShowParameter.getListFilterParameter().setQFilters(qFilters);
        }
        // 设置回调方法
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "showFormCallBack"));
        // 打开基础资料列表界面
        getView().showForm(listShowParameter);
    }

    /**
     * Clears the entry and then adds exactly one row, so the condition mirror always sits at row
     * 0, where the call-condition callbacks write it. The header callcondition is copied into that
     * row.
     */
    private void createCallconditionEntity() {
        this.getModel().deleteEntryData(CALLCONDITION_ENTITY);
        int rowIndex = this.getModel().createNewEntryRow(CALLCONDITION_ENTITY);
        this.getModel().setValue(CONDITION, this.getModel().getValue("callcondition"), rowIndex);
    }

    /**
     * The change flag under confirmEnum.getChange() marks a revert made by confirmCallBack. When
     * it is "true", this change is the restore, so it is only reset to "false" and no dialog
     * appears. Otherwise the old id is cached under fieldKey, with an empty string when there was
     * none, so that a cancel can put it back.
     */
    private void showConfirmTips(String fieldKey, DynamicObject oldValue) {
        if (BillTaxConfigsConfirmEnum.getKeys().contains(fieldKey)) {
            BillTaxConfigsConfirmEnum confirmEnum = BillTaxConfigsConfirmEnum.getEnumByKey(fieldKey);

            if (!"true".equals(this.getPageCache().get(confirmEnum.getChange()))) {
                this.getPageCache().put(fieldKey, ObjectUtils.isEmpty(oldValue) ? "" : oldValue.getString("id"));
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(fieldKey, this);
                // A country change prompts only when at least one of the five country-bound
                // entries has rows; with all of them empty it just re-evaluates the specific goods
                // tab.
                if (StringUtils.equalsIgnoreCase(fieldKey, BillTaxConfigsConfirmEnum.COUNTRY.getKey())) {
                    DynamicObjectCollection productrows = this.getModel().getEntryEntity("product_entity");
                    DynamicObjectCollection addressrows = this.getModel().getEntryEntity("address_entity");
                    DynamicObjectCollection partyrows = this.getModel().getEntryEntity("party_entity");
                    DynamicObjectCollection elementrows = this.getModel().getEntryEntity("element_entity");
                    DynamicObjectCollection specificrows = this.getModel().getEntryEntity("specific_entity");
                    if ((!ObjectUtils.isEmpty(productrows) && productrows.size() > 0) || (!ObjectUtils.isEmpty(partyrows) && partyrows.size() > 0) || (!ObjectUtils.isEmpty(addressrows) && addressrows.size() > 0) || (!ObjectUtils.isEmpty(elementrows) && elementrows.size() > 0) || (!ObjectUtils.isEmpty(specificrows) && specificrows.size() > 0)) {
                        this.getView().showConfirm(confirmEnum.getShowConfirm(), MessageBoxOptions.OKCancel, confirmCallBackListener);
                    } else {
                        this.showSpecificProduct();
                    }
                } else if (StringUtils.equalsIgnoreCase(fieldKey, BillTaxConfigsConfirmEnum.CALLBILL.getKey())) {
                    // A call bill change prompts only when a call condition json exists; with
                    // none, nothing else happens.
                    Object callcondition = this.getModel().getValue("callconditionjson");
                    if (!ObjectUtils.isEmpty(callcondition)) {
                        this.getView().showConfirm(confirmEnum.getShowConfirm(), MessageBoxOptions.OKCancel, confirmCallBackListener);
                    }
                }
            } else {
                this.getPageCache().put(confirmEnum.getChange(), "false");
            }
        }
    }

    /**
     * The callback id is the field key given to the ConfirmCallBackListener in showConfirmTips.
     * Example: the country changes from A to B while product rows exist. Yes resets the flag and
     * deletes the five entries. Cancel sets the flag to "true" and writes A's cached id back. That
     * write fires propertyChanged again, and showConfirmTips then only resets the flag.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
//        message弹窗点击事件
        String fieldKey = messageBoxClosedEvent.getCallBackId();
        if (BillTaxConfigsConfirmEnum.getKeys().contains(fieldKey)) {
            BillTaxConfigsConfirmEnum billTaxConfigsEnum = BillTaxConfigsConfirmEnum.getEnumByKey(fieldKey);
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getPageCache().put(billTaxConfigsEnum.getChange(), "false");
                if (StringUtils.equalsIgnoreCase(fieldKey, BillTaxConfigsConfirmEnum.COUNTRY.getKey())) {
                    getModel().deleteEntryData("product_entity");
                    getModel().deleteEntryData("address_entity");
                    getModel().deleteEntryData("party_entity");
                    getModel().deleteEntryData("element_entity");
                    getModel().deleteEntryData("specific_entity");
                } else if (StringUtils.equalsIgnoreCase(fieldKey, BillTaxConfigsConfirmEnum.CALLBILL.getKey())) {
                    // The old condition names fields of the previous bill, so the header pair and
                    // its row 0 mirror are cleared together.
                    getModel().setValue("callcondition", null);
                    getModel().setValue("callconditionjson", null);
                    getModel().setValue(CONDITION, null, 0);
                }
            } else {
                this.getPageCache().put(billTaxConfigsEnum.getChange(), "true");
                // Restores the id cached by showConfirmTips; the flag set on the line before keeps
                // this write from prompting again.
                getModel().setValue(fieldKey, this.getPageCache().get(fieldKey));
            }
            // The country may now be new or restored, so tab visibility is worked out again in
            // both cases.
            if (StringUtils.equalsIgnoreCase(fieldKey, BillTaxConfigsConfirmEnum.COUNTRY.getKey())) {
                this.showSpecificProduct();
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Donothing operations open the condition form for an entry row or for the header;
        // NewEntry operations are gated on the country.
        if (args.getSource() instanceof Donothing) {
            String operateKey = ((Donothing) args.getSource()).getOperateKey();
            if (BillTaxConfigsSettingEnum.getOperateKeylist().contains(operateKey)) {
                BillTaxConfigsSettingEnum settingEnum = BillTaxConfigsSettingEnum.getEnumByOperateKey(operateKey);
                EntryGrid entryentity = this.getControl(settingEnum.getEntity());
                // Uses the grid's focused row, matching the row that beforeF7Select reads for the
                // same enum.
                int focusRow = entryentity.getEntryState().getFocusRow();
                DynamicObject source = (DynamicObject) getModel().getValue(settingEnum.getSource(), focusRow);
                if (ObjectUtils.isEmpty(source)) {
                    getView().showTipNotification(settingEnum.getShowConfirm());
                    args.setCancel(true);
                    return;
                }

                // The source bill's id, read as a string, tells the condition form which bill's
                // fields to offer.
                String entityNumber = source.getString("id");
                openSettingPage(focusRow, entityNumber, settingEnum.getEntity(), settingEnum.getConditionjson(), settingEnum.getOperateKey());
            } else if (StringUtils.equalsIgnoreCase(operateKey, CALLCONDITION_SETTTING)) {
                Object callbill = getModel().getValue("callbill");
                Object conditionjson = getModel().getValue("callconditionjson");
                if (ObjectUtils.isEmpty(callbill)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择调用单据", "BillTaxConfigsEdit_2", "bamp-bastax-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                } else {
                    String entityNumber = ((DynamicObject) callbill).getString("id");
                    // Passes the stored header condition json so the form opens with the existing
                    // conditions.
                    openCallSettingPage(entityNumber, conditionjson, CALLCONDITION_SETTTING);
                }
            }
        } else if (args.getSource() instanceof NewEntry) {
//            判断是否填写国家，缺少的表单进行提示
            String operateKey = ((NewEntry) args.getSource()).getOperateKey();
            // Only the product, party, element and specific new-entry keys require a country;
            // adding address rows is not gated here.
            if (ObjectUtils.isEmpty(getModel().getValue("country")) && (StringUtils.equalsIgnoreCase("newentry_product", operateKey) || StringUtils.equalsIgnoreCase("newentry_party", operateKey)
                    || StringUtils.equalsIgnoreCase("newentry_element", operateKey) || StringUtils.equalsIgnoreCase("newentry_specific", operateKey))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写基本信息区域的国家或地区。", "BillTaxConfigsEdit_3", "bamp-bastax-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // After a save the display row is rebuilt from the saved callcondition, and the model is
        // marked unchanged so that this rebuild alone does not count as an unsaved edit.
        if (afterDoOperationEventArgs.getSource() instanceof Save) {
            this.createCallconditionEntity();
            this.getModel().setDataChanged(false);

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        // The setting action ids write the returned condition and json into the current row of the
        // enum's entry; null return data, as when the form closes without a result, leaves the row
        // as it was.
        if (BillTaxConfigsSettingEnum.getOperateKeylist().contains(key)) {
            BillTaxConfigsSettingEnum settingEnum = BillTaxConfigsSettingEnum.getEnumByOperateKey(key);
            Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
            if (filterData != null) {
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(settingEnum.getEntity());

                this.getModel().setValue(settingEnum.getCondition(), filterData.get("callcondition"), currentRowIndex);
                this.getModel().setValue(settingEnum.getConditionjson(), filterData.get("callconditionjson"), currentRowIndex);
            }

        } else if (StringUtils.equalsIgnoreCase(key, CALLCONDITION_SETTTING)) {
//                回传值
            Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
            if (filterData != null) {
                this.getModel().setValue("callcondition", filterData.get("callcondition"));
                this.getModel().setValue("callconditionjson", filterData.get("callconditionjson"));
                // Keeps the row 0 mirror equal to the header callcondition, as
                // createCallconditionEntity does.
                this.getModel().setValue(CONDITION, filterData.get("callcondition"), 0);
            }
        } else if ("showFormCallBack".equalsIgnoreCase(key)) {
            List<String> ids = new ArrayList<>(1);
            List<String> names = new ArrayList<>(1);
            List<String> numbers = new ArrayList<>(1);
            ListSelectedRowCollection rt = (ListSelectedRowCollection) evt.getReturnData();
            int rowIndex = this.getModel().getEntryCurrentRowIndex("element_entity");
            // An empty or null selection clears all three value columns of the current element
            // row.
            if (rt == null || CollectionUtils.isEmpty(rt)) {
                getModel().setValue("valueid", null, rowIndex);
                getModel().setValue(VALUE_NAME, null, rowIndex);
                getModel().setValue("valuenumber", null, rowIndex);
            } else {
                // Joins the selected rows with commas in the same order; for example, two rows
                // with ids 101 and 102 and names A and B give valueid "101,102" and valuename
                // "A,B".
                for (ListSelectedRow row : rt) {
                    ids.add(row.getPrimaryKeyValue().toString());
                    numbers.add(row.getNumber());
                    names.add(row.getName());
                }
                getModel().setValue("valueid", StringUtils.join(ids.toArray(), ","), rowIndex);
                getModel().setValue(VALUE_NAME, StringUtils.join(names.toArray(), ","), rowIndex);
                getModel().setValue("valuenumber", StringUtils.join(numbers.toArray(), ","), rowIndex);
            }

        }

    }


    /**
     * get bill filter fields matching the given field numbers
     *
     * @param entityNumber    bill entity number
     * @param billfieldnumber comma separated field numbers
     * @return matching filter fields
     */
    private List<FilterField> getBillFilterFields(String entityNumber, String billfieldnumber) {
        // The list stays empty when billfieldnumber is empty; otherwise the filter fields are
        // matched exactly on full field name, so "a, b" keeps "a" but not " b".
        List<FilterField> list = new ArrayList<>();
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<FilterField> filterFields = entityTypeUtil.getFilterFields(mainType);
        if (!ObjectUtils.isEmpty(billfieldnumber)) {
            String[] numbers = billfieldnumber.split(",");
            List<String> fieldNumbers = Arrays.asList(numbers);
            list = filterFields.stream().filter(filterField -> fieldNumbers.contains(filterField.getFullFieldName())).collect(Collectors.toList());
        }
        return list;
    }

    /**
     * Passes the row's stored condition json under the given column name so the form can show
     * earlier conditions. The result returns through closedCallBack under actionId.
     */
    protected void openSettingPage(int rowIndex, String entityNumber, String entityfield, String conditionjson, String actionId) {
        // 获取选中行数据

        DynamicObject selectedRow = this.getModel().getEntryRowEntity(entityfield, rowIndex);

        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("bdtaxr_billtax_filter");
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.setCaption(ResManager.loadKDString("转换条件配置", "BillTaxConfigsEdit_4", "bamp-bastax-formplugin", new Object[0]));
        formshowParameter.setCustomParam("billNumber", entityNumber);
        formshowParameter.setCustomParam("callconditionjson", selectedRow.get(conditionjson));
        // Only the specific goods operation asks the form to show its header section.
        if (StringUtils.equalsIgnoreCase(actionId, BillTaxConfigsSettingEnum.SPECIFIC.getOperateKey())) {
            formshowParameter.setCustomParam("display_header", Boolean.TRUE);
        } else {
            formshowParameter.setCustomParam("display_header", Boolean.FALSE);
        }
        // 打开形式为模态方式显示
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 打开表单
        this.getView().showForm(formshowParameter);
    }

    /**
     * Same condition form as openSettingPage, but with the header section always shown and the
     * conditions taken from the bill header.
     */
    private void openCallSettingPage(String entityNumber, Object conditionjson, String actionId) {
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("bdtaxr_billtax_filter");
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.setCaption(ResManager.loadKDString("过滤条件配置", "BillTaxConfigsEdit_5", "bamp-bastax-formplugin", new Object[0]));
        formshowParameter.setCustomParam("display_header", Boolean.TRUE);
        formshowParameter.setCustomParam("billNumber", entityNumber);
        formshowParameter.setCustomParam("callconditionjson", conditionjson);
        // 打开形式为模态方式显示
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 打开表单
        this.getView().showForm(formshowParameter);
    }

    /**
     * Reads billfieldnumber from the bdtaxr_bill_configs record whose billentity matches and
     * splits it on commas; with no record the list is empty.
     */
    private List<String> getFilterColunms(String entityNumber) {
        List<String> list = new ArrayList<>(10);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bdtaxr_bill_configs", "billfieldnumber", new QFilter[]{new QFilter("billentity", "=", entityNumber)});
        if (!ObjectUtils.isEmpty(dynamicObject)) {
            String billfieldnumber = dynamicObject.getString("billfieldnumber");
            list = Stream.of(billfieldnumber.split(",")).collect(Collectors.toList());
        }
        return list;
    }

    /**
     * A record counts when its status is "C", enable is "1", its start date has passed and its end
     * date is empty or not yet passed, and its country matches. With no country, the value in the
     * country filter is null.
     */
    private void showSpecificProduct() {
        Object country = this.getModel().getValue("country");
        QFilter countryFilter = new QFilter("country", "=", ObjectUtils.isEmpty(country) ? null : ((DynamicObject) country).get("id"));
        QFilter startDate = new QFilter("startdate", "<=", new Date());
        QFilter endDate = new QFilter("enddate", "is null", null).or(new QFilter("enddate", ">=", new Date()));
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        if (QueryServiceHelper.exists(BASTAX_DRC_COUNTRY, new QFilter[]{statusFilter, enableFilter, startDate, endDate, countryFilter})) {
            // Called from beforeBindData, from showConfirmTips when the country changes with no
            // dependent rows, and from confirmCallBack.
            this.getView().setVisible(true, "specific_tab");
        } else {
            // When the tab is hidden, its rows are deleted so that no data remains under a tab the
            // user cannot see, and the first tab page is activated.
            this.getView().setVisible(false, "specific_tab");
//            tab隐藏时，清空数据
            this.getModel().deleteEntryData("specific_entity");
//            跳转tab到第一页
            Tab tab = this.getControl(TABAP);
            tab.activeTab("tabpageap");
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

    }


}
