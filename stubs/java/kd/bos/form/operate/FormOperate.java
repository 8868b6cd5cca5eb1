/* Stand-in for the host platform (kd.bos): an operation run on a form or list by its key. */
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public abstract class FormOperate {

    private String operateKey;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    /** The rows selected in the list the operation runs on. */
    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }
}
