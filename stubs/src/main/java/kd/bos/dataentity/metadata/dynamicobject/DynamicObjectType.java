// Stand-in of the host platform's dynamic object type: a named set of properties; entry
// properties carry the type of their rows.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public DynamicProperty addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
        return property;
    }

    @Override
    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    @Override
    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    /** A property of this type or, field names being unique in a form, of any entry below it. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty p = properties.get(name);
        if (p != null) {
            return p;
        }
        for (DynamicProperty e : properties.values()) {
            if (e.getItemType() != null) {
                p = e.getItemType().findProperty(name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /** Entry types by entry name, at any depth. */
    public Map<String, kd.bos.entity.EntityType> getAllEntities() {
        Map<String, kd.bos.entity.EntityType> all = new LinkedHashMap<>();
        for (DynamicProperty e : properties.values()) {
            if (e.getItemType() != null) {
                all.put(e.getName(), (kd.bos.entity.EntityType) e.getItemType());
                all.putAll(e.getItemType().getAllEntities());
            }
        }
        return all;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
