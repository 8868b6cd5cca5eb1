package kd.bamp.bastax;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * What the tests do as the host: put records in the store and open forms.
 */
public final class TestData {

    private TestData() {
    }

    /** A new record of the entity with the given values (name, value, name, value, ...), not saved. */
    public static DynamicObject record(String entity, Object... values) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        return record;
    }

    /** Saves a new record of the entity with the given values (name, value, name, value, ...). */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject record = record(entity, values);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /** Opens a form for a new record. */
    public static BaseView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return BaseView.open(parameter);
    }

    /** Opens a saved record in edit status. */
    public static BaseView edit(String formId, Object pk) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setPkId(pk);
        return BaseView.open(parameter);
    }
}
