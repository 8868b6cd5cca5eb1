/*
 * Tests the tax rule form ("ttc_tax_rules") and the value rule form ("ttc_valuerules"): their
 * pickers, field-change handling, confirm prompts, save validators, import and export. The forms
 * run in-process through TestData, which opens forms and saves records. Before each test the store
 * is cleared and one tax system is created, then a category and a tax code "C13" that belong to
 * it, are enabled and have been in force since `past`. The row, values and pks helpers fill and
 * read entry rows and list rows, and each assertion checks the values or tips the form produced.
 */
package kd.bamp.bastax.formplugin.tax.rules;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bamp.bastax.TestData;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ImportServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TaxRulesTest {

    /**
     * Ten days before the test starts (864000000 ms / 86400000 ms a day = 10), so a start date set
     * to it is already in force, and an end date set to it has already lapsed.
     */
    private final Date past = new Date(System.currentTimeMillis() - 864000000L);
    private BaseView rules;
    private DataModel m;
    private Object sys;
    private Object cat;
    private Object code;

    /**
     * Saves a record of the entity from alternating field-name/value arguments and returns its
     * primary key; with no pairs it saves a record with default values.
     */
    private static Object pk(String entity, Object... values) {
        return TestData.save(entity, values).getPkValue();
    }

    @BeforeEach
    void open() {
        // The store is cleared first so that pickers and lists show only the records this test
        // creates; otherwise the exact key lists asserted below would also contain earlier tests'
        // records.
        DataStore.clear();
        sys = pk("bd_taxationsys");
        cat = pk("bd_taxcategory", "taxationsysid", sys, "enable", true, "activedate", past);
        code = pk("bastax_taxcode", "name", "C13", "taxationsys", sys, "taxtype", cat, "enable", true, "startdate", past);
        rules = TestData.open("ttc_tax_rules");
        m = rules.getModel();
    }

    /**
     * Appends a row to the condition entry and fills class, type and an "=" condition at index i,
     * then the extra name/value pairs. i must be the index of the new row, so calls go 0, 1, 2 on
     * an empty entry. An odd number of values fails at values[v + 1].
     */
    private void row(int i, String entryclass, Object type, String... values) {
        m.createNewEntryRow("entryentity");
        m.setValue("entryclass", entryclass, i);
        m.setValue("entrytype", type, i);
        m.setValue("condition", "=", i);
        for (int v = 0; v < values.length; v += 2) {
            m.setValue(values[v], values[v + 1], i);
        }
    }

    /**
     * The values of the given fields in row i, in key order, for comparison with one asList.
     */
    private List<Object> values(int i, String... keys) {
        return asList(keys).stream().map(k -> m.getValue(k, i)).collect(Collectors.toList());
    }

    /**
     * The primary keys of a list view's rows in display order; the cast fails for a view that is
     * not a list.
     */
    private static List<Object> pks(BaseView list) {
        return ((ListView) list).getRows().stream().map(r -> r.getPrimaryKeyValue()).collect(Collectors.toList());
    }

    /** The pickers need the tax system (and type); they list what is enabled and in force. */
    @Test
    void pickersListValidRecords() {
        // Each of the next four records must stay out of the pickers: a disabled category, a code
        // whose end date has passed, a code under a different category, and a rule type with no
        // tax system.
        pk("bd_taxcategory", "taxationsysid", sys, "enable", false, "activedate", past);
        pk("bastax_taxcode", "taxationsys", sys, "taxtype", cat, "enable", true, "startdate", past, "enddate", past);
        pk("bastax_taxcode", "taxationsys", sys, "taxtype", pk("bd_taxcategory"), "enable", true, "startdate", past);
        pk("ttc_tax_rules_type");
        Object type = pk("ttc_tax_rules_type", "taxsystem", sys);
        m.createNewEntryRow("entryentity1");
        // With no tax system set, the type picker does not open and gives the first tip; with a
        // system but no tax type, the tax code picker does not open and gives the second.
        assertNull(rules.openF7("type"));
        m.setValue("taxsystem", sys);
        assertNull(rules.openF7("taxcodenumber"));
        assertEquals(asList("请先选择基本信息的税收制度。", "请先选择基本信息的税收制度和税种。"), rules.getNotifications());
        assertEquals(asList(cat), pks(rules.openF7("taxtype")));
        assertEquals(asList(type), pks(rules.openF7("type")));
        m.setValue("taxtype", cat);
        assertEquals(asList(code), pks(rules.openF7("taxcodenumber")));
    }

    /** A tax code picked again is removed and named in a tip. */
    @Test
    void repeatedTaxCodeIsRemoved() {
        m.setValue("taxsystem", sys);
        m.setValue("taxtype", cat);
        // The same code is picked into two result rows; the second row is dropped and the tip
        // names the code's name, C13.
        for (int i = 0; i < 2; i++) {
            m.createNewEntryRow("entryentity1");
            rules.openF7("taxcodenumber", i).pick(code);
        }
        assertEquals(1, m.getEntryRowCount("entryentity1"));
        assertEquals(asList("已存在规则结果：C13。"), rules.getNotifications());
    }

    /** Class, type, condition clear what depends on them; a tax area empties the entries. */
    @Test
    void changesClearDependentValues() {
        row(0, "bastax_party_type", pk("bastax_party_type"), "valuename", "A", "valueid", "1");
        // Changing the condition empties the value name and id to "" rather than null, while the
        // new condition stays.
        m.setValue("condition", "in", 0);
        assertEquals(asList("", "", "in"), values(0, "valuename", "valueid", "condition"));
        // Changing the class clears type and condition to null.
        m.setValue("entryclass", "bastax_taxproduct", 0);
        assertEquals(asList(null, null), values(0, "entrytype", "condition"));
        m.createNewEntryRow("entryentity1");
        // Setting a tax area group empties both entries, so the summed row count is 0.
        m.setValue("taxareagroup", pk("bastax_taxareagroup"));
        assertEquals(0, m.getEntryRowCount("entryentity") + m.getEntryRowCount("entryentity1"));
    }

    /** A new tax system asks: Cancel restores it without asking again, Yes clears. */
    @Test
    void taxSystemChangeAsksFirst() {
        Object other = pk("bd_taxationsys");
        m.setValue("taxsystem", sys);
        m.setValue("taxtype", cat);
        m.createNewEntryRow("entryentity1");
        // A different system, while a tax type and a result row exist, raises the confirm prompt
        // instead of clearing at once.
        m.setValue("taxsystem", other);
        assertEquals("修改税收制度，将清空税则分类、税种、规则条件、规则结果中的数据，确认要修改吗？", rules.getConfirmMessage());
        rules.answer(MessageBoxResult.Cancel);
        // After Cancel the old system is back and no second prompt is pending, so restoring the
        // value did not ask again.
        assertEquals(asList(sys, null), asList(((DynamicObject) m.getValue("taxsystem")).getPkValue(), rules.getConfirmMessage()));
        m.setValue("taxsystem", other);
        // Yes applies the change: the tax type is cleared and the result rows are removed.
        rules.answer(MessageBoxResult.Yes);
        assertEquals(asList(null, 0), asList(m.getValue("taxtype"), m.getEntryRowCount("entryentity1")));
    }

    /** The value name opens the row class's picker; the pick fills the row. */
    @Test
    void valueNameOpensPickerOfRowClass() {
        Object cn = pk("bd_country", "number", "CN", "name", "中国");
        Object pt = pk("bastax_party_type");
        Object party = pk("bastax_party", "number", "P1", "name", "甲", "group", pt, "enable", true, "startdate", past);
        pk("bastax_party", "group", pt, "enable", false, "startdate", past);
        // Row 0 has the address type class and row 1 the party type class, so the same value-name
        // click opens a different picker for each row.
        row(0, "bastax_addresstype", pk("bastax_addresstype"));
        row(1, "bastax_party_type", pt);
        ((EntryGrid) rules.getControl("entryentity")).selectRows(0);
        rules.click("valuename");
        BaseView area = rules.getChild();
        area.getModel().setValue("level", "country");
        area.getModel().setValue("country", cn);
        area.click("btnok");
        // The area dialog writes the country's key as text, its name and number, and the chosen
        // level into row 0.
        assertEquals(asList(cn + "", "中国", "CN", "country"), values(0, "valueid", "valuename", "valuenumber", "administrativelevel"));
        ((EntryGrid) rules.getControl("entryentity")).selectRows(1);
        rules.click("valuename");
        // Only the enabled party of the row's party type is listed; the disabled one saved above
        // is left out.
        assertEquals(asList(party), pks(rules.getChild()));
        ((ListView) rules.getChild()).pick(party);
        assertEquals(asList(party + "", "甲", "P1"), values(1, "valueid", "valuename", "valuenumber"));
    }

    /** Save refuses rows without class or type, no results, results without a code. */
    @Test
    void saveRefusesIncompleteRule() {
        // This row has no class; the next save fails and, together with the second save, yields
        // the four tips asserted below in this order.
        m.createNewEntryRow("entryentity");
        assertFalse(rules.invokeOperation("save"));
        m.setValue("entryclass", "bastax_taxproduct", 0);
        m.createNewEntryRow("entryentity1");
        assertFalse(rules.invokeOperation("save"));
        assertEquals(asList("行1：税要素大类不能为空。", "行1：请先选择税要素小类。", "请录入至少一条规则结果。",
                "请按要求填写“税码编码”。"), rules.getNotifications());
    }

    /**
     * Opens a new rules form and makes it the current one (rules and m), with one condition row
     * whose value name is "A" and one result row holding C13. Callers that keep an earlier form's
     * data entity must do so before the next call.
     */
    private BaseView rule(String number, Object country, String entryclass, Object type) {
        rules = TestData.open("ttc_tax_rules");
        m = rules.getModel();
        m.setValue("number", number);
        m.setValue("country", country);
        row(0, entryclass, type, "link", "and", "valuename", "A");
        m.createNewEntryRow("entryentity1");
        m.setValue("taxcodenumber", code, 0);
        return rules;
    }

    /** The save validator refuses another rule's conditions, or ones no config of the country covers; each rule of a batch. */
    @Test
    void saveValidatorRefusesSameOrUncoveredConditions() {
        Object cn = pk("bd_country");
        Object pt = pk("bastax_party_type");
        // The bill tax config of country cn covers conditions of party type pt only, so address
        // type conditions of that country stay uncovered.
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bdtaxr_billtax_configs");
        config.set("country", cn);
        config.getDynamicObjectCollection("party_entity").addNew().set("partytype", pt);
        SaveServiceHelper.save(new DynamicObject[]{config});
        assertTrue(rule("R1", cn, "bastax_party_type", pt).invokeOperation("save"));
        // R2 has the same country, class, type and value as the saved R1, so it is refused and the
        // tip names R1.
        assertFalse(rule("R2", cn, "bastax_party_type", pt).invokeOperation("save"));
        assertEquals(asList("已存在相同规则条件的税务规则R1。"), rules.getNotifications());
        // R3 is refused because no config of cn covers an address type condition.
        assertFalse(rule("R3", cn, "bastax_addresstype", pk("bastax_addresstype")).invokeOperation("save"));
        assertEquals(asList("存在未维护计税配置的规则条件，请检查单据计税配置。"), rules.getNotifications());
        // A rule record with no condition rows; in the batch below it produces no tip.
        DynamicObject noRows = TestData.record("ttc_tax_rules", "number", "R5", "country", cn);
        DynamicObject covered = rule("R6", cn, "bastax_party_type", pt).getModel().getDataEntity();
        // m still points at R6's form, so this changes `covered`'s value name to "C" and makes it
        // differ from R1, while R7 keeps "A" like R1; the batch thus yields a single tip.
        m.setValue("valuename", "C", 0);
        DynamicObject same = rule("R7", cn, "bastax_party_type", pt).getModel().getDataEntity();
        assertEquals(asList("已存在相同规则条件的税务规则R1。"),
                OperationServiceHelper.executeOperate("save", "ttc_tax_rules", new DynamicObject[]{noRows, covered, same}));
    }

    /**
     * Runs the import hook on a parsed record and returns either the resolved first condition row
     * as JSON or the first log message. fastjson's lenient parser accepts the unquoted keys and
     * single-quoted strings used below.
     */
    private static String imported(String json) {
        List<ImportLogger.ImportLog> logs = new ArrayList<>();
        JSONObject record = JSON.parseObject(json);
        boolean passed = ImportServiceHelper.beforeImportData("ttc_tax_rules", record, logs);
        return passed ? record.getJSONArray("entryentity").getJSONObject(0).toString() : logs.get(0).getMessage();
    }

    /** Import turns value numbers into ids and names; gaps or unknown ones fail. */
    @Test
    void importResolvesValueNumbers() {
        Object p1 = pk("bastax_party", "number", "P1", "name", "甲");
        Object p2 = pk("bastax_party", "number", "P2", "name", "乙");
        // A comma-separated list of value numbers resolves to ids and names joined by commas in
        // the same order, e.g. "P1,P2" gives "<id1>,<id2>" and "甲,乙".
        JSONObject row = JSON.parseObject(imported("{entryentity:[{entryclass:'bastax_party_type',valuenumber:'P1,P2'}]}"));
        assertEquals(asList(p1 + "," + p2, "甲,乙"), asList(row.get("valueid"), row.get("valuename")));
        assertEquals("【税要素大类】不能为空。", imported("{}"));
        assertEquals("规则条件不能为空。", imported("{entryentity:[{valuenumber:'P1'}]}"));
        assertEquals("【值】编码不能为空。", imported("{entryentity:[{entryclass:'bastax_party_type'}]}"));
        // A single unknown number (P9) fails the whole row rather than keeping the known one.
        assertEquals("请填写正确的【值】编码。", imported("{entryentity:[{entryclass:'bastax_party_type',valuenumber:'P1,P9'}]}"));
        assertEquals("请填写正确的【值】编码。", imported("{entryentity:[{entryclass:'bastax_party_type',valuenumber:'P1'},{entryclass:'country',valuenumber:'P1'}]}"));
        Object q1 = pk("bd_taxaptitudes", "number", "Q1", "name", "一般纳税人");
        // For the ttc_quality_type class, numbers are looked up among bd_taxaptitudes records.
        row = JSON.parseObject(imported("{entryentity:[{entryclass:'ttc_quality_type',valuenumber:'Q1'}]}"));
        assertEquals(asList(q1 + "", "一般纳税人"), asList(row.get("valueid"), row.get("valuename")));
    }

    /** Export fills value numbers from ids, none for a row without a value; maintenancetype opens the type list. */
    @Test
    void exportFillsValueNumbers() {
        Object p1 = pk("bastax_party", "number", "P1");
        Object p2 = pk("bastax_party", "number", "P2");
        // The rows carry no type; export must derive value numbers from value ids alone, including
        // a comma-separated pair.
        row(0, "bastax_party_type", null, "valueid", p1 + "," + p2);
        row(1, "bastax_addresstype", null, "valueid", pk("bd_country", "number", "CN") + "", "administrativelevel", "country");
        row(2, "bastax_taxproduct", null);
        // The rule is saved so that the list opened below shows it.
        SaveServiceHelper.save(new DynamicObject[]{m.getDataEntity()});
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ttc_tax_rules");
        ListView list = (ListView) BaseView.open(parameter);
        // Export maps the ids back to "P1,P2" and "CN", and gives "" for the row that has no value
        // id.
        assertEquals(asList("P1,P2", "CN", ""), list.export()[0].getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.get("valuenumber")).collect(Collectors.toList()));
        assertTrue(list.invokeOperation("maintenancetype"));
        assertEquals("ttc_tax_rules_type", ((ListView) list.getChild()).getListShowParameter().getBillFormId());
    }

    /** A new rule type takes the country of the creating organisation. */
    @Test
    void newRuleTypeTakesCountryOfOrg() {
        Object cn = pk("bd_country");
        // The org's key is cast to Long for setOrgId, so pk must return a Long for bos_org.
        RequestContext.getOrCreate().setOrgId((Long) pk("bos_org", "country", cn));
        try {
            DynamicObject country = (DynamicObject) TestData.open("ttc_tax_rules_type").getModel().getValue("country");
            assertEquals(cn, country.getPkValue());
        } finally {
            // The org id lives in a per-thread context, so it is reset in finally; otherwise later
            // tests on this thread would open forms as this org.
            RequestContext.getOrCreate().setOrgId(0);
        }
    }

    /** Value rule save refuses a 5/7 clash on system and scene and a repeated mapping, for any strategy; the list shows them. */
    @Test
    void valueRuleSaveRefusesClashAndRepeatedMapping() {
        Object scene = pk("bastax_applicable_scene");
        // V1 has strategy "5" for this system and scene; V2 below uses "7" with the same pair, and
        // that clash is refused.
        pk("ttc_valuerules", "number", "V1", "ctrlstrategy", "5", "taxationsysid", sys, "sceneid", scene);
        BaseView rule = TestData.open("ttc_valuerules");
        DataModel v = rule.getModel();
        v.setValue("number", "V2");
        v.setValue("ctrlstrategy", "7");
        v.setValue("taxationsysid", sys);
        v.setValue("sceneid", asList(scene));
        assertFalse(rule.invokeOperation("save"));
        // A fresh scene removes the clash; two rows with source value "x" then make the
        // repeated-mapping refusal the only new tip.
        v.setValue("sceneid", asList(pk("bastax_applicable_scene")));
        for (int i = 0; i < 2; i++) {
            v.createNewEntryRow("valuerules_entry");
            v.setValue("sourcevalue", "x", i);
        }
        assertFalse(rule.invokeOperation("save"));
        assertEquals(asList("管控策略为全局共享或私有时，同一场景及税收制度下已存在编码为:V1 的数据,请先删除已有数据。",
                "已存在相同的映射关系，请修改源值或目标值。"), rule.getNotifications());
        // With distinct source values and no clash, the save goes through.
        v.setValue("sourcevalue", "y", 1);
        assertTrue(rule.invokeOperation("save"));
        // V3 has no control strategy and still gets the repeated-mapping check, so the check does
        // not depend on strategy.
        DynamicObject noStrategy = TestData.record("ttc_valuerules", "number", "V3");
        noStrategy.getDynamicObjectCollection("valuerules_entry").addNew().set("sourcevalue", "x");
        noStrategy.getDynamicObjectCollection("valuerules_entry").addNew().set("sourcevalue", "x");
        DynamicObject clash = TestData.record("ttc_valuerules", "number", "V4", "ctrlstrategy", "5", "taxationsysid", sys, "sceneid", scene);
        assertEquals(asList("已存在相同的映射关系，请修改源值或目标值。", "管控策略为全局共享或私有时，同一场景及税收制度下已存在编码为:V1 的数据,请先删除已有数据。"),
                OperationServiceHelper.executeOperate("save", "ttc_valuerules", new DynamicObject[]{noStrategy, clash}));
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("ttc_valuerules");
        // Only V1 and V2 are listed: both batch records were refused.
        assertEquals(2, pks(BaseView.open(list)).size());
    }
}
