/*
 * Copies configuration rows from each T_BDTAXR_* source table into its paired T_BASTAX_* table as
 * an upgrade step. TABLE_MAP pairs each target with its source, and FILED_MAP gives the column
 * list for each target. sqlUpdate walks TABLE_MAP in insertion order and calls insertData once per
 * pair. insertData reads the source through the "taxc" route. Then, inside a new transaction on
 * the "sys" route, it deletes target rows that have the same ids and inserts the source rows.
 * beforeExecuteSqlWithResult runs the whole copy and turns any exception into a failed
 * UpgradeResult.
 */
package kd.bamp.bastax.formplugin.upgrade;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bamp.bastax.common.util.DBUtils;
import kd.bamp.bastax.common.util.EmptyCheckUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

/**
 * @description 数据升级处理类
 */
public class DataUpgradeBusisess implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(DataUpgradeBusisess.class);

    /**
     * 配置表
     */
    public final static LinkedHashMap<String, String> TABLE_MAP = new LinkedHashMap<>(64);

    /**
     * 配置表字段
     */
    public final static LinkedHashMap<String, String> FILED_MAP = new LinkedHashMap<>(64);

    static {
        // 配置表
        TABLE_MAP.put("T_BASTAX_BILL_CONFIGS", "T_BDTAXR_BILL_CONFIGS");
        // Keys are the target tables that insertData writes and values are the source tables it
        // reads; the LinkedHashMap keeps insertion order, so sqlUpdate copies the tables top to
        // bottom.
        TABLE_MAP.put("T_BASTAX_BILL_CONFIGS_L", "T_BDTAXR_BILL_CONFIGS_L");
        TABLE_MAP.put("T_BASTAX_BILL_WHEREFIELD", "T_BDTAXR_BILL_WHEREFIELD");
        TABLE_MAP.put("T_BASTAX_BILLTAX_ADDRESS", "T_BDTAXR_BILLTAX_ADDRESS");
        TABLE_MAP.put("T_BASTAX_BILLTAX_CONFIGS", "T_BDTAXR_BILLTAX_CONFIGS");
        TABLE_MAP.put("T_BASTAX_BILLTAX_CONFIGS_L", "T_BDTAXR_BILLTAX_CONFIGS_L");
        TABLE_MAP.put("T_BASTAX_BILLTAX_ELEMENT", "T_BDTAXR_BILLTAX_ELEMENT");
        TABLE_MAP.put("T_BASTAX_BILLTAX_PARTY", "T_BDTAXR_BILLTAX_PARTY");
        TABLE_MAP.put("T_BASTAX_BILLTAX_PRODUCT", "T_BDTAXR_BILLTAX_PRODUCT");
        TABLE_MAP.put("T_BASTAX_BILLTAX_SPECIFIC", "T_BDTAXR_BILLTAX_SPECIFIC");
        TABLE_MAP.put("T_BASTAX_BILLTAXLOG", "T_BDTAXR_BILLTAXLOG");
        TABLE_MAP.put("T_BASTAX_BILLTAXLOG_L", "T_BDTAXR_BILLTAXLOG_L");
        TABLE_MAP.put("T_BASTAX_DATA_CHECKSET", "T_BDTAXR_DATA_CHECKSET");
        TABLE_MAP.put("T_BASTAX_DATA_CHECKSET_L", "T_BDTAXR_DATA_CHECKSET_L");
        TABLE_MAP.put("T_BASTAX_DATACHANGE_CHECK", "T_BDTAXR_DATACHANGE_CHECK");
        TABLE_MAP.put("T_BASTAX_DATACHANGE_CHECK_L", "T_BDTAXR_DATACHANGE_CHECK_L");
        TABLE_MAP.put("T_BASTAX_DATACHECK_ITEMS", "T_BDTAXR_DATACHECK_ITEMS");
        TABLE_MAP.put("T_BASTAX_FORMULA_RANGE", "T_BDTAXR_FORMULA_RANGE");
        TABLE_MAP.put("T_BASTAX_FORMULA_RANGE_L", "T_BDTAXR_FORMULA_RANGE_L");
        TABLE_MAP.put("T_BASTAX_LOGCONTENT", "T_BDTAXR_LOGCONTENT");
        TABLE_MAP.put("T_BASTAX_LOGDETAIL", "T_BDTAXR_LOGDETAIL");
        TABLE_MAP.put("T_BASTAX_TAX_CAL_FORMULA", "T_BDTAXR_TAX_CAL_FORMULA");
        TABLE_MAP.put("T_BASTAX_TAX_CAL_FORMULA_L", "T_BDTAXR_TAX_CAL_FORMULA_L");
        TABLE_MAP.put("T_BASTAX_WHERE_FIELDS", "T_BDTAXR_WHERE_FIELDS");
        TABLE_MAP.put("T_BASTAX_WHERE_FIELDS_L", "T_BDTAXR_WHERE_FIELDS_L");


        // 字段
        FILED_MAP.put("T_BASTAX_BILL_CONFIGS", "FID,FNUMBER,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FBILLENTITY,FBILLFIELD,FBILLFIELDNUMBER");
        // Each value is a comma-separated column list used unchanged in both the SELECT on the
        // source and the INSERT on the target, so every name must exist in both tables; its order
        // also fixes the order of values in each inserted row.
        FILED_MAP.put("T_BASTAX_BILL_CONFIGS_L", "FPKID,FID,FLOCALEID,FNAME");
        FILED_MAP.put("T_BASTAX_BILL_WHEREFIELD", "FPKID,FID,FBASEDATAID");
        FILED_MAP.put("T_BASTAX_BILLTAX_ADDRESS", "FID,FENTRYID,FSEQ,FADDRESSSOURCE,FADDRESSFIELD,FCONDITIONTYPE,FADDRESSSOURCEKEY,FADDRESSFIELDKEY");
        FILED_MAP.put("T_BASTAX_BILLTAX_CONFIGS", "FID,FNUMBER,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FCREATEORGID,FORGID,FUSEORG,FCTRLSTRATEGY,FCOUNTRY,FCALLBILL,FCALLCONDITIONJSON,FCALLBILLKEY,FCALLCONDITION,FSOURCEDATAID,FBITINDEX,FSOURCEBITINDEX,FTAXTYPE,FTAXTATION,FSRCCREATEORGID");
        FILED_MAP.put("T_BASTAX_BILLTAX_CONFIGS_L", "FPKID,FID,FLOCALEID,FNAME");
        FILED_MAP.put("T_BASTAX_BILLTAX_ELEMENT", "FID,FENTRYID,FSEQ,FELEMENTSOURCE,FELEMENTCONDITION,FPROCESSTYPE,FPROCESS,FELEMENTCONDITIONJSON,FELEMENTSOURCEKEY");
        FILED_MAP.put("T_BASTAX_BILLTAX_PARTY", "FID,FENTRYID,FSEQ,FPARTYSOURCE,FPARTYCONDITION,FPARTYTYPE,FPARTY,FPARTYCONDITIONJSON,FPARTYSOURCEKEY,FBUSINESS,FBUSSINESSTYPE");
        FILED_MAP.put("T_BASTAX_BILLTAX_PRODUCT", "FID,FENTRYID,FSEQ,FPRODUCTSOURCE,FPRODUCTFIELD,FPRODUCTCONDITION,FCONVERTTYPE,FPRODUCT,FPRODUCTCONDITIONJSON,FPRODUCTSOURCEKEY,FPRODUCTFIELDKEY,FVALUERULES");
        FILED_MAP.put("T_BASTAX_BILLTAX_SPECIFIC", "FID,FENTRYID,FSEQ,FSPECIFICSOURCE,FSPECIFICFIELD,FSPECIFICCONDITION,FSPECIFICCONDITIONJSON,FSPECIFICPRODUCT,FSPECIFICSOURCEKEY,FSPECIFICFIELDKEY,FEUPRODUCT");
        FILED_MAP.put("T_BASTAX_BILLTAXLOG", "FID,FNUMBER,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FBILLLNAME,FBILLID,FLOGNUMBER,FTAXRESULTS");
        FILED_MAP.put("T_BASTAX_BILLTAXLOG_L", "FPKID,FID,FLOCALEID,FNAME");
        FILED_MAP.put("T_BASTAX_DATA_CHECKSET", "FID,FNUMBER,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FCHECKDATA,FOPERATION,FCONDITION,FPERIOD,FRECEIVER,FRANGE,FCONDITIONJSON");
        FILED_MAP.put("T_BASTAX_DATA_CHECKSET_L", "FPKID,FID,FLOCALEID,FNAME");
        FILED_MAP.put("T_BASTAX_DATACHANGE_CHECK", "FID,FNUMBER,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FCHECKDATA,FSTART,FEND,FCOUNT,FRANGE,FPROCESSSTATUS,FPROCESSCER,FPROCESSTIME,FOPINION");
        FILED_MAP.put("T_BASTAX_DATACHANGE_CHECK_L", "FPKID,FID,FLOCALEID,FNAME");
        FILED_MAP.put("T_BASTAX_DATACHECK_ITEMS", "FID,FENTRYID,FSEQ,FITEMNUMBER,FITEMNAME,FOPERATION,FCREATEDATE,FMODIFYDATE");
        FILED_MAP.put("T_BASTAX_FORMULA_RANGE", "FID,FNUMBER,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FBILL,FFORMULA,FTAXTYPE");
        FILED_MAP.put("T_BASTAX_FORMULA_RANGE_L", "FPKID,FID,FLOCALEID,FNAME");
        FILED_MAP.put("T_BASTAX_LOGCONTENT", "FID,FNUMBER,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FBILLTAXLOG,FTAXCODELINELOG,FTAXCODELINELOG_TAG,FBUSINESSLOG,FBUSINESSLOG_TAG,FLINERESULTS");
        FILED_MAP.put("T_BASTAX_LOGDETAIL", "FID,FENTRYID,FSEQ,FSTEP,FLOGCONTENT,FSTEPNO");
        FILED_MAP.put("T_BASTAX_TAX_CAL_FORMULA", "FID,FNUMBER,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FBILL,FFORMULA,FSAVEFORMULA,FISPRE");
        FILED_MAP.put("T_BASTAX_TAX_CAL_FORMULA_L", "FPKID,FID,FLOCALEID,FNAME");
        FILED_MAP.put("T_BASTAX_WHERE_FIELDS", "FID,FNUMBER,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FLONGNUMBER,FLEVEL,FISLEAF,FPARENTID,FBILLNAME,FBILLNUMBER,FFIELDTYPE,FREFENTITYKEY");
        FILED_MAP.put("T_BASTAX_WHERE_FIELDS_L", "FPKID,FID,FLOCALEID,FNAME,FFULLNAME");

        // 基础数据
        FILED_MAP.put("T_BASTAX_APPLICABLE_SCENE", "FID,FNUMBER,FNAME,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FAPPLICATIONID,FISSYSTEM");
        // sqlUpdate looks up FILED_MAP only by TABLE_MAP keys, so it never reads this entry or the
        // entries after it.
        FILED_MAP.put("T_BASTAX_APPLICABLE_SCENE_L", "FPKID,FID,FLOCALEID,FNAME");

        FILED_MAP.put("T_BASTAX_QUALITY_TYPE_L", "FPKID,FID,FLOCALEID,FNAME");
        FILED_MAP.put("T_BASTAX_QUALITY_TYPE", "FID,FNUMBER,FNAME,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID");

        // 税务规则
        FILED_MAP.put("T_BASTAX_TAX_RULES", "FID,FNUMBER,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FCREATEORGID,FORGID,FUSEORG,FCTRLSTRATEGY,FSOURCEDATAID,FBITINDEX,FSOURCEBITINDEX,FTYPE,FCOUNTRY,FITEMCLASS,FITEMRESULT,FSTARTDATE,FENDDATE,FDESC,FPRIORITY,FTAXSYSTEM,FTAXTYPE,FTAXAREAGROUP,FSRCCREATEORGID");
        FILED_MAP.put("T_BASTAX_TAX_RULES_L", "FPKID,FID,FLOCALEID,FNAME");
        FILED_MAP.put("T_BASTAX_TAX_RULES_ENTRY", "FID,FENTRYID,FSEQ,FENTRYCLASS,FCONDITION,FLINK,FENTRYTYPE,FVALUENAME,FVALUEID,FVALUENUMBER,FADMINISTRATIVELEVEL");
        FILED_MAP.put("T_BASTAX_TAX_RULES_RESULT", "FID,FENTRYID,FSEQ,FTAXCODENUMBER");
        FILED_MAP.put("T_BASTAX_TAX_RULES_TYPE_L", "FPKID,FID,FLOCALEID,FNAME");
        FILED_MAP.put("T_BASTAX_TAX_RULES_TYPE", "FID,FNUMBER,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FCREATEORGID,FORGID,FUSEORG,FCTRLSTRATEGY,FSOURCEDATAID,FBITINDEX,FSOURCEBITINDEX,FCOUNTRY,FTAXSYSTEM,FSRCCREATEORGID");

        // 取值规则
        FILED_MAP.put("T_BASTAX_VALUERULES", "FID,FNUMBER,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FCREATEORGID,FORGID,FUSEORG,FCTRLSTRATEGY,FSOURCEDATAID,FBITINDEX,FSOURCEBITINDEX,FCOUNTRY,FBASICDATATYPE,FTAXATIONSYSID,FSOURCETYPE,FTARGETTYPE,FTARGETOBJECTID,FSRCCREATEORGID");
        FILED_MAP.put("T_BASTAX_VALUERULES_L", "FPKID,FID,FLOCALEID,FNAME");
        FILED_MAP.put("T_BASTAX_VALUERULES_APP", "FPKID,FID,FBASEDATAID");
        FILED_MAP.put("T_BASTAX_VALUERULES_SCENE", "FPKID,FID,FBASEDATAID");
        FILED_MAP.put("T_BASTAX_VALUERULES_ENTRY", "FID,FENTRYID,FSEQ,FBASICDATA,FBASICDATANUMBER,FTARGETNAME,FTARGETNUMBER,FSOURCEVALUE,FTARGETVALUE");
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result starts as success and is set to failure only in the catch below.
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        try {
            // Any Exception, including one that stops the table loop partway, becomes a log entry
            // with its stack trace, and the result fails.
            DataUpgradeBusisess.sqlUpdate();
            result.setLog("taxc-DataUpgradeBusisess succ");
        } catch (Exception e) {
            result.setSuccess(false);
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            // %S upper-cases the whole formatted stack trace as it inserts it.
            result.setLog(String.format("taxc-DataUpgradeBusisess upgrade fail：%S", exceptionStackTraceMessage));
        }
        return result;
    }

    /**
     * update配置表数据
     */
    public static void sqlUpdate() {
        // An exception from one table ends this loop, so later tables are not copied, while
        // earlier tables were already written in their own transactions.
        for (Map.Entry<String, String> entry : TABLE_MAP.entrySet()) {
            String targetTable = entry.getKey();
            String sourceTable = entry.getValue();
            // Looked up by the target name; each of the 25 TABLE_MAP keys has a FILED_MAP entry.
            String filedsStr = FILED_MAP.get(targetTable);
            insertData(sourceTable, targetTable, filedsStr);
        }
    }

    /**
     * 将bdtaxr表中的数据，插入到bastax表中
     */
    private static void insertData(String sourceTable, String targetTable, String filedsStr) {
        // 查询数据
        List<Map<String, Object>> sourceDataList = DBUtils.query("taxc", String.format("select %S  from %S ;", filedsStr, sourceTable));
        // %S in the query above upper-cases the SQL, and the names are already upper case; the
        // same column list is split here so each row can be read column by column in that order.
        String[] fileds = filedsStr.split(",");
        StringBuilder insertFiledStr = new StringBuilder();
        // Builds one ? per column, joined by commas; for example, the four columns
        // FPKID,FID,FLOCALEID,FNAME give ?,?,?,?.
        for (int i = 0; i < fileds.length; i++) {
            if (i != fileds.length - 1) {
                insertFiledStr.append("?").append(",");
            } else {
                insertFiledStr.append("?");
            }
        }
        // An empty query result returns before any transaction, leaving the target table and its
        // existing rows untouched.
        if (ObjectUtils.isEmpty(sourceDataList)) {
            return;
        }
        // 判断id
        String idKey = "FID";
        // Chooses the key used for deletion: FENTRYID wins over FPKID, which wins over FID, and
        // the tests are substring matches on the whole list. For example,
        // FPKID,FID,FLOCALEID,FNAME has no FENTRYID, so FPKID is used.
        if (filedsStr.contains("FENTRYID")) {
            idKey = "FENTRYID";
        } else if (filedsStr.contains("FPKID")) {
            idKey = "FPKID";
        }
        // 构造插入数据
        List<Object[]> insertParamList = new ArrayList<>(16);
        List<Object[]> deleteParamList = new ArrayList<>(16);
        for (Map<String, Object> row : sourceDataList) {
            List<Object> insertObjects = new ArrayList<>(8);
            List<Object> deleteObjects = new ArrayList<>(8);
            for (String filed : fileds) {
                // Values follow the column order so they line up with the placeholders; a column
                // absent from the row map gives null.
                Object value = row.get(filed);
                // 此字段为空时默认为0
                if (value == null && "FTAXAREAGROUP".equalsIgnoreCase(filed)) {
                    value = 0L;
                }
                if (value == null && "FTAXSYSTEM".equalsIgnoreCase(filed)) {
                    value = 0L;
                }
                insertObjects.add(value);
            }
            insertParamList.add(insertObjects.toArray());
            // Adds one single-id delete parameter per source row, so deleteParamList lines up with
            // insertParamList.
            deleteObjects.add(row.get(idKey));
            deleteParamList.add(deleteObjects.toArray());
        }

        // 事务提交
        try (TXHandle txHandle = TX.requiresNew()) {
            // The deletes and the inserts for this table share one new transaction, so a failure
            // in either undoes both for this table only.
            try {
                // Always true at this point, since an empty source has already returned.
                if (EmptyCheckUtils.isNotEmpty(insertParamList)) {
                    // 清除表中原来的数据
                    for (Object[] objects : deleteParamList) {
                        // Each id is deleted in its own one-row batch before the insert. Rerunning
                        // the upgrade therefore replaces rows with matching ids instead of
                        // duplicating them, and target rows whose ids are absent from the source
                        // stay as they are.
                        String deleteSql = String.format(DELETE_SINGLE_SQL, targetTable, idKey);
                        List<Object[]> deleteIds = new ArrayList<>(1);
                        deleteIds.add(objects);
                        DBUtils.executeBatch("sys", deleteSql, deleteIds);
                    }
                    // 插入数据
                    String formatInsertSql = String.format(INSERT_SQL, targetTable, filedsStr, insertFiledStr.toString());
                    // Sends batches of at most 1000 rows; for example, 2500 rows go as 1000, 1000
                    // and 500.
                    List<List<Object[]>> savePartition = Lists.partition(insertParamList, 1000);
                    for (List<Object[]> objects : savePartition) {
                        DBUtils.executeBatch("sys", formatInsertSql, objects);
                    }
                }
            } catch (Throwable t) {
                txHandle.markRollback(); // 标记回滚
                logger.error(t);
                // The catch takes any Throwable, so errors roll back too; rethrowing after logging
                // stops sqlUpdate, and beforeExecuteSqlWithResult reports the failure.
                throw t;
            }
        }
    }

    /**
     * Filled in order with the target table, the column list and the placeholder string.
     */
    private final static String INSERT_SQL = "insert into %s (%s) values(%s) ;";
    /**
     * Filled with the target table and the key column; the single ? takes one id.
     */
    private final static String DELETE_SINGLE_SQL = "DELETE FROM  %s   WHERE  %s in (?)";
}
