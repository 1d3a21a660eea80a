// Stand-in of the supply-chain base module's org helper: the company (legal-entity) org of an
// org, found on the org itself or, when asked, up its parent chain (bos_org.parent, iscompany).
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class OrgHelper {
    /** {"id", "number", "name"} of the company org, or null; isBizUnit is not told apart here. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean isBizUnit, Boolean isSearchUpward) {
        Set<Object> seen = new HashSet<>();
        DynamicObject org = orgId == null ? null : Store.get("bos_org", orgId);
        while (org != null && seen.add(org.getPkValue())) {
            if (org.getBoolean("iscompany")) {
                Map<String, Object> company = new HashMap<>();
                company.put("id", org.getPkValue());
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                return company;
            }
            org = Boolean.TRUE.equals(isSearchUpward) ? org.getDynamicObject("parent") : null;
        }
        return null;
    }
}
