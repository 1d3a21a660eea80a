// Stand-in of the host platform's data object: values by property name over its type;
// reference fields hold the referenced object (set by pk, they are loaded from the store),
// entries hold collections of rows, and get("a.b.c") follows references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties()) {
            values.put(p.getName(), p.defaultValue(this));
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            Object v = values.get(name);
            if (p.isRef() && v != null && !(v instanceof DynamicObject)) {
                v = Store.loadRef(p.getBaseEntityId(), v);
                values.put(name, v);
            }
            return v;
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                head = rows.isEmpty() ? null : rows.get(0);
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("No property " + name + " on " + type.getName());
    }

    public Object get(DynamicProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("No property " + name + " on " + type.getName());
        }
        values.put(name, convert(p, value));
    }

    /** The raw value as the store keeps it: a reference as its pk. */
    public Object getRaw(String name) {
        Object v = values.get(name);
        return v instanceof DynamicObject && type.getProperty(name).isRef() ? ((DynamicObject) v).getPkValue() : v;
    }

    private Object convert(DynamicProperty p, Object v) {
        if (v instanceof ILocaleString && !"lang".equals(p.getKind())) {
            v = v.toString();
        }
        switch (p.getKind()) {
            case "decimal": case "amount": case "price": case "qty":
                return v == null || "".equals(v) ? BigDecimal.ZERO : v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case "text":
                return v == null ? "" : v.toString();
            case "lang":
                return v instanceof ILocaleString ? v : new OrmLocaleValue(v == null ? "" : v.toString());
            case "bool":
                return v instanceof Boolean ? v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
            case "int":
                return v == null || "".equals(v) ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
            case "long":
                return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
            case "date":
                return v == null || v instanceof Date ? v : v instanceof String ? Store.parseDate((String) v) : new Date(((Number) v).longValue());
            case "ref":
                if (v instanceof DynamicObject || v == null) {
                    return v;
                }
                return "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0) ? null : v;
            default:
                if (v instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) values.get(p.getName());
                    if (rows != v) {
                        rows.clear();
                        rows.addAll((DynamicObjectCollection) v);
                    }
                    return rows;
                }
                return v;
        }
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString ? (ILocaleString) v : new OrmLocaleValue(v == null ? "" : v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
