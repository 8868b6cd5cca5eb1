/*
 * Checks one check-setting record against the entity it names. It looks for rows created or
 * modified in a time window and builds a bdtaxr_datachange_check record that lists them. In timer
 * mode the window is the period days before now, and the check runs only on days that are a
 * multiple of period since the setting was created. In manual mode the caller's start and end
 * dates give the window. Records are appended to the caller's list. When rows are found, a message
 * about the list is sent asynchronously to the receiver's email. Failures still append a record
 * with count 0 and no entries.
 */
package kd.bamp.bastax.formplugin.monitor.timertask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bamp.bastax.common.util.DateUtils;
import kd.bamp.bastax.common.util.FilterUtils;
import kd.bamp.bastax.common.util.StringUtil;
import kd.bamp.bastax.common.util.ThreadPoolsUtils;
import kd.bamp.bastax.formplugin.common.MessageCenterService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BussinessDataCheckService {
	private Log logger = LogFactory.getLog(BussinessDataCheckService.class);

	// 编号格式,Json格式的变量，时间过滤字段，日期格式
	private static final String YYYYMMDD = "yyyyMMdd";
	/**
	 * Record numbers look like JC-<yyyyMMdd>-00008. buildTarget parses the third dash-separated
	 * part to get the next sequence.
	 */
	private static final String FORMAT = "JC-%s-%05d";
	private static final String START = "start";
	private static final String END = "end";
	private static final String COUNT = "count";
	private static final String RANGE = "range";
	private static final String ENTRY_ENTITY = "entryentity";
	
	private static final String NUMBER = "itemnumber";
	private static final String NAME = "itemname";
	private static final String OPERATION = "operation";
	private static final String ITEMCREATEDATE = "itemcreatedate";
	private static final String ITEMMODIFYDATE = "itemmodifydate";

	// 核对数据
	public void dataCheck(DynamicObject dyo, Date now, List<DynamicObject> result, boolean isTimerTask, Date startDate, Date endDate) {
		String email = dyo.getString("receiver.email");
		List<QFilter> filters = new ArrayList<>();
		String operation = null; 
		try {
			int period = dyo.getInt("period");
			operation = dyo.getString("operation");
			if (isTimerTask) {
				if (null == operation || operation.length() == 0 || !isCheckTime(now, DateUtils.trunc(dyo.getDate("createtime")), period)) { //判断检查周期与当前时间是否相等
					return;
				}
				buildTimeFilter(operation, now, period, filters); // 构建过滤条件
			} else {
				// In manual mode operation is not checked, so a null value throws inside
				// buildTimeFilter and ends in the catch below.
				buildTimeFilter(operation, startDate, endDate, filters);
			}			
		} catch (Exception e) {
			// Covers a failing filter build, including a zero period in isCheckTime. The appended
			// record has count 0 and no entries, because colls is null.
			result.add(buildTarget(dyo, null, now, isTimerTask, startDate, endDate, operation)); //新增一条数据，将这条数据保存至核对数据登记表中
			logger.info("build time filter for " + dyo.getString("number") + "faild:" + e);
			return;
		}

		String filterJson = dyo.getString("conditionjson");
		if (null != filterJson && filterJson.length() != 0) {
			// The condition from conditionjson is added next to the time filter, so rows must
			// match both.
			filters.add(FilterUtils.buildFilter(filterJson, false)); //加过滤条件
		}
		// 从核对的实体中查询数据colls
		try {
			// The queried entity is the number of checkdata. Only the four fields that buildEntry
			// reads are fetched.
			DynamicObjectCollection colls = QueryServiceHelper.query(dyo.getDynamicObject("checkdata").getString("number"),
					"name,number,createtime,modifytime", filters.toArray(new QFilter[0]));//从核对的实体中查询number,name,createtime,modifytime，该表的id是核对登记表的checkdata字段
			// When no rows are found, nothing is appended and no message is sent.
			if (null == colls || colls.size() == 0) {
				return;
			}
			// 查询数据不为空时：
			result.add(buildTarget(dyo, colls, now, isTimerTask, startDate, endDate, operation)); //新增数据
			// 发送信息给收件人邮箱
			sendMsgToReceiver(result, email);
		} catch (Exception e) {
			// This catch also covers failures in sendMsgToReceiver, not only failures of the
			// query.
			result.add(buildTarget(dyo, null, now, isTimerTask, startDate, endDate, operation));
			logger.info("query data from " + dyo.getString("number") + "faild:" + e);
		}
	}
	
	/**
	 * Builds a single message text that covers every record in result, not only the latest one, so
	 * a list shared by several calls yields one combined text.
	 */
	private void sendMsgToReceiver(List<DynamicObject> result, String email) {
		List<String> messageList = new ArrayList<>(32);
		StringBuilder info = new StringBuilder();
		info.append(ResManager.loadKDString("业务资料变更检查提醒\n。", "BussinessDataCheckService_0", "bamp-bastax-formplugin"));
		result.stream().forEach(o -> {
			StringBuilder rowInfo = new StringBuilder();
			rowInfo.append(String.format(ResManager.loadKDString("检查编号：%1$s 检查资料：%2$s 检查时间范围：%3$s ~%4$s 变更数据量：%5$s 影响范围：%6$s 请及时处理。\n", "BussinessDataCheckService_1", "bamp-bastax-formplugin"),
					o.getString("number"), o.getString("checkdata"), DateUtils.format(o.getDate(START)),
					DateUtils.format(o.getDate(END)), o.getString(COUNT), o.getString(RANGE)));
			rowInfo.append(ResManager.loadKDString("变更内容\n", "BussinessDataCheckService_2", "bamp-bastax-formplugin"));
			DynamicObjectCollection collection = o.getDynamicObjectCollection(ENTRY_ENTITY);
			collection.stream().forEach(subObject -> {
				// The ",add,edit," marker comes from buildEntry for rows created and modified on
				// the same day; every other marker is shown as a modification.
				String operation = StringUtil.equalsIgnoreCase(subObject.getString(OPERATION),
						",add,edit,") ? ResManager.loadKDString("新增 修改", "BussinessDataCheckService_3", "bamp-bastax-formplugin")
								: ResManager.loadKDString("修改", "BussinessDataCheckService_4", "bamp-bastax-formplugin");
				rowInfo.append(String.format(
						ResManager.loadKDString("编号：%1$s 名称：%2$s 变更类型：%3$s 创建时间：%4$s 修改时间：%5$s。", "BussinessDataCheckService_5", "bamp-bastax-formplugin"),
						subObject.getString(NUMBER), subObject.getString(NAME), operation,
						subObject.getString(ITEMCREATEDATE), subObject.getString(ITEMMODIFYDATE)));
			});
			info.append(rowInfo);
		});
		messageList.add(info.toString());
		MessageCenterService service = new MessageCenterService(messageList, email);
		// The message is sent on a pool thread with the current request context, so dataCheck does
		// not wait for delivery or see its failures.
		ThreadPoolsUtils.execute(RequestContext.getOrCreate(), service);
	}
	
	/**
	 * Manual window: the lower bound is inclusive at startDate and the upper bound is
	 * getDayLast(endDate). If operation has both add and edit, the two conditions are ORed. If it
	 * has neither, no time filter is added and the query covers every row that matches
	 * conditionjson.
	 */
	private void buildTimeFilter(String operation, Date startDate, Date endDate, List<QFilter> filters) {
		QFilter createTimeFilter = null;
		if (operation.contains("add")) {
			createTimeFilter = new QFilter("createtime", ">=", startDate);
			createTimeFilter.and(new QFilter("createtime", "<=", DateUtils.getDayLast(endDate)));
		}

		QFilter modifyTimeFilter = null;
		if (operation.contains("edit")) {
			modifyTimeFilter = new QFilter("modifytime", ">=", startDate);
			modifyTimeFilter.and(new QFilter("modifytime", "<=", DateUtils.getDayLast(endDate)));
		}
		if (null != createTimeFilter && null != modifyTimeFilter) {
			createTimeFilter.or(modifyTimeFilter);
			filters.add(createTimeFilter);
		} else if (null != createTimeFilter) {
			filters.add(createTimeFilter);
		} else if (null != modifyTimeFilter) {
			filters.add(modifyTimeFilter);
		}
	}

	//构造时间过滤条件 
	private void buildTimeFilter(String operation, Date now, int period, List<QFilter> filters) {
		// Timer window is half-open, from now minus period days up to but excluding now. For
		// example, with now at midnight and period 7, it covers the seven previous full days.
		QFilter createTimeFilter = null;
		if (operation.contains("add")) {// 过滤创建时间
			createTimeFilter = new QFilter("createtime", ">=", DateUtils.addDay(now, -period));
			createTimeFilter.and(new QFilter("createtime", "<", now));
		}

		QFilter modifyTimeFilter = null;
		if (operation.contains("edit")) {// 过滤修改时间
			modifyTimeFilter = new QFilter("modifytime", ">=", DateUtils.addDay(now, -period));
			modifyTimeFilter.and(new QFilter("modifytime", "<", now));
		}
		if (null != createTimeFilter && null != modifyTimeFilter) {
			createTimeFilter.or(modifyTimeFilter);
			filters.add(createTimeFilter);
		} else if (null != createTimeFilter) {
			filters.add(createTimeFilter);
		} else if (null != modifyTimeFilter) {
			filters.add(modifyTimeFilter);
		}
	}

	// 判断是否为核对时间
	private boolean isCheckTime(Date now, Date createTime, int period) {
		// Whole days are counted by truncation. With period 7, 14 days after createTime gives 14 %
		// 7 = 0, so the check runs; 10 days gives 3, so it does not. On the creation day itself it
		// never runs, because after is strict. A period of 0 throws ArithmeticException.
		return now.after(createTime) && TimeUnit.DAYS.convert(now.getTime() - createTime.getTime(), TimeUnit.MILLISECONDS) % period == 0;
	}

	// 构建一条数据，将这条数据保存至核对数据登记表中
	private DynamicObject buildTarget(DynamicObject checkSet, DynamicObjectCollection colls, Date now, boolean isTimerTask, Date startDate, Date endDate, String operation) {
		DynamicObject target = BusinessDataServiceHelper.newDynamicObject("bdtaxr_datachange_check");
		// The next number is the highest existing number containing today's date plus one. For
		// example, a maximum of JC-<day>-00007 parses to 7, which gives 00008. With no match, the
		// sequence starts at 1.
		DynamicObject maxObject = QueryServiceHelper.queryOne("bdtaxr_datachange_check", "max(number) as maxnumber",
				new QFilter[] { new QFilter("number", "like", "%" + DateUtils.format(now, YYYYMMDD) + "%") });
		if (null != maxObject && null != maxObject.getString("maxnumber")) {
			target.set("number", String.format(FORMAT, DateUtils.format(now, YYYYMMDD),
					Integer.parseInt(maxObject.getString("maxnumber").split("-")[2]) + 1));
		} else {
			target.set("number", String.format(FORMAT, DateUtils.format(now, YYYYMMDD), 1));
		}
		target.set("checkdata", checkSet.getDynamicObject("checkdata").getString("name"));
		// In timer mode, start is now minus period and end is the day before now, which matches
		// the exclusive upper bound of the timer filter. In manual mode both dates are overwritten
		// just below.
		target.set(START, DateUtils.addDay(now, -checkSet.getInt("period")));
		now = DateUtils.addDay(now, -1);
		target.set(END, now);
		if (!isTimerTask) {
			target.set(START, startDate);
			target.set(END, endDate);
		}
		// The count is the number of queried rows. It can be larger than the number of entries,
		// because buildEntry skips rows that have neither a name nor a number.
		target.set(COUNT, null == colls ? 0 : colls.size());
		target.set(RANGE, checkSet.getString(RANGE));
		target.set("processstatus", "todo");
		buildEntry(colls, target, operation);

		return target;
	}

	//将colls中的name，number,creatime,modifytime保存至核对数据登记表的分录中
	private void buildEntry(DynamicObjectCollection colls, DynamicObject target, String operation) { 
		// The error paths pass null, so those records get no entries.
		if (null == colls) {
			return;
		}
		DynamicObjectCollection dynamicObjectCollection = target.getDynamicObjectCollection(ENTRY_ENTITY);

		for (DynamicObject coll : colls) {
			String name = coll.getString("name");
			String number = coll.getString("number");
			if (StringUtil.isEmpty(name) && StringUtil.isEmpty(number)) {// 过滤掉名称和编号都为空的资料
				continue;
			}
			DynamicObject object = dynamicObjectCollection.addNew();
			object.set(NUMBER, coll.getString("number"));// 业务资料编号
			object.set(NAME, coll.getString("name"));// 业务资料名称
			Date createTime = coll.getDate("createtime");
			Date modifyTime = coll.getDate("modifytime");
			object.set(ITEMCREATEDATE, createTime);// 行创建时间
			object.set(ITEMMODIFYDATE, modifyTime);// 行修改时间
			// A row is marked ",add,edit," only when its modify time is strictly later than its
			// create time and both fall on the same calendar day. For example, a row created at
			// 09:00 and modified at 15:00 gets ",add,edit,", while a row modified the next day, or
			// never after creation, gets ",edit,".
			if (modifyTime.after(createTime)) {// 过滤在一天内完成的操作
													// (新增和修改合并操作)
				if (org.apache.commons.lang.time.DateUtils.isSameDay(createTime, modifyTime)) {
					object.set(OPERATION, ",add,edit,");
					continue;
				}
			}
			object.set(OPERATION, ",edit,");
		}
	}
}
