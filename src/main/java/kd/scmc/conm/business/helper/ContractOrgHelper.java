/*
 * Restricts the entry settlement-organization F7 list to organizations the business organization
 * delegates to under the settlement function. The id list comes from the org service and is cached
 * in the page cache for each view type and organization.
 */
package kd.scmc.conm.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 合同组织帮助类
 */
public class ContractOrgHelper {
    /** 结算组织职能 */
    private static final String SETTLE_VIEW = "10";

    /**
     * 明细结算组织F7：只显示业务组织（采购"02"、销售"03"）委托的结算组织，结果按组织缓存在页面缓存中
     */
    public static void beforeF7EntrySettleOrg(ListShowParameter showParameter, DynamicObject org, IPageCache pageCache, String viewType) {
        if (org == null) {
            return;
        }
        // The key combines view type and org id, e.g. entrysettleorg_02_1001, so a change to
        // either one recomputes the list instead of reusing it.
        String cacheKey = "entrysettleorg_" + viewType + "_" + org.getPkValue();
        String cached = pageCache.get(cacheKey);
        List<Long> settleOrgIds;
        if (cached == null) {
            // The service result is copied into an ArrayList and stored as JSON. Later F7 openings
            // on the same page then skip the service call.
            settleOrgIds = new ArrayList<>(OrgUnitServiceHelper.getAllToOrg(viewType, SETTLE_VIEW, (Long) org.getPkValue(), false));
            pageCache.put(cacheKey, SerializationUtils.toJsonString(settleOrgIds));
        } else {
            settleOrgIds = SerializationUtils.fromJsonStringToList(cached, Long.class);
        }
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", settleOrgIds));
    }
}
