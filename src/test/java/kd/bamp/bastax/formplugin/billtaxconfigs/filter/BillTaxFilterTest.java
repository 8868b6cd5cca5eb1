/*
 * Tests the condition page opened for a bill, which receives the bill number, any saved condition
 * JSON and a header-only flag as custom parameters. Before each test the store is cleared and
 * three compare types are saved for the condition picker. The tests cover refusing to open without
 * a bill, rebuilding rows from saved JSON, which fields the field picker lists, how the value
 * picker depends on the field type and condition, and the OK button's check of incomplete rows.
 */
package kd.bamp.bastax.formplugin.billtaxconfigs.filter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bamp.bastax.TestData;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class BillTaxFilterTest {

    @BeforeEach
    void compareTypes() {
        DataStore.clear();
        for (String[] t : new String[][]{{"=", "等于"}, {"in", "包含"}, {"is null", "为空"}}) {
            TestData.save("bdtaxr_comparetype", "number", t[0], "name", t[1]);
        }
    }

    /**
     * Returns the page even when it closes while opening, so callers can read isClosed and the
     * cancel message.
     */
    private static BaseView page(String bill, String json, boolean header) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bdtaxr_billtax_filter");
        parameter.setCustomParam("billNumber", bill);
        parameter.setCustomParam("callconditionjson", json);
        parameter.setCustomParam("display_header", header);
        return BaseView.open(parameter);
    }

    private static long id(String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("number", "=", number)}).getLong("id");
    }

    /**
     * Each call adds another entry row and lists the field picker of row 0.
     */
    private static List<String> fields(BaseView page) {
        page.getModel().createNewEntryRow("entryentity");
        List<String> numbers = new ArrayList<>();
        page.openF7("field", 0).getRows().forEach(r -> numbers.add(r.getNumber()));
        return numbers;
    }

    @Test
    void openWithSavedJson() {
        // Without a bill number the page closes at once with a cancel message.
        BaseView none = page(null, null, false);
        assertTrue(none.isClosed());
        assertEquals("请匹配单据编码。", none.getCancelMessage());
        // The store was just cleared, so the bdtaxr_where_fields rows that id() reads below exist
        // only after a page has been opened for this bill.
        page("demo_salebill", null, false);
        // The JSON uses single quotes and the key conditon as the page reads it; value becomes
        // truevalue joined by commas and valueCn becomes the shown value.
        String json = "[{'field':" + id("bdtaxr_where_fields", "customer") + ",'conditon':" + id("bdtaxr_comparetype", "in")
                + ",'value':['7','8'],'valueCn':'甲,乙'},{'field':" + id("bdtaxr_where_fields", "description")
                + ",'conditon':" + id("bdtaxr_comparetype", "is null") + ",'conditonNumber':'is null','logic':'or'}]";
        BaseView page = page("demo_salebill", json, false);
        DataModel m = page.getModel();
        assertEquals("customer", m.getEntryRowEntity("entryentity", 0).getString("field.number"));
        assertEquals("甲,乙", m.getValue("value", 0));
        assertEquals("7,8", m.getValue("truevalue", 0));
        assertEquals("or", m.getValue("logic", 1));
        // A row whose compare number is is null keeps its value cell disabled.
        assertFalse(page.isEnable("value", 1));
    }

    @Test
    void fieldPicker() {
        List<String> all = fields(page("demo_salebill", null, false));
        assertTrue(all.contains("customer") && all.contains("entryentity.taxline.taxcode"));
        // Sub-properties ending in .number or .name are left out of the picker.
        assertFalse(all.stream().anyMatch(n -> n.endsWith(".number") || n.endsWith(".name")));
        List<String> header = fields(page("demo_salebill", null, true));
        // With display_header set, details-row fields such as entryentity.qty are dropped.
        assertTrue(header.contains("customer") && !header.contains("entryentity.qty"));
    }

    @Test
    void valuePickerByType() {
        BaseView page = page("demo_salebill", null, false);
        DataModel m = page.getModel();
        EntryGrid grid = page.getControl("entryentity");
        m.createNewEntryRow("entryentity");
        // billstatus is a combo field, so the value cell opens a list of combo assist rows.
        m.setValue("field", id("bdtaxr_where_fields", "billstatus"), 0);
        grid.clickCell("value", 0);
        ((ListView) page.getChild()).pick(id("bdtaxr_combo_assist", "C"));
        assertEquals("已审核", m.getValue("value", 0));
        // The caption is shown in value while the item's code is kept in truevalue.
        assertEquals("C", m.getValue("truevalue", 0));

        m.setValue("field", id("bdtaxr_where_fields", "bizdate"), 0);
        // Changing the field clears the old value.
        assertEquals("", m.getValue("value", 0));
        grid.clickCell("value", 0);
        // A date field opens a date dialog instead of a list; OK writes the date and records
        // fieldtype Date.
        page.getChild().getModel().setValue("datetime", "2024-01-31");
        page.getChild().click("btnok");
        assertEquals("2024-01-31", m.getValue("truevalue", 0));
        assertEquals("Date", m.getValue("fieldtype", 0));
        grid.clickCell("value", 0);
        page.getChild().getModel().setValue("datetime", null);
        // OK with no date closes the dialog and keeps the previous truevalue.
        page.getChild().click("btnok");
        assertTrue(page.getChild().isClosed());
        assertEquals("2024-01-31", m.getValue("truevalue", 0));
        m.setValue("condition", id("bdtaxr_comparetype", "in"), 0);
        // Switching the condition to in clears truevalue.
        assertEquals("", m.getValue("truevalue", 0));

        // Two assistant data rows in different groups; only the salearea one may be listed for the
        // salearea field.
        TestData.save("bos_assistantdata_detail", "number", "E", "group", "salearea");
        TestData.save("bos_assistantdata_detail", "number", "W", "group", "other");
        m.setValue("field", id("bdtaxr_where_fields", "salearea"), 0);
        grid.clickCell("value", 0);
        assertEquals(1, ((ListView) page.getChild()).getRows().size());
        m.setValue("field", id("bdtaxr_where_fields", "entryentity.admindivision"), 0);
        grid.clickCell("value", 0);
        // An administrative division field opens the bd_admindivision list.
        assertEquals("bd_admindivision", ((ListView) page.getChild()).getListShowParameter().getBillFormId());
    }

    /** An incomplete row is refused by its number; BillTaxConfigsTest.settingRoundTrip covers what OK returns. */
    @Test
    void okChecksRows() {
        BaseView page = page("demo_salebill", null, false);
        DataModel m = page.getModel();
        m.createNewEntryRow("entryentity");
        m.setValue("field", id("bdtaxr_where_fields", "billno"), 0);
        m.setValue("value", "A", 0);
        m.createNewEntryRow("entryentity");
        m.setValue("field", id("bdtaxr_where_fields", "description"), 1);
        page.click("btnok");
        // The tip names the incomplete row counting from one, so index 1 is row 2; the page stays
        // open.
        assertEquals("第2行有必填内容未设置。", page.getNotifications().get(0));
        assertFalse(page.isClosed());
    }
}
