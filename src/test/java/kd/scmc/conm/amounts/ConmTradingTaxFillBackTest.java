/*
 * Feeds tax records to the fill-back hook of every AbstractTradingTaxFillBackPlugin on an opened
 * purchase contract. Each record names an entry row, a tax rate and a tax amount; the plugin sets
 * row taxes, then recomputes row, local-currency and header totals, uppercase texts and
 * payment-plan amounts. Bill 100 is tax-exclusive with exchange rate 2, two rows and a 30/70
 * payment plan; bill 101 is tax-inclusive with one row.
 */
package kd.scmc.conm.amounts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.scmc.taxc.formplugin.AbstractTradingTaxFillBackPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** Tax records filled back into an open contract (ConmTradingTaxFillBackPlugin). */
class ConmTradingTaxFillBackTest {
    @BeforeEach
    void seed() {
        Store.clear();
        Store.loadSeed("""
            {"bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2, "priceprecision": 4}],
             "bd_taxrate": [{"id": 1, "number": "V13", "taxrate": 13}, {"id": 2, "number": "V6", "taxrate": 6}],
             "conm_purcontract": [
               {"id": 100, "settlecurrency": 1, "currency": 1, "exchangerate": 2, "istax": false,
                "totalamount": 300, "totaltaxamount": 18, "totalallamount": 318,
                "payentry": [{"id": 41, "payrate": 30, "payamount": 95.4}, {"id": 42, "payrate": 70, "payamount": 222.6}],
                "billentry": [{"id": 11, "qty": 10, "price": 10, "amount": 100, "taxrateid": 2, "taxrate": 6, "taxamount": 6, "amountandtax": 106},
                              {"id": 12, "qty": 20, "price": 10, "amount": 200, "taxrateid": 2, "taxrate": 6, "taxamount": 12, "amountandtax": 212}]},
               {"id": 101, "settlecurrency": 1, "currency": 1, "exchangerate": 1, "istax": true,
                "totalamount": 100, "totaltaxamount": 13, "totalallamount": 113,
                "billentry": [{"id": 31, "qty": 1, "priceandtax": 113, "amount": 100, "taxrateid": 1, "taxrate": 13, "taxamount": 13, "amountandtax": 113}]}]}""");
    }

    /**
     * Builds a record for one row; bizbillentryid must match an entry id, such as 11 for bill
     * 100's first row.
     */
    private static DynamicObject record(long entryId, long taxRateId, int rate, String tax) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("taxc_taxrecord");
        record.set("bizbillentryid", entryId);
        record.set("taxrateid", taxRateId);
        record.set("taxrate", rate);
        record.set("taxamount", new BigDecimal(tax));
        return record;
    }

    /**
     * Plugins are picked by type, so other plugins on the form don't matter; the hook gets the
     * entry key billentry.
     */
    private static void fillBack(FormView view, DynamicObject... records) {
        view.getPlugins().stream().filter(p -> p instanceof AbstractTradingTaxFillBackPlugin)
                .forEach(p -> ((AbstractTradingTaxFillBackPlugin) p).fillBack("billentry", List.of(records)));
    }

    /**
     * compareTo makes 113 equal 113.00.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void taxRecordsSetRowTaxesAndRecomputeAmountsAndTotals() {
        FormView view = Host.open("conm_purcontract", 100L);
        IDataModel model = view.getModel();
        // Both rows move to 13%: row 0 tax 13 on 100 gives 113, local 226 at rate 2; row 1 tax 26,
        // local 52; totals 39 and 339.
        fillBack(view, record(11, 1, 13, "13"), record(12, 1, 13, "26"));
        assertEquals(1L, ((DynamicObject) model.getValue("taxrateid", 0)).getPkValue());
        assertAmount("13", model.getValue("taxrate", 1));
        assertAmount("113", model.getValue("amountandtax", 0));
        assertAmount("226", model.getValue("curamountandtax", 0));
        assertAmount("52", model.getValue("curtaxamount", 1));
        assertAmount("39", model.getValue("totaltaxamount"));
        assertAmount("339", model.getValue("totalallamount"));
        assertEquals("叁拾玖元整", model.getValue("uppertotaltaxamount"));
        assertEquals("叁佰叁拾玖元整", model.getValue("uppertotalallamount"));
        // One rate per row keeps the rate column visible.
        assertTrue(view.isVisible("taxrateid"));
        // The payment plan is split again by payrate: 30% of 339 = 101.7 and 70% = 237.3.
        assertAmount("101.7", model.getValue("payamount", 0));
        assertAmount("237.3", model.getValue("payamount", 1));
        // no records: rows keep their taxes
        fillBack(view);
        assertAmount("339", model.getValue("totalallamount"));
        assertAmount("13", model.getValue("taxrate", 0));
    }

    @Test
    void severalTaxesOnARowClearTheRatesOnceAndHideTheRateColumn() {
        FormView view = Host.open("conm_purcontract", 101L);
        IDataModel model = view.getModel();
        // Two records on one row add up: 10 + 5 = 15 tax.
        fillBack(view, record(31, 1, 13, "10"), record(31, 2, 6, "5"));
        assertAmount("15", model.getValue("taxamount", 0));
        // tax-inclusive bill: amount and tax stays, amount gives way
        assertAmount("98", model.getValue("amount", 0));
        assertAmount("113", model.getValue("totalallamount"));
        // A row with several taxes has no single rate: taxrateid becomes null, taxrate 0, and the
        // rate column is hidden.
        assertNull(model.getValue("taxrateid", 0));
        assertAmount("0", model.getValue("taxrate", 0));
        assertFalse(view.isVisible("taxrateid"));
        assertEquals("壹拾伍元整", model.getValue("uppertotaltaxamount"));
        // A single later record restores one rate: 6% with tax 6.4, so the amount becomes 113 −
        // 6.4 = 106.6 and the header total amount follows.
        fillBack(view, record(31, 2, 6, "6.4"));
        assertAmount("6", model.getValue("taxrate", 0));
        assertEquals(2L, ((DynamicObject) model.getValue("taxrateid", 0)).getPkValue());
        assertAmount("106.6", model.getValue("totalamount"));
    }
}
