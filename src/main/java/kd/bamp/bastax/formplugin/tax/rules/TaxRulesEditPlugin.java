/*
 * Drives the tax rule edit form: it narrows each base-data picker to records that are enabled and
 * currently in effect, keeps the rule-condition entry (entryentity) and the rule-result entry
 * (entryentity1) consistent with the header fields, and fills condition values from pop-up forms.
 * Changing the tax system, tax type or tax rule classification asks for confirmation before
 * dependent data is cleared. The old value is kept in the page cache so it can be restored on
 * cancel. Page-cache flags stop the restoring or clearing setValue calls from raising the prompt
 * again, and Save is blocked until every condition row and at least one result row are complete.
 */
package kd.bamp.bastax.formplugin.tax.rules;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bamp.bastax.common.enums.TaxRulesEnum;
import kd.bamp.bastax.common.util.EmptyCheckUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 税收规则编辑
 */
public class TaxRulesEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Key of the rule-condition entry; every per-row read and write on condition fields uses the
     * current row of this entry.
     */
    private static final String ENTYR_ENTITY = "entryentity";

    private static final String TYPE = "type";

    private static final String ITEM_RESULT = "itemresult";

    private static final String ITEM_CLASS = "itemclass";

    /**
     * Page-cache flag and confirm callback id for the classification prompt. It holds "true" only
     * while a cancelled change is being reverted, so the revert does not prompt again.
     */
    private static final String TYPE_CHANGE = "type_change";

    /**
     * Page-cache key holding the previous classification id; it is read back as a Long when the
     * user cancels the prompt.
     */
    private static final String OLD_TYPEVALUE = "old_typevalue";

    private static final String ENTRY_CLASS = "entryclass";

    private static final String ENTRY_TYPE = "entrytype";

    private static final String VALUE_NAME = "valuename";

    private static final String BASTAX_ADDRESSTYPE = "bastax_addresstype";

    private static final String BASTAX_PARTY_TYPE = "bastax_party_type";

    private static final String BASTAX_TAXPRODUCT = "bastax_taxproduct";

    private static final String BASTAX_PROCESS_TYPE = "bastax_process_type";

    private static final String TTC_QUALITY_TYPE = "ttc_quality_type";

    private static final String BD_TAXAPTITUDES = "bd_taxaptitudes";

    private static final String ID = "id";

    private static final String COUNTRY_ID = "countryid";

    private static final String ENABLE = "enable";

    private static final String CREATE_ORG = "createorg";

    private static final String BD_TAXATIONSYS = "bd_taxationsys";

    /**
     * Set to "true" just before a cancelled tax-system change is reverted, so the propertyChanged
     * raised by the revert skips the prompt and resets the flag to "false".
     */
    private static final String TAXSYSTEM_CHANGE = "taxsystem_change";
    /**
     * Same revert guard as TAXSYSTEM_CHANGE, but for the tax type field.
     */
    private static final String TAXTYPE_CHANGE = "taxtype_change";
    /**
     * Set to "true" when a confirmed tax-system change clears the tax type, so that clearing does
     * not open a second prompt; propertyChanged resets it to "false" after each tax type change.
     */
    private static final String IGNORE_SHOWCONFIRMTIPS = "ignore_showConfirmTips";

    /**
     * Suppresses the classification prompt while a confirmed tax-system change clears the
     * classification; it is reset to "false" on every classification change.
     */
    private static final String IGNORE_TYPE = "ignore_type";
    /**
     * Page-cache key holding a JSON map that the address-picking form's multiple-choice result is
     * read from.
     */
    private static final String MULTIPLE_CHOICE_RESULT = "multiple_choice_result";

    private static final String BD_COUNTRY = "bd_country";
    private static final String BD_ADMINDIVISION = "bd_admindivision";
    private static final String BASTAX_TAXAREA = "bastax_taxareagroup";

    private static final String BD_TAX_CATEGORY = "bd_taxcategory";
    private static final String TAXAREAGROUP = "taxareagroup";

    /**
     * Key of the rule-result entry, whose rows hold a tax code in taxcodenumber.
     */
    private static final String ENTYR_ENTITY1 = "entryentity1";


    private static final String TAX_SYSTEM = "taxsystem";

    private static final String TAXTYPE = "taxtype";

    private static final String COUNTRY = "country";

    private static final String TAX_CODE_NUMBER = "taxcodenumber";

    /**
     * Used both as the form id of the free-text value dialog and as the action id of its close
     * callback.
     */
    private static final String TTC_VALUE_DIALOG = "ttc_value_dialog";
    private static final String TAXATIONSYS = "taxationsys";


    /**
     * Registers the valuename click that opens value pickers, and before-F7 filters on the header
     * fields and the tax code. The tax code also gets an after-F7 listener so duplicate rule
     * results can be removed once rows are selected.
     */
    @Override
    public void registerListener(EventObject e) {
        // 给valuename注册点击事件
        this.addClickListeners("valuename");
        // 给taxtype注册BeforeF7Select事件
        BasedataEdit taxtype = this.getView().getControl("taxtype");
        taxtype.addBeforeF7SelectListener(this);
        // 给taxsystem注册BeforeF7Select事件
        BasedataEdit taxsystem = this.getView().getControl("taxsystem");
        taxsystem.addBeforeF7SelectListener(this);
        BasedataEdit type = this.getView().getControl("type");
        type.addBeforeF7SelectListener(this);
        //规则结果注册事件
        BasedataEdit taxcodenumber = this.getView().getControl(TAX_CODE_NUMBER);
        taxcodenumber.addBeforeF7SelectListener(this);
        taxcodenumber.addAfterF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {

    }

    /**
     * Picks the branch by the name of the field whose F7 is opening. Each branch cancels the F7
     * with a tip when a required header value is missing, and otherwise replaces the list filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // For the tax type, only base tax categories of the chosen tax system that are in effect
        // today are offered; see getValidTaxCategory for the date rule.
        if ("taxtype".equalsIgnoreCase(name)) {
            //获得税收制度对象；
            DynamicObject taxsystem = (DynamicObject) this.getModel().getValue(TAX_SYSTEM);
            //判断税收制度是否为空；
            if (ObjectUtils.isEmpty(taxsystem)) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("请先选择基本信息的税收制度。", "TaxRulesEditPlugin_0", "bamp-bastax-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            //根据税收制度id获得可用的基准税种id（启用日期<=当前日期 且 有效期至+1天>=当前日期）
            List<Long> validTaxCategory = this.getValidTaxCategory(taxsystem.getLong("id"));
            //得到可用基准税种的过滤条件；
            QFilter taxationsysidFilter = new QFilter("id", "in", validTaxCategory);
            //获得页面的参数集合
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            //设置过滤条件对象
            listShowParameter.getListFilterParameter().setFilter(taxationsysidFilter);
        } else if ("type".equalsIgnoreCase(name)) {
            //获得税收制度对象；
            DynamicObject taxsystem = (DynamicObject) this.getModel().getValue(TAX_SYSTEM);
            //判断税收制度是否为空；
            if (ObjectUtils.isEmpty(taxsystem)) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("请先选择基本信息的税收制度。", "TaxRulesEditPlugin_0", "bamp-bastax-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            //得到税收制度下税则分类的过滤条件；
            QFilter taxationsysidFilter = new QFilter("taxsystem", "in", taxsystem.getLong("id"));
            //获得页面的参数集合
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            //设置过滤条件对象
            listShowParameter.getListFilterParameter().setFilter(taxationsysidFilter);
        }else  if ("taxcodenumber".equalsIgnoreCase(name)){
            //获取税种
            DynamicObject taxtype = (DynamicObject) this.getModel().getValue(TAXTYPE);
            //获取税收制度
            DynamicObject taxsystem = (DynamicObject) this.getModel().getValue(TAX_SYSTEM);
            //如果税收制度或者税种为空，则提示
            if (ObjectUtils.isEmpty(taxtype) || ObjectUtils.isEmpty(taxsystem)){
                this.getView().showTipNotification(ResManager
                        .loadKDString("请先选择基本信息的税收制度和税种。", "TaxRulesEditPlugin_1", "bamp-bastax-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            //获取符合要求的数据
            List<Long> validTaxdodes = getValidTaxCode(taxtype, taxsystem);
            QFilter qFilter = new QFilter("id","in",validTaxdodes);
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            //设置税码管理的过滤条件
            listShowParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * Returns ids of enabled tax codes of the given tax system and tax type whose startdate has
     * passed and whose enddate is empty or not yet past. The end date check runs in Java after
     * loading, because an open end date must also pass. An empty list gives an "in" filter that
     * matches no codes.
     */
    public List<Long> getValidTaxCode(DynamicObject taxtype, DynamicObject taxationsys) {
        List<Long> bids = new ArrayList<Long>();
        Long taxtypeid = taxtype.getLong("id");


        Long taxationsysid = taxationsys.getLong("id");
        //过滤条件
        QFilter filter = new QFilter("enable","=","1").and(new QFilter("taxationsys","=",taxationsysid)).and(new QFilter("taxtype","=",taxtypeid)).and("startdate","<=",new Date());
        //加载税码
        DynamicObject[] taxCodes = BusinessDataServiceHelper.load("bastax_taxcode","id,number,enddate",new QFilter[]{filter});
        for (DynamicObject taxCode : taxCodes) {
            // A code whose enddate is earlier than the current instant is dropped, with no grace
            // day, unlike getValidTaxCategory.
            if (taxCode.getDate("enddate") == null || taxCode.getDate("enddate").getTime() >= new Date().getTime()) {
                bids.add(taxCode.getLong("id"));
            }
        }

        return bids;
    }

    /**
     * Runs after tax codes are picked for the rule-result entry. Each selected key is checked
     * against the entry, a second occurrence is removed, and the names of removed codes are
     * collected for one tip.
     */
    public void afterF7Select(AfterF7SelectEvent evt) {
        ListSelectedRowCollection listSelectedRows = evt.getListSelectedRowCollection();
        List<String> duplicateTaxRate = new ArrayList<>(8);
        if (!CollectionUtils.isEmpty(listSelectedRows)) {
            //检查所选税码是否重复录入
            for (ListSelectedRow selectedRow : listSelectedRows) {
                // The primary key is compared as a string, case-insensitively, against each row's
                // tax code id.
                String itemId = String.valueOf(selectedRow.getPrimaryKeyValue());
                DynamicObject taxRate = this.isDuplicateRuleResult(itemId);
                if (taxRate != null) {
                    duplicateTaxRate.add(taxRate.getString("name"));
                }
            }
        }
        // Called even when nothing was selected; an empty list shows no tip.
        showRuleResultNotification(duplicateTaxRate);
    }

    /**
     * Joins the names with "、", so names ["A","B"] give the tip text with "A、B".
     */
    private void showRuleResultNotification(List<String> list) {
        if (list.size() > 0) {
            String msg = StringUtils.join(list.toArray(), "、");
            this.getView().showTipNotification(String.format(ResManager.loadKDString("已存在规则结果：%1$s。", "TaxRulesEditPlugin_2", "bamp-bastax-formplugin", new Object[0]), msg));
        }
    }

    /**
     * Reacts to header and entry field changes. The classification, tax system and tax type
     * changes may prompt. Entry field changes clear the dependent cells of the current condition
     * row, and a tax area group change empties both entries.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (TYPE.equals(name)) {
            // Only the first change-set item is read, and a change from empty (null old value)
            // never prompts.
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (!StringUtils.equalsIgnoreCase("true", this.getPageCache().get(IGNORE_TYPE)) && oldValue != null) {
                showConfirmTips(oldValue.getString("id"));
            }
            //重置
            this.getPageCache().put(IGNORE_TYPE, "false");
        }

        // 清除被修改行
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTYR_ENTITY);
        // The cascade goes from broad to narrow: a new tax element class clears type, value and
        // condition; a new type clears value and condition; a new condition clears only the value.
        // Stale values of the previous choice therefore cannot survive.
        if (ENTRY_CLASS.equals(name)) {
            this.getModel().setValue(ENTRY_TYPE, null, rowIndex);
            this.getModel().setValue(VALUE_NAME, null, rowIndex);
            this.getModel().setValue("valueid", null, rowIndex);
            this.getModel().setValue("condition", null, rowIndex);
        } else if (ENTRY_TYPE.equals(name)) {
            this.getModel().setValue(VALUE_NAME, null, rowIndex);
            this.getModel().setValue("valueid", null, rowIndex);
            this.getModel().setValue("condition", null, rowIndex);
        } else if ("condition".equals(name)) {
            this.getModel().setValue(VALUE_NAME, null, rowIndex);
            this.getModel().setValue("valueid", null, rowIndex);
        } else if ("taxsystem".equalsIgnoreCase(name)) {
            // Unlike the tax type branch, no suppression flag is checked here; a revert is skipped
            // instead by the TAXSYSTEM_CHANGE flag inside showConfirmTips.
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (oldValue != null) {
                showConfirmTips(name, oldValue);
            }
        } else if (StringUtils.equalsIgnoreCase(TAXTYPE, name)) {
            // Skipped when the tax-system confirmation is clearing the tax type itself.
            if(!StringUtils.equalsIgnoreCase("true", this.getPageCache().get(IGNORE_SHOWCONFIRMTIPS))){
                DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
                if (oldValue != null) {
                    showConfirmTips(name, oldValue);
                }
            }
            //重置
            this.getPageCache().put(IGNORE_SHOWCONFIRMTIPS, "false");
        }else if (StringUtils.equalsIgnoreCase(TAXAREAGROUP, name)) {
           // Any tax area group change, including one to empty, deletes all condition and result
           // rows without asking.
           clearEntryentity();
        }
    }

    /**
     * 税区变化时清除单据分录数据
     */
    private void clearEntryentity(){
        // Deleting both entries removes every condition and every result row.
        this.getModel().deleteEntryData(ENTYR_ENTITY);
        this.getModel().deleteEntryData(ENTYR_ENTITY1);

    }

    /**
     * 修改税种或税收制度时的确认提示
     *
     * @param fieldKey
     */
    private void showConfirmTips(String fieldKey, DynamicObject oldValue) {

        // When the revert flag is "true", the change is the programmatic restore after a cancel,
        // so no prompt is shown and the flag goes back to "false".
        if (StringUtils.equalsIgnoreCase(fieldKey, TAXTYPE)) {
            if (!"true".equals(this.getPageCache().get(TAXTYPE_CHANGE))) {
                // The old id is cached under the field key itself ("taxtype"), so confirmCallBack
                // can restore it with setValue on cancel.
                this.getPageCache().put(fieldKey, ObjectUtils.isEmpty(oldValue) ? "" : oldValue.getString("id"));
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(fieldKey, this);
                //规则结果
                DynamicObjectCollection taxrateRows = this.getModel().getEntryEntity(ENTYR_ENTITY1);
                //判断集合是否为空，取决于用户是否录入明细信息
                if (!ObjectUtils.isEmpty(taxrateRows) && taxrateRows.size() > 0) {
                    this.getView().showConfirm(ResManager.loadKDString("修改税种，将清空规则结果中的数据，确认要修改吗？",
                                    "TaxRulesEditPlugin_3", "bamp-bastax-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, confirmCallBackListener);
                }
            } else {
                //重置
                this.getPageCache().put(TAXTYPE_CHANGE, "false");
            }
        } else if (StringUtils.equalsIgnoreCase(fieldKey, TAX_SYSTEM)) {
            // Same revert guard as for the tax type, using TAXSYSTEM_CHANGE.
            if (!"true".equals(this.getPageCache().get(TAXSYSTEM_CHANGE))) {
                this.getPageCache().put(fieldKey, ObjectUtils.isEmpty(oldValue) ? "" : oldValue.getString("id"));
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(fieldKey, this);
                //规则条件
                DynamicObjectCollection conditionRows = this.getModel().getEntryEntity(ENTYR_ENTITY);
                //规则结果
                DynamicObjectCollection taxruleows = this.getModel().getEntryEntity(ENTYR_ENTITY1);
                //税种
                Object taxtype = this.getModel().getValue(TAXTYPE);
                //税则分类
                Object type =this.getModel().getValue(TYPE);
                //判断是否已录入数据
                if ((!ObjectUtils.isEmpty(conditionRows) && conditionRows.size() > 0)
                        || (!ObjectUtils.isEmpty(taxruleows) && taxruleows.size() > 0)
                        ||taxtype !=null|| type!=null
                ) {
                    this.getView().showConfirm(ResManager.loadKDString("修改税收制度，将清空税则分类、税种、规则条件、规则结果中的数据，确认要修改吗？",
                                    "TaxRulesEditPlugin_4", "bamp-bastax-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, confirmCallBackListener);
                }

            } else {
                //重置
                this.getPageCache().put(TAXSYSTEM_CHANGE, "false");
            }
        }
    }

    /**
     * 切换税则分类提示
     */
    private void showConfirmTips(String oldValue) {
        if (this.hasEntryRows() && !"true".equals(this.getPageCache().get(TYPE_CHANGE))) {
            this.getPageCache().put(OLD_TYPEVALUE, oldValue);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(TYPE_CHANGE, this);
            // The custom captions are keyed by the Cancel and Yes result values, and
            // confirmCallBack treats a Yes result as confirmation.
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("取消", "TaxRulesEditPlugin_5", "bamp-bastax-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TaxRulesEditPlugin_6", "bamp-bastax-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("切换税则分类，将会清空“规则条件”，确认修改吗?", "TaxRulesEditPlugin_7", "bamp-bastax-formplugin", new Object[0]);
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        } else {
            this.getPageCache().put(TYPE_CHANGE, "false");
        }
    }

    /**
     * 判断表格中是否存在行
     *
     * @return
     */
    private boolean hasEntryRows() {
        int size = this.getModel().getEntryRowCount(ENTYR_ENTITY);
        if (size > 0) {
            return true;
        }
        return false;
    }

    /**
     * Handles the three confirm prompts by callback id. Confirming clears the dependent data.
     * Cancelling sets the matching revert flag to "true" before restoring the old value, because
     * the restore raises propertyChanged again, and the flag makes that pass skip the prompt. The
     * flag is reset once the restore is done, since a restore over an empty value never reaches
     * the prompt check that would reset it.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String fieldKey = messageBoxClosedEvent.getCallBackId();
        if (TYPE_CHANGE.equals(messageBoxClosedEvent.getCallBackId())) {
            // 确认则清空规则条件并新增一行，否则还原税则分类
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                this.getPageCache().put(TYPE_CHANGE, "false");
                // After clearing the conditions, one blank row is added, so the entry is never
                // left empty after a confirmed classification change.
                this.getModel().deleteEntryData(ENTYR_ENTITY);
                this.getModel().createNewEntryRow(ENTYR_ENTITY);
            } else {
                // OLD_TYPEVALUE was cached from a non-null old value, so it parses as the previous
                // classification id.
                Long oldId = Long.valueOf(this.getPageCache().get(OLD_TYPEVALUE));
                this.getPageCache().put(TYPE_CHANGE, "true");
                this.getModel().setValue(TYPE, oldId);
                this.getPageCache().put(TYPE_CHANGE, "false");
            }
        } else if (StringUtils.equalsIgnoreCase(fieldKey, TAXTYPE)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getPageCache().put(TAXTYPE_CHANGE, "false");
                // Only the rule results depend on the tax type; the conditions are kept.
                this.getModel().deleteEntryData(ENTYR_ENTITY1);
            } else {
                this.getPageCache().put(TAXTYPE_CHANGE, "true");
                // The cached id string is written back into the tax type; an empty string is
                // cached only when the old value was empty.
                this.getModel().setValue(fieldKey, this.getPageCache().get(fieldKey));
                this.getPageCache().put(TAXTYPE_CHANGE, "false");
            }
        } else if (StringUtils.equalsIgnoreCase(fieldKey, TAX_SYSTEM)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getPageCache().put(TAXSYSTEM_CHANGE, "false");
                // Both ignore flags are set before the fields are cleared. Otherwise, clearing the
                // tax type and classification would open their own prompts on top of this one.
                this.getPageCache().put(IGNORE_SHOWCONFIRMTIPS,"true");
                this.getPageCache().put(IGNORE_TYPE,"true");
                this.getModel().setValue(TAXTYPE, null);
                this.getModel().setValue(TYPE, null);
                this.getModel().deleteEntryData(ENTYR_ENTITY);
                this.getModel().deleteEntryData(ENTYR_ENTITY1);
            } else {
                this.getPageCache().put(TAXSYSTEM_CHANGE, "true");
                // The old tax system is restored from the cache, and the TAXSYSTEM_CHANGE flag
                // keeps that restore from prompting.
                this.getModel().setValue(fieldKey, this.getPageCache().get(fieldKey));
                this.getPageCache().put(TAXSYSTEM_CHANGE, "false");
            }
        }
    }

    /**
     * click事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Only the valuename button is handled. The current condition row decides which picker
        // opens, from its tax element class, tax element type and condition.
        String key = ((Control)evt.getSource()).getKey();
        if ("valuename".equalsIgnoreCase(key)) {
            // 判断ItemClass和Condition是否有值
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTYR_ENTITY);
            String itemClass = (String)this.getModel().getValue(ENTRY_CLASS, rowIndex);
            DynamicObject itemType = (DynamicObject)this.getModel().getValue(ENTRY_TYPE, rowIndex);
            String condition = (String)this.getModel().getValue("condition", rowIndex);
            // A tax element class and a condition are both required. The type may be empty only
            // for the tax product class, which lists products without a type.
            if (itemClass != null && condition != null) {
                DynamicObject createorg = (DynamicObject)this.getModel().getValue(CREATE_ORG);
                DynamicObject country = null;
                if (createorg != null) {
                    country = (DynamicObject)createorg.get(COUNTRY);
                }

                // The type number filters the address terms, parties and process steps by their
                // group; it is "" when no type is set.
                String type = String.valueOf(itemType == null ? "" : itemType.get("number"));
                if ((itemType == null) && !BASTAX_TAXPRODUCT.equals(itemClass)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“税要素小类”。", "TaxRulesEditPlugin_8", "bamp-bastax-formplugin", new Object[0]));
                    return;
                }

                // 过滤条件
                List<QFilter> qFilters = new ArrayList<>();
                Date now = new Date();

                String formId = "";
                String zdysysType = "";
                boolean isMultiSelect = false;

                switch (itemClass) {
                    case BASTAX_ADDRESSTYPE:
                        formId = "bastax_addressterms";
                        // 地址特征关联地址类别分组
                        qFilters.add(new QFilter("addtype.number", "=", type));
                        break;
                    case BASTAX_PARTY_TYPE:
                        formId = "bastax_party";
                        // 配置当事人关联当事人分组
                        qFilters.add(new QFilter("group.number", "=", type));
                        break;
                    // For process types the picker depends on the processtype of the stored type
                    // record. "0" opens the list named by its data source, "1" opens process steps
                    // filtered by group, and "2" opens a free-text dialog. Any other value stops
                    // with a tip.
                    case BASTAX_PROCESS_TYPE:
                        if (itemType != null) {
                            Long id = itemType.getLong("id");
                            QFilter idQFilter = new QFilter("id", "=", id);
                            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BASTAX_PROCESS_TYPE, "id,name,number,processtype,datasourcevar", new QFilter[]{idQFilter});
                            if (EmptyCheckUtils.isNotEmpty(dynamicObject)) {
                                String processtype = dynamicObject.getString("processtype");
                                if ("0".equals(processtype)) {
                                    //自定义  集合查找开窗
                                    DynamicObject dy = dynamicObject.getDynamicObject("datasourcevar");
                                    if (dy != null) {
                                        formId = dy.getString(ID);
                                    }
                                    // zdysysType records which of these process modes applies, so
                                    // showBaseDataForm can choose how to open the form; it stays
                                    // "" for every other class.
                                    zdysysType = "0";

                                } else if ("1".equals(processtype)) {
                                    formId = "bastax_process";
                                    // 流程步骤按分组过滤
                                    zdysysType = "1";
                                    qFilters.add(new QFilter("group.number", "=", type));
                                } else if ("2".equals(processtype)) {
                                    //录入窗口
                                    formId = TTC_VALUE_DIALOG;
                                    zdysysType = "2";

                                } else {
                                    this.getView().showTipNotification(ResManager.loadKDString("该税要素小类没有维护对应的值类型，请维护。", "TaxRulesEditPlugin_9", "bamp-bastax-formplugin", new Object[0]));
                                    return;
                                }
                            }
                        }
                        break;
                    case BASTAX_TAXPRODUCT:                                    //产品主数据
                        formId = "bastax_taxproduct";
                        break;
                    case TTC_QUALITY_TYPE:
                        formId = BD_TAXAPTITUDES; // 增值税纳税人资质
                        break;
                    default:
                        break;
                }

                // Only "=" and "<>" keep the picker single-select; any other condition, for
                // example "in", allows several values.
                if (!"=".equals(condition) && !"<>".equals(condition)) {
                    isMultiSelect = true;
                }

                // 只取可用数据
                qFilters.add(new QFilter("enable", "=", "1"));
                // 地址特征不按有效期过滤
                if (!BASTAX_ADDRESSTYPE.equals(itemClass)) {
                    QFilter date = new QFilter("startdate", "<=", now);
                    date.and(new QFilter("enddate", ">=", now).or(QFilter.isNull("enddate")));
                    qFilters.add(date);
                }
                // formId stays "" when the class matches no case or the process type record is not
                // found.
                showBaseDataForm(formId, isMultiSelect, qFilters, zdysysType);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税要素分类及条件字段。", "TaxRulesEditPlugin_10", "bamp-bastax-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 打开值选择界面
     *
     * @param formId
     * @param isMultiSelect
     * @param qFilters
     */
    private void showBaseDataForm(String formId, boolean isMultiSelect, List<QFilter> qFilters, String zdysysType) {
        if ("bastax_addressterms".equalsIgnoreCase(formId)) {
            FormShowParameter param = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>(16);
            customParams.put("openModel", "add");
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss inlineStyleCss = new StyleCss();
            inlineStyleCss.setHeight("530");
            inlineStyleCss.setWidth("960");
            param.getOpenStyle().setInlineStyleCss(inlineStyleCss);
            param.setFormId("ttc_tax_rules_area");
            // 设置页面多选或单选标识
            param.setCustomParam("multi", false);
            // The area form answers through showFormAddressCallBack, whose result is read from the
            // page cache, not from the return data.
            param.setCloseCallBack(new CloseCallBack(this, "showFormAddressCallBack"));
            this.getView().showForm(param);
        }
        else if(EmptyCheckUtils.isEmpty(zdysysType)){
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(formId, isMultiSelect);
            // 条件过滤字段
            listShowParameter.getListFilterParameter().setQFilters(qFilters);
            // 回调
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "showFormCallBack"));
            this.getView().showForm(listShowParameter);
        }else if("2".equals(zdysysType)){
            int row = this.getModel().getEntryCurrentRowIndex(ENTYR_ENTITY);
            // The row's current value is passed in so the dialog can show it for editing.
            String valuename = this.getView().getModel().getValue(VALUE_NAME, row).toString();
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId(formId);
            parameter.setCloseCallBack(new CloseCallBack(this, "ttc_value_dialog"));
            //将当前值传给值录入界面展示
            Map<String, Object> params = new HashMap<String, Object>(1);
            params.put(VALUE_NAME, valuename);
            parameter.setCustomParams(params);
            this.getView().showForm(parameter);

        }
        else{
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(formId, isMultiSelect);
            if("1".equals(zdysysType)){
                // Process steps open through the generic list F7 form, with the group, enable and
                // date filters.
                listShowParameter.setFormId("bos_listf7");
                // 条件过滤字段
                listShowParameter.getListFilterParameter().setQFilters(qFilters);
            }

            // 回调
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "showFormCallBack"));
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * Ignores closes without return data and then routes by action id. Each route writes the
     * chosen value into valueid, valuename and, where present, valuenumber of the condition row.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            String callBackID = event.getActionId();
            if ("showFormCallBack".equalsIgnoreCase(callBackID)) {
                List<String> ids = new ArrayList<String>();
                List<String> names = new ArrayList<String>();
                List<String> numbers = new ArrayList<String>();
                ListSelectedRowCollection rt = (ListSelectedRowCollection)event.getReturnData();
                // Ids, numbers and names are gathered in the same order, so the nth entry of each
                // string matches. For example, picks 11 "A" and 12 "B" give valueid "11,12" and
                // valuename "A,B".
                for (ListSelectedRow row : rt) {
                    ids.add(row.getPrimaryKeyValue().toString());
                    numbers.add(row.getNumber());
                    names.add(row.getName());
                }

                // 给分录实体赋值
                int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTYR_ENTITY);
                this.getModel().setValue("valueid", StringUtils.join(ids.toArray(), ","), rowIndex);
                this.getModel().setValue(VALUE_NAME, StringUtils.join(names.toArray(), ","), rowIndex);
                this.getModel().setValue("valuenumber", StringUtils.join(numbers.toArray(), ","), rowIndex);
            } else if ("showFormAddressCallBack".equalsIgnoreCase(callBackID)) {
                //如果是多选，并点击确认
                if (event.getReturnData().toString().equalsIgnoreCase("multiplechoiceCallBack")) {
                    // The area form leaves its choice as a JSON map in the page cache. Only the
                    // last key read by the loop is used, as the administrative level, together
                    // with its value as the record id.
                    HashMap address = JSONObject.parseObject(this.getPageCache().get(MULTIPLE_CHOICE_RESULT), HashMap.class);
                    Set keyset = address.keySet();
                    Iterator iterator = keyset.iterator();

                    String level = null;
                    String id = null;

                    while (iterator.hasNext()) {
                        level = iterator.next().toString();
                        id = address.get(level).toString();
                    }

                    // The level key is mapped through TaxRulesEnum to the entity it refers to, and
                    // the id is then loaded there to get its name and number.
                    String querykey = TaxRulesEnum.getEnumByKey(level).getRelatedb();
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(querykey, "id,number,name", new QFilter[]{new QFilter("id", "=", Long.valueOf(id))});

                    // 给分录实体赋值
                    int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTYR_ENTITY);
                    this.getModel().setValue("valueid", id, rowIndex);
                    this.getModel().setValue(VALUE_NAME, dynamicObject.getString("name"), rowIndex);
                    this.getModel().setValue("valuenumber", dynamicObject.getString("number"), rowIndex);
                    this.getModel().setValue("administrativelevel", level, rowIndex);
                }
            }else if(TTC_VALUE_DIALOG.equalsIgnoreCase(callBackID)){
                Map<String,String> result =(Map<String,String>) event.getReturnData();
                if(result == null){
                    return;
                }
                String value =result.get(VALUE_NAME);
                //获取当前行
                EntryGrid entryGrid = this.getView().getControl(ENTYR_ENTITY);
                // Unlike the other callbacks, this one writes into the first selected grid row,
                // not the model's current row.
                int[] indexs = entryGrid.getSelectRows();
                //赋值
                this.getModel().setValue("valuenumber", value, indexs[0]);
                this.getModel().setValue("valueid", value, indexs[0]);
                this.getModel().setValue(VALUE_NAME, value, indexs[0]);
            }
        }
    }

    /**
     * Validates on Save only. Each condition row needs a tax element class, and a type unless the
     * class is tax product. Rows are numbered from 1 in the tips, and every failing row cancels
     * the save, so more than one tip may be raised.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Save) {
            int size = this.getModel().getEntryRowCount(ENTYR_ENTITY);
            for (int i = 0; i < size; i++) {
                String entryclass = (String)this.getModel().getValue(ENTRY_CLASS, i);
                if (entryclass == null) {
                    args.setCancel(true);
                    this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("行%s：税要素大类不能为空。", "TaxRulesEditPlugin_11",
                                "bamp-bastax-formplugin", new Object[0]), i + 1));
                }

                DynamicObject entrytype = (DynamicObject)this.getModel().getValue(ENTRY_TYPE, i);
                if (entrytype == null && !BASTAX_TAXPRODUCT.equals(entryclass)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("行%s：请先选择税要素小类。", "TaxRulesEditPlugin_12",
                                "bamp-bastax-formplugin", new Object[0]), i + 1));
                }
            }

            //规则结果必录
            DynamicObjectCollection taxruleows = this.getModel().getEntryEntity(ENTYR_ENTITY1);
            // At least one rule result is required; with none, the tax code check is skipped.
            if(taxruleows==null||taxruleows.size()==0){
                args.setCancel(true);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请录入至少一条规则结果。", "TaxRulesEditPlugin_13",
                        "bamp-bastax-formplugin", new Object[0])));
                return;
            }
            //判断规则结果税码是否为空
            boolean error = false;
            // Stops at the first result row without a tax code; one tip covers all such rows.
            for (DynamicObject taxrule : taxruleows) {
                if (taxrule.get("taxcodenumber")==null) {
                    error =true;
                    break;
                }
            }
            if (error) {
                args.setCancel(true);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请按要求填写“税码编码”。", "TaxRulesEditPlugin_14",
                        "bamp-bastax-formplugin", new Object[0])));
            }
        }
    }


    /**
     * 获取国家下可用的税收制度
     *
     * @return
     */
    public List<Long> getValidTaxType(long countryid) {
        List<Long> bids = new ArrayList<Long>();
        //过滤条件
        QFilter filter = new QFilter(ENABLE, "=", "1").and(COUNTRY_ID, "=", countryid).and("activedate", "<=", new Date());
        // 加载税收制度
        DynamicObject[] bd_taxationsys = BusinessDataServiceHelper.load(BD_TAXATIONSYS, "id,number,expdate", new QFilter[]{filter});
        for (DynamicObject bd : bd_taxationsys) {
            if (bd.getDate("expdate") == null || bd.getDate("expdate").getTime() >= new Date().getTime()) {
                bids.add(bd.getLong("id"));
            }
        }
        return bids;
    }

    //基础税种
    public List<Long> getValidTaxCategory(long taxationsysid) {
        List<Long> bids = new ArrayList<Long>();
        //过滤条件
        QFilter filter = new QFilter(ENABLE, "=", "1").and("taxationsysid", "=", taxationsysid).and("activedate", "<=", new Date());
        //加载基础税种
        DynamicObject[] taxCategories = BusinessDataServiceHelper.load(BD_TAX_CATEGORY,
                "id,number,expdate", new QFilter[] {filter});
        for (DynamicObject taxCategory : taxCategories) {
            if (taxCategory.getDate("expdate") == null ||
                    DateUtils.addDays(taxCategory.getDate("expdate"), 1).getTime() >= new Date().getTime()) {
                bids.add(taxCategory.getLong("id"));
            }
        }
        return bids;
    }


    /**
     *
     * 判断规则结果税率是否重复录入
     * @param id
     * @return
     */
    private DynamicObject isDuplicateRuleResult(String id) {
        int size = this.getModel().getEntryRowCount(ENTYR_ENTITY1);
        int count = 0;
        for (int i = 0; i < size; i++) {
            DynamicObject taxrate = (DynamicObject) this.getModel().getValue(TAX_CODE_NUMBER, i);
            if (!ObjectUtils.isEmpty(taxrate)) {
                if (id.equalsIgnoreCase(taxrate.getString("id"))) {
                    if (++count > 1) {
                        // The scan stops right after the deletion, so only one duplicate row is
                        // removed per call and the shifted indexes are never read.
                        this.getModel().deleteEntryRow(ENTYR_ENTITY1, i);
                        return taxrate;
                    }
                }
            }
        }
        return null;
    }
}
