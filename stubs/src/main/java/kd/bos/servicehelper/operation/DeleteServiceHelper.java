// Stand-in of the host platform's delete service over the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : Store.rows(entity)) {
            if (QFilter.matchesAll(row, filters) && Store.delete(entity, row.getPkValue())) {
                count++;
            }
        }
        return count;
    }

    public static void delete(String entity, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(entity, pk);
        }
    }
}
