// Stand-in of the receivables app's service that generates invoicing original bills
// (sim_original_bill) from source bills: one per bill, a row per material row.
package kd.fi.ar.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Metadata;
import kd.bos.standin.Store;

public class AutoGenerateOriginalService {
    /** {"success", "originalIds"} or {"success": false, "errMsg"}; nothing is saved on failure. */
    public Map<String, Object> getOriginalIds(List<Long> srcBillIds, String srcEntity) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.FALSE);
        result.put("errMsg", "No bills given.");
        List<DynamicObject> originals = new ArrayList<>();
        for (Long id : srcBillIds) {
            DynamicObject src = Store.get(srcEntity, id);
            if (src == null || src.getDynamicObjectCollection("billentry").isEmpty()) {
                result.put("errMsg", "Bill " + (src == null ? id : src.getString("billno")) + " has no rows to invoice.");
                return result;
            }
            DynamicObject original = Metadata.of("sim_original_bill").newData();
            original.set("billsourcetype", srcEntity);
            original.set("billsourceid", id);
            original.set("org", src.getRaw("org"));
            original.set("customer", src.getRaw("settlecustomer"));
            original.set("totalamount", src.get("totalallamount"));
            for (DynamicObject row : src.getDynamicObjectCollection("billentry")) {
                DynamicObject item = original.getDynamicObjectCollection("items").addNew();
                item.set("goodsname", row.getString("materialname"));
                item.set("num", row.get("qty"));
                item.set("amount", row.get("amountandtax"));
            }
            originals.add(original);
        }
        Set<Long> ids = new LinkedHashSet<>();
        originals.forEach(o -> ids.add((Long) Store.save(o)));
        if (!ids.isEmpty()) {
            result.put("success", Boolean.TRUE);
            result.put("originalIds", ids);
            result.remove("errMsg");
        }
        return result;
    }
}
