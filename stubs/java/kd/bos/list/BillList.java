/* Stand-in for the host platform (kd.bos): the grid of a list, with its selected rows. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
    }

    public void refreshData() {
        ((ListView) getView()).refresh();
    }
}
