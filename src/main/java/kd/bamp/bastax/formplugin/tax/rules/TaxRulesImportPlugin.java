/*
 * Prepares each imported tax rule record before it is saved by turning the user-entered value
 * numbers of every condition row into value ids and names. The row's entry class selects the base
 * data form to search. Each comma-separated number is looked up in that form, and the results are
 * written back into the row. The first row that lacks its class or numbers, or whose numbers can't
 * be resolved, adds a log entry and rejects the record.
 */
package kd.bamp.bastax.formplugin.tax.rules;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxRulesImportPlugin implements IImportPlugin {

    /**
     * Records exceptions raised while value numbers are resolved.
     */
    private static final Log LOGGER = LogFactory.getLog(TaxRulesImportPlugin.class);
    private static final String ENTYR_ENTITY = "entryentity";
    private static final String ENTRY_CLASS = "entryclass";
    private static final String VALUE_NAME = "valuename";
    private static final String VALUE_NUMBER = "valuenumber";
    private static final String VALUE_ID = "valueid";
    private static final String BASTAX_ADDRESSTYPE = "bastax_addresstype";
    private static final String BASTAX_PARTY_TYPE = "bastax_party_type";
    private static final String BASTAX_TAXPRODUCT = "bastax_taxproduct";
    private static final String BASTAX_PROCESS_TYPE = "bastax_process_type";
    private static final String TTC_QUALITY_TYPE = "ttc_quality_type";

    /**
     * 对用户填写编码进行赋值
     *
     * @param data
     * @param option
     * @param importlogs
     * @return 是否满足正确性
     */
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // 获取分录
        JSONArray entryArr = (JSONArray) data.get(ENTYR_ENTITY);
        // 分录不为空
        if (entryArr != null) {
            // Rows are processed in order, and the method returns at the first bad row, so later
            // rows are left unchanged.
            for (int i = 0; i < entryArr.size(); i++) {
                // 每条分录
                Map<String, Object> itemEntry = (Map<String, Object>) entryArr.get(i);
                if (itemEntry != null && itemEntry.get(ENTRY_CLASS) != null) {
                    Object itemClass = itemEntry.get(ENTRY_CLASS);
                    // The entry class selects the base data form where the value numbers are
                    // looked up; a class with no form finds no numbers.
                    String formId = "";
                    switch (itemClass.toString()) {
                        case BASTAX_ADDRESSTYPE:
                            formId = "bastax_addressterms";
                            break;
                        case BASTAX_PARTY_TYPE:
                            formId = "bastax_party";
                            break;
                        case BASTAX_PROCESS_TYPE:
                            formId = "bastax_process";
                            break;
                        case BASTAX_TAXPRODUCT:
                            formId = "bastax_taxproduct";
                            break;
                        case TTC_QUALITY_TYPE:
                            formId = "bd_taxaptitudes";
                            break;
                        default:
                            break;
                    }
                    // Numbers are required for each row, whatever its class.
                    Object valuenumber = itemEntry.get(VALUE_NUMBER);
                    // 【值】编码不能为空
                    if (valuenumber == null) {
                        importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("【值】编码不能为空。", "TaxRulesImportPlugin_0", "bamp-bastax-formplugin", new Object[0])));
                        return false;
                    }
                    try {
                        String numbers = valuenumber.toString();
                        // For example, "A01,A02" is split into two numbers that are looked up
                        // separately; spaces around the commas stay part of each number.
                        String[] numberArr = numbers.split(",");
                        List<String> ids_list = new ArrayList<>(numberArr.length);
                        List<String> names_list = new ArrayList<>(numberArr.length);
                        for (String number : numberArr) {
                            // A number that finds no record makes the calls below throw, and the
                            // catch block reports this as a wrong number.
                            DynamicObject dynamicObject = QueryServiceHelper.queryOne(formId, "id,name", new QFilter[]{
                                    new QFilter("number", "=", number)
                            });
                            ids_list.add(dynamicObject.getString("id"));
                            names_list.add(dynamicObject.getString("name"));
                        }
                        // 在此处赋值
                        itemEntry.put(VALUE_ID, StringUtils.join(ids_list.toArray(), ","));
                        itemEntry.put(VALUE_NAME, StringUtils.join(names_list.toArray(), ","));
                    } catch (Exception e) {
                        LOGGER.error(e);
                        importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写正确的【值】编码。", "TaxRulesImportPlugin_1", "bamp-bastax-formplugin", new Object[0])));
                        return false;
                    }
                } else {
                    // A null row, or a row without an entry class, rejects the record.
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("规则条件不能为空。", "TaxRulesImportPlugin_2", "bamp-bastax-formplugin", new Object[0])));
                    return false;
                }
            }
        } else {
            // A record with no condition rows at all is rejected.
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("【税要素大类】不能为空。", "TaxRulesImportPlugin_3", "bamp-bastax-formplugin", new Object[0])));
            return false;
        }
        // Every row now carries value ids and names that match its numbers.
        return true;
    }
}
