// Stand-in of the host platform's entity type interface: only what the plug-ins call.
package kd.bos.dataentity.metadata;

import java.util.Collection;

public interface IDataEntityType {
    String getName();

    Collection<? extends IDataEntityProperty> getProperties();

    IDataEntityProperty getProperty(String name);
}
