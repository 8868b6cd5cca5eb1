/*
 * Tests the dialog opened by clicking the value name of a process type condition row. Non-numeric
 * text gives a tip and leaves the dialog open, and a number closes it and fills row 0's name,
 * number and id with that same text.
 */
package kd.bamp.bastax.formplugin.tax.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bamp.bastax.TestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.DataStore;

class TtcvalueDialogTest {

    /** The value dialog refuses text, then hands a number back to the rule as name, number and id. */
    @Test
    void valueDialogRefusesTextAndReturnsNumber() {
        // Clears the store so the process type saved below is the only record.
        DataStore.clear();
        DynamicObject type = TestData.save("bastax_process_type", "number", "P2", "processtype", "2");
        BaseView rules = TestData.open("ttc_tax_rules");
        DataModel model = rules.getModel();
        model.createNewEntryRow("entryentity");
        model.setValue("entryclass", "bastax_process_type", 0);
        model.setValue("entrytype", type.getPkValue(), 0);
        model.setValue("condition", "=", 0);
        ((EntryGrid) rules.getControl("entryentity")).selectRows(0);

        rules.click("valuename");
        BaseView dialog = rules.getChild();
        dialog.getModel().setValue("valuenumber", "abc");
        dialog.click("btnok");
        assertEquals("当前值只能输入数值，请重新维护。", dialog.getNotifications().get(0));
        // The dialog stays open, so the same dialog can take a corrected value.
        assertFalse(dialog.isClosed());

        dialog.getModel().setValue("valuenumber", "12");
        dialog.click("btnok");
        assertEquals("12", model.getValue("valuename", 0));
        assertEquals("12", model.getValue("valuenumber", 0));
        assertEquals("12", model.getValue("valueid", 0));
    }
}
