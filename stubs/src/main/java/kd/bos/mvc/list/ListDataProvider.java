// Stand-in of the host platform's list data provider: the list's rows from the store; select-all
// gives primary keys only unless isOnlyPK4SelectedAllRows says otherwise (then also the number).
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.standin.Store;

public class ListDataProvider {
    private String entityId;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    protected boolean isOnlyPK4SelectedAllRows() {
        return true;
    }

    public ListSelectedRowCollection getSelectedAllRows() {
        boolean onlyPk = isOnlyPK4SelectedAllRows();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject obj : Store.rows(entityId)) {
            ListSelectedRow row = new ListSelectedRow(obj.getPkValue());
            if (!onlyPk) {
                row.setNumber(obj.getString(obj.containsProperty("billno") ? "billno" : "number"));
            }
            rows.add(row);
        }
        return rows;
    }
}
