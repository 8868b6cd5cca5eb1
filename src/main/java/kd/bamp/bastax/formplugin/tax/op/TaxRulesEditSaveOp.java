/*
 * Validates tax rules on save with two checks for each rule that has condition rows. First, each
 * condition row is matched against other saved rules through a query, and the rule numbers found
 * for all rows are intersected. isExist then keeps only the candidates with the same row count and
 * reports them as duplicates. Next, every billing tax configuration of the rule's country is
 * scanned. The rule passes only if one configuration holds all of its entry classes and entry
 * types; otherwise an error is added.
 */
package kd.bamp.bastax.formplugin.tax.op;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.StringUtils;

public class TaxRulesEditSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Maps each condition entry class to the configuration sub-entry that holds it. The tax
     * product class has a table here but no entry in the field map below, so its configuration
     * rows add only the class.
     */
    private static final Map<String, String> entryclass2TableNumber = new HashMap<>();
    /**
     * Maps an entry class to the field in its configuration sub-entry whose id is compared with
     * the rule's entry type.
     */
    private static final Map<String, String> entryclass2FieldNumber = new HashMap<>();

    static {
        entryclass2TableNumber.put("bastax_addresstype", "address_entity");
        entryclass2TableNumber.put("bastax_party_type", "party_entity");
        entryclass2TableNumber.put("bastax_taxproduct", "product_entity");
        entryclass2TableNumber.put("bastax_process_type", "element_entity");
        entryclass2FieldNumber.put("bastax_addresstype", "conditiontype");
        entryclass2FieldNumber.put("bastax_party_type", "partytype");
        entryclass2FieldNumber.put("bastax_process_type", "processtype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                entities:
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject currentObj = dataEntity.getDataEntity();
                    // The country decides which tax configurations are loaded further down.
                    long country = currentObj.getDynamicObject("country").getLong("id");
                    DynamicObjectCollection ruleConditions = currentObj.getDynamicObjectCollection("entryentity");
                    // A rule without condition rows skips both the duplicate check and the
                    // configuration check.
                    if (ruleConditions.size() == 0) continue;

                    // 待校验项
                    Set<String> currentBigItem = new HashSet<>();
                    Set<String> currentSmallItem = new HashSet<>();
                    // 规则条件相同的规则单据
                    Set<String> existNumbers = null;
                    // 是否需要查询同规则条件单据
                    boolean needQuery = true;
                    // 遍历规则条件分录
                    for (DynamicObject dyo : ruleConditions) {
                        currentBigItem.add(dyo.getString("entryclass"));
                        if (null != dyo.getDynamicObject("entrytype")) {
                            currentSmallItem.add(dyo.getDynamicObject("entrytype").getString("id"));
                        }
                        // 优化,如果查询结果为0,则不再查询
                        if (needQuery) {
                            // Each row yields the numbers of other rules that have a row with the
                            // same class, type, condition, value and link. For example, row 1
                            // finding {R1, R2} and row 2 finding {R2, R3} narrows the candidates
                            // to {R2}.
                            Set<String> numbers = getNumbersSameValues(dyo, currentObj.getString("number"));
                            if (null == existNumbers) {
                                existNumbers = numbers;
                            } else {
                                existNumbers.retainAll(numbers);
                            }
                            // 若某一次的规则条件的查询结果为空,则最交集后的结果必然为空,不需要继续查询
                            if (existNumbers.size() == 0) needQuery = false;
                        }
                    }

                    // 存在相同规则条件的税务规则
                    if (isExist(existNumbers, ruleConditions.size(), currentObj.get("id"))) {
                        // The message lists the numbers left in existNumbers after isExist has
                        // removed rules whose row count differs.
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("已存在相同规则条件的税务规则%s。", "TaxRulesEditSaveOp_0", "bamp-bastax-formplugin", new Object[0]), StringUtils.join(existNumbers, ",")));
                    }

                    // 校验计税配置
                    DynamicObject[] colls = BusinessDataServiceHelper.load("bdtaxr_billtax_configs", "product_entity,address_entity.conditiontype,party_entity.partytype,element_entity.processtype", new QFilter[]{new QFilter("country", "=", Long.valueOf(country))});
                    // 遍历该国家所有的计税配置
                    for (DynamicObject coll : colls) {
                        // Example: a rule with rows (address type, type A) and (party type, type
                        // P) is covered by a configuration with address rows of types A and B and
                        // a party row of type P.
                        Set<String> existBigItem = new HashSet<>();
                        Set<String> existSmallItem = new HashSet<>();
                        // 遍历级别计税配置
                        for (Map.Entry<String, String> entry : entryclass2TableNumber.entrySet()) {
                            DynamicObjectCollection subs = coll.getDynamicObjectCollection(entry.getValue());
                            if (subs.size() != 0) {
                                existBigItem.add(entry.getKey());
                                for (DynamicObject sub : subs) {
                                    if (null != entryclass2FieldNumber.get(entry.getKey())) {
                                        existSmallItem.add(sub.getDynamicObject(entryclass2FieldNumber.get(entry.getKey())).getString("id"));
                                    }
                                }
                            }
                        }
                        // A configuration covers the rule when it holds every entry class and
                        // every entry type used by the rule's conditions; the next rule is
                        // checked then.
                        if (existBigItem.containsAll(currentBigItem) && existSmallItem.containsAll(currentSmallItem)) continue entities;
                    }

                    // Reached only when no configuration covered the rule, including when the
                    // country has none.
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("存在未维护计税配置的规则条件，请检查单据计税配置。", "TaxRulesEditSaveOp_1", "bamp-bastax-formplugin", new Object[0]));
                }
            }
        });
    }

    // 存在相同规则条件的税务规则
    private boolean isExist(Set<String> existNumbers, int size, Object id) {
        // An empty candidate set means no duplicate, and the load below is skipped.
        if (null == existNumbers || existNumbers.size() <= 0) return false;
        boolean exist = false;
        // Loads the candidates' full condition rows and excludes the rule being saved by its id,
        // in addition to the number excluded in the earlier query.
        DynamicObject[] collection = BusinessDataServiceHelper.load("ttc_tax_rules", "number,entryentity", new QFilter[]{new QFilter("number", "in", existNumbers).and("id", "!=", id)});
        if (null != collection && collection.length > 0) {
            for (DynamicObject dynamicObject : collection) {
                // Equal row count plus containing every row means the same conditions, e.g. 2 rows
                // against a rule with those 2 rows plus 1 more is 2 against 3, so no match. Rules
                // that don't match leave existNumbers, so the message names only the duplicates.
                if (dynamicObject.getDynamicObjectCollection("entryentity").size() == size) exist = true;
                else existNumbers.remove(dynamicObject.getString("number"));
            }
        }
        // True if at least one candidate kept the same row count.
        return exist;
    }

    // 查询规则条件相同单据
    private Set<String> getNumbersSameValues(DynamicObject dyo, String number) {
        Set<String> numbers = new HashSet<>();
        // Collects the numbers into a set, so each rule counts once.
        DynamicObjectCollection collection = QueryServiceHelper.query("ttc_tax_rules", "number,id", this.buildFilters(dyo, number));
        if (null != collection && collection.size() != 0) {
            for (DynamicObject dynamicObject : collection) {
                numbers.add(dynamicObject.getString("number"));
            }
        }
        return numbers;
    }

    private QFilter[] buildFilters(DynamicObject dyo, String number) {
        DynamicObject entryType = dyo.getDynamicObject("entrytype");
        // All six filters are combined with AND. An empty entry type is matched as 0, and the
        // rule's own number is excluded.
        return new QFilter[]{
                new QFilter("number", "!=", number),
                new QFilter("entryentity.entryclass", "=", dyo.get("entryclass")),
                new QFilter("entryentity.entrytype", "=", null == entryType ? Integer.valueOf(0) : entryType.get("id")),
                new QFilter("entryentity.condition", "=", dyo.get("condition")),
                new QFilter("entryentity.valuename", "=", dyo.get("valuename")),
                new QFilter("entryentity.link", "=", dyo.get("link"))
        };
    }
}
