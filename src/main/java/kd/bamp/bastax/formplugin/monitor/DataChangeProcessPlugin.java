/*
 * Dialog that collects a processing status and an opinion, then returns them to the parent form as
 * a JSON string. A missing status keeps the dialog open with an error.
 */
package kd.bamp.bastax.formplugin.monitor;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DataChangeProcessPlugin extends AbstractFormPlugin {

    private static final String OK = "btnok";
    private static final String CANCEL = "btncancel";
    
    @Override
    public void initialize() {
        super.initialize();
        // Both buttons get listeners, but only OK is handled below; a click on cancel does nothing
        // beyond the superclass call.
        this.addClickListeners(new String[] { OK,CANCEL });
    }
   
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if(OK.equalsIgnoreCase(key)){
        	String status = (String)this.getModel().getValue("status");
        	// Without a status nothing is returned and the view stays open, so the user can pick
        	// one and press OK again.
        	if(null == status) {
        		this.getView().showErrorNotification(ResManager.loadKDString("请选择处理状态", "DataChangeProcessPlugin_0", "bamp-bastax-formplugin"));
        		return;
        	}
            Map<String, Object> returnData = new HashMap<String, Object>();
            returnData.put("status", status);
            returnData.put("opinion", this.getModel().getValue("opinion"));
            // The parent receives a JSON object with the keys status and opinion; opinion is sent
            // as read, with no null check.
            this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));

            this.getView().close();
        }
    } 
}
