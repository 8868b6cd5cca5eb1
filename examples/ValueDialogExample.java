import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Does the host's part and no more: puts a process type whose values are typed in into the store,
 * opens the tax rule form from the metadata, and acts as its user on a condition row: clicks the
 * value, types "abc" then "12" into the value dialog, and prints what the forms show.
 */
public class ValueDialogExample {

    public static void main(String[] args) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bastax_process_type");
        type.set("number", "P2");
        type.set("name", "录入值");
        type.set("processtype", "2");
        SaveServiceHelper.save(new DynamicObject[]{type});

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ttc_tax_rules");
        BaseView rules = BaseView.open(parameter);
        DataModel model = rules.getModel();
        model.createNewEntryRow("entryentity");
        model.setValue("entryclass", "bastax_process_type", 0);
        model.setValue("entrytype", type.getPkValue(), 0);
        model.setValue("condition", "=", 0);
        ((EntryGrid) rules.getControl("entryentity")).selectRows(0);

        rules.click("valuename");
        BaseView dialog = rules.getChild();
        System.out.println("opened: " + dialog.getFormShowParameter().getFormId());
        dialog.getModel().setValue("valuenumber", "abc");
        dialog.click("btnok");
        System.out.println("typed abc, the dialog shows: " + dialog.getNotifications());
        dialog.getModel().setValue("valuenumber", "12");
        dialog.click("btnok");
        System.out.println("typed 12, the dialog closed: " + dialog.isClosed());
        System.out.println("the rule's row now holds valuename=" + model.getValue("valuename", 0)
                + ", valuenumber=" + model.getValue("valuenumber", 0) + ", valueid=" + model.getValue("valueid", 0));
    }
}
