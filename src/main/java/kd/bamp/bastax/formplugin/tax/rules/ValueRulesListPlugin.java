/*
 * Hooks the list's filter setup and passes the event on to the default handling without changing
 * the filter.
 */
package kd.bamp.bastax.formplugin.tax.rules;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class ValueRulesListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent sevt) {
        this.getView().getFormShowParameter().getAppId();
        super.setFilter(sevt);
    }
}
