/*
 * Tells whether an entity is one of the two change-contract forms, matching by exact name.
 */
package kd.scmc.conm.business.helper;

/**
 * 变更合同。
 */
public class XContractHelper {

    /** 变更单删除分录时只把行清零（行取消），不真正删除：采购、销售变更单。 */
    public static Boolean isRowCancel(String entityName) {
        return "conm_xpurcontract".equals(entityName) || "conm_xsalcontract".equals(entityName);
    }
}
