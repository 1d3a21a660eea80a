/*
 * Looks up one application parameter value for a form and an org. The form id is resolved to its
 * app through metadata, then one bos_appparameter row matching app, org and key is read. The
 * result is null when no row matches.
 */
package kd.scmc.conm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应用参数：按表单所属应用、组织取参数值（bos_appparameter，"true"/"false" 取为布尔值）。
 */
public class AppParameterHelper {

    public static Object getAppParameterByFormId(String formId, Long orgId, String paramKey) {
        String appId = MetadataServiceHelper.getDataEntityType(formId).getAppId();
        DynamicObject param = QueryServiceHelper.queryOne("bos_appparameter", "value", new QFilter[]{
                new QFilter("app", "=", appId), new QFilter("org", "=", orgId), new QFilter("key", "=", paramKey)});
        if (param == null) {
            return null;
        }
        String value = param.getString("value");
        return "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value;
    }
}
