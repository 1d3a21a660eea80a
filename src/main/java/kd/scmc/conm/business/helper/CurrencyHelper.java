/*
 * Reads an organization's base currency id and exchange-rate table id from the cached bos_org
 * record, and returns a currency's number. Null input is tolerated throughout.
 */
package kd.scmc.conm.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 币别帮助类
 */
public class CurrencyHelper {

    /** 组织的本位币（baseCurrencyID）和汇率表（exchangeRateTableID）；未设置的不放入 */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        Map<String, Long> result = new HashMap<>(2);
        // A null orgId or a missing organization yields an empty map, not null, so callers can use
        // get or containsKey directly.
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        if (org != null) {
            DynamicObject currency = org.getDynamicObject("basecurrency");
            DynamicObject exRateTable = org.getDynamicObject("exratetable");
            if (currency != null) {
                // The primary keys are cast to Long; a key of another type would throw
                // ClassCastException.
                result.put("baseCurrencyID", (Long) currency.getPkValue());
            }
            if (exRateTable != null) {
                result.put("exchangeRateTableID", (Long) exRateTable.getPkValue());
            }
        }
        return result;
    }

    /** 币别编码，无币别时为 null */
    public static String getCurrencyNumber(DynamicObject currency) {
        return currency == null ? null : currency.getString("number");
    }
}
