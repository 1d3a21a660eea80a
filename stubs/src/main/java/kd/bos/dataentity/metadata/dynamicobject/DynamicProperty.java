// Stand-in of the host platform's dynamic property: one field of a type, with its kind
// (text, number, reference to a base-data entity, entry, ...).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    /** text, lang, bool, int, long, decimal, amount, price, qty, date, ref, mref, entry, attachment */
    private final String kind;
    private final String name;
    private final String baseEntityId;
    private final DynamicObjectType itemType;
    private DynamicObjectType parent;

    public DynamicProperty(String name, String kind, String baseEntityId, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.baseEntityId = baseEntityId;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** An entry's key field: its first field. */
    public String getKeyFieldId() {
        return itemType == null || itemType.getProperties().size() < 3 ? null : itemType.getProperties().stream().skip(2).findFirst().get().getName();
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public DynamicObjectType getComplexType() {
        return itemType;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public boolean isRef() {
        return "ref".equals(kind);
    }

    public boolean isNumber() {
        switch (kind) {
            case "decimal": case "amount": case "price": case "qty":
                return true;
            default:
                return false;
        }
    }

    public Object defaultValue(DynamicObject owner) {
        if (isNumber()) {
            return BigDecimal.ZERO;
        }
        switch (kind) {
            case "text":
                return "";
            case "lang":
                return new OrmLocaleValue();
            case "bool":
                return Boolean.FALSE;
            case "int":
                return 0;
            case "long":
                return 0L;
            case "entry": case "mref": case "attachment":
                return new DynamicObjectCollection(itemType, owner);
            default:
                return null;
        }
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
