/*
 * Scheduled job that loads every enabled data check setting and runs each through
 * BussinessDataCheckService for today, saving the records it produces.
 */
package kd.bamp.bastax.formplugin.monitor.timertask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bamp.bastax.common.util.DateUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.Task;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务资料变更定时检查：对每个启用的检查设置，按今天检查其周期内的变更并保存检查记录。
 */
public class DataChangeCheckTask implements Task {

    @Override
    public void execute(RequestContext context) {
        // Today cut to midnight, so every setting in the run is checked against the same day
        // start.
        Date today = DateUtils.trunc(new Date());
        // Only the listed fields are loaded, so the service can read no others from a setting.
        DynamicObject[] checkSets = BusinessDataServiceHelper.load("bdtaxr_data_checkset",
                "number,name,checkdata,operation,conditionjson,period,receiver,range,createtime",
                new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)});
        for (DynamicObject checkSet : checkSets) {
            // 每个检查设置各自保存，下一条记录的编号才能接着已保存的最大编号
            List<DynamicObject> result = new ArrayList<>();
            new BussinessDataCheckService().dataCheck(checkSet, today, result, true, null, null);
            SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
        }
    }
}
