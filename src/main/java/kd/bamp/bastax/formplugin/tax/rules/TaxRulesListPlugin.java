/*
 * Supports the tax rule list in two ways. On export, it fills each condition row's value number
 * from the base data records that the row's stored value ids point to. A custom list operation
 * opens the tax rule type list. For export, queryEntryNumber first reloads the row's value ids
 * from the saved rule. It then picks the base data form from the row's entry class, or from the
 * level for address types that have one, and joins the numbers it finds.
 */
package kd.bamp.bastax.formplugin.tax.rules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bamp.bastax.common.enums.TaxRulesEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxRulesListPlugin extends AbstractListPlugin {

    /**
     * Maps an entry class to the base data form that holds its values.
     */
    private static final Map<String, String> classMap = new HashMap<>();

    static {
        classMap.put("bastax_addresstype", "bastax_addressterms");
        classMap.put("bastax_party_type", "bastax_party");
        classMap.put("bastax_process_type", "bastax_process");
        classMap.put("bastax_taxproduct", "bastax_taxproduct");
        classMap.put("country", "bd_country");
        classMap.put("taxarea", "bastax_taxareagroup");
    }

    public void afterQueryOfExport(final AfterQueryOfExportEvent e) {
        DynamicObject[] objArray = e.getQueryValues();
        if (objArray != null && objArray.length > 0) {
            for (DynamicObject itemObj : objArray) {
                DynamicObjectCollection entryCol = (DynamicObjectCollection) itemObj.get(
                                                           "entryentity");
                if (entryCol != null && entryCol.size() > 0) {
                    for (DynamicObject entry : entryCol) {
                        String entryclass = entry.getString("entryclass");
                        // The row id is used to find this row again in the saved rule.
                        Long id = entry.getLong("id");
                        String level = entry.getString("administrativelevel");
                        String number = queryEntryNumber(entryclass, id, level);
                        // The number string replaces the row's value number in the exported data.
                        entry.set("valuenumber", number);
                    }
                }
            }
        }
    }

    private String queryEntryNumber(String classType, Long id, String level) {
        QFilter filter = new QFilter("entryentity.id", "=",
                                     id);
        // Fetches the stored value ids of the row with this id.
        DynamicObject entry = QueryServiceHelper.queryOne(
                                      "ttc_tax_rules", "id,entryentity.valueid", new QFilter[] {
                                              filter
                                      });
        // Value ids are either one id or several joined by commas, e.g. "101,102"; each part must
        // parse as a long. A row without a value exports no number.
        String valueid = entry.getString("entryentity.valueid");
        if (StringUtils.isEmpty(valueid)) {
            return "";
        }
        QFilter idFilter = null;
        // A single id skips the split and uses an equality filter.
        if (valueid != null && valueid.contains(",")) {
            String[] ids = valueid.split(",");
            long[] idarr = Arrays.asList(ids).stream().mapToLong(Long::parseLong)
                                   .toArray();
            idFilter = new QFilter("id", "in", idarr);
        } else {
            idFilter = new QFilter("id", "=",
                                   Long.parseLong(valueid));
        }
        String entityName = classMap.get(classType);
        // For address types that have an administrative level, the form is named by the level's
        // enum entry instead of the map.
        if ("bastax_addresstype".equalsIgnoreCase(classType) && level != null) {
            entityName = TaxRulesEnum.getEnumByKey(level).getRelatedb();
        }
        // Reads the numbers of all records that match the ids; ids that match no record add
        // nothing.
        DynamicObjectCollection records = QueryServiceHelper.query(entityName,
                                    "id,number", new QFilter[] {
                                            idFilter
                                    });
        if (records != null && records.size() > 0) {
            List<String> numbers = new ArrayList<>(records.size());
            for (DynamicObject item : records) {
                numbers.add(item.getString("number"));
            }
            // For example, ids "101,102" matching records numbered AD01 and AD02 give "AD01,AD02",
            // in the order the query returns them.
            return StringUtils.join(numbers.toArray(), ",");
        }
        // When no record matches, an empty number is exported.
        return "";
    }

    /**
     * Runs after the default handling. Only for the maintenancetype operation does it open the
     * rule type list, as a new main tab.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getSource() instanceof Donothing &&
                "maintenancetype".equalsIgnoreCase(((Donothing) args.getSource()).
                        getOperateKey())) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("ttc_tax_rules_type");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(listShowParameter);
        }
    }
}
