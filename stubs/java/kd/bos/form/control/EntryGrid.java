/* Stand-in for the host platform (kd.bos): the grid of an entry, with its selected rows and focus row. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final EntryState entryState = new EntryState();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The user selects rows; the first becomes the focus row and the model's current row. */
    public void selectRows(int... rows) {
        this.selectRows = rows;
        if (rows.length > 0) {
            entryState.setFocusRow(rows[0]);
            getView().getModel().setEntryCurrentRowIndex(getKey(), rows[0]);
        }
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** The user clicks a cell. */
    public void clickCell(String fieldKey, int row) {
        selectRows(row);
        for (CellClickListener listener : cellClickListeners) {
            listener.cellClick(new CellClickEvent(this, fieldKey, row));
        }
    }
}
