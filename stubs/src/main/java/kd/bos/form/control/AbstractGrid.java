// Stand-in of the host platform's grid control: its entry and focused and selected rows.
package kd.bos.form.control;

public class AbstractGrid extends Control {
    private int[] selectRows = new int[0];

    public String getEntryKey() {
        return key;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The user selects rows (the first becomes the focused row). */
    public void selectRows(int... rows) {
        this.selectRows = rows;
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(getEntryKey(), rows[0]);
        }
    }

    private String focusField;

    /** The user focuses a cell: its row becomes the current row. */
    public void focus(int row, String field) {
        view.getModel().setEntryCurrentRowIndex(getEntryKey(), row);
        this.focusField = field;
    }

    public EntryState getEntryState() {
        return new EntryState(view.getModel().getEntryCurrentRowIndex(getEntryKey()), focusField);
    }

    /** Stand-in of the grid's state: the focused row. */
    public static class EntryState {
        private final int focusRow;
        private final String focusField;

        public EntryState(int focusRow, String focusField) {
            this.focusRow = focusRow;
            this.focusField = focusField;
        }

        public String getFocusField() {
            return focusField;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
