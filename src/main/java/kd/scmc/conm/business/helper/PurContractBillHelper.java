/*
 * Purchase contract helpers. The payment-plan context comes from AmountPlanContextHelper for the
 * entity, imported bills have their header completed using the supplier field, and payment rows
 * take their prepayment time point from the contract type.
 */
package kd.scmc.conm.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.business.helper.AmountPlanContextHelper;
import kd.mpscmm.msbd.common.context.CommonContext;

/**
 * 采购合同单据帮助类
 */
public class PurContractBillHelper {

    /** 付款计划的上下文（付款条件、付款维度、付款计划分录、价税合计）。 */
    public static CommonContext getPayPlanCommonText(String entity) {
        return AmountPlanContextHelper.getContext(entity);
    }

    /** API 导入的采购合同补全表头信息（只补空值，结算方式取订货供应商）。 */
    public static void completeBillInfo(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            // Passes supplier as the partner field; the sales helper passes customer at the same
            // point.
            BillImportHelper.completeHead(bill, "supplier");
        }
    }

    /** 付款计划行：预付行取合同类型的预付时点（类型没有时保留），其他行清空。 */
    public static void setPayEntrys(DynamicObject bill) {
        DynamicObject type = bill.getDynamicObject("type");
        // With no contract type, pretimepoint stays empty and prepay rows keep their current
        // value.
        String pretimepoint = type == null ? "" : type.getString("pretimepoint");
        for (DynamicObject row : bill.getDynamicObjectCollection("payentry")) {
            if (!row.getBoolean("isprepay")) {
                // Non-prepay rows are always cleared, whatever the type says.
                row.set("pretimepoint", "");
            } else if (!pretimepoint.isEmpty()) {
                row.set("pretimepoint", pretimepoint);
            }
        }
    }
}
