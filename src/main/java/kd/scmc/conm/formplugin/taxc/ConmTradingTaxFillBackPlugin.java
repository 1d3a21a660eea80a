/*
 * Fills contract bills back with tax results. synchTaxAmount groups the tax records by
 * bizbillentryid, and ConmAmountReCalculator applies them, recomputes the amounts and builds the
 * fill-back object. When the recalculator reports multiple taxes, a page cache flag is set.
 * executeFillBackExt consumes that flag by clearing taxrateid and taxrate on all billentry rows
 * and hiding the taxrateid column. It then writes the upper-case totals and refreshes the amount
 * plan for four contract entities. The flag is the only state the two steps share, and it is
 * removed once used.
 */
package kd.scmc.conm.formplugin.taxc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.ext.scmc.taxc.formplugin.AbstractTradingTaxFillBackPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.scmc.conm.business.helper.AmountHelper;
import kd.scmc.conm.business.helper.BillTplHelper;
import kd.scmc.conm.business.helper.ConmAmountReCalculator;
import kd.scmc.conm.business.helper.CurrencyHelper;

public class ConmTradingTaxFillBackPlugin extends AbstractTradingTaxFillBackPlugin {

    protected TaxcRecordFillBack synchTaxAmount(DynamicObject bill, String entryKey, List<DynamicObject> taxRecords) {
        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
        // Missing input returns an empty fill-back before the cache is touched, so any earlier
        // flag is left in place.
        if (bill == null || taxRecords == null || entryKey == null) {
            return fillBack;
        }

        // 1. 按分录分组税额记录
        Map<Long, List<DynamicObject>> taxRecordsByEntryId = groupTaxRecordsByEntryId(taxRecords);


        IPageCache pageCache = getPageCache();
        // Cleared first so that a single-tax run does not inherit a flag left by an earlier
        // multi-tax run.
        pageCache.remove("ConmNeedCleanTaxRateId");

        // 2. 处理税额同步（直接传递按 entryId 分组后的税额记录）
        boolean isMultiTax = ConmAmountReCalculator.processTaxAmounts(bill, entryKey, taxRecordsByEntryId);

        if (isMultiTax) {
            pageCache.put("ConmNeedCleanTaxRateId", "true");
        }

        // 3. 计算各种金额
        ConmAmountReCalculator.calculateAmounts(bill);

        // 4. 构建回填对象
        return ConmAmountReCalculator.buildFillBack(bill);
    }

    /**
     * 将税额记录按 bizbillentryid 分组
     */
    private Map<Long, List<DynamicObject>> groupTaxRecordsByEntryId(List<DynamicObject> taxRecords) {
        // Records with the same entry id share one list in input order. Example: ids 10, 10, 11
        // give {10: [r1, r2], 11: [r3]}.
        Map<Long, List<DynamicObject>> taxRecordsGroupedByEntryId = new HashMap<>();
        for (DynamicObject taxRecord : taxRecords) {
            Long entryId = taxRecord.getLong("bizbillentryid");
            taxRecordsGroupedByEntryId.computeIfAbsent(entryId, k -> new ArrayList<>()).add(taxRecord);
        }
        return taxRecordsGroupedByEntryId;
    }

    // 回填
    public void executeFillBackExt(DynamicObject billNew) {
        IDataModel model = getModel();
        IFormView view = getView();
        IPageCache pageCache = getPageCache();

        if ("true".equals(pageCache.get("ConmNeedCleanTaxRateId"))) {
            // The clears run between beginInit and endInit, and updateView afterwards redraws the
            // grid with the emptied values.
            model.beginInit();
            int entryRowCount = model.getEntryRowCount("billentry");
            for (int i = 0; i < entryRowCount; i++) {
                model.setValue("taxrateid", null, i);
                model.setValue("taxrate", null, i);
            }
            model.endInit();

            // The column is hidden for the whole grid, not per row.
            view.setVisible(false, "taxrateid");
            view.updateView("billentry");
            pageCache.remove("ConmNeedCleanTaxRateId");

        }
        setConUpperTotalAmount(billNew, model, view);
        processAmountPlan(model, view);
    }

    private void setConUpperTotalAmount(DynamicObject billNew, IDataModel model, IFormView view) {
        // 获取币种编号
        String currencyNumber = CurrencyHelper.getCurrencyNumber(
                billNew.getDynamicObject("settlecurrency"));
        // Without a currency number no upper-case text is written, but processAmountPlan still
        // runs afterwards.
        if (StringUtils.isEmpty(currencyNumber)) {
            return;
        }

        model.beginInit();
        // The finally block makes endInit run even if a conversion throws.
        try {
            // 税额合计大写
            BigDecimal totalTaxAmount = billNew.getBigDecimal("totaltaxamount");
            // Each total is converted on its own; a null total leaves its upper-case field
            // unchanged.
            if (totalTaxAmount != null) {
                String upperTaxAmount = BillTplHelper.amountConvertUppercase(totalTaxAmount, currencyNumber);
                model.setValue("uppertotaltaxamount", upperTaxAmount);
                view.updateView("uppertotaltaxamount");
            }

            // 价税合计大写
            BigDecimal totalAllAmount = billNew.getBigDecimal("totalallamount");
            if (totalAllAmount != null) {
                String upperAllAmount = BillTplHelper.amountConvertUppercase(totalAllAmount, currencyNumber);
                model.setValue("uppertotalallamount", upperAllAmount);
                view.updateView("uppertotalallamount");
            }
        } finally {
            model.endInit();
        }
    }

    private void processAmountPlan(IDataModel model, IFormView view) {
        MainEntityType dataEntityType = model.getDataEntityType();
        String billEntityKey = dataEntityType.getName();
        // 判断当前实体
        if ("conm_salcontract".equals(billEntityKey) ||
                "conm_purcontract".equals(billEntityKey) ||
                "conm_xsalcontract".equals(billEntityKey) ||
                "conm_xpurcontract".equals(billEntityKey)) {
            AmountHelper.getAmountPlan(view);
        }
    }
}
