/*
 * Sales contract counterpart of the purchase helper: it builds the receipt-plan context, completes
 * imported bills using the customer field, and normalizes receipt-plan rows. In those rows the
 * control step, the control strategy and the settlement organization depend on each other and on
 * the first material row.
 */
package kd.scmc.conm.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.AmountPlanContextHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.scmc.conm.enums.PrepaymentCtrlStrategyEnum;

/**
 * 销售合同单据帮助类
 */
public class SalContractBillHelper {

    /** 收款计划的上下文（收款条件、收款维度、收款计划分录、价税合计）。 */
    public static CommonContext getPayPlanCommonText(String entity) {
        return AmountPlanContextHelper.getContext(entity);
    }

    /** API 导入的销售合同补全表头信息（只补空值，结算方式取订货客户）。 */
    public static void completeBillInfo(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            BillImportHelper.completeHead(bill, "customer");
        }
    }

    /**
     * 收款计划行：非预收行清空控制环节和预收控制策略；有控制环节而无策略的取全额预收控制；
     * 结算组织为空的取首行物料的结算组织。
     */
    public static void setPayEntrys(DynamicObject bill) {
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        // Read once from the first billentry row. With no material rows the fallback is null, so
        // an empty recentrysettleorg stays empty.
        DynamicObject settleOrg = entrys.isEmpty() ? null : entrys.get(0).getDynamicObject("entrysettleorg");
        for (DynamicObject row : bill.getDynamicObjectCollection("payentry")) {
            if (!row.getBoolean("isprepay")) {
                // Clearing controlsend here means the check below also clears the strategy of
                // every non-prepay row.
                row.set("controlsend", null);
            }
            // The order matters, because the strategy depends on controlsend as the line above
            // left it. A prepay row with controlsend set and no strategy gets
            // FULL_PREPAYMENT_LIMIT; a row without controlsend loses its strategy.
            if (StringUtils.isEmpty(row.getString("controlsend"))) {
                row.set("prepayctrlstrategy", null);
            } else if (StringUtils.isEmpty(row.getString("prepayctrlstrategy"))) {
                row.set("prepayctrlstrategy", PrepaymentCtrlStrategyEnum.FULL_PREPAYMENT_LIMIT.getValue());
            }
            // Only an empty settlement organization is filled; an existing value is never
            // overwritten.
            if (row.getDynamicObject("recentrysettleorg") == null) {
                row.set("recentrysettleorg", settleOrg);
            }
        }
    }
}
