/*
 * Drives the bill tax configuration form: the element, call bill, value rule and party pickers,
 * changes to country and call bill that ask for confirmation first, the condition page opened by a
 * setting button, the value name multi-select, saving and the filter grid. Before each test,
 * open() clears the store, saves the CN and US countries and two bill interfaces, then opens a new
 * form held in config with its model in m. Because one interface is enabled and the other is not,
 * the call bill picker can be checked to list only the enabled interface's bill. Tests reach
 * dependent pickers and child pages in order, reading each refusal from the latest notification.
 */
package kd.bamp.bastax.formplugin.billtaxconfigs;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bamp.bastax.TestData;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class BillTaxConfigsTest {

    /**
     * Primary keys of the countries saved in open(), reused as country values and as the owners of
     * taxation systems, parties and DRC records.
     */
    private Object cn;
    private Object us;
    private BaseView config;
    private DataModel m;

    @BeforeEach
    void open() {
        DataStore.clear();
        cn = TestData.save("bd_country", "number", "CN").getPkValue();
        us = TestData.save("bd_country", "number", "US").getPkValue();
        // demo_salebill is enabled and bd_material is not; otherPickers expects only the enabled
        // one in the call bill picker.
        TestData.save("bastax_bill_interface", "bill", "demo_salebill", "enable", true);
        TestData.save("bastax_bill_interface", "bill", "bd_material", "enable", false);
        config = TestData.open("bdtaxr_billtax_configs");
        m = config.getModel();
    }

    /**
     * Primary keys in the picker's row order, so assertions on lists also check order.
     */
    private static List<Object> pks(ListView list) {
        List<Object> pks = new ArrayList<>();
        list.getRows().forEach(r -> pks.add(r.getPrimaryKeyValue()));
        return pks;
    }

    /**
     * Only called right after a step expected to post a tip, since it reads the last entry of the
     * notification list.
     */
    private String tip() {
        return config.getNotifications().get(config.getNotifications().size() - 1);
    }

    /**
     * Looks up a record's id by its number, so tests can pick rows saved or built elsewhere
     * without holding their keys.
     */
    private static Object id(String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("number", "=", number)}).get("id");
    }

    @Test
    void elementFieldPickers() {
        // Row 0 of the address entry has no source yet, so its field picker refuses to open.
        config.invokeOperation("newentry_address");
        assertNull(config.openF7("addressfield", 0));
        assertEquals("请选择业务要素来源。", tip());
        m.setValue("addresssource", "demo_salebill", 0);
        List<String> numbers = new ArrayList<>();
        config.openF7("addressfield", 0).getRows().forEach(r -> numbers.add(r.getNumber()));
        // With the source set to the sample bill, only its address fields are listed: the header
        // country and the details row's admindivision.
        assertEquals(asList("country", "entryentity.admindivision"), numbers);
    }

    @Test
    void otherPickers() {
        // Two value rules are saved: one bound to a taxation system of CN and one with no system,
        // so the rule picker under CN must list only the first.
        Object sys = TestData.save("bd_taxationsys", "countryid", cn, "issystem", true).getPkValue();
        Object ttc = TestData.save("bos_app", "number", "ttc").getPkValue();
        Object rule = TestData.save("ttc_valuerules", "taxationsysid", sys, "targetobjectid", "bastax_taxproduct",
                "application", ttc).getPkValue();
        TestData.save("ttc_valuerules", "targetobjectid", "bastax_taxproduct", "application", ttc);
        Object type = TestData.save("bastax_party_type", "number", "PT").getPkValue();
        Object party = TestData.save("bastax_party", "group", type, "country", cn).getPkValue();
        // A second party of the same type but in US must be left out once the form's country is
        // CN.
        TestData.save("bastax_party", "group", type, "country", us);

        assertEquals(asList("demo_salebill"), pks(config.openF7("callbill")));
        m.setValue("country", cn);
        config.invokeOperation("newentry_product");
        // The value rules picker needs the country set above and a product row; it lists rule
        // only.
        assertEquals(asList(rule), pks(config.openF7("valuerules", 0)));
        config.invokeOperation("newentry_party");
        m.setValue("partytype", type, 0);
        m.setValue("party", party, 0);
        ListView list = config.openF7("party", 0);
        assertEquals(asList(party), pks(list));
        // The party picker preselects the row's current party as well as filtering by type and
        // country.
        assertEquals(party, list.getListShowParameter().getSelectedRow());
    }

    @Test
    void changeAsksFirst() {
        // An enabled DRC record for CN with status C is what makes specific_tab visible once CN is
        // chosen.
        TestData.save("bastax_drccountry", "country", cn, "status", "C", "enable", true, "startdate", new Date(0));
        m.setValue("country", cn);
        assertTrue(config.isVisible("specific_tab"));
        config.invokeOperation("newentry_specific");
        // With a specific row present, changing the country asks first; Cancel restores CN and
        // leaves no pending confirmation.
        m.setValue("country", us);
        config.answer(MessageBoxResult.Cancel);
        assertEquals(cn, m.getDataEntity().get("country.id"));
        assertNull(config.getConfirmMessage());
        m.setValue("country", us);
        // Confirming clears the specific rows, hides their tab and moves the selection to
        // tabpageap.
        config.answer(MessageBoxResult.Yes);
        assertEquals(0, m.getEntryRowCount("specific_entity"));
        assertFalse(config.isVisible("specific_tab"));
        assertEquals("tabpageap", ((Tab) config.getControl("tabap")).getCurrentTab());

        // A saved condition makes a call bill change ask first as well; on Yes the condition JSON
        // is emptied to "".
        m.setValue("callconditionjson", "[]");
        m.setValue("callbill", "demo_salebill");
        config.answer(MessageBoxResult.Yes);
        assertEquals("", m.getValue("callconditionjson"));
    }

    /** The condition page's round trip from a setting button. */
    @Test
    void settingRoundTrip() {
        // A product row is refused until the header country is filled.
        assertFalse(config.invokeOperation("newentry_product"));
        assertEquals("请先填写基本信息区域的国家或地区。", tip());
        m.setValue("country", cn);
        config.invokeOperation("newentry_product");
        // The setting button then refuses while the row has no business element source.
        assertFalse(config.invokeOperation("product_setting"));
        assertEquals("请选择业务要素来源。", tip());
        // Compare types must exist for the condition page's condition picker; their names appear
        // in the condition text.
        for (String[] t : new String[][]{{"=", "等于"}, {"in", "包含"}, {"is null", "为空"}}) {
            TestData.save("bdtaxr_comparetype", "number", t[0], "name", t[1]);
        }
        Object a = TestData.save("bd_customer", "name", "甲").getPkValue();
        Object b = TestData.save("bd_customer", "name", "乙").getPkValue();
        m.setValue("productsource", "demo_salebill", 0);

        assertTrue(config.invokeOperation("product_setting"));
        // The condition page is the configuration form's child view for as long as it is open.
        BaseView page = config.getChild();
        page.getModel().createNewEntryRow("entryentity");
        page.openF7("field", 0).pick(id("bdtaxr_where_fields", "customer"));
        page.openF7("condition", 0).pick(id("bdtaxr_comparetype", "in"));
        ((EntryGrid) page.getControl("entryentity")).clickCell("value", 0);
        ((ListView) page.getChild()).pick(a, b);
        // Row 1 uses is null and gets no value, so its text ends after the compare name.
        page.getModel().createNewEntryRow("entryentity");
        page.openF7("field", 1).pick(id("bdtaxr_where_fields", "description"));
        page.openF7("condition", 1).pick(id("bdtaxr_comparetype", "is null"));
        // OK closes the page and writes both the readable text and the JSON back to product row 0.
        page.click("btnok");

        assertTrue(page.isClosed());
        // Each row renders as field, compare name and comma-joined value names; rows are joined by
        // the connective shown and the text keeps a trailing space.
        assertEquals("customer 包含 甲,乙 并且 description 为空 ", m.getValue("productcondition", 0));
        // The JSON keeps the picked customers' primary keys as strings in pick order.
        assertTrue(((String) m.getValue("productconditionjson", 0)).contains("\"value\":[\"" + a + "\",\"" + b + "\"]"));
    }

    @Test
    void valueNamePicker() {
        Object type = TestData.save("bastax_process_type", "number", "PT", "processtype", "1").getPkValue();
        Object p1 = TestData.save("bastax_process", "number", "P1", "name", "一", "group", type).getPkValue();
        Object p2 = TestData.save("bastax_process", "number", "P2", "name", "二", "group", type).getPkValue();
        // P3 has no group, so it must not appear when the list is filtered by the row's process
        // type.
        TestData.save("bastax_process", "number", "P3");
        m.setValue("country", cn);
        config.invokeOperation("newentry_element");
        m.setValue("processtype", type, 0);
        // Clicking valuename opens a process list restricted to the row's process type.
        config.click("valuename");
        ListView list = (ListView) config.getChild();
        assertEquals(asList(p1, p2), pks(list));
        list.pick(p1, p2);
        // A multi-pick fills id, name and number, each joined by commas in pick order.
        assertEquals(asList(p1 + "," + p2, "一,二", "P1,P2"),
                asList(m.getValue("valueid", 0), m.getValue("valuename", 0), m.getValue("valuenumber", 0)));
        config.click("valuename");
        ((ListView) config.getChild()).pick();
        assertEquals(asList("", ""), asList(m.getValue("valueid", 0), m.getValue("valuenumber", 0)));
    }

    @Test
    void saveMirrorsCallCondition() {
        m.setValue("callcondition", "billno 等于 1");
        assertTrue(config.invokeOperation("save"));
        // Save copies callcondition into row 0's condition and leaves the model unchanged
        // afterwards.
        assertEquals("billno 等于 1", m.getValue("condition", 0));
        assertFalse(m.getDataChanged());
    }

    @Test
    void callBillSetsFilterGrid() {
        config.openF7("callbill").pick("demo_salebill");
        // Picking the call bill binds the filter grid to that bill's entity.
        assertEquals("demo_salebill", ((FilterGrid) config.getControl("filtergridap")).getEntityNumber());
    }
}
