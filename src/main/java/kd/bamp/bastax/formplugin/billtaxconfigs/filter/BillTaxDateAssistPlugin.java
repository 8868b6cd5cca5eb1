/*
 * Date dialog plug-in: a new form copies the date its opener passed as a custom parameter into the
 * date field, and OK hands the field back to the opener and closes.
 */
package kd.bamp.bastax.formplugin.billtaxconfigs.filter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 日期选择界面插件：显示传入的日期，确定后将所选日期（已选时）返回给调用方。
 */
public class BillTaxDateAssistPlugin extends AbstractFormPlugin {

    private static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        // Without this registration click is not called for OK.
        this.addClickListeners(BTNOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The custom parameter and the field share one key, so a missing parameter leaves the
        // field empty.
        this.getModel().setValue(BillTaxFilterOperPlugin.DATETIME, this.getView().getFormShowParameter().getCustomParam(BillTaxFilterOperPlugin.DATETIME));
    }

    @Override
    public void click(EventObject evt) {
        if (BTNOK.equals(((Control) evt.getSource()).getKey())) {
            Object datetime = this.getModel().getValue(BillTaxFilterOperPlugin.DATETIME);
            // With no date chosen the dialog still closes but returns nothing to the opener.
            if (datetime != null) {
                Map<String, Object> result = new HashMap<>();
                result.put(BillTaxFilterOperPlugin.DATETIME, datetime);
                this.getView().returnDataToParent(result);
            }
            this.getView().close();
        }
    }
}
