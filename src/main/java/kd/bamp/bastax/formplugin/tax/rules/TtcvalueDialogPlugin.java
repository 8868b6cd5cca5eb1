/*
 * Dialog for entering a numeric condition value. It shows the value passed in by the caller. When
 * OK is clicked, it checks that the entry is a number and then returns it to the parent and
 * closes.
 */
package kd.bamp.bastax.formplugin.tax.rules;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bamp.bastax.common.util.StringUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TtcvalueDialogPlugin extends AbstractFormPlugin {

    private static final String BTNOK = "btnok";
    /**
     * String.matches requires the whole string to match: an optional sign, digits, and an optional
     * fraction. For example, "-12.5" and "+3" pass, but ".5", "1." and "1e3" fail.
     */
    private static final String REGULAREXPRESSION = "(^[+-]?[0-9]+)|" +
            "(^[+-]?[0-9]+\\.[0-9]+)";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[] {
                BTNOK
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            // The caller's valuename parameter prefills the field.
            String valuenumber = (String) customParams.get("valuename");
            this.getModel().setValue("valuenumber", valuenumber);
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        // Only the OK button is handled; other clicks do nothing here.
        if (source instanceof Button && BTNOK.equals(((Button) source).getKey())) {
            String valuenumber = (String) this.getView().getModel().getValue("valuenumber");
            if (StringUtil.isEmpty(valuenumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("请维护对应的数值。", "TtcvalueDialogPlugin_0", "bamp-bastax-formplugin", new Object[0]));
                // Empty input keeps the dialog open.
                return;
            }
            boolean ispass = valuenumber.matches(REGULAREXPRESSION);
            if (!ispass) {
                this.getView().showTipNotification(ResManager.loadKDString("当前值只能输入数值，请重新维护。", "TtcvalueDialogPlugin_1", "bamp-bastax-formplugin", new Object[0]));
                return;
            }
            // The same text is returned as the name, number and id of the condition value.
            Map<String, String> result = new HashMap<>();
            result.put("valuename", valuenumber);
            result.put("valuenumber", valuenumber);
            result.put("valueid", valuenumber);
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }
}
