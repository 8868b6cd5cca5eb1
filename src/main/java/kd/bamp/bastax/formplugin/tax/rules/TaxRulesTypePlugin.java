/*
 * When a new rule type record is created, sets its country to the creating organization's country;
 * without a creating organization, the country stays unset.
 */
package kd.bamp.bastax.formplugin.tax.rules;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TaxRulesTypePlugin extends AbstractFormPlugin {

    private static final String COUNTRY = "country";

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("createorg");
        if (org != null) {
            this.getModel().setValue(COUNTRY, org.getLong("country.id"));
        }
    }
}
