/*
 * Drives the purchase and sales contract forms through the edits a user makes to material rows and
 * checks what the form derives from them. Covered are the row fill from the material, amount and
 * tax from quantity and price, each discount type, gift rows, unit conversion and precision,
 * header totals, local-currency amounts and F7 list filters. Each test opens a fresh bill through
 * RowsFixture after seed() has reloaded the store, adds rows with row(), then sets values on the
 * model and compares results as decimals. Rejections are checked through the messages and shown
 * forms the view records, usually as a restored value plus the last message.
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
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** Material rows of a contract (MatContractTplPlugin with AmountHelper and the unit helpers). */
class MatContractRowsTest {
    @BeforeEach
    void seed() {
        // Every test starts from the same seeded store with no extra data, so edits in one test
        // never reach another.
        RowsFixture.seed(null);
    }

    /**
     * Searches every client call the view has recorded, not only the latest, for a billentry
     * setColEditorProp call whose arguments are exactly discountrate, "sc" and the given scale.
     */
    private static boolean scaleSent(FormView view, int scale) {
        return view.getClientViewProxy().getInvoked().stream().anyMatch(c -> "billentry".equals(c[0])
                && "setColEditorProp".equals(c[1]) && Arrays.equals((Object[]) c[2], new Object[]{"discountrate", "sc", scale}));
    }

    @ParameterizedTest
    @ValueSource(strings = {"conm_purcontract", "conm_salcontract"})
    void materialRowFillsItselfAndDrivesAmountsAndTotals(String form) {
        FormView view = open(form, false);
        IDataModel m = view.getModel();
        // With istax off, row() types the plain price: qty 10 × price 100 gives amount 1000, the
        // rate of 13 gives tax 130 and 1130 in all, and the bill's exchange rate 2 doubles these
        // to the local 2000 and 2260.
        int r = row(view, "10", "100");
        assertEquals(31L, ((DynamicObject) m.getValue("materialmasterid", r)).getPkValue());
        assertEquals("Bolt", m.getValue("materialname", r));
        assertEquals(21L, ((DynamicObject) m.getValue("taxrateid", r)).getPkValue());
        assertEquals(12L, ((DynamicObject) m.getValue("auxunit", r)).getPkValue());
        amount("13", m.getValue("taxrate", r));
        amount("10", m.getValue("baseqty", r));
        amount("1", m.getValue("auxqty", r));
        amount("113", m.getValue("priceandtax", r));
        amounts(m, r, "1000", "130", "1130");
        amount("2000", m.getValue("curamount", r));
        amount("2260", m.getValue("curamountandtax", r));
        totals(m, "1000", "130", "1130");
        assertTrue(scaleSent(view, 4));
        // Clearing the material empties the row's amounts and tax rate, and the header totals
        // follow back to zero.
        m.setValue("material", null, r);
        amounts(m, r, "0", "0", "0");
        assertNull(m.getValue("taxrateid", r));
        totals(m, "0", "0", "0");
    }

    @Test
    void eachDiscountTypeAndItsLimits() {
        FormView view = open("conm_purcontract", false);
        IDataModel m = view.getModel();
        int r = row(view, "10", "100");
        // Type A takes the rate as a percentage of the amount: 10% of 1000 is a discount of 100,
        // leaving 900, tax 117 and 1017.
        m.setValue("discounttype", "A", r);
        m.setValue("discountrate", 10, r);
        amount("100", m.getValue("discountamount", r));
        amounts(m, r, "900", "117", "1017");
        // A rate over 100 is refused: the previous rate 10 comes back and the message names the
        // ≤100 limit.
        m.setValue("discountrate", 120, r);
        amount("10", m.getValue("discountrate", r));
        assertTrue(lastMessage(view).contains("≤100"));
        // Type B takes the rate as a cut per unit of price: 10 × (100 − 5) = 950, and 13% of that
        // is 123.5 of tax.
        m.setValue("discounttype", "B", r);
        m.setValue("discountrate", 5, r);
        amounts(m, r, "950", "123.5", "1073.5");
        // A per-unit cut of 150 is more than the price 100, so the rate goes back to 5.
        m.setValue("discountrate", 150, r);
        amount("5", m.getValue("discountrate", r));
        assertTrue(lastMessage(view).contains("不能大于单价"));
        // Type C takes a discount amount and derives the per-unit rate from it: 200 over qty 10 is
        // 20.
        m.setValue("discounttype", "C", r);
        m.setValue("discountamount", 200, r);
        amount("20", m.getValue("discountrate", r));
        amounts(m, r, "800", "104", "904");
        // A discount of 2000 is more than the row's 1000, so the previous amount 200 is restored.
        m.setValue("discountamount", 2000, r);
        amount("200", m.getValue("discountamount", r));
        assertTrue(lastMessage(view).contains("折扣额不能大于"));
        // Type NULL zeroes the rate, restores the undiscounted amounts and locks the rate cell.
        m.setValue("discounttype", "NULL", r);
        amount("0", m.getValue("discountrate", r));
        amounts(m, r, "1000", "130", "1130");
        assertFalse(view.isEnabled("discountrate", r));

        // DISCOUNT001 off: a typed discount amount changes nothing
        Store.loadSeed("{\"sbs_scmcapplevelparam\": [{\"number\": \"DISCOUNT001\", \"enable\": \"0\"}]}");
        // The parameter is seeded after the bill was opened, and the very next edit already sees
        // it off.
        m.setValue("discounttype", "C", r);
        m.setValue("discountamount", 200, r);
        amount("0", m.getValue("discountrate", r));
        amounts(m, r, "1000", "130", "1130");
    }

    @Test
    void pricesWithAndWithoutTax() {
        FormView view = open("conm_purcontract", true);
        IDataModel m = view.getModel();
        // With istax on, row() types priceandtax 113, and price is derived back as 113 / 1.13 =
        // 100.
        int r = row(view, "10", "113");
        amount("100", m.getValue("price", r));
        amounts(m, r, "1000", "130", "1130");
        // Type B then cuts the tax-inclusive price: 10 × (113 − 110) = 30 with tax, 30 / 1.13 =
        // 26.55 without it and 3.45 of tax.
        m.setValue("discounttype", "B", r);
        m.setValue("discountrate", 110, r);
        amounts(m, r, "26.55", "3.45", "30");
        // Turning istax off on the header resets the row's discount with a message, brings the
        // amounts back to 1000, 130 and 1130, and makes price the editable field in place of
        // priceandtax.
        m.setValue("istax", false);
        assertTrue(lastMessage(view).contains("“1”"));
        amount("0", m.getValue("discountrate", r));
        amounts(m, r, "1000", "130", "1130");
        assertTrue(view.isEnabled("price"));
        assertFalse(view.isEnabled("priceandtax"));
    }

    @Test
    void giftRowsCarryNoAmountAndTakeNoTotalDiscount() {
        FormView view = open("conm_purcontract", false);
        IDataModel m = view.getModel();
        row(view, "10", "100");
        row(view, "5", "50");
        // Two plain rows sum to 1000 + 250 = 1250, with tax 162.5 and 1412.5 in all.
        totals(m, "1250", "162.5", "1412.5");
        // Marking a row as a gift forces type A at 100%, so its amounts drop to zero and only the
        // second row's 250 stays in the totals.
        m.setValue("ispresent", true, 0);
        assertEquals("A", m.getValue("discounttype", 0));
        amount("100", m.getValue("discountrate", 0));
        amounts(m, 0, "0", "0", "0");
        totals(m, "250", "32.5", "282.5");
        // Unmarking resets the type to NULL and restores the full amounts, while the rate stays
        // locked.
        m.setValue("ispresent", false, 0);
        assertEquals("NULL", m.getValue("discounttype", 0));
        amounts(m, 0, "1000", "130", "1130");
        assertFalse(view.isEnabled("discountrate", 0));
        // With every row a gift, the total-discount operation fails with a message before any
        // dialog opens.
        m.setValue("ispresent", true, 0);
        m.setValue("ispresent", true, 1);
        assertFalse(view.invokeOperation("discountamount").isSuccess());
        assertTrue(lastMessage(view).contains("赠品"));
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void quantitiesFollowUnitPrecisionAndConversionRates() {
        FormView view = open("conm_purcontract", false);
        IDataModel m = view.getModel();
        int r = row(view, "2.5", "10");
        // Qty 2.5 in unit 11 is stored as 3, so that unit keeps no decimals, and amount follows as
        // 3 × 10.
        amount("3", m.getValue("qty", r));
        amount("30", m.getValue("amount", r));
        // Changing the unit to 12 keeps qty 3 and rescales baseqty to 36, twelve base units per
        // unit, with auxqty 3.
        m.setValue("unit", 12L, r);
        amount("36", m.getValue("baseqty", r));
        amount("3", m.getValue("auxqty", r));
        // Typing auxqty 4 works backwards: baseqty becomes 4 × 12 = 48, qty 4 and amount 40.
        m.setValue("auxqty", 4, r);
        amount("48", m.getValue("baseqty", r));
        amount("4", m.getValue("qty", r));
        amount("40", m.getValue("amount", r));
        m.setValue("unit", 13L, r);
        // In unit 13, qty 1.239 is cut to 1.23 rather than rounded to 1.24, and amount follows as
        // 12.3.
        m.setValue("qty", new BigDecimal("1.239"), r);
        amount("1.23", m.getValue("qty", r));
        amount("12.3", m.getValue("amount", r));
    }

    @Test
    void totalsLeaveOutCancelledRowsAndFollowTheSumSwitch() {
        FormView view = open("conm_purcontract", false);
        IDataModel m = view.getModel();
        row(view, "10", "100");
        row(view, "10", "50");
        // Rows of 1000 and 500 total 1500, and marking the second row's change type C drops it
        // from every total.
        totals(m, "1500", "195", "1695");
        m.setValue("billentrychangetype", "C", 1);
        totals(m, "1000", "130", "1130");
        // With isentrysumamt off, a price change on row 0 leaves the totals alone; turning it back
        // on sums again, 10 × 200 = 2000.
        m.setValue("isentrysumamt", false);
        m.setValue("price", 200, 0);
        totals(m, "1000", "130", "1130");
        m.setValue("isentrysumamt", true);
        totals(m, "2000", "260", "2260");
    }

    @Test
    void exchangeRateAndTypeRecomputeLocalAmounts() {
        FormView view = open("conm_purcontract", false);
        IDataModel m = view.getModel();
        int r = row(view, "10", "100");
        // Rate 7 turns the row's 1000, 130 and 1130 into the local 7000, 910 and 7910.
        m.setValue("exchangerate", 7);
        amount("7000", m.getValue("curamount", r));
        amount("910", m.getValue("curtaxamount", r));
        amount("7910", m.getValue("curamountandtax", r));
        // Exchange type 1 divides instead: 1000 / 7 = 142.86, 130 / 7 = 18.57, and 161.43 is their
        // sum.
        m.setValue("exchangetype", "1");
        amount("142.86", m.getValue("curamount", r));
        amount("18.57", m.getValue("curtaxamount", r));
        amount("161.43", m.getValue("curamountandtax", r));
    }

    @Test
    void settleCurrencyPrecisionRecomputesRowsAndPayPlan() {
        FormView view = open("conm_purcontract", false);
        IDataModel m = view.getModel();
        int r = row(view, "3", "10.555");
        // Price 10.555 × 1.13 = 11.92715 shows as 11.9272 with four decimals, while amounts keep
        // two: 3 × 10.555 = 31.665 → 31.67, tax 4.12 and 35.79 in all.
        amount("11.9272", m.getValue("priceandtax", r));
        amounts(m, r, "31.67", "4.12", "35.79");
        // A pay-plan row at 30% takes 35.79 × 0.3 = 10.737 → 10.74.
        m.setValue("payrate", 30, m.createNewEntryRow("payentry"));
        amount("10.74", m.getValue("payamount", 0));
        // Settle currency 2 rounds to whole units: amounts 32, 4 and 36, priceandtax 11.93, the
        // pay amount 36 × 0.3 = 10.8 → 11, and the discount-rate editor scale 2.
        m.setValue("settlecurrency", 2L);
        amount("11.93", m.getValue("priceandtax", r));
        amounts(m, r, "32", "4", "36");
        amount("11", m.getValue("payamount", 0));
        assertTrue(scaleSent(view, 2));
    }

    @Test
    void totalDiscountDialogSharesTheDiscountByAmountAndTax() {
        FormView view = open("conm_purcontract", true);
        IDataModel m = view.getModel();
        // Rows of 10 × 113 and 5 × 113 give 1130 and 565, 1695 in all.
        row(view, "10", "113");
        row(view, "5", "113");
        // Zero and an amount above the 1695 total both get the same message, and the total stays
        // untouched.
        for (String given : List.of("0", "2000")) {
            view.invokeOperation("discountamount");
            view.closeShownForm(Map.of("discountamount", given));
            assertTrue(lastMessage(view).contains("总折扣额必须大于0"));
            amount("1695", m.getValue("totalallamount"));
        }
        view.invokeOperation("discountamount");
        assertEquals("conm_discountamount", view.getLastShownForm().getFormId());
        assertEquals(1L, view.getLastShownForm().<Object>getCustomParam("currency"));
        // 339 is shared by each row's amountandtax and written as type C: 339 × 1130 / 1695 = 226
        // and 339 × 565 / 1695 = 113. Row 0 then holds 904, which is 800 plus 104 of tax, and the
        // totals drop by 339 to 1356.
        view.closeShownForm(Map.of("discountamount", "339"));
        assertEquals("C", m.getValue("discounttype", 0));
        amount("226", m.getValue("discountamount", 0));
        amount("113", m.getValue("discountamount", 1));
        amounts(m, 0, "800", "104", "904");
        totals(m, "1200", "156", "1356");
    }

    @Test
    void totalDiscountLeftOverByCappingGoesToAnEarlierRow() {
        FormView view = open("conm_purcontract", true);
        IDataModel m = view.getModel();
        // Four one-unit rows priced 10, 10, 10 and 0.5 total 30.5.
        for (String price : List.of("10", "10", "10", "0.5")) {
            row(view, "1", price);
        }
        view.invokeOperation("discountamount");
        // The shares of 30.21 round to 9.90 for each 10 row, leaving 0.51 for the last row, which
        // is capped at its own 0.5. The 0.01 over goes to row 2, which gets 9.91, and the total
        // falls to 30.5 − 30.21 = 0.29.
        view.closeShownForm(Map.of("discountamount", "30.21"));
        amount("0.5", m.getValue("discountamount", 3));
        amount("9.91", m.getValue("discountamount", 2));
        amount("0.29", m.getValue("totalallamount"));
    }

    @Test
    void batchFillCopiesDiscountColumnsDownPastGiftRows() {
        FormView view = open("conm_purcontract", false);
        IDataModel m = view.getModel();
        for (int i = 0; i < 3; i++) {
            row(view, "10", "100");
        }
        // Row 1 is a gift, and row 0 gets type A at 10% as the value to copy down.
        m.setValue("ispresent", true, 1);
        m.setValue("discounttype", "A", 0);
        m.setValue("discountrate", 10, 0);
        EntryGrid grid = view.getControl("billentry");
        // Batch fill fails with the focus on discounttype; with the focus on discountrate it
        // copies row 0's type and rate down, and row 2 ends at 900, 117 and 1017.
        grid.focus(0, "discounttype");
        assertFalse(view.invokeOperation("batchfillentry").isSuccess());
        grid.focus(0, "discountrate");
        view.invokeOperation("batchfillentry");
        assertEquals("A", m.getValue("discounttype", 2));
        amounts(m, 2, "900", "117", "1017");
        // The gift row keeps its forced 100% rate and zero amounts.
        amount("100", m.getValue("discountrate", 1));
        amounts(m, 1, "0", "0", "0");
    }

    @Test
    void executionControlSetsMustInputAndSuitOrgsStayUnique() {
        FormView view = open("conm_purcontract", false);
        IDataModel m = view.getModel();
        String[] keys = {"totalallamount", "qty", "price"};
        // Each header type fixes which of totalallamount, qty and price must be input, read from
        // the controls in that order.
        Map<Long, String> expected = Map.of(62L, "true false true", 63L, "true true true", 64L, "false false false");
        for (Map.Entry<Long, String> e : expected.entrySet()) {
            m.setValue("type", e.getKey());
            StringBuilder flags = new StringBuilder();
            for (String key : keys) {
                flags.append(flags.length() > 0 ? " " : "").append(((FieldEdit) view.getControl(key)).isMustInput());
            }
            assertEquals(e.getValue(), flags.toString(), "type " + e.getKey());
        }
        m.createNewEntryRow("suitentry");
        m.createNewEntryRow("suitentry");
        m.setValue("suitorg", 1L, 0);
        // Org 1 on a second suit row is refused with a message pointing at row 1 and the cell is
        // cleared, while a different org is kept.
        m.setValue("suitorg", 1L, 1);
        assertTrue(lastMessage(view).contains("第1行"));
        assertNull(m.getValue("suitorg", 1));
        m.setValue("suitorg", 2L, 1);
        assertEquals(2L, ((DynamicObject) m.getValue("suitorg", 1)).getPkValue());
    }

    @Test
    void f7ListsOfVersionUnitAndTaxRate() {
        FormView view = open("conm_purcontract", false);
        IDataModel m = view.getModel();
        m.setValue("biztime", Store.parseDate("2024-06-01"));
        int r = m.createNewEntryRow("billentry");
        ((BasedataEdit) view.getControl("materialversion")).click();
        // Clicking the version F7 on a row with no material shows a message and opens no list.
        assertTrue(lastMessage(view).contains("请选择物料"));
        assertTrue(view.getShownForms().isEmpty());
        m.setValue("material", 41L, r);
        m.setValue("baseunit", 11L, r);
        ((BasedataEdit) view.getControl("materialversion")).click();
        // Material 41 reaches the version list as custom param 31, the same value the row shows as
        // materialmasterid.
        assertEquals(31L, view.getLastShownForm().<Object>getCustomParam("material"));
        QFilter versions = ((ListShowParameter) view.getLastShownForm()).getListFilterParameter().getFilter();
        Store.loadSeed("{\"bd_materialversion\": [{\"id\": 81, \"material\": 31}, {\"id\": 82}]}");
        // The version filter is captured first and tested on rows seeded afterwards: a version of
        // material 31 passes and one with no material does not.
        assertTrue(QFilter.matchesAll(Store.get("bd_materialversion", 81L), versions));
        assertFalse(QFilter.matchesAll(Store.get("bd_materialversion", 82L), versions));
        ((BasedataEdit) view.getControl("unit")).click();
        List<QFilter> units = ((ListShowParameter) view.getLastShownForm()).getListFilterParameter().all();
        // The unit list's filters together accept unit 12 and reject unit 13, and the tax rate
        // list likewise accepts 21 and rejects 23.
        assertTrue(QFilter.matchesAll(Store.get("bd_measureunits", 12L), units.toArray(new QFilter[0])));
        assertFalse(QFilter.matchesAll(Store.get("bd_measureunits", 13L), units.toArray(new QFilter[0])));
        ((BasedataEdit) view.getControl("taxrateid")).click();
        QFilter[] rates = ((ListShowParameter) view.getLastShownForm()).getListFilterParameter().all().toArray(new QFilter[0]);
        assertTrue(QFilter.matchesAll(Store.get("bd_taxrate", 21L), rates));
        assertFalse(QFilter.matchesAll(Store.get("bd_taxrate", 23L), rates));
    }
}
