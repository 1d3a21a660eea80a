/*
 * Drives a purchase contract form through RowsFixture with inputamount on. Entered amounts fix
 * prices, and later changes to qty, tax rate, discount, exchange rate, tax-inclusive mode and
 * currency keep the amounts while prices and totals move. Other tests check refused inputs that
 * restore old values, pricing operations blocked while the switch is on, the shared total-discount
 * dialog, and the confirm that deletes stored pricing processes, shown only when switching on.
 */
package kd.scmc.conm.amounts;

import static kd.scmc.conm.amounts.RowsFixture.amount;
import static kd.scmc.conm.amounts.RowsFixture.amounts;
import static kd.scmc.conm.amounts.RowsFixture.lastMessage;
import static kd.scmc.conm.amounts.RowsFixture.open;
import static kd.scmc.conm.amounts.RowsFixture.row;
import static kd.scmc.conm.amounts.RowsFixture.totals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** With "input amount" on, entered amounts back-calculate prices (BackCalculationPlugin). */
class BackCalculationTest {
    /**
     * Two pricing processes belong to bill 48 and one to bill 999, so deleting bill 48's leaves
     * one row.
     */
    private static final String PRICING = """
        {"msbd_pricingprocess": [{"id": 801, "billid": 48}, {"id": 802, "billid": 48}, {"id": 803, "billid": 999}]}""";

    @BeforeEach
    void seed() {
        RowsFixture.seed("""
            {"conm_purcontract": [{"id": 48, "org": 1, "settlecurrency": 1, "currency": 1}]}""");
    }

    @Test
    void enteredAmountsBackCalculatePricesAndMoveTotals() {
        FormView view = open("conm_purcontract", false);
        IDataModel m = view.getModel();
        // Two rows of qty 10 at 100 and 50; the bill opens tax-exclusive, so the second value
        // works as the net price (amounts 1000 and 500).
        row(view, "10", "100");
        row(view, "10", "50");
        m.setValue("inputamount", true);
        // With the switch on, amount becomes editable and price is locked, since price is now
        // derived.
        assertTrue(view.isEnabled("amount"));
        assertFalse(view.isEnabled("price"));
        // 2000 / qty 10 gives price 200 and × 1.13 gives 226; tax 260, total 2260; header totals
        // add row 1's 500, 65 and 565.
        m.setValue("amount", 2000, 0);
        amount("200", m.getValue("price", 0));
        amount("226", m.getValue("priceandtax", 0));
        amounts(m, 0, "2000", "260", "2260");
        totals(m, "2500", "325", "2825");
        assertEquals("叁佰贰拾伍元整", m.getValue("uppertotaltaxamount"));
        assertEquals("贰仟捌佰贰拾伍元整", m.getValue("uppertotalallamount"));
        // Doubling qty keeps the entered amount and halves the price: 2000 / 20 = 100.
        m.setValue("qty", 20, 0);
        amount("100", m.getValue("price", 0));
        amounts(m, 0, "2000", "260", "2260");
        // Rate 22 works out as 6% here: 100 × 1.06 = 106, tax 120; totals 2500, 185 and 2685.
        m.setValue("taxrateid", 22L, 0);
        amount("106", m.getValue("priceandtax", 0));
        amounts(m, 0, "2000", "120", "2120");
        totals(m, "2500", "185", "2685");
        // A 10% discount keeps amount 2000 and raises the list price: 2000 / 20 / 0.9 = 111.1111,
        // discount 2222.22 − 2000 = 222.22.
        m.setValue("discounttype", "A", 0);
        m.setValue("discountrate", 10, 0);
        amount("111.1111", m.getValue("price", 0));
        amount("222.22", m.getValue("discountamount", 0));
        amount("2000", m.getValue("amount", 0));
        // Exchange rate 3 gives the local amount 2000 × 3 = 6000.
        m.setValue("exchangerate", 3);
        amount("6000", m.getValue("curamount", 0));
        // Tax-inclusive mode unlocks amountandtax; priceandtax 111.1111 × 1.06 = 117.7778, and
        // local total 2120 × 3 = 6360.
        m.setValue("istax", true);
        assertTrue(view.isEnabled("amountandtax"));
        amount("117.7778", m.getValue("priceandtax", 0));
        amounts(m, 0, "2000", "120", "2120");
        amount("6360", m.getValue("curamountandtax", 0));
        // Settle currency 2 changes precision: priceandtax rounds to 117.78 and the client proxy
        // is told to give discountrate scale 2.
        m.setValue("settlecurrency", 2L);
        amount("117.78", m.getValue("priceandtax", 0));
        assertTrue(view.getClientViewProxy().getInvoked().stream()
                .anyMatch(c -> Arrays.equals((Object[]) c[2], new Object[]{"discountrate", "sc", 2})));
    }

    @Test
    void negativeAmountsAndFullDiscountRatesAreRefused() {
        // Opens tax-inclusive, so row values 10 and 113 mean price and tax 113 and a total of
        // 1130.
        FormView view = open("conm_purcontract", true);
        IDataModel m = view.getModel();
        row(view, "10", "113");
        m.setValue("inputamount", true);
        // A negative total is refused with a row-numbered message and the old 1130 stays.
        m.setValue("amountandtax", -5, 0);
        assertTrue(lastMessage(view).contains("第1行的价税合计不能小于0"));
        amount("1130", m.getValue("amountandtax", 0));
        m.setValue("discounttype", "A", 0);
        // At 100% there is nothing left to divide by, so back-calculation is refused and the rate
        // is reset to 0; above 100 gives its own message.
        m.setValue("discountrate", 100, 0);
        assertTrue(lastMessage(view).contains("无法反算"));
        amount("0", m.getValue("discountrate", 0));
        m.setValue("discountrate", 120, 0);
        assertTrue(lastMessage(view).contains("<100"));
        // 20% on a total of 1130 gives priceandtax 113 / 0.8 = 141.25, with amounts unchanged.
        m.setValue("discountrate", 20, 0);
        amount("141.25", m.getValue("priceandtax", 0));
        amounts(m, 0, "1000", "130", "1130");

        // DISCOUNT001 off: a typed discount amount is not back-calculated
        Store.loadSeed("{\"sbs_scmcapplevelparam\": [{\"number\": \"DISCOUNT001\", \"enable\": \"0\"}]}");
        // The parameter is seeded after the form opened, so it is read when the value changes, not
        // only on open.
        m.setValue("discounttype", "C", 0);
        m.setValue("discountamount", 100, 0);
        amount("141.25", m.getValue("priceandtax", 0));
    }

    @Test
    void aRefusedTaxRateChangeKeepsTheOldTaxRate() {
        FormView view = open("conm_purcontract", true);
        IDataModel m = view.getModel();
        // The 100% discount is set before the switch, so the tax-rate change is the first
        // back-calculation, and it must fail.
        row(view, "10", "113");
        m.setValue("discounttype", "A", 0);
        m.setValue("discountrate", 100, 0);
        m.setValue("inputamount", true);
        m.setValue("taxrateid", 22L, 0);
        assertTrue(lastMessage(view).contains("无法反算"));
        // The refused change restores both the rate reference 21 and its 13% value.
        assertEquals(21L, ((DynamicObject) m.getValue("taxrateid", 0)).getPkValue());
        amount("13", m.getValue("taxrate", 0));
    }

    @Test
    void pricingOperationsAreRefusedAndTheTotalDiscountIsShared() {
        FormView view = open("conm_purcontract", false);
        IDataModel m = view.getModel();
        row(view, "10", "100");
        row(view, "10", "50");
        // Before the switch the inventory query runs; afterwards it and the two pricing operations
        // are refused.
        assertTrue(view.invokeOperation("scmcinvquery").isSuccess());
        m.setValue("inputamount", true);
        for (String op : new String[]{"scmcinvquery", "quoteop", "viewpricing"}) {
            assertFalse(view.invokeOperation(op).isSuccess(), op);
            assertTrue(lastMessage(view).contains("录入金额"), op);
        }
        // The total-discount dialog returns its value on close; zero is refused as not positive.
        view.invokeOperation("discountamount");
        assertEquals("conm_discountamount", view.getLastShownForm().getFormId());
        view.closeShownForm(Map.of("discountamount", "0"));
        assertTrue(lastMessage(view).contains("必须为正数"));
        view.invokeOperation("discountamount");
        // 339 of the 1695 total is split by row total: row 0 gets 339 × 1130 / 1695 = 226 as a
        // fixed discount, rate 226 / 1000 = 22.6%, price (1000 + 226) / 10 = 122.6; row 1 gets
        // 113, price 61.3.
        view.closeShownForm(Map.of("discountamount", "339"));
        assertEquals("C", m.getValue("discounttype", 0));
        amount("226", m.getValue("discountamount", 0));
        amount("22.6", m.getValue("discountrate", 0));
        amount("122.6", m.getValue("price", 0));
        amount("61.3", m.getValue("price", 1));
        amounts(m, 0, "1000", "130", "1130");
        totals(m, "1500", "195", "1695");
    }

    @Test
    void onlySwitchingOnOffersToDeleteStoredPricingProcesses() {
        Store.loadSeed(PRICING);
        // Opens saved bill 48 so the stored pricing processes belong to the open bill.
        FormView view = Host.open("conm_purcontract", 48L);
        IDataModel m = view.getModel();
        m.setValue("inputamount", true);
        assertTrue(view.getConfirms().get(0).contains("删除现有定价过程"));
        // Yes deletes bill 48's two processes, leaving only bill 999's.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, Store.rows("msbd_pricingprocess").size());
        Store.loadSeed(PRICING);
        // Switching off asks nothing.
        m.setValue("inputamount", false);
        assertTrue(view.getConfirms().isEmpty());
        m.setValue("inputamount", true);
        // No turns the switch back off and keeps all three rows.
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(Boolean.FALSE, m.getValue("inputamount"));
        assertTrue(view.getConfirms().isEmpty());
        assertEquals(3, Store.rows("msbd_pricingprocess").size());
    }
}
