// Stand-in of the host platform's clone utility: a deep copy of a data entity.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.standin.Store;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(IDataEntityType type, Object dataEntity) {
        DynamicObject src = (DynamicObject) dataEntity;
        DynamicObject copy = Store.copy(src, src.getDataEntityState().getFromDatabase());
        if (clearPrimaryKeyValue) {
            copy.set("id", 0L);
        }
        return copy;
    }
}
