/*
 * Tests the data change check. The check dialog runs a check set over a date range, saves a
 * numbered record of the customers changed in it and mails the receiver; a saved condition JSON
 * narrows which customers count; and the process dialog hands status and opinion back to its
 * opener. The helpers save customers whose creation and modification times are day offsets from
 * today, save a check set with its receiver, run the dialog over the last five days, and poll the
 * sent messages.
 */
package kd.bamp.bastax.formplugin.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bamp.bastax.TestData;
import kd.bamp.bastax.common.util.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper;

class DataChangeCheckTest {

    /**
     * Truncated to midnight so that day offsets land on whole dates and the hour offsets below
     * stay within the day.
     */
    private final Date today = DateUtils.trunc(new Date());

    /**
     * Created one hour and modified two hours after midnight of the offset days; (-20, -2) means
     * created twenty days ago and modified two days ago.
     */
    private DynamicObject customer(String number, String name, int createdDay, int modifiedDay) {
        return TestData.save("bd_customer", "number", number, "name", name, "createtime",
                new Date(DateUtils.addDay(today, createdDay).getTime() + 3600000L),
                "modifytime", new Date(DateUtils.addDay(today, modifiedDay).getTime() + 7200000L));
    }

    /**
     * operation is a comma-wrapped list of the kinds of change to report, here adds and edits.
     */
    private DynamicObject checkSet(String email, String conditionJson) {
        DynamicObject user = TestData.save("bos_user", "number", "u1", "name", "张三", "email", email);
        return TestData.save("bdtaxr_data_checkset", "number", "S1", "name", "客户检查", "checkdata", "bd_customer",
                "operation", ",add,edit,", "receiver", user.getPkValue(), "range", "全部", "conditionjson", conditionJson);
    }

    /** Runs the check dialog over the last five days up to today; returns the records saved so far. */
    private List<DynamicObject> check(DynamicObject checkSet) {
        BaseView dialog = TestData.open("bdtaxr_datachange_checkdialog");
        dialog.getModel().setValue("checktext", checkSet.getPkValue());
        dialog.getModel().setValue("daterange_startdate", DateUtils.addDay(today, -5));
        dialog.getModel().setValue("daterange_enddate", today);
        dialog.invokeOperation("check");
        assertTrue(dialog.isClosed());
        // All records are loaded and sorted by number, so index 0 is the first check; string order
        // works because the sequence is zero-padded to a fixed width.
        List<DynamicObject> records = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("bdtaxr_datachange_check", "id", null)));
        records.sort((a, b) -> a.getString("number").compareTo(b.getString("number")));
        return records;
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, until count mails to the address are
     * seen; each round rebuilds the list from all sent messages, index 0 the address and index 2
     * the body, and returns fewer if time runs out.
     */
    private static List<String> mails(String email, int count) throws InterruptedException {
        List<String> mails = new ArrayList<>();
        for (int i = 0; i < 100 && mails.size() < count; i++) {
            Thread.sleep(50);
            mails.clear();
            MessageServiceHelper.getSent().stream().filter(m -> email.equals(m[0])).forEach(m -> mails.add(m[2]));
        }
        return mails;
    }

    /** The check dialog saves a numbered record of the changed customers and mails the receiver. */
    @Test
    void checkDialogSavesRecordAndRemindsReceiver() throws InterruptedException {
        DataStore.clear();
        // C1 is new and edited today, C2 was only edited two days ago, and C3's change ten days
        // ago falls outside the five-day range.
        customer("C1", "甲", 0, 0);
        customer("C2", "乙", -20, -2);
        customer("C3", "丙", -20, -10);
        DynamicObject checkSet = checkSet("m1@example.com", null);
        // Record numbers are JC- with today's date, then a five-digit sequence.
        String prefix = "JC-" + DateUtils.format(today, "yyyyMMdd") + "-";

        DynamicObject record = check(checkSet).get(0);
        assertEquals(prefix + "00001", record.getString("number"));
        // The count of 2 covers C1 and C2.
        assertEquals(2, record.getInt("count"));
        // checkdata is stored as the entity's name, not its key bd_customer.
        assertEquals("客户", record.getString("checkdata"));
        assertEquals(DateUtils.addDay(today, -5), record.getDate("start"));
        assertEquals("todo", record.getString("processstatus"));
        List<DynamicObject> rows = record.getDynamicObjectCollection("entryentity");
        assertEquals(Arrays.asList("C1:,add,edit,", "C2:,edit,"), Arrays.asList(rows.get(0).getString("itemnumber")
                + ":" + rows.get(0).getString("operation"), rows.get(1).getString("itemnumber") + ":" + rows.get(1).getString("operation")));
        String mail = mails("m1@example.com", 1).get(0);
        assertTrue(mail.contains("检查编号：" + prefix + "00001") && mail.contains("变更数据量：2"), mail);
        // C1 lists both change types because it was created and modified in range.
        assertTrue(mail.contains("编号：C1 名称：甲 变更类型：新增 修改") && mail.contains("编号：C2 名称：乙 变更类型：修改"), mail);

        // A second run on the same day takes the next sequence number, 00002.
        assertEquals(prefix + "00002", check(checkSet).get(1).getString("number"));
    }

    /** The check set's saved condition (brackets, or, like, a date) narrows what is checked. */
    @Test
    void checkHonoursSavedCondition() {
        DataStore.clear();
        customer("C1", "甲", 0, 0);
        customer("C2", "乙", -20, -2);
        // C4 was edited yesterday but created forty days ago, so it fails the first row.
        customer("C4", "乙二", -40, -1);
        // C5 passes the date row but is neither number C1 nor has a name like 乙, so the bracketed
        // or rejects it.
        customer("C5", "戊", -3, -1);
        // Each row's logic joins it to the next, so this reads createtime >= thirty days ago and
        // (number = C1 or name like 乙).
        String json = "[{\"fieldNumber\":\"createtime\",\"conditonNumber\":\">=\",\"value\":[\""
                + DateUtils.format(DateUtils.addDay(today, -30)) + "\"],\"fieldType\":\"Date\",\"logic\":\"and\"},"
                + "{\"leftBracket\":\"(\",\"fieldNumber\":\"number\",\"conditonNumber\":\"=\",\"value\":[\"C1\"],\"fieldType\":\"String\",\"logic\":\"or\"},"
                + "{\"fieldNumber\":\"name\",\"conditonNumber\":\"like\",\"value\":[\"乙\"],\"fieldType\":\"String\",\"rightBracket\":\")\",\"logic\":\"and\"}]";
        List<DynamicObject> rows = check(checkSet("cond@example.com", json)).get(0).getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        assertEquals("C1", rows.get(0).getString("itemnumber"));
        assertEquals("C2", rows.get(1).getString("itemnumber"));
    }

    /** OK needs a status; then status and opinion go back to the opener as JSON. */
    @Test
    void processDialogReturnsStatusAndOpinion() {
        DataStore.clear();
        // A one-element array lets the anonymous callback below hand back the return data.
        Object[] returned = new Object[1];
        BaseView opener = TestData.open("bdtaxr_datachange_check");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bdtaxr_datachange_processdialog");
        // The close callback is registered on the dialog's show parameter under the action id
        // process.
        parameter.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent evt) {
                returned[0] = evt.getReturnData();
            }
        }, "process"));
        opener.showForm(parameter);
        BaseView dialog = opener.getChild();

        dialog.click("btnok");
        // OK without a status posts the tip, keeps the dialog open and returns nothing.
        assertEquals("请选择处理状态", dialog.getNotifications().get(0));
        assertTrue(!dialog.isClosed() && returned[0] == null);

        dialog.getModel().setValue("status", "done");
        dialog.getModel().setValue("opinion", "已核实");
        dialog.click("btnok");
        // The return data is a JSON string carrying status and opinion.
        JSONObject json = JSON.parseObject((String) returned[0]);
        assertEquals("done", json.getString("status"));
        assertEquals("已核实", json.getString("opinion"));
        assertTrue(dialog.isClosed());
    }
}
