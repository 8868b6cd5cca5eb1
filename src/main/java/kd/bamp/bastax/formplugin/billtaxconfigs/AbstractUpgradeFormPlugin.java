package kd.bamp.bastax.formplugin.billtaxconfigs;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.util.ExceptionUtils;

/**
 * @description 升级插件基类: a form plug-in that is also an upgrade service, with a log of the run.
 */
public abstract class AbstractUpgradeFormPlugin extends AbstractFormPlugin implements IUpgradeService {

    protected static final String SUCCESS_INFO = "upgrade succeeded";

    protected static final String ERROR_INFO = "upgrade failed";

    /** Log level. */
    protected static final String INFO = "INFO";

    /** What the run is working on, for the failure log. */
    protected String currentData;

    /** The run's log lines. */
    protected StringBuilder logs = new StringBuilder();

    protected abstract IUpgradeService getService();

    protected abstract Log getLogger();

    protected void addLog(String level, String text) {
        String line = level + " " + text;
        logs.append(line).append('\n');
        getLogger().info(line);
    }

    protected String getStackTraceMessage(Throwable t) {
        return ExceptionUtils.getExceptionStackTraceMessage(t);
    }
}
