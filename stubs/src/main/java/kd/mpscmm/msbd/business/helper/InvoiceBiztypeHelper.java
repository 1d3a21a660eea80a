// Stand-in of the maker's invoice business type helper: the enabled type of an invoice
// category for the cloud of an app (bd_invoicebiztype: invoicecategory, mulbiz clouds), default first.
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InvoiceBiztypeHelper {
    public static DynamicObject getInvoiceBizType(Long invoiceCategoryId, String appId) {
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        if (app == null) {
            return null;
        }
        QFilter filter = new QFilter("invoicecategory", "=", invoiceCategoryId).and(new QFilter("enable", "=", "1"))
                .and(new QFilter("mulbiz.fbasedataid.id", "=", app.getCloudId()));
        DynamicObject[] types = BusinessDataServiceHelper.load("bd_invoicebiztype", "id,isdefault", filter.toArray());
        DynamicObject found = null;
        for (DynamicObject type : types) {
            if (found == null || type.getBoolean("isdefault") && !found.getBoolean("isdefault")) {
                found = type;
            }
        }
        return found;
    }
}
