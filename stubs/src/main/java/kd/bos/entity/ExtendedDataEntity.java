// Stand-in of the host platform's extended data entity: a bill plus extra values (e.g. the
// conversion's "ConvertSource" rows); values of the bill's own fields (and <ref>_id) go to the bill.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final Map<String, Object> values = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String key) {
        return dataEntity.containsProperty(key) ? dataEntity.get(key) : values.get(key);
    }

    public void setValue(String key, Object value) {
        if (dataEntity.containsProperty(key)) {
            dataEntity.set(key, value);
        } else if (key.endsWith("_id") && dataEntity.containsProperty(key.substring(0, key.length() - 3))) {
            dataEntity.set(key.substring(0, key.length() - 3), value);
        } else {
            values.put(key, value);
        }
    }
}
