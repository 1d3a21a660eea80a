// Stand-in of the host platform's save service: writes the objects to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i];
            java.util.Set<String> selected = obj.getDataEntityState().getSelectedProperties();
            if (selected != null && Store.contains(obj.getDataEntityType().getName(), obj.getPkValue())) {
                DynamicObject stored = Store.get(obj.getDataEntityType().getName(), obj.getPkValue());
                for (String p : selected) {
                    if (obj.containsProperty(p)) {
                        stored.set(p, obj.get(p));
                    }
                }
                obj = stored;
            }
            pks[i] = Store.save(obj);
        }
        return pks;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
