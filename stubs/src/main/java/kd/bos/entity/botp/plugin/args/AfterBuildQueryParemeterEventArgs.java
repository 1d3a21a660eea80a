// Stand-in of the host platform's conversion event after the source query is built: plug-ins
// add source fields; each added field gets a property reading its value from a source row.
package kd.bos.entity.botp.plugin.args;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Metadata;

public class AfterBuildQueryParemeterEventArgs {
    private final DynamicObjectType srcMainType;
    private final Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();

    public AfterBuildQueryParemeterEventArgs(DynamicObjectType srcMainType) {
        this.srcMainType = srcMainType;
    }

    /** Adds a source field by its path (e.g. "creator.id"); an unknown path fails. */
    public void addSrcField(String field) {
        DynamicObjectType type = srcMainType;
        DynamicProperty p = null;
        for (String part : field.split("\\.")) {
            p = type == null ? null : type.findProperty(part);
            if (p == null) {
                throw new IllegalArgumentException("No field " + field + " on " + srcMainType.getName());
            }
            type = p.isRef() ? Metadata.type(p.getBaseEntityId()) : p.getItemType();
        }
        fldProperties.put(field, new DynamicProperty(field, p.getKind(), p.getBaseEntityId(), p.getItemType()));
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }
}
