/*
 * Applies per-entry tax records to a contract in three steps. processTaxAmounts writes each row's
 * tax amount and, for rows with a single tax record, its rate. calculateAmounts then rederives row
 * amounts, local-currency amounts and header totals. buildFillBack collects the header totals and
 * per-row fields into a TaxcRecordFillBack. The calls belong in that order, because each step
 * reads fields the previous one wrote.
 */
package kd.scmc.conm.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;

/**
 * 税额回填后的合同金额重算
 */
public class ConmAmountReCalculator {

    /**
     * calculateAmounts and buildFillBack always use this entry, while processTaxAmounts takes its
     * entry key as a parameter.
     */
    private static final String ENTRY = "billentry";
    private static final String[] HEAD_FIELDS = {"totalamount", "totaltaxamount", "totalallamount"};
    /**
     * Row fields copied into the fill-back for every entry row, stored under the row's primary
     * key.
     */
    private static final String[] ROW_FIELDS = {"taxrateid", "taxrate", "taxamount", "amount", "amountandtax",
            "curamount", "curtaxamount", "curamountandtax"};

    /**
     * 按分录 id 用税额记录设置行税额；单条记录同时带回税率。返回是否有分录含多个税种。
     */
    public static boolean processTaxAmounts(DynamicObject bill, String entryKey,
                                            Map<Long, List<DynamicObject>> taxRecordsByEntryId) {
        boolean isMultiTax = false;
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            List<DynamicObject> records = taxRecordsByEntryId.get(row.getLong("id"));
            // Rows without records keep their existing tax amount and rate unchanged.
            if (records == null || records.isEmpty()) {
                continue;
            }
            // Sums every record for the row; for example, records of 6.00 and 1.20 give a tax
            // amount of 7.20.
            BigDecimal taxAmount = BigDecimal.ZERO;
            for (DynamicObject record : records) {
                taxAmount = taxAmount.add(record.getBigDecimal("taxamount"));
            }
            row.set("taxamount", taxAmount);
            // With several records, no single rate describes the row. Rate and rate id are
            // therefore left as they were, and the bill is flagged as multi-tax.
            if (records.size() > 1) {
                isMultiTax = true;
            } else {
                row.set("taxrateid", records.get(0).get("taxrateid"));
                row.set("taxrate", records.get(0).getBigDecimal("taxrate"));
            }
        }
        return isMultiTax;
    }

    /**
     * 按新税额重算行金额（含税时金额 = 价税合计 - 税额，否则价税合计 = 金额 + 税额）、本位币金额与表头合计。
     */
    public static void calculateAmounts(DynamicObject bill) {
        boolean isTax = bill.getBoolean("istax");
        for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
            BigDecimal taxAmount = row.getBigDecimal("taxamount");
            // Tax-inclusive bills keep amountandtax and derive amount, e.g. 113 - 13 = 100.
            // Otherwise amount is kept and amountandtax becomes 100 + 13 = 113.
            if (isTax) {
                row.set("amount", row.getBigDecimal("amountandtax").subtract(taxAmount));
            } else {
                row.set("amountandtax", row.getBigDecimal("amount").add(taxAmount));
            }
            AmountHelper.setCurAmount(bill, row);
        }
        // Each returned total is written to the header under its field name.
        AmountHelper.calcTotalAmount(bill, "billentrychangetype").forEach(bill::set);
    }

    /**
     * 回填对象：表头合计与各分录行（按行 id）的税额、税率和金额。
     */
    public static TaxcRecordFillBack buildFillBack(DynamicObject bill) {
        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
        for (String field : HEAD_FIELDS) {
            fillBack.getHeadValues().put(field, bill.get(field));
        }
        for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
            Map<String, Object> values = new HashMap<>();
            for (String field : ROW_FIELDS) {
                values.put(field, row.get(field));
            }
            fillBack.getEntryValues().put(row.getPkValue(), values);
        }
        return fillBack;
    }
}
