/*
 * Recomputes row prices from entered amounts after the amount, quantity, discount, tax flag,
 * exchange rate or settlement currency changes. Each entry point picks the entered field and the
 * rows, back runs AmountHelper.backCalcRow on each row, and setTotals rewrites the head totals and
 * their uppercase text straight onto the bill. canBack lets callers check beforehand whether every
 * row can be back-calculated.
 */
package kd.scmc.conm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.scmc.conm.enums.DiscountTypeEnum;

/**
 * 录入金额（反算）：金额或价税合计为录入值，单价由 AmountHelper 的金额规则反推。结果直接写入单据数据，
 * 明细行汇总时表头合计随之更新。
 */
public class BackCalculationHelper {

    /**
     * Entry fields to refresh after a back calculation; they are returned only for the properties
     * in REFRESH_PROPS.
     */
    private static final String[] REFRESH_FIELDS = {"qty", "baseqty", "auxqty", "taxrate", "price", "priceandtax",
            "discountrate", "discountamount", "amount", "taxamount", "amountandtax", "curamount", "curtaxamount",
            "curamountandtax"};
    private static final List<String> REFRESH_PROPS = Arrays.asList("auxqty", "unit", "qty", "taxrateid",
            "discounttype", "discountrate", "discountamount", "amount", "amountandtax");

    /** 录入 propName（amount 或 amountandtax）后反算行单价；录入字段对应的表头合计由调用方按差额更新。 */
    public static void backCalculation(DynamicObject bill, int[] rowIndexs, String propName, IDataModel model) {
        // The total matching the entered field is skipped, so the caller's own difference-based
        // update is not overwritten.
        back(bill, rowIndexs, propName, false, false);
        setTotals(bill, "amountandtax".equals(propName) ? "totalallamount" : "totalamount");
    }

    /** 数量、单位、折扣等变化后按录入金额反算单价；isCalDiscountRate 为真时由折扣额反推单位折扣。 */
    public static void backCalculationPrice(DynamicObject bill, int[] rowIndexs, Boolean isCalDiscountRate) {
        // The entered field follows the bill's tax flag: price-with-tax when istax, otherwise the
        // amount.
        back(bill, rowIndexs, bill.getBoolean("istax") ? "amountandtax" : "amount", Boolean.TRUE.equals(isCalDiscountRate), false);
        setTotals(bill, null);
    }

    public static void backCalculationTaxRate(DynamicObject bill, int[] rowIndexs, IDataModel model) {
        backCalculationPrice(bill, rowIndexs, Boolean.FALSE);
    }

    /** 汇率变化：整单重算本位币金额。 */
    public static void backCalculationWholeBillExchangeRate(DynamicObject bill) {
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            AmountHelper.setCurAmount(bill, row);
        }
    }

    /** 含税切换：整单以新的录入字段（含税为价税合计，否则金额）反算单价。 */
    public static void backCalculationWholeBillIsTax(DynamicObject bill, Boolean isTax, IDataModel model) {
        back(bill, allRows(bill), Boolean.TRUE.equals(isTax) ? "amountandtax" : "amount", false, false);
        setTotals(bill, null);
    }

    /** 结算币变化：录入字段按新金额精度取整后整单反算。 */
    public static void backCalculsettlecurrency(DynamicObject bill, String field, IDataModel model) {
        back(bill, allRows(bill), field, false, true);
        setTotals(bill, null);
    }

    public static void backCalculsettlecurrencyIstax(DynamicObject bill, String field, IDataModel model) {
        backCalculsettlecurrency(bill, field, model);
    }

    /** 整单分录都可反算（无非赠品行的折扣率为 100%）。 */
    public static boolean cheackDiscountRateToEntry(DynamicObject bill) {
        return bill.getDynamicObjectCollection("billentry").stream().allMatch(BackCalculationHelper::canBack);
    }

    public static boolean checkDiscountRateToOther(int[] rowIndexs, IDataModel model) {
        return Arrays.stream(rowIndexs).allMatch(i -> canBack(model.getEntryRowEntity("billentry", i)));
    }

    public static String[] getEntryRefreshFields(String propName) {
        return REFRESH_PROPS.contains(propName) ? REFRESH_FIELDS : null;
    }

    private static boolean canBack(DynamicObject row) {
        // A row can be back-calculated unless it is a non-gift row with a percentage discount of
        // 100 or more, which would leave no gross to divide; a missing row counts as passing.
        return row == null || row.getBoolean("ispresent")
                || !DiscountTypeEnum.DISRATE.getValue().equals(row.getString("discounttype"))
                || row.getBigDecimal("discountrate").compareTo(new BigDecimal(100)) < 0;
    }

    private static void back(DynamicObject bill, int[] rowIndexs, String field, boolean calRate, boolean rescale) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
        int prec = AmountHelper.precision(bill, "settlecurrency", "amtprecision");
        // rowIndexs are positions in billentry and must be in range.
        for (int i : rowIndexs) {
            DynamicObject row = rows.get(i);
            BigDecimal entered = row.getBigDecimal(field);
            // rescale first rounds the entered amount to the settlement currency's amount
            // precision, so 12.345 becomes 12.35 at two places.
            AmountHelper.backCalcRow(bill, row, "amountandtax".equals(field),
                    rescale ? entered.setScale(prec, RoundingMode.HALF_UP) : entered, calRate);
        }
    }

    private static int[] allRows(DynamicObject bill) {
        return IntStream.range(0, bill.getDynamicObjectCollection("billentry").size()).toArray();
    }

    private static void setTotals(DynamicObject bill, String skip) {
        // Head totals are rewritten only when the bill sums its rows; otherwise they stay as
        // entered.
        if (!bill.getBoolean("isentrysumamt")) {
            return;
        }
        String currencyNumber = CurrencyHelper.getCurrencyNumber(bill.getDynamicObject("settlecurrency"));
        for (Map.Entry<String, BigDecimal> total : AmountHelper.calcTotalAmount(bill, "billentrychangetype").entrySet()) {
            if (!total.getKey().equals(skip)) {
                bill.set(total.getKey(), total.getValue());
                // 直接写入不触发值变更，大写合计一并更新
                if (bill.containsProperty("upper" + total.getKey())) {
                    bill.set("upper" + total.getKey(), BillTplHelper.amountConvertUppercase(total.getValue(), currencyNumber));
                }
            }
        }
    }
}
