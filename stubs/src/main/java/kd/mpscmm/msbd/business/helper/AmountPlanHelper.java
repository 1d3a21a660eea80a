// Stand-in of the maker's amount-plan helper: the plan rows follow the condition's plan rows
// (bd_paycondition/bd_reccondition "entry": ratio, isprepay), amounts from the bill's total.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.mpscmm.msbd.common.context.CommonContext;

public class AmountPlanHelper {
    public static void changeAmountConditionForView(CommonContext context, IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject condition = (DynamicObject) model.getValue(context.getCondition());
        if (condition == null) {
            return;
        }
        String plan = context.getPlanEntry();
        BigDecimal total = model.getDataEntity().getBigDecimal(context.getTotal());
        model.deleteEntryData(plan);
        for (DynamicObject c : condition.getDynamicObjectCollection("entry")) {
            int row = model.createNewEntryRow(plan);
            model.setValue("isprepay", c.getBoolean("isprepay"), row);
            model.setValue("payrate", c.getBigDecimal("ratio"), row);
            model.setValue("payamount", amount(total, c), row);
        }
        view.updateView(plan);
    }

    public static void changeAmountConditionForDynamicObject(CommonContext context, DynamicObject bill) {
        DynamicObject condition = bill.getDynamicObject(context.getCondition());
        if (condition == null) {
            return;
        }
        BigDecimal total = bill.getBigDecimal(context.getTotal());
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(context.getPlanEntry());
        rows.clear();
        for (DynamicObject c : condition.getDynamicObjectCollection("entry")) {
            DynamicObject row = rows.addNew();
            row.set("isprepay", c.getBoolean("isprepay"));
            row.set("payrate", c.getBigDecimal("ratio"));
            row.set("payamount", amount(total, c));
        }
    }

    private static BigDecimal amount(BigDecimal total, DynamicObject c) {
        return total.multiply(c.getBigDecimal("ratio")).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
    }
}
