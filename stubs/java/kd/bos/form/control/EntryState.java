/* Stand-in for the host platform (kd.bos): the focus of an entry grid. */
package kd.bos.form.control;

public class EntryState {

    private int focusRow = -1;

    public int getFocusRow() {
        return focusRow;
    }

    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }
}
