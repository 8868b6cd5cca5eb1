/*
 * Validates value rules on save. A rule with control strategy 5 or 7 fails if another rule under
 * those strategies shares its taxation system and any of its scenes. Rules without such a clash,
 * whatever their strategy, then have their mapping rows checked for repeats. At most one error is
 * added per rule.
 */
package kd.bamp.bastax.formplugin.tax.op;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ValueRuleSaveOp extends AbstractOperationServicePlugIn {
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject object = dataEntity.getDataEntity();
                    String ctrlstrategy = object.getString("ctrlstrategy");
                    // Only strategies 5 and 7 are checked for scene clashes; repeated mappings are
                    // checked for every rule.
                    if ("5".equals(ctrlstrategy) || "7".equals(ctrlstrategy)) {
                        DynamicObjectCollection sceneidCollect = object.getDynamicObjectCollection("sceneid");
                        // Collects the base data ids of the selected scenes; sharing any one of
                        // them with another rule is enough to clash.
                        List<Long> sceneidList = sceneidCollect.stream().map(s -> Long.valueOf(s.getDynamicObject("fbasedataid").getLong("id"))).collect(Collectors.toList());
                        DynamicObject taxationsysid = object.getDynamicObject("taxationsysid");
                        // Looks for another rule, identified by a differing number, with strategy
                        // 5 or 7, the same taxation system and at least one of these scenes.
                        QFilter filter = new QFilter("ctrlstrategy","in", Arrays.asList(new String[] { "5", "7" })).and(new QFilter("taxationsysid", "=", Long.valueOf(taxationsysid.getLong("id")))).and(new QFilter("sceneid.fbasedataid.id", "in", sceneidList)).and(new QFilter("number", "!=", object.getString("number")));
                        // Only the first match is fetched, so the message names one clashing
                        // number.
                        DynamicObject existsObject = QueryServiceHelper.queryOne("ttc_valuerules", "number", new QFilter[] { filter });
                        if (null != existsObject) {
                            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("管控策略为全局共享或私有时，同一场景及税收制度下已存在编码为:%s 的数据,请先删除已有数据。","ValueRuleSaveOp_0", "bamp-bastax-formplugin", new Object[0]), new Object[] { existsObject.getString("number") }));
                            // A scene clash skips the mapping check for this rule.
                            continue;
                        }
                    }
                    DynamicObjectCollection valuerulesEntry = object.getDynamicObjectCollection("valuerules_entry");
                    // Holds the keys already seen in this rule; rows are compared only within the
                    // same rule.
                    Set<List<String>> resultSet = new HashSet<>();
                    for (DynamicObject entry : valuerulesEntry) {
                        // The key lists the six mapping fields, so only rows equal in all of them
                        // count as repeats.
                        List<String> key = Arrays.asList(entry.getString("sourcevalue"), entry.getString("basicdata"), entry.getString("basicdatanumber"), entry.getString("targetvalue"), entry.getString("targetname"), entry.getString("targetnumber"));
                        // For example, two rows with the same source value, base data and base
                        // data number, and the same target value, target name and target number,
                        // make the second row fail here.
                        if (resultSet.contains(key)) {
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("已存在相同的映射关系，请修改源值或目标值。", "ValueRuleSaveOp_1", "bamp-bastax-formplugin", new Object[0]));
                            // Stops at the first repeat, so one message is added however many
                            // repeats exist.
                            break;
                        }
                        resultSet.add(key);
                    }
                }
            }
        });
    }
}
