/*
 * Upgrade form plugin that hands the data copy to DataUpgradeBusisess and returns its result
 * unchanged. It builds its own failed result, with a stack trace and the collected logs, only when
 * a Throwable escapes that call.
 */
package kd.bamp.bastax.formplugin.upgrade;

import kd.bamp.bastax.formplugin.billtaxconfigs.AbstractUpgradeFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @description 配置表数据迁移
 */
public class DataUpgradePlugin extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(DataUpgradePlugin.class);

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            DataUpgradeBusisess dataUpgradeBusisess = new DataUpgradeBusisess();
            // The delegate ignores its arguments, so nulls are passed. Its result is returned as
            // is, whether it succeeded or failed, so the values prepared above are unused on this
            // path.
            return dataUpgradeBusisess.beforeExecuteSqlWithResult(null, null, null, null);
        } catch (Throwable t) {
            // Reached only for a Throwable that is not an Exception, because the delegate already
            // turns every Exception into a failed result.
            success = false;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
            addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - startTime));
        }
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }
}
