/*
 * Drives the bill tax interface form through the test harness and asserts on what the user would
 * see: panel visibility, must-input flags, the operation combo and the rows each picker lists.
 * Every test starts from a cleared data store, either directly or through withBill, so field-list
 * records and saved interfaces never carry over from another test. The helpers share one pattern:
 * open a field's picker, then read or pick its rows. Dependent pickers must be opened in order,
 * because a picker whose prerequisite field is empty does not open and a notification is posted
 * instead.
 */
package kd.bamp.bastax.formplugin.billinterface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bamp.bastax.TestData;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

class BillInterfacePluginTest {

    /**
     * Form key used both to open a new form and, in savedInterfaceOpensWithOperationsAndPanels, to
     * reopen the saved one.
     */
    private static final String FORM = "bastax_bill_interface";
    /**
     * The order here fixes the position of each panel's flag in the string built by shown(), so
     * reordering it changes every expected value such as "11100".
     */
    private static final String[] PANELS = {"smjs_flex", "jsys_flex", "jsan_flex", "shjs_flex", "jssj_flex"};

    /** Opens the form and picks the sample bill through the bill picker. */
    private static BaseView withBill() {
        // Clearing first lets choosingBillFillsOperationsAndFieldList count field-list records
        // produced by this one bill pick alone.
        DataStore.clear();
        BaseView form = TestData.open(FORM);
        // The later tests rely on this going through the bill picker: after it, cal_button holds
        // the bill's operations and the bill's field-list records exist for the other pickers to
        // list.
        form.openF7("bill").pick("demo_salebill");
        return form;
    }

    /** The numbers a field's picker lists, or null when it gives a tip instead. */
    private static List<String> listed(BaseView form, String key) {
        ListView picker = form.openF7(key);
        // A null picker is how the form refuses a dependent picker; callers then read the tip from
        // the form's notifications.
        if (picker == null) {
            return null;
        }
        List<String> numbers = new ArrayList<>();
        // Row order is kept, so tests compare exact list strings such as "[org]" and also check
        // ordering.
        for (ListSelectedRow row : picker.getRows()) {
            numbers.add(row.getNumber());
        }
        return numbers;
    }

    /** Picks the field-list row of that number in the field's picker. */
    private static void pick(BaseView form, String key, String number) {
        ListView picker = form.openF7(key);
        // Any row whose number matches is picked; if none matches nothing is picked and the
        // assertion below fails.
        for (ListSelectedRow row : picker.getRows()) {
            if (number.equals(row.getNumber())) {
                picker.pick(row.getPrimaryKeyValue());
            }
        }
        // Reading "key.number" checks that the picked base data really landed in the model, not
        // only that a matching row was listed.
        assertEquals(number, form.getModel().getDataEntity().getString(key + ".number"));
    }

    /**
     * Builds one character per entry of PANELS, '1' if visible and '0' if not; with only the first
     * three panels visible the result is "11100".
     */
    private static String shown(BaseView form) {
        StringBuilder flags = new StringBuilder();
        for (String panel : PANELS) {
            flags.append(form.isVisible(panel) ? '1' : '0');
        }
        return flags.toString();
    }

    /**
     * Must-input is read from the field's control rather than from the model, so the cast requires
     * the control to be a FieldEdit.
     */
    private static boolean must(BaseView form, String key) {
        return ((FieldEdit) form.getControl(key)).isMustInput();
    }

    /** No service hides all panels; each service shows its panels and requires its fields. */
    @Test
    void serviceNameSetsPanelsAndMustInput() {
        DataStore.clear();
        BaseView form = TestData.open(FORM);
        // Before any service is chosen, all five panels are hidden and org_bd is optional.
        assertEquals("00000", shown(form));
        assertFalse(must(form, "org_bd"));

        // billTaxService shows the first three panels and makes org_bd, vat and element_source
        // mandatory while both base fields stay optional.
        form.getModel().setValue("servicename", "billTaxService");
        assertEquals("11100", shown(form));
        assertTrue(must(form, "org_bd") && must(form, "vat") && must(form, "element_source"));
        assertFalse(must(form, "base_filed") || must(form, "base_source"));

        // Switching services must also undo the previous service's flags: the three billTaxService
        // fields become optional again and the last two panels replace the first three.
        form.getModel().setValue("servicename", "billTaxLineService");
        assertEquals("00011", shown(form));
        assertFalse(must(form, "org_bd") || must(form, "vat") || must(form, "element_source"));
        assertTrue(must(form, "base_filed") && must(form, "base_source"));
    }

    /** The bill's two operations fill cal_button and its field list is built; no bill clears what hangs on it. */
    @Test
    void choosingBillFillsOperationsAndFieldList() {
        BaseView form = withBill();
        List<String> items = new ArrayList<>();
        // Each item is rendered as value=caption in combo order, so the expected string checks
        // both the operations and that save comes before audit.
        for (ComboItem item : ((ComboEdit) form.getControl("cal_button")).getComboItems()) {
            items.add(item.getValue() + "=" + item.getCaption());
        }
        assertEquals("[save=保存, audit=审核]", items.toString());
        // Exactly one record for this bill and path shows the field list is built once for the
        // pick, not duplicated.
        assertEquals(1, DataStore.load("bdtaxr_where_fields", new QFilter[]{
                new QFilter("billnumber", "=", "demo_salebill"), new QFilter("number", "=", "entryentity.taxline.taxrate")}).size());

        // org_bd and cal_button are filled first so that clearing the bill has something to clear.
        pick(form, "org_bd", "org");
        form.getModel().setValue("cal_button", "audit");
        form.getModel().setValue("bill", null);
        assertNull(form.getModel().getValue("org_bd"));
        assertNull(form.getModel().getValue("cal_button"));
    }

    /** The organisation, tax line and tax rate pickers list only their fields; each needs what it rests on. */
    @Test
    void pickersListTheBillsFieldsOfTheirKind() {
        DataStore.clear();
        BaseView form = TestData.open(FORM);
        // With no bill the organisation picker does not open, and the first notification is the
        // tip asking for the bill.
        assertNull(form.openF7("org_bd"));
        assertEquals("请先填写计税单据。", form.getNotifications().get(0));

        form.openF7("bill").pick("demo_salebill");
        assertEquals("[org]", listed(form, "org_bd").toString());
        // The tax line picker stays closed until taxdetails names the details row.
        assertNull(listed(form, "internationaltaxkeykey_bd"));
        pick(form, "taxdetails", "entryentity");
        assertEquals("[entryentity.taxline]", listed(form, "internationaltaxkeykey_bd").toString());
        assertNull(listed(form, "shsl_bd"));
        // The last notification is read because the earlier tip from this test is still in the
        // list.
        assertEquals("请先填写税行标识。", form.getNotifications().get(form.getNotifications().size() - 1));
        pick(form, "internationaltaxkeykey_bd", "entryentity.taxline");
        assertEquals("[entryentity.taxline.taxrate]", listed(form, "shsl_bd").toString());
    }

    /** Another details row clears the row keys, the tax line with its fields and both entries. */
    @Test
    void newDetailsRowClearsRowKeysAndEntries() {
        BaseView form = withBill();
        DataModel model = form.getModel();
        pick(form, "taxdetails", "entryentity");
        pick(form, "entityrowkey_bd", "entryentity.id");
        pick(form, "entityidkey_bd", "id");
        pick(form, "internationaltaxkeykey_bd", "entryentity.taxline");
        pick(form, "shsl_bd", "entryentity.taxline.taxrate");
        // One row in each entry is added so that clearing shows up as a row count of zero.
        model.createNewEntryRow("element_entryentity");
        model.createNewEntryRow("base_entryentity");

        // Choosing a different details row must reset every key picked under the old one as well
        // as both entries.
        pick(form, "taxdetails", "entryentity.taxline");
        assertNull(model.getValue("entityrowkey_bd"));
        assertNull(model.getValue("entityidkey_bd"));
        assertNull(model.getValue("internationaltaxkeykey_bd"));
        assertNull(model.getValue("shsl_bd"));
        assertEquals(0, model.getEntryRowCount("element_entryentity"));
        assertEquals(0, model.getEntryRowCount("base_entryentity"));
    }

    /** The element field picker needs a type; it lists header and details-row fields of that kind. */
    @Test
    void elementFieldPickerFollowsElementType() {
        BaseView form = withBill();
        pick(form, "taxdetails", "entryentity");
        form.getModel().createNewEntryRow("element_entryentity");
        // The element field picker of row 0 refuses to open while that row has no element type.
        assertNull(listed(form, "element_filed"));
        assertEquals("请先填写计税要素类型。", form.getNotifications().get(0));

        // The type is set on row 0, the only element row; "jyf" yields one header field, while
        // "jycp" yields header fields followed by details-row fields in the order asserted below.
        form.getModel().setValue("element_type", "jyf", 0);
        assertEquals("[customer]", listed(form, "element_filed").toString());
        form.getModel().setValue("element_type", "jycp", 0);
        assertEquals("[org, country, customer, entryentity.material, entryentity.taxline.taxcode, entryentity.taxline.taxrate]",
                listed(form, "element_filed").toString());
    }

    /** A saved interface opens again with its bill's operations and its service's panels. */
    @Test
    void savedInterfaceOpensWithOperationsAndPanels() {
        BaseView form = withBill();
        form.getModel().setValue("servicename", "billTaxLineService");
        // Save must succeed for the primary key read below to point at a stored record.
        assertTrue(form.invokeOperation("save"));

        // TestData.edit opens a fresh form from the stored record, so the two operations and the
        // panel and must-input state have to be rebuilt on load.
        BaseView again = TestData.edit(FORM, form.getModel().getDataEntity().getPkValue());
        assertEquals(2, ((ComboEdit) again.getControl("cal_button")).getComboItems().size());
        assertEquals("00011", shown(again));
        assertTrue(must(again, "base_source"));
    }
}
