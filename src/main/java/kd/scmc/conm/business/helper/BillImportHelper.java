/*
 * Tells how a bill was created and fills empty head fields for imported contracts. billCreTypeFlag
 * records the creation type from import source data in the page cache, and the is* checks classify
 * a type value. completeHead and setOrgDefaults fill blanks from the org, currencies, contract
 * type and partner through setIfEmpty, which never overwrites a value.
 */
package kd.scmc.conm.business.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.scmc.conm.enums.BizReviewStatusEnum;
import kd.scmc.conm.enums.BizSignStatusEnum;
import kd.scmc.conm.enums.FilingStatusEnum;

/**
 * 单据创建方式（billcretype）：空为手工新增，"1" 为外部 API 导入，"2" 为导入模板导入。
 * 导入时页面缓存 "billcretype" 记下本次导入的创建方式，供各插件判断。
 */
public class BillImportHelper {

    public static final String API = "1";
    public static final String IMPORT = "2";

    /**
     * 按导入的源数据记下创建方式：最后一个为 "1" 或 "2" 的行决定，其他值不改缓存。
     */
    public static void billCreTypeFlag(IPageCache pageCache, List<Map<String, Object>> sourceDataList) {
        for (Map<String, Object> sourceData : sourceDataList) {
            Object billCreType = sourceData.get("billcretype");
            // Only the String values "1" or "2" match; with several rows, the last matching one is
            // kept.
            if (IMPORT.equals(billCreType) || API.equals(billCreType)) {
                pageCache.put("billcretype", (String) billCreType);
            }
        }
    }

    /** 导入创建（模板导入或 API 导入）。 */
    public static boolean isImport(String billCreType) {
        return IMPORT.equals(billCreType) || API.equals(billCreType);
    }

    /** 外部 API 导入创建。 */
    public static boolean isAPI(String billCreType) {
        return API.equals(billCreType);
    }

    /** 手工新增（没有创建方式）。 */
    public static boolean isManual(String billCreType) {
        return StringUtils.isEmpty(billCreType);
    }

    /**
     * API 导入的合同补全表头：甲方、币别与汇率表（取组织）、汇率、合同属性与各状态（取合同类型）、
     * 结算方式（取客商 partnerField）、分录采购组织；只补空值。
     */
    static void completeHead(DynamicObject bill, String partnerField) {
        DynamicObject org = bill.getDynamicObject("org");
        if (org != null) {
            setOrgDefaults(bill, org);
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                // Each row without an entry purchase org takes the head org.
                setIfEmpty(row, "entrypurorg", org);
            }
        }
        DynamicObject currency = bill.getDynamicObject("currency");
        // The rate is set to 1 only when it is zero and both currencies point to the same record;
        // different currencies keep the zero.
        if (bill.getBigDecimal("exchangerate").signum() == 0 && currency != null
                && bill.getDynamicObject("settlecurrency") != null
                && currency.getPkValue().equals(bill.getDynamicObject("settlecurrency").getPkValue())) {
            bill.set("exchangerate", BigDecimal.ONE);
        }
        DynamicObject type = bill.getDynamicObject("type");
        if (type != null) {
            setIfEmpty(bill, "conmprop", type.getString("conmprop"));
            // Each status starts at its initial value when the contract type activates that stage
            // and at INACTIVE otherwise, and only while still empty.
            setIfEmpty(bill, "signstatus", type.getBoolean("activesign") ? BizSignStatusEnum.UNSIGN.getValue() : BizSignStatusEnum.INACTIVE.getValue());
            setIfEmpty(bill, "reviewstatus", type.getBoolean("activereview") ? BizReviewStatusEnum.UNREVIEW.getValue() : BizReviewStatusEnum.INACTIVE.getValue());
            setIfEmpty(bill, "filingstatus", type.getBoolean("activearchive") ? FilingStatusEnum.UNFILED.getValue() : FilingStatusEnum.INACTIVE.getValue());
        }
        DynamicObject partner = bill.getDynamicObject(partnerField);
        if (partner != null) {
            setIfEmpty(bill, "settletype", partner.getDynamicObject("settlementtypeid"));
        }
    }

    /** 组织带出的空值：甲方、币别、结算币别（本位币）与汇率表。 */
    static void setOrgDefaults(DynamicObject bill, DynamicObject org) {
        setIfEmpty(bill, "parta", org);
        Map<String, Long> currency = CurrencyHelper.getCurrencyAndExRateTable((Long) org.getPkValue());
        // Both the currency and the settlement currency take the id of the org's base currency.
        setIfEmpty(bill, "currency", currency.get("baseCurrencyID"));
        setIfEmpty(bill, "settlecurrency", currency.get("baseCurrencyID"));
        setIfEmpty(bill, "exratetable", currency.get("exchangeRateTableID"));
    }

    private static void setIfEmpty(DynamicObject obj, String field, Object value) {
        Object old = obj.get(field);
        // Null and the empty string count as empty, and a null value is never written, so an
        // existing value always survives.
        if ((old == null || "".equals(old)) && value != null) {
            obj.set(field, value);
        }
    }
}
