// Stand-in of the host platform's entity type (an entity or one of its entries), built from metadata.
package kd.bos.entity;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private ILocaleString displayName;

    public EntityType(String name) {
        super(name);
        displayName = new OrmLocaleValue(name);
    }

    public ILocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = new OrmLocaleValue(displayName);
    }
}
