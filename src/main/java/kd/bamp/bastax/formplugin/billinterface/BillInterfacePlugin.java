/*
 * Form plugin for a bill-interface setup form that maps fields of a chosen tax bill to calculation
 * inputs. When a field-mapping F7 opens, beforeF7Select builds a QFilter that limits the choices
 * to that bill's enabled field records and then narrows them by field type, reference entity and
 * tree position. The position test uses getEntryChilds and getChildId, which walk the parent/child
 * tree stored in bdtaxr_where_fields. afterCreateNewData and afterBindData set panel visibility
 * and must-input flags from the service value and fill the cal_button combo with the bill's
 * operations. propertyChanged clears dependent values along the chain bill → taxdetails → tax-line
 * key → tax-line fields, so no upstream change leaves a stale mapping.
 */
package kd.bamp.bastax.formplugin.billinterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bamp.bastax.business.billfields.BillFieldsBusiness;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The plugin is also the F7 listener: registerListener adds this instance to each mapping control,
 * so every F7 on those fields runs beforeF7Select below.
 */
public class BillInterfacePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Key of the service field; the value "billTaxService" selects one group of panels and
     * required fields, and any other non-empty value selects the other group.
     */
    private static final String SERVICE_NAME = "servicename";
    /**
     * These three panel keys are shown only for "billTaxService"; the two panels after them are
     * shown only for other non-empty services.
     */
    private static final String SMJS_FLEX = "smjs_flex";
    private static final String JSYS_FLEX = "jsys_flex";
    private static final String JSAN_FLEX = "jsan_flex";
    private static final String SHJS_FLEX = "shjs_flex";
    private static final String JSSJ_FLEX = "jssj_flex";

    private static final String TAXDETAILS = "taxdetails";
    private static final String ORG = "org_bd";
    private static final String ISSUINGPLACE = "countrykey_bd";
    private static final String BIZDATE = "datekey_bd";
    private static final String ENTITYKEY = "entitykey_bd";
    private static final String IDKEY = "idkey_bd";
    private static final String ENTITYROWKEY = "entityrowkey_bd";
    private static final String ENTITYIDKEY = "entityidkey_bd";

    /**
     * Besides its use as a field key, this name appears inside the string path
     * "internationaltaxkeykey_bd.id" in beforeF7Select, so renaming it means changing that path as
     * well.
     */
    private static final String SH = "internationaltaxkeykey_bd";
    private static final String SHSM = "taxcodekeykey_bd";
    private static final String SHSL = "shsl_bd";
    private static final String SHSLZ = "shslz_bd";
    private static final String SHSE = "shse_bd";
    private static final String SHKDKSJ = "shkdksj_bd";
    private static final String SHBKDKSJ = "shbkdksj_bd";
    private static final String SHXG = "shxg_bd";
    private static final String SHSMYXJ = "shsmyxj_bd";

    private static final String ELEMENT_FILED = "element_filed";
    private static final String ELEMENT_SOURCE = "element_source";
    private static final String ELEMENT_TYPE = "element_type";

    private static final String BASE_SOURCE = "base_source";
    private static final String BASE_FILED = "base_filed";

    private static final String ELEMENT_ENTRYENTITY = "element_entryentity";
    private static final String BASE_ENTRYENTITY = "base_entryentity";
    private static final String BILL = "bill";

    /**
     * 用如下方式定义需要动态过滤条件或加工数据的字段
     */

    private static final List<String> BASEDATA_KEYS = Arrays.asList(

        TAXDETAILS, ORG, ISSUINGPLACE, BIZDATE, ENTITYKEY, IDKEY, ENTITYROWKEY,ENTITYIDKEY,
        SH,SHSM,SHSL,SHSLZ,SHSE,SHKDKSJ,SHBKDKSJ,SHXG,SHSMYXJ,
        ELEMENT_FILED, BASE_FILED);


    // 当选择”计算服务“为”发票计算“时,必录字段
    public final static List<String> mustInputListWhenbillTaxService = Arrays.asList(ORG, ISSUINGPLACE, BIZDATE, "vat", "element_type", "element_filed", "element_source");
    // 当选择”计算服务“为非”发票计算“时,必录字段
    public final static List<String> mustInputListWhenbillTaxLineService = Arrays.asList("base_filed", "base_source");


    /**
     * getControl can return null when a key has no control on this form; such keys are skipped and
     * their F7s get no filter.
     */
    @Override
    public void registerListener(EventObject e) {
        for (String key : BASEDATA_KEYS) {
            BasedataEdit control = getControl(key);
            if (control != null) {
                control.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * The bill may already hold a value here, e.g. a default, so the operation combo is filled
     * right away instead of waiting for a change event.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 新建界面时,控件默认不可见
        setVisibleAndMustInput();
        DynamicObject bill = (DynamicObject) this.getModel().getValue(BILL);
        if (bill != null) {
            this.setCalButtonCombos(bill);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 打开已有单据
        setVisibleAndMustInput();
        DynamicObject bill = (DynamicObject) this.getModel().getValue(BILL);
        if (bill != null) {
            this.setCalButtonCombos(bill);
        }
    }

    /**
     * Resolves the bill number to an entity id, reads that entity's runtime metadata and turns
     * each root-entity operation into a combo item: the operation key is the value, its id is the
     * id and its name is the caption. The callers in this class pass null only after checking for
     * it.
     */
    private void setCalButtonCombos(DynamicObject bill) {
        ComboEdit calButton = this.getControl("cal_button");
        if (bill == null) {
            calButton.setComboItems(new ArrayList<>());
            return;
        }
        // 获取操作列表
        String billNumber = bill.getString("number");
        String entityId = MetadataDao.getIdByNumber(billNumber, MetaCategory.Entity); //通过billNumber获取该单据的entityId
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        List<Operation> operations = metadata.getRootEntity().getOperations();
        final List<ComboItem> combos = new ArrayList<>(8);
        for (Operation operation : operations) {
            final ComboItem item = new ComboItem();
            item.setValue(operation.getKey());
            item.setId(operation.getId());
            item.setCaption(operation.getName());
            combos.add(item);
        }
        calButton.setComboItems(combos);
    }

    /**
     * Example: value "billTaxService" shows the first three panels, makes org, country, date, vat
     * and the three element fields required, and makes base_filed and base_source optional; any
     * other non-empty value reverses all of this.
     */
    public void setVisibleAndMustInput() {
        String value = (String) this.getModel().getValue(SERVICE_NAME);

        // An empty service hides all five panels and returns early, leaving the must-input flags
        // as they were.
        if (StringUtils.isEmpty(value)) {
            this.getView().setVisible(false, SMJS_FLEX, JSYS_FLEX, JSAN_FLEX);
            this.getView().setVisible(false, SHJS_FLEX, JSSJ_FLEX);
            return;
        }
        boolean isBillTaxService = ("billTaxService".equals(value));
        this.getView().setVisible(isBillTaxService, SMJS_FLEX, JSYS_FLEX, JSAN_FLEX);
        this.getView().setVisible(!isBillTaxService, SHJS_FLEX, JSSJ_FLEX);
        for (String key : mustInputListWhenbillTaxService) {
            setMustInput(key, isBillTaxService);
        }
        for (String key : mustInputListWhenbillTaxLineService) {
            setMustInput(key, !isBillTaxService);
        }
    }

    /**
     * The control is used without a null check, so every key in both must-input lists has to exist
     * on the form as a field control.
     */
    private void setMustInput(String key, boolean mustInput) {
        FieldEdit control = this.getControl(key);
        control.setMustInput(mustInput);
    }

    /**
     * Runs only for names in BASEDATA_KEYS and needs a bill; every branch that lacks a
     * prerequisite shows a tip and cancels the F7. In all other cases the base filter (this bill's
     * number, enabled records) is ANDed with a per-field condition, and a name with no branch
     * keeps just the base filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        DynamicObject bill = (DynamicObject) this.getModel().getValue(BILL);
        QFilter filter = null;

        // Fields that need a details row; all of them except BASE_FILED also need the tax-line
        // key, because their filters use its id.
        List<String> keys = Arrays.asList(SHSM,SHSE,SHSL,SHSLZ,SHKDKSJ,SHBKDKSJ,SHXG,SHSMYXJ,BASE_FILED);


        if (BASEDATA_KEYS.contains(name)) {
            if (bill == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写计税单据。", "BillInterfacePlugin_0",
                    "bamp-bastax-formplugin"));
                evt.setCancel(true);
                return;
            }
            // 基于视图清单进行过滤。
            String billNumber = bill.getString("number");
            filter = new QFilter("billnumber", QCP.equals, billNumber).and("enable", QCP.equals, "1");

            //获取计税明细行下所有子节点的id
            Set<Long> entryChilds = getEntryChilds();

            // A parent of 0 marks a top-level field, so org choices are top-level fields that
            // reference the organization entity.
            if (ORG.equals(name)) {
                // 不应该全部都选，应该选择组织字段
                QFilter qFilter = new QFilter("parent", QCP.equals, 0L).
                        and("refentitykey", QCP.in, Collections.singletonList("bos_org"));
                filter.and(qFilter);
            }
            else if (ISSUINGPLACE.equals(name)) {
                // 不应该全部都选，应该选择国家字段
                QFilter qFilter = new QFilter("fieldtype", QCP.equals, "BasedataProp").
                        and("refentitykey", QCP.in, Collections.singletonList("bd_country"));
                filter.and(qFilter);
            } else if (BIZDATE.equals(name)) {
                // 不应该全部都选，应该选择生效日期字段
                QFilter qFilter = new QFilter("parent", QCP.equals, 0L).
                        and("fieldtype", QCP.in, Arrays.asList("DateProp", "DateTimeProp"));
                filter.and(qFilter);
            }
            else if (ENTITYKEY.equals(name)) {
                // 不应该全部都选，应该选择业务实体字段
                QFilter qFilter = new QFilter("parent", QCP.equals, 0L);
                filter.and(qFilter);
            }
            else if (IDKEY.equals(name)) {
                // 不应该全部都选，应该选择单据ID字段
                QFilter qFilter = new QFilter("parent", QCP.equals, 0L);
                filter.and(qFilter);
            }
            else if(ENTITYROWKEY.equals(name) || ENTITYIDKEY.equals(name)){
                if (this.getModel().getValue(TAXDETAILS) == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写计税明细行。", "BillInterfacePlugin_4",
                            "bamp-bastax-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                // getDataEntity(true) loads the full entity, so the dotted path "taxdetails.id"
                // can read the id of the referenced details row.
                Long entryId = this.getModel().getDataEntity(true).getLong("taxdetails.id");
                // 不应该全部都选，应该选择关键字段
                QFilter qFilter = new QFilter("parent", QCP.equals, 0L).
                        or("parent",QCP.equals,entryId);
                filter.and(qFilter);
            }
            else if (ELEMENT_FILED.equals(name)) {
                EntryGrid elementEntryentity = getControl(ELEMENT_ENTRYENTITY);
                // 分录单据校验
                int[] selectRows = elementEntryentity.getSelectRows();
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ELEMENT_ENTRYENTITY);
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选选择数据行。", "BillInterfacePlugin_1",
                            "bamp-bastax-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                DynamicObject dynamicObject = entryEntity.get(selectRows[0]);
                String elementType = dynamicObject.getString(ELEMENT_TYPE);
                // 计税要素类型必填
                if (elementType == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写计税要素类型。","BillInterfacePlugin_2",
                            "bamp-bastax-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                // Before the type check, choices are limited to top-level fields or fields under
                // the chosen details row, as getRelFilter builds it.
                filter.and(getRelFilter());
                // 按计税要素类型过滤可选字段
                switch (elementType) {
                    case "jyf":
                        QFilter qFilter = new QFilter("fieldtype", QCP.equals, "BasedataProp").
                                and("refentitykey", QCP.in, Arrays.asList("bd_supplier","bd_customer"));
                        filter.and(qFilter);
                        break;
                    case "jycp":
                        qFilter = new QFilter("fieldtype", QCP.in, Arrays.asList("BasedataProp","MaterielProp"));
                        filter.and(qFilter);
                        break;
                    case "jydd":
                        qFilter = new QFilter("fieldtype", QCP.equals, "BasedataProp")
                                .and("refentitykey", QCP.in, Collections.singletonList("bd_country"));
                        filter.and(qFilter);
                        break;
                    default:
                        break;
                }
            } else if (SH.equals(name)) {
                if (this.getModel().getValue("taxdetails") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写计税明细行。", "BillInterfacePlugin_4",
                            "bamp-bastax-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                // Of the details row's descendants, only sub-entry properties can be picked as the
                // tax-line key.
                QFilter qFilter = new QFilter("id",QCP.in,entryChilds).and("fieldtype", QCP.equals, "SubEntryProp");
                filter.and(qFilter);
            }
            // 确认税码、税率、组合税率、开单金额、不开单金额、销项、申报优先级字段
            else if (keys.contains(name)) {
                if (this.getModel().getValue(TAXDETAILS) == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写计税明细行。", "BillInterfacePlugin_4",
                            "bamp-bastax-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                // BASE_FILED is exempt from this check because its filter below uses only the
                // details row id.
                if(this.getModel().getValue(SH) == null && !BASE_FILED.equals(name)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写税行标识。", "BillInterfacePlugin_3",
                            "bamp-bastax-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                Long entryId = this.getModel().getDataEntity(true).getLong("taxdetails.id");
                // The tax-line key's id is read through the path on the SH field; the filters
                // below use it as the parent of tax-line fields.
                Long subEntryId = this.getModel().getDataEntity(true).getLong("internationaltaxkeykey_bd.id");
                // These ifs are not chained with else, but each name matches only one block; SHSE,
                // SHKDKSJ and SHBKDKSJ share the amount block. The tax code may sit on the details
                // row or on the tax-line sub-entry.
                if(SHSM.equals(name)) {
                    QFilter qFilter = new QFilter("parent", QCP.in, Arrays.asList(entryId, subEntryId)).
                            and("refentitykey", QCP.equals, "bastax_taxcode");
                    filter.and(qFilter);
                }if(SHSL.equals(name)) {
                    QFilter qFilter = new QFilter("parent", QCP.equals, subEntryId).
                            and("refentitykey", QCP.equals, "bd_taxrate");
                    filter.and(qFilter);
                }if(SHSLZ.equals(name)) {
                    QFilter qFilter = new QFilter("parent", QCP.equals, subEntryId).
                            and("fieldtype", QCP.in, Arrays.asList("DecimalProp", "IntegerProp","BigIntProp"));
                    filter.and(qFilter);
                }if(SHSE.equals(name) || SHKDKSJ.equals(name) || SHBKDKSJ.equals(name)) {
                    QFilter qFilter = new QFilter("parent", QCP.equals, subEntryId).
                            and("fieldtype", QCP.equals, "AmountProp");
                    filter.and(qFilter);
                }if(SHXG.equals(name)) {
                    QFilter qFilter = new QFilter("parent", QCP.equals, subEntryId).
                            and("fieldtype", QCP.in, Arrays.asList("BooleanProp","ComboProp"));
                    filter.and(qFilter);
                }if(SHSMYXJ.equals(name)) {
                    QFilter qFilter = new QFilter("parent", QCP.equals, subEntryId).
                            and("fieldtype", QCP.in, Collections.singletonList("IntegerProp"));
                    filter.and(qFilter);
                }if(BASE_FILED.equals(name)) {
                    QFilter qFilter = new QFilter("parent", QCP.equals, entryId).
                            and("fieldtype", QCP.in, Arrays.asList("AmountProp","IntegerProp","BigIntProp"));
                    filter.and(qFilter);
                }
            }
            // The same filter goes into the custom filters and into the list and tree filter
            // parameters of the opened list, so the list and its tree show the same set of
            // choices.
            evt.getCustomQFilters().add(filter);
            ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
            ((ListShowParameter)evt.getFormShowParameter()).getTreeFilterParameter().getQFilters().add(filter);
        }
    }

    // 限定为顶层字段，或计税明细行下的子节点字段
    public QFilter getRelFilter() {
        // With no details row only top-level fields pass. Otherwise a field passes if it is
        // top-level or its id is among the row's descendants.
        DynamicObject taxDetails = (DynamicObject) this.getModel().getDataEntity(true).get(TAXDETAILS);
        if (taxDetails == null) {
            return new QFilter("parent", QCP.equals, 0L);
        }

        Set<Long> resultIds = getEntryChilds();

        return new QFilter("parent", QCP.equals, 0L)
                .or("id",QCP.in,resultIds);
    }

    /**
     * Seeds the walk with the details row id and then removes it. Example: row 100 has leaf 101
     * and non-leaf 102, and 102 has leaf 103; getChildId collects {100,101,102,103}, and removing
     * 100 leaves {101,102,103}.
     */
    private Set<Long> getEntryChilds(){
        Set<Long> resultIds = new HashSet<>(8);

        // When no details row is set the result is an empty set and no query runs.
        if(this.getModel().getDataEntity().get(TAXDETAILS)==null){
            return resultIds;
        }
        long detailId = this.getModel().getDataEntity(true).getLong("taxdetails.id");
        HashSet<Long> detailIds = new HashSet<>(8);
        detailIds.add(detailId);
        getChildId(detailIds,resultIds);
        resultIds.remove(detailId);
        return resultIds;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String name = evt.getProperty().getName();
        // The service name is compared case-insensitively, while the other property names below
        // are matched exactly.
        if (SERVICE_NAME.equalsIgnoreCase(name)) {
            // 根据”计算服务“字段值,控制对应字段是否可见,必录
            setVisibleAndMustInput();
        }
        // 计税单据变动值
        if (BILL.equals(name)) {
            // Only the first change entry is read; its new value is the newly chosen bill, or null
            // when the bill was cleared.
            final ChangeData[] changeData = evt.getChangeSet();
            //清空数据
            this.getModel().setValue(TAXDETAILS,null);
            this.getModel().setValue(ORG,null);
            this.getModel().setValue(ISSUINGPLACE,null);
            this.getModel().setValue(BIZDATE,null);
            this.getModel().setValue("vat",null);
            this.getModel().setValue(ENTITYKEY,null);
            this.getModel().setValue(IDKEY,null);
            this.getModel().setValue(ENTITYIDKEY,null);
            this.getModel().deleteEntryData(ELEMENT_ENTRYENTITY);
            this.getModel().setValue("cal_button",null);

            // If the bill was cleared, the operation combo is not rebuilt and newOrUpdateFields is
            // not called.
            if (changeData[0].getNewValue() != null) {
                // 更新下拉框
                DynamicObject bill = (DynamicObject) changeData[0].getNewValue();
                setCalButtonCombos(bill);
                String number = bill.getString("number");

                //维护数据元到视图清单上
                BillFieldsBusiness.newOrUpdateFields(number);
            }
            //清空数据
            this.getModel().setValue(SH,null);
            this.getModel().setValue(SHSM,null);
            this.getModel().setValue(SHSE,null);
            this.getModel().setValue(SHSL,null);
            this.getModel().setValue(SHSLZ,null);
            this.getModel().setValue(SHKDKSJ,null);
            this.getModel().setValue(SHXG,null);
            this.getModel().setValue(SHSMYXJ,null);
            // The tax-line fields and the base entry are cleared whether or not a new bill was
            // set, because all of them point at fields of the old bill.
            this.getModel().deleteEntryData(BASE_ENTRYENTITY);
        } else if(TAXDETAILS.equals(name)){
            // The row-key fields, the tax-line key with the fields under it and both entries
            // depend on the details row, so they are cleared when it changes.
            this.getModel().setValue(ENTITYROWKEY,null);
            this.getModel().setValue(ENTITYIDKEY,null);
            this.getModel().setValue(SH,null);
            this.getModel().deleteEntryData(ELEMENT_ENTRYENTITY);
            this.getModel().deleteEntryData(BASE_ENTRYENTITY);
        }else if(SH.equals(name)) {
            // 清空数据
            this.getModel().setValue(SHSM,null);
            // Each tax-line field's F7 filter uses the tax-line key's id as the parent, so
            // changing that key makes every earlier choice here invalid.
            this.getModel().setValue(SHSE,null);
            this.getModel().setValue(SHSL,null);
            this.getModel().setValue(SHSLZ,null);
            this.getModel().setValue(SHKDKSJ,null);
            this.getModel().setValue(SHBKDKSJ,null);
            this.getModel().setValue(SHXG,null);
            this.getModel().setValue(SHSMYXJ,null);
        }
    }


    /**
     * 查询所有子节点
     */
    public static void getChildId(Set<Long> ids, Set<Long> childIds) {
        // Adds the given ids themselves, queries them, and looks up the children of those that are
        // not leaves. Leaf children are added here, and non-leaf children are passed to a
        // recursive call that adds them at its start. Ids that match no record are still added.
        // The recursion goes one level deeper for each tree level and stops when a level has no
        // non-leaf nodes or no children.
        childIds.addAll(ids);
//查询ids 集合内的元素
        QFilter filter = new QFilter("id", QCP.in, ids);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bdtaxr_where_fields", "id,number,name,isleaf", new QFilter[] {filter});
        // A null result ends the walk with only the ids added so far.
        if(dynamicObjects==null){
            return;
        }
        //获取id为非叶子节点的
        List<Long> notLeafNodes = dynamicObjects.stream().filter(m -> !m.getBoolean("isleaf"))
                .map(m -> m.getLong("id")).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(notLeafNodes)){
            return;
        }
//查询当前集合的子集
        QFilter parentFilter = new QFilter("parent", QCP.in, notLeafNodes);
        // The results go into sets, so the longnumber ordering has no effect on what is collected.
        DynamicObjectCollection childNodes = QueryServiceHelper.query("bdtaxr_where_fields", "id,number,name,isleaf", new QFilter[] {parentFilter}, "longnumber asc");

        if(childNodes.isEmpty()){
            return;
        }
//记录子集中的叶子节点Id
        Set<Long> childs = childNodes.stream().filter(m -> m.getBoolean("isleaf")) //满足isleaf 的Dynamicobject
                .map(m -> m.getLong("id")).collect(Collectors.toSet());  //取id
        childIds.addAll(childs);

//满足isleaf 是false非叶子节点
        Set<Long> notChilds = childNodes.stream().filter(m -> !m.getBoolean("isleaf")) //不满足isleaf 的Dynamicobject
                .map(m -> m.getLong("id")).collect(Collectors.toSet());  //取id

        // Non-leaf children are added to childIds at the start of the recursive call, which then
        // looks up their own children.
        getChildId(notChilds, childIds);

    }


}
