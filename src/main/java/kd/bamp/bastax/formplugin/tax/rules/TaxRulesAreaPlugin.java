/*
 * Address dialog plug-in: OK reads the chosen level, takes the record from the field named after
 * that level, writes {level: pk} as JSON to the opener's page cache under multiple_choice_result
 * and returns the key multiplechoiceCallBack to the opener.
 */
package kd.bamp.bastax.formplugin.tax.rules;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 地址选择界面插件：选择地址级次及其资料，确定后将 {级次: id} 放入调用方页面缓存。
 */
public class TaxRulesAreaPlugin extends AbstractFormPlugin {

    private static final String BTNOK = "btnok";
    private static final String LEVEL = "level";
    private static final String MULTIPLE_CHOICE_RESULT = "multiple_choice_result";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        if (BTNOK.equals(((Control) evt.getSource()).getKey())) {
            // 每个级次对应一个同名的资料字段
            String level = (String) this.getModel().getValue(LEVEL);
            // No level, or an empty field for it, shows a tip and keeps the dialog open.
            DynamicObject record = level == null ? null : (DynamicObject) this.getModel().getValue(level);
            if (record == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择地址。", "TaxRulesAreaPlugin_0", "bamp-bastax-formplugin"));
                return;
            }
            Map<String, Object> choice = new HashMap<>();
            // E.g. level country and a country record with pk 100 give {"country":100}.
            choice.put(level, record.getPkValue());
            // The choice travels through the opener's page cache; the returned data carries only
            // the callback key.
            this.getView().getParentView().getPageCache().put(MULTIPLE_CHOICE_RESULT, JSONObject.toJSONString(choice));
            this.getView().returnDataToParent("multiplechoiceCallBack");
            this.getView().close();
        }
    }
}
