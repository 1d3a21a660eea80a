// Stand-in of the host platform's entry grid: row click and data-bound listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {
    private String entryKey;
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();

    @Override
    public String getEntryKey() {
        return entryKey == null ? key : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    /** The user clicks a row. */
    public void clickRow(int row) {
        selectRows(row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener listener : rowClickListeners) {
            listener.entryRowClick(evt);
        }
    }

    /** The grid has bound its rows. */
    public void bindData() {
        EntryGridBindDataEvent evt = new EntryGridBindDataEvent(this);
        for (EntryGridBindDataListener listener : bindListeners) {
            listener.entryGridBindData(evt);
        }
    }
}
