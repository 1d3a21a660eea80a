/*
 * Keeps a material row's auxiliary, base and business quantities consistent. setAuxBizQtyAndUnit
 * chooses the direction from the changed property and converts through getDesQtyConv, which looks
 * up the material's unit conversions and rounds to the target unit through PrecisionAccountHelper.
 */
package kd.scmc.conm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数量与单位换算。物料的换算率（bd_measureunitconv）：1 个 measureunit = numerator / denominator 个 desmuid，
 * 反向换算取倒数。
 */
public class BillQtyAndUnitHelper {

    /** 辅助数量变化时更新基本数量和数量；基本数量变化时更新辅助数量。直接写入分录行，由调用方刷新界面。 */
    public static void setAuxBizQtyAndUnit(IDataModel model, int rowIndex, String propName) {
        DynamicObject row = model.getEntryRowEntity("billentry", rowIndex);
        if (row == null) {
            return;
        }
        DynamicObject material = row.getDynamicObject("materialmasterid");
        DynamicObject baseUnit = row.getDynamicObject("baseunit");
        DynamicObject auxUnit = row.getDynamicObject("auxunit");
        // Without both a base and an auxiliary unit, nothing is converted.
        if (baseUnit == null || auxUnit == null) {
            return;
        }
        if ("auxqty".equals(propName)) {
            // An auxiliary change flows from aux to base to business quantity, the second step
            // only when the row has a unit; a base change updates only the auxiliary quantity.
            BigDecimal baseQty = getDesQtyConv(material, auxUnit, row.getBigDecimal("auxqty"), baseUnit);
            row.set("baseqty", baseQty);
            DynamicObject unit = row.getDynamicObject("unit");
            if (unit != null) {
                row.set("qty", getDesQtyConv(material, baseUnit, baseQty, unit));
            }
        } else if ("baseqty".equals(propName)) {
            row.set("auxqty", getDesQtyConv(material, baseUnit, row.getBigDecimal("baseqty"), auxUnit));
        }
    }

    /** 按物料换算率把 srcQty 个 srcUnit 换算为 desUnit 数量，按 desUnit 精度取舍；无换算率时为 0。 */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        if (srcQty == null || srcUnit == null || desUnit == null) {
            // A missing quantity or unit returns srcQty unchanged and unrounded.
            return srcQty;
        }
        BigDecimal qty = null;
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            qty = srcQty;
        } else if (material != null) {
            QFilter filter = new QFilter("material", "=", material.getPkValue());
            for (DynamicObject conv : BusinessDataServiceHelper.load("bd_measureunitconv",
                    "measureunit,desmuid,numerator,denominator", filter.toArray())) {
                BigDecimal numerator = conv.getBigDecimal("numerator");
                BigDecimal denominator = conv.getBigDecimal("denominator");
                // Rows with a zero numerator or denominator are skipped to avoid dividing by zero.
                if (numerator.signum() == 0 || denominator.signum() == 0) {
                    continue;
                }
                long from = conv.getLong("measureunit");
                long to = conv.getLong("desmuid");
                // A conversion row works in either direction: with measureunit box, desmuid piece
                // and 12 / 1, 3 boxes give 36 pieces and 24 pieces give 2 boxes. When several rows
                // match, the last one wins.
                if (from == (Long) srcUnit.getPkValue() && to == (Long) desUnit.getPkValue()) {
                    qty = srcQty.multiply(numerator).divide(denominator, 10, RoundingMode.HALF_UP);
                } else if (to == (Long) srcUnit.getPkValue() && from == (Long) desUnit.getPkValue()) {
                    qty = srcQty.multiply(denominator).divide(numerator, 10, RoundingMode.HALF_UP);
                }
            }
        }
        // No matching conversion, or no material when the units differ, gives zero.
        return qty == null ? BigDecimal.ZERO : PrecisionAccountHelper.round(qty, desUnit);
    }
}
