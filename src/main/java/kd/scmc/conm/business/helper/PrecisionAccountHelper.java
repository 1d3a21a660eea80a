/*
 * Rounds a quantity to the scale of its measuring unit. The unit is taken from a data-model entry
 * row, and the rounding mode from the unit's precisionaccount.
 */
package kd.scmc.conm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 计量单位精度：precision 位小数，precisionaccount 为取舍方式（"2" 舍位、"3" 进位，其余四舍五入）。
 */
public class PrecisionAccountHelper {

    /** 按分录行 unitField 单位的精度取舍数量。 */
    public static BigDecimal dealWithprecision(IDataModel model, String unitField, int rowIndex, BigDecimal qty) {
        return round(qty, (DynamicObject) model.getValue(unitField, rowIndex));
    }

    static BigDecimal round(BigDecimal qty, DynamicObject unit) {
        // A null quantity or unit returns the quantity unchanged.
        if (qty == null || unit == null) {
            return qty;
        }
        String account = unit.getString("precisionaccount");
        RoundingMode mode = "2".equals(account) ? RoundingMode.DOWN : "3".equals(account) ? RoundingMode.UP : RoundingMode.HALF_UP;
        // With precision 2, 2.341 becomes 2.34 under DOWN, 2.35 under UP and 2.34 under HALF_UP.
        return qty.setScale(unit.getInt("precision"), mode);
    }
}
