// Stand-in of the host platform's set of extended data entities, keyed by entity name.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> entities = new LinkedHashMap<>();

    /** Adds a bill under its entity name. */
    public void add(ExtendedDataEntity entity) {
        String key = entity.getDataEntity().getDataEntityType().getName();
        entities.computeIfAbsent(key, k -> new ArrayList<>()).add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return entities.getOrDefault(entityKey, List.of()).toArray(new ExtendedDataEntity[0]);
    }
}
