import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;

/**
 * Does the host's part and no more: opens the value dialog of the tax rules from the metadata and
 * acts as its user: types "abc", then "12", clicks OK each time and prints what the dialog shows
 * and what it hands back to its opener.
 */
public class ValueDialogExample {

    public static void main(String[] args) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ttc_value_dialog");
        parameter.setCustomParam("valuename", "");
        BaseView dialog = BaseView.open(parameter);
        for (String typed : new String[]{"abc", "12"}) {
            int shown = dialog.getNotifications().size();
            dialog.getModel().setValue("valuenumber", typed);
            dialog.click("btnok");
            System.out.println("typed " + typed + ": tips " + dialog.getNotifications().subList(shown, dialog.getNotifications().size()) + ", closed " + dialog.isClosed()
                    + ", handed back " + dialog.getReturnData());
        }
    }
}
