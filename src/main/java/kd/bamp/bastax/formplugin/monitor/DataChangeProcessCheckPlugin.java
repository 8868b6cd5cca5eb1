/*
 * Runs an on-demand data-change check when the form's "check" operation fires. It reads the
 * selected check setting and a date range from the form, then passes them to
 * BussinessDataCheckService with the timer flag off. It saves whatever records the service
 * appended and closes the view. A click listener is registered on btnok, but click only defers to
 * the superclass, so the work happens in beforeDoOperation.
 */
package kd.bamp.bastax.formplugin.monitor;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bamp.bastax.common.util.DateUtils;
import kd.bamp.bastax.formplugin.monitor.timertask.BussinessDataCheckService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DataChangeProcessCheckPlugin extends AbstractFormPlugin {
	private static final String BUTTON_BTNOK = "btnok"; // 确认
	private static final String CHECK_TEXT = "checktext";
	private static final String MASTER_ID = "masterid";
	
	private static final String SELECTED_FIELDS = "period,operation,createtime,number,conditionjson,checkdata,range";
	private static final String DATA_RANGE_START_DATE = "daterange_startdate";
	private static final String DATA_RANGE_END_DATE = "daterange_enddate";
	
    @Override
    public void initialize() {
        super.initialize();
    }
   
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { BUTTON_BTNOK });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 执行核对操作
        if (args.getSource() instanceof Donothing && ((Donothing) args.getSource()).getOperateKey().equals("check")) {
        	// 获取核对数据弹框的核对数据ID
        	Long masterid = (Long) ((DynamicObject) getModel().getValue(CHECK_TEXT)).get(MASTER_ID);
        	// 获取日期范围-开始日期
        	Date startdate = (Date) getModel().getValue(DATA_RANGE_START_DATE);
        	// 获取日期范围-结束日期
        	Date enddate = (Date) getModel().getValue(DATA_RANGE_END_DATE);
        	// 加载核对数据
        	DynamicObject dyo = BusinessDataServiceHelper.loadSingle(masterid, "bdtaxr_data_checkset");
        	// The truncated current day is still needed in manual mode: the service uses startdate
        	// and enddate for the filter and the record's period, but takes the date part of the
        	// generated record number from now.
        	Date now = DateUtils.trunc(new Date());
        	List<DynamicObject> result = new ArrayList<DynamicObject>();
        	BussinessDataCheckService service = new BussinessDataCheckService();
    		// The service appends its records to result instead of returning them; when the query
    		// finds no rows, nothing is appended and no message is sent.
    		service.dataCheck(dyo, now, result, false, startdate, enddate);
    		// Records are persisted here rather than in the service, so this save happens only
    		// after the whole check has finished.
    		SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
    		getView().close();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    } 
}
