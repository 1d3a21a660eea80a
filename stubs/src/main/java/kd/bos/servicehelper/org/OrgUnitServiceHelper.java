// Stand-in of the host platform's org service over the store's org relations
// (bos_org_relation: fromorg, fromviewtype, toorg, toviewtype, isdefault).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.standin.Store;

public class OrgUnitServiceHelper {
    /** The orgs of the to-view that the org relates to from the from-view. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeDisabled) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject r : Store.rows("bos_org_relation")) {
            if (r.getLong("fromorg") == orgId && fromViewType.equals(r.getString("fromviewtype"))
                    && toViewType.equals(r.getString("toviewtype"))) {
                orgs.add(r.getLong("toorg"));
            }
        }
        return orgs;
    }

    /**
     * The default org at the wanted end of a relation of the given org: for "fromorg" the org
     * relating to it, else the org it relates to; a default relation first; 0 when none.
     * An empty view type matches any.
     */
    public static long getDefaultOrgRelation(OrgRelationParam param) {
        boolean from = "fromorg".equals(param.getDirectViewType());
        long found = 0L;
        for (DynamicObject r : Store.rows("bos_org_relation")) {
            boolean match = r.getLong(from ? "toorg" : "fromorg") == param.getOrgId()
                    && (isEmpty(param.getFromViewType()) || param.getFromViewType().equals(r.getString("fromviewtype")))
                    && (isEmpty(param.getToViewType()) || param.getToViewType().equals(r.getString("toviewtype")));
            if (match && (found == 0L || r.getBoolean("isdefault"))) {
                found = r.getLong(from ? "fromorg" : "toorg");
                if (r.getBoolean("isdefault")) {
                    break;
                }
            }
        }
        return found;
    }

    private static boolean isEmpty(String viewType) {
        return viewType == null || viewType.isEmpty();
    }
}
