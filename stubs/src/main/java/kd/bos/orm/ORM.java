// Stand-in of the host platform's ORM: queries over the in-memory store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject queryOne(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, null, filters);
    }
}
