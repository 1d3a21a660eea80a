/*
 * Recomputes each purchase contract's attachment count. It tallies bos_attachment rows of bill
 * type conm_purcontract by their finterid, then loads every purchase contract and saves only those
 * whose stored attachmentcount differs from the tally.
 */
package kd.scmc.conm.business.service.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 采购合同附件数统计：按附件记录（bos_attachment）重算每张采购合同的附件数。
 */
public class PurConAttachCountUpgradePlugin {

    /** 返回附件数有变化的合同数。 */
    public int beforeExecuteSqlWithResult(String ver, String billId, String region, String sql) {
        // Keys are finterid as text, so they must match String.valueOf of the contract's primary
        // key; for example, three attachment rows with finterid 48 give 48 → 3.
        Map<String, Integer> counts = new HashMap<>();
        for (DynamicObject attach : QueryServiceHelper.query("bos_attachment", "finterid",
                new QFilter[]{new QFilter("fbilltype", "=", "conm_purcontract")})) {
            counts.merge(attach.getString("finterid"), 1, Integer::sum);
        }
        int changed = 0;
        for (DynamicObject bill : BusinessDataServiceHelper.load("conm_purcontract", "id,attachmentcount", null)) {
            // A contract with no attachment rows gets 0, so a stale nonzero count is reset.
            int count = counts.getOrDefault(String.valueOf(bill.getPkValue()), 0);
            if (bill.getInt("attachmentcount") != count) {
                bill.set("attachmentcount", count);
                // Each changed bill is saved on its own, so the returned number is exactly the
                // number of bills saved.
                SaveServiceHelper.save(new DynamicObject[]{bill});
                changed++;
            }
        }
        return changed;
    }
}
