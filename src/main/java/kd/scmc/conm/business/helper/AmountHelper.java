/*
 * Computes a contract's material-row money fields from the price and carries them on to
 * local-currency fields, head totals and the payment plan. setAmount and backCalcRow both end in
 * calcRow, which derives the other price, the discount, tax, amount and price-with-tax, then calls
 * setCurAmount for the local-currency figures. The two entries differ in how amounts are stored:
 * setAmount goes through the model so change events fire, while backCalcRow writes straight onto
 * the row. Scales come from the settlement currency through precision, and converted values use
 * the local currency's amount precision.
 */
package kd.scmc.conm.business.helper;

import static java.math.BigDecimal.ONE;
import static java.math.BigDecimal.ZERO;
import static java.math.RoundingMode.HALF_UP;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.scmc.conm.enums.ChangeTypeEnum;
import kd.scmc.conm.enums.DiscountTypeEnum;

/**
 * 物料明细金额规则。单价（含税时为含税单价）为计算基准：
 * 折扣额按折扣方式由基准单价算出，基准金额 = 数量 × 基准单价 − 折扣额，
 * 含税时基准金额为价税合计，否则为金额，税额按税率拆分或加上；本位币金额按汇率折算。
 * 单价保留结算币单价精度，金额保留结算币金额精度（无结算币时 10 位）。
 */
public class AmountHelper {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 按单价计算分录行的折扣额、金额、税额、价税合计和本位币金额；金额字段经模型赋值（触发值变更，合计随之更新），
     * 单价与折扣字段直接写入行。isCalDiscountRate 为真时，折扣额方式的单位折扣由折扣额反推。
     */
    public static void setAmount(IDataModel model, int rowIndex, Boolean isCalDiscountRate) {
        DynamicObject bill = model.getDataEntity(true);
        DynamicObject row = model.getEntryRowEntity("billentry", rowIndex);
        if (row != null) {
            // The bill's istax picks which price is the base, and a null entered means the base
            // amount is computed from the price rather than kept.
            calcRow(bill, row, bill.getBoolean("istax"), null, Boolean.TRUE.equals(isCalDiscountRate),
                    (field, value) -> model.setValue(field, value, rowIndex));
        }
    }

    /**
     * 反算：求出使行的基准金额等于 entered 的基准单价（含税单价或单价，由 incl 决定），再按正算规则计算其余字段，
     * 基准金额保持 entered。数量为 0 或折扣率 100% 时无法反算，单价不变。
     */
    public static void backCalcRow(DynamicObject bill, DynamicObject row, boolean incl, BigDecimal entered, boolean calRate) {
        BigDecimal qty = row.getBigDecimal("qty");
        String type = row.getString("discounttype");
        BigDecimal rate = row.getBigDecimal("discountrate");
        // keep is the share of the gross left after a percentage discount, so a rate of 10 gives
        // 0.9; other discount types keep the whole gross.
        BigDecimal keep = DiscountTypeEnum.DISRATE.getValue().equals(type) ? ONE.subtract(rate.divide(HUNDRED)) : ONE;
        // A zero quantity or a 100% rate would divide by zero, so the price is left as it is and
        // calcRow still runs with entered as the base.
        if (qty.signum() != 0 && keep.signum() != 0) {
            BigDecimal gross = entered;
            // Unit and fixed discounts are added back to reach the gross before discount: entered
            // 45, qty 10 and unit discount 0.5 give gross 50 and price 50 / 10 = 5. With a 10%
            // rate, entered 45 gives 45 / (10 × 0.9) = 5.
            if (DiscountTypeEnum.UNITDIS.getValue().equals(type)) {
                gross = gross.add(qty.multiply(rate));
            } else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(type)) {
                gross = gross.add(row.getBigDecimal("discountamount"));
            }
            row.set(incl ? "priceandtax" : "price",
                    gross.divide(qty.multiply(keep), precision(bill, "settlecurrency", "priceprecision"), HALF_UP));
        }
        // Runs after the new price is set so the discount and tax derive from it; row::set stores
        // the amounts without model events.
        calcRow(bill, row, incl, entered, calRate, row::set);
    }

    /**
     * Derives one row from its base price. amountSetter decides how the three amount fields are
     * stored, while the other price, the discount amount and the discount rate are always written
     * straight onto the row.
     */
    private static void calcRow(DynamicObject bill, DynamicObject row, boolean incl, BigDecimal entered, boolean calRate,
            BiConsumer<String, Object> amountSetter) {
        int pricePrec = precision(bill, "settlecurrency", "priceprecision");
        int amtPrec = precision(bill, "settlecurrency", "amtprecision");
        BigDecimal qty = row.getBigDecimal("qty");
        BigDecimal taxRate = row.getBigDecimal("taxrate");
        BigDecimal factor = ONE.add(taxRate.divide(HUNDRED));
        // incl picks which price is the input, and the other is derived with factor = 1 + taxrate
        // / 100: at 13%, 5.00 gives 5.65 and 11.30 gives 10.00.
        BigDecimal price = row.getBigDecimal(incl ? "priceandtax" : "price");
        if (incl) {
            row.set("price", price.divide(factor, pricePrec, HALF_UP));
        } else {
            row.set("priceandtax", price.multiply(factor).setScale(pricePrec, HALF_UP));
        }
        String type = row.getString("discounttype");
        BigDecimal discountRate = row.getBigDecimal("discountrate");
        BigDecimal discount = ZERO;
        // A percentage discount is taken on the base price, e.g. qty 10 × price 5 × rate 10 / 100
        // = 5.00. A unit discount treats discountrate as an amount per unit, and a fixed discount
        // takes discountamount as entered.
        if (DiscountTypeEnum.DISRATE.getValue().equals(type)) {
            discount = qty.multiply(price).multiply(discountRate).divide(HUNDRED, amtPrec, HALF_UP);
        } else if (DiscountTypeEnum.UNITDIS.getValue().equals(type)) {
            discount = qty.multiply(discountRate).setScale(amtPrec, HALF_UP);
        } else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(type)) {
            discount = row.getBigDecimal("discountamount");
            if (calRate) {
                // With calRate the fixed amount is spread back to a per-unit discount stored in
                // discountrate; a zero quantity gives zero instead of dividing.
                row.set("discountrate", qty.signum() == 0 ? ZERO : discount.divide(qty, pricePrec, HALF_UP));
            }
        }
        row.set("discountamount", discount);
        // The base is price-with-tax when incl, otherwise the net amount; continuing the example,
        // 10 × 5 − 5.00 = 45.00.
        BigDecimal base = entered != null ? entered : qty.multiply(price).subtract(discount).setScale(amtPrec, HALF_UP);
        // When the base includes tax, tax is split out as base × rate / (100 + rate), so 113.00 at
        // 13% gives 13.00 and amount 100.00. Otherwise tax is added on, 45.00 × 13 / 100 = 5.85,
        // so amount plus tax always equals amountandtax.
        BigDecimal tax = base.multiply(taxRate).divide(incl ? HUNDRED.add(taxRate) : HUNDRED, amtPrec, HALF_UP);
        BigDecimal amount = incl ? base.subtract(tax) : base;
        amountSetter.accept("taxamount", tax);
        amountSetter.accept("amount", amount);
        amountSetter.accept("amountandtax", amount.add(tax));
        // Reads the row's amount fields, so it runs after they are stored.
        setCurAmount(bill, row);
    }

    /** 本位币金额：含税时折算价税合计，否则折算金额；本位币税额单独折算，三者相加一致。 */
    public static void setCurAmount(DynamicObject bill, DynamicObject row) {
        BigDecimal rate = bill.getBigDecimal("exchangerate");
        int prec = precision(bill, "currency", "amtprecision");
        String exchangeType = bill.getString("exchangetype");
        // Tax is converted on its own and the remaining figure is a difference or a sum, so local
        // net plus local tax equals the local total despite rounding; 113 with tax 13 at direct
        // rate 7 gives 791.00, 91.00 and 700.00.
        BigDecimal curTax = getCurAmountByRate(row.getBigDecimal("taxamount"), rate, prec, exchangeType);
        if (bill.getBoolean("istax")) {
            BigDecimal curAll = getCurAmountByRate(row.getBigDecimal("amountandtax"), rate, prec, exchangeType);
            row.set("curamount", curAll.subtract(curTax));
            row.set("curamountandtax", curAll);
        } else {
            BigDecimal curAmount = getCurAmountByRate(row.getBigDecimal("amount"), rate, prec, exchangeType);
            row.set("curamount", curAmount);
            row.set("curamountandtax", curAmount.add(curTax));
        }
        row.set("curtaxamount", curTax);
    }

    /** 本位币金额：直接汇率乘以汇率，间接汇率（exchangetype "1"）除以汇率；汇率为 0 时为 0。 */
    public static BigDecimal getCurAmountByRate(BigDecimal amount, BigDecimal exchangeRate, int precision, String exchangeType) {
        // A missing amount, or a missing or zero rate, yields zero at the target scale rather than
        // a division error.
        if (amount == null || exchangeRate == null || exchangeRate.signum() == 0) {
            return ZERO.setScale(precision);
        }
        // For example 100 at rate 8 gives 12.50 under the indirect type and 800.00 otherwise.
        return "1".equals(exchangeType) ? amount.divide(exchangeRate, precision, HALF_UP)
                : amount.multiply(exchangeRate).setScale(precision, HALF_UP);
    }

    /** 表头合计：税额、金额、价税合计，不含变更类型为取消的分录行。 */
    public static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill, String changeTypeField) {
        BigDecimal tax = ZERO;
        BigDecimal amount = ZERO;
        BigDecimal all = ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            // Bills without the change-type field sum every row; only rows marked CANCEL are left
            // out.
            if (row.containsProperty(changeTypeField)
                    && ChangeTypeEnum.CANCEL.getValue().equals(row.getString(changeTypeField))) {
                continue;
            }
            tax = tax.add(row.getBigDecimal("taxamount"));
            amount = amount.add(row.getBigDecimal("amount"));
            all = all.add(row.getBigDecimal("amountandtax"));
        }
        // The LinkedHashMap keeps the order tax, amount, total for callers that iterate it.
        Map<String, BigDecimal> totals = new LinkedHashMap<>(4);
        totals.put("totaltaxamount", tax);
        totals.put("totalamount", amount);
        totals.put("totalallamount", all);
        return totals;
    }

    /** 收付款计划行随价税合计：每行金额 = 价税合计 × 比例%（结算币金额精度），不触发值变更。 */
    public static void getAmountPlan(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity(true);
        // Bills whose form has no payment plan entry are left untouched.
        if (model.getProperty("payentry") == null) {
            return;
        }
        BigDecimal total = bill.getBigDecimal("totalallamount");
        int prec = precision(bill, "settlecurrency", "amtprecision");
        // The payamount values are set between beginInit and endInit so no change events fire, and
        // the payentry grid is then refreshed explicitly.
        model.beginInit();
        for (int i = 0; i < model.getEntryRowCount("payentry"); i++) {
            BigDecimal rate = (BigDecimal) model.getValue("payrate", i);
            // payrate is a percentage: a total of 1000 at rate 30 gives 300.00 at the settlement
            // amount precision.
            model.setValue("payamount", total.multiply(rate).divide(HUNDRED, prec, HALF_UP), i);
        }
        model.endInit();
        view.updateView("payentry");
    }

    /**
     * Reads a precision field from the currency referenced by currencyField; 10 is used when the
     * bill has no such currency.
     */
    static int precision(DynamicObject bill, String currencyField, String precisionField) {
        DynamicObject currency = bill.getDynamicObject(currencyField);
        return currency == null ? 10 : currency.getInt(precisionField);
    }
}
