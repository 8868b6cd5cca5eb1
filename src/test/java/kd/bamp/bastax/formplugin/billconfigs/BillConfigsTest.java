/*
 * Tests of the bill configuration form and list against the records DataStore holds: the bill
 * picker, the field picker built from bdtaxr_where_fields, the hidden fields filled from picked
 * fields, and the refusal to drop fields or delete configs that tax configurations call. Each test
 * clears DataStore first, so none depends on another's records.
 */
package kd.bamp.bastax.formplugin.billconfigs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bamp.bastax.TestData;
import kd.bamp.bastax.business.billfields.BillFieldsBusiness;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

class BillConfigsTest {

    private static final String CONFIGS = "bdtaxr_bill_configs";
    private static final String BILL = "demo_salebill";

    /** The pk of a built field row of the sample bill. */
    private static Object field(String number) {
        // Fails when no row of the sample bill has that number.
        return DataStore.load("bdtaxr_where_fields", new QFilter[]{new QFilter("billnumber", "=", BILL),
                new QFilter("number", "=", number)}).get(0).getPkValue();
    }

    /**
     * Collects node texts depth first, each parent before its children.
     */
    private static List<String> texts(List<TreeNode> nodes, List<String> into) {
        for (TreeNode node : nodes) {
            into.add(node.getText());
            texts(node.getChildren(), into);
        }
        return into;
    }

    /** The bill picker offers the bills of enabled interfaces only. */
    @Test
    void billPickerListsEnabledInterfacesOnly() {
        // Starts from an empty store so the row count sees only this test's interfaces.
        DataStore.clear();
        // One enabled and one disabled interface; only the enabled one's bill may appear.
        TestData.save("bastax_bill_interface", "number", "I1", "bill", BILL, "enable", true);
        TestData.save("bastax_bill_interface", "number", "I2", "bill", "bd_customer", "enable", false);
        ListView picker = TestData.open(CONFIGS).openF7("billentity");
        assertEquals(1, picker.getRows().size());
        assertEquals(BILL, picker.getRows().get(0).getNumber());
    }

    /** No bill gives a tip and no picker; a bill opens its own built fields, texts cut after the last dot. */
    @Test
    void fieldPickerOpensTheBillsOwnFieldTree() {
        DataStore.clear();
        // A row of another bill that must not show in the sample bill's picker.
        TestData.save("bdtaxr_where_fields", "number", "other.field", "billnumber", "bd_customer", "level", 1, "parent", 0L);
        BaseView form = TestData.open(CONFIGS);
        // Without a bill the picker does not open and a tip asks for the bill first.
        assertNull(form.openF7("wherefield"));
        assertEquals("请先选择调用单据。", form.getNotifications().get(0));

        form.getModel().setValue("billentity", BILL);
        ListView picker = form.openF7("wherefield");
        assertFalse(picker.getRows().isEmpty());
        for (ListSelectedRow row : picker.getRows()) {
            assertFalse(row.getNumber().startsWith("other"), row.getNumber());
        }
        List<String> texts = texts(picker.getTreeModel().getRoot().getChildren(), new ArrayList<>());
        // Node texts are the last path segment, so entryentity.material.number shows as number and
        // no text keeps a dot.
        assertTrue(texts.containsAll(Arrays.asList("customer", "entryentity", "taxline", "taxcode", "number")), texts.toString());
        assertFalse(texts.stream().anyMatch(t -> t.contains(".")), texts.toString());
    }

    /** Two picked fields fill the hidden fields as "a,b"; emptying the condition field clears them. */
    @Test
    void pickedFieldsFillHiddenFields() {
        DataStore.clear();
        BaseView form = TestData.open(CONFIGS);
        form.getModel().setValue("billentity", BILL);
        ListView picker = form.openF7("wherefield");
        // A head field and an entry field: the number field keeps full paths and the name field
        // only last segments, both comma separated.
        picker.pick(field("customer"), field("entryentity.material"));
        assertEquals("customer,entryentity.material", form.getModel().getValue("billfieldnumber"));
        assertEquals("customer,material", form.getModel().getValue("billfield"));

        // An empty selection clears both to empty strings, not null.
        form.getModel().setValue("wherefield", Collections.emptyList());
        assertEquals("", form.getModel().getValue("billfieldnumber"));
        assertEquals("", form.getModel().getValue("billfield"));
    }

    /** A called bill is locked; removing a field a call condition uses is refused and named, another passes. */
    @Test
    void editRefusesRemovingReferencedField() {
        DataStore.clear();
        // Builds the real field rows so customer and billno have pks.
        BillFieldsBusiness.newOrUpdateFields(BILL);
        Object customer = field("customer");
        Object billno = field("billno");
        DynamicObject config = TestData.save(CONFIGS, "number", BILL, "billentity", BILL,
                "wherefield", Arrays.asList(customer, billno));
        // A tax config calling the bill with customer in its call condition, which makes the bill
        // called and customer referenced.
        TestData.save("bdtaxr_billtax_configs", "number", "T1", "callbill", BILL,
                "callconditionjson", "[{\"fieldNumber\":\"customer\",\"fieldCn\":\"customer\"}]");

        BaseView form = TestData.edit(CONFIGS, config.getPkValue());
        // A called bill can no longer be changed.
        assertFalse(form.isEnable("billentity"));
        // Keeping only billno drops the referenced customer, so save fails with a tip naming the
        // field text.
        form.getModel().setValue("wherefield", Collections.singletonList(billno));
        assertFalse(form.invokeOperation("save"));
        assertEquals("customer：存在引用不能被删除。", form.getNotifications().get(0));

        // Keeping only customer drops the unused billno, so save passes and one field stays
        // stored.
        form.getModel().setValue("wherefield", Collections.singletonList(customer));
        assertTrue(form.invokeOperation("save"));
        assertEquals(1, DataStore.find(CONFIGS, config.getPkValue()).getDynamicObjectCollection("wherefield").size());
    }

    /** Deleting a called and a free config deletes the free one and names the other. */
    @Test
    void listDeleteKeepsCalledConfigs() {
        DataStore.clear();
        DynamicObject called = TestData.save(CONFIGS, "number", BILL, "billentity", BILL);
        DynamicObject free = TestData.save(CONFIGS, "number", "bd_customer", "billentity", "bd_customer");
        // Only the first config's bill is called by a tax config.
        TestData.save("bdtaxr_billtax_configs", "number", "T1", "callbill", BILL);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(CONFIGS);
        ListView list = (ListView) BaseView.open(parameter);
        // Deleting both at once removes the free config, keeps the called one and names it in the
        // first tip.
        list.select(called.getPkValue(), free.getPkValue());
        list.invokeOperation("delete");
        assertEquals("销售单：存在引用不能被删除。", list.getNotifications().get(0));
        assertEquals(1, list.getRows().size());
        assertEquals(called.getPkValue(), list.getRows().get(0).getPrimaryKeyValue());

        // A config with no calls, deleted alone, gives the success tip as the second notification
        // and leaves only the called config.
        DynamicObject other = TestData.save(CONFIGS, "number", "bd_country", "billentity", "bd_country");
        // Refreshes so the new record is in the list before it is selected.
        list.refresh();
        list.select(other.getPkValue());
        list.invokeOperation("delete");
        assertEquals("删除成功。", list.getNotifications().get(1));
        assertEquals(1, list.getRows().size());
    }
}
