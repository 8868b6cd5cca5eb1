/* Stand-in for the host platform (kd.bos): a control of a form, found by its key. */
package kd.bos.form.control;

import kd.bos.mvc.base.BaseView;

public class Control {

    private String key;
    private BaseView view;

    public void init(String key, BaseView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public BaseView getView() {
        return view;
    }
}
