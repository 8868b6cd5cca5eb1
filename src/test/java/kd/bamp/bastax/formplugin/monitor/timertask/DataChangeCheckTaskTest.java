/*
 * Checks that the scheduled data change task only runs check sets due today and checks the last
 * period. Two sets with a seven-day period are saved, created fourteen and ten days ago; only the
 * one aged fourteen produces a record, covering the seven days ending yesterday, and C1, modified
 * two days ago, is its only changed customer.
 */
package kd.bamp.bastax.formplugin.monitor.timertask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bamp.bastax.TestData;
import kd.bamp.bastax.common.util.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.schedule.Scheduler;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class DataChangeCheckTaskTest {

    /** The scheduled check runs a check set whose period divides its age, over the last period. */
    @Test
    void scheduledCheckRunsCheckSetsDueToday() {
        DataStore.clear();
        Date today = DateUtils.trunc(new Date());
        TestData.save("bd_customer", "number", "C1", "name", "甲", "createtime", DateUtils.addDay(today, -30),
                "modifytime", DateUtils.addDay(today, -2));
        DynamicObject user = TestData.save("bos_user", "number", "u1", "name", "张三", "email", "m2@example.com");
        // 14 is a multiple of the period 7 and 10 is not; range holds the set's number so the one
        // record can be traced to its set.
        for (int age : new int[]{14, 10}) {
            TestData.save("bdtaxr_data_checkset", "number", "S" + age, "checkdata", "bd_customer", "operation", ",edit,",
                    "period", 7, "receiver", user.getPkValue(), "range", "S" + age, "createtime", DateUtils.addDay(today, -age));
        }

        Scheduler.run("bdtaxr_datachange_checktask");

        DynamicObject[] records = BusinessDataServiceHelper.load("bdtaxr_datachange_check", "id", null);
        assertEquals(1, records.length);
        assertEquals("S14", records[0].getString("range"));
        // The window runs from seven days ago to yesterday, which takes in C1's modification two
        // days ago.
        assertEquals(DateUtils.addDay(today, -7), records[0].getDate("start"));
        assertEquals(DateUtils.addDay(today, -1), records[0].getDate("end"));
        assertEquals("C1", records[0].getDynamicObjectCollection("entryentity").get(0).getString("itemnumber"));
    }
}
