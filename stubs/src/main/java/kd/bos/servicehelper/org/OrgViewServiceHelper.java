// Stand-in of the host platform's org view service: the orgs the current user may use
// (bos_user.permorgs), each as a map with its "id".
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class OrgViewServiceHelper {
    /**
     * entityName and orgViewType are ignored here; the host platform filters the orgs by both.
     */
    public static List<Map<String, String>> getAllPermissionOrgs(String entityName, String orgViewType) {
        List<Map<String, String>> orgs = new ArrayList<>();
        DynamicObject user = Store.get("bos_user", RequestContext.get().getCurrUserId());
        if (user != null) {
            for (DynamicObject org : user.getDynamicObjectCollection("permorgs")) {
                Map<String, String> item = new HashMap<>();
                item.put("id", String.valueOf(org.getLong("fbasedataid")));
                orgs.add(item);
            }
        }
        return orgs;
    }
}
