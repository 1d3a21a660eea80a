// Stand-in of the host platform's app metadata: apps from the store's bos_app rows (number, cloud).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_app", "number,cloud", new QFilter[]{new QFilter("number", "=", appId)});
        return app == null ? null : new AppInfo(appId, app.getString("cloud"));
    }
}
