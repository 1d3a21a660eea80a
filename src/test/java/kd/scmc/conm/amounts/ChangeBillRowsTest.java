/*
 * Opens seeded purchase and sales change bills and checks their row rules. The must-input flags of
 * total, qty and price follow the contract type and are applied again whenever the grid binds.
 * Deleting a row zeroes it instead of removing it. On sales change bills, worked rows and project
 * rows lock some fields, and the business type decides whether delivery qty stays visible.
 */
package kd.scmc.conm.amounts;

import static kd.scmc.conm.amounts.RowsFixture.amount;
import static kd.scmc.conm.amounts.RowsFixture.amounts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

/** Change bills zero deleted rows of row-cancel types and set must-input by execution control. */
class ChangeBillRowsTest {
    @BeforeEach
    void seed() {
        // Types 65 and 66 both have execution control "F" but differ in business type, 250 and
        // 210.
        RowsFixture.seed("""
            {"bd_biztype": [{"id": 71, "number": "250"}, {"id": 72, "number": "210"}],
             "conm_type": [{"id": 65, "number": "T-F250", "excutecontrol": "F", "biztype": 71},
                           {"id": 66, "number": "T-F210", "excutecontrol": "F", "biztype": 72}],
             "conm_xpurcontract": [{"id": 501, "type": 62, "settlecurrency": 1, "currency": 1, "exchangerate": 1,
               "isentrysumamt": true, "totalamount": 1000, "totaltaxamount": 130, "totalallamount": 1130, "billentry": [
               {"material": 41, "materialmasterid": 31, "unit": 11, "qty": 10, "price": 100, "priceandtax": 113, "taxrate": 13,
                "discounttype": "NULL", "amount": 1000, "taxamount": 130, "amountandtax": 1130},
               {"material": 41, "materialmasterid": 31, "unit": 11, "qty": 2, "price": 100, "priceandtax": 113, "taxrate": 13,
                "ispresent": true, "discounttype": "A", "discountrate": 100, "discountamount": 200}]}],
             "conm_xsalcontract": [{"id": 601, "type": 65, "settlecurrency": 1, "currency": 1, "billentry": [
               {"material": 51, "unit": 11, "qty": 10, "baseqty": 10, "auxqty": 1, "price": 100, "taxrate": 13,
                "amount": 1000, "taxamount": 130, "amountandtax": 1130, "joindeliverqty": 5},
               {"material": 51, "unit": 11, "qty": 1, "arjoinamount": 100, "bizwbssrcenitiy": "pmts_demand_list"}]}]}""");
    }

    /**
     * Gives a Y or N flag for totalallamount, qty and price in that order; for example NNY means
     * only price is must-input.
     */
    private static String mustInput(FormView view) {
        StringBuilder flags = new StringBuilder();
        for (String key : new String[]{"totalallamount", "qty", "price"}) {
            flags.append(((FieldEdit) view.getControl(key)).isMustInput() ? 'Y' : 'N');
        }
        return flags.toString();
    }

    @Test
    void purchaseChangeBillZeroesDeletedRowsAndSetsMustInput() {
        FormView view = Host.open("conm_xpurcontract", 501L);
        IDataModel m = view.getModel();
        // Bill 501 opens with type 62 and marks only price.
        assertEquals("NNY", mustInput(view));
        // Types 61 and 63 come from the shared seed; changing type recomputes the flags at once.
        m.setValue("type", 61L);
        assertEquals("NNN", mustInput(view));
        m.setValue("type", 63L);
        assertEquals("NNY", mustInput(view));
        ((FieldEdit) view.getControl("price")).setMustInput(false);
        ((EntryGrid) view.getControl("billentry")).bindData();
        // A manual change is overwritten when the grid binds again, so the flags stay tied to the
        // type.
        assertEquals("NNY", mustInput(view), "reapplied when the grid binds");
        ((EntryGrid) view.getControl("billentry")).selectRows(0);
        // The row count stays at 2, so the deleted row is kept and zeroed.
        view.clickItem("tbmainentry", "deleterow");
        assertEquals(2, m.getEntryRowCount("billentry"));
        amount("0", m.getValue("qty", 0));
        amounts(m, 0, "0", "0", "0");
        // The header total falls to 0, since the remaining row, marked ispresent with a 100%
        // discount, has no amount.
        amount("0", m.getValue("totalallamount"));
    }

    @Test
    void withInputAmountTheEnteredAmountIsZeroedAndGiftsLoseTheirDiscount() {
        FormView view = Host.open("conm_xpurcontract", 501L);
        IDataModel m = view.getModel();
        // With inputamount on, deletion zeroes the entered amount as well as qty.
        m.setValue("inputamount", true);
        ((EntryGrid) view.getControl("billentry")).selectRows(0, 1);
        view.clickItem("tbmainentry", "deleterow");
        amount("0", m.getValue("amount", 0));
        amount("0", m.getValue("qty", 0));
        amount("0", m.getValue("qty", 1));
        // The deleted ispresent row loses its discount: the type resets to the "NULL" text code.
        assertEquals("NULL", m.getValue("discounttype", 1));
        amount("0", m.getValue("totalallamount"));
    }

    @Test
    void salesChangeBillLocksWorkedRowsShowsProjectFieldsAndZeroesRows() {
        FormView view = Host.open("conm_xsalcontract", 601L);
        IDataModel m = view.getModel();
        assertEquals("NNY", mustInput(view));
        // Row 0 already has delivered qty 5, so its shipment invoice field is locked while its
        // billing plan type stays open.
        assertFalse(view.isEnabled("shipmentinvoice", 0));
        assertTrue(view.isEnabled("billingplantype", 0));
        // Row 1, with arjoinamount 100 and source pmts_demand_list, has billing plan type and WBS
        // locked.
        assertFalse(view.isEnabled("billingplantype", 1));
        assertFalse(view.isEnabled("wbs", 1));
        // deliqty is hidden and the view rebound: under type 65, business type 250, it shows
        // again, and under type 66, business type 210, it stays hidden.
        view.setVisible(false, "deliqty");
        Host.bind(view);
        assertTrue(view.isVisible("deliqty"));
        m.setValue("type", 66L);
        view.setVisible(false, "deliqty");
        Host.bind(view);
        assertFalse(view.isVisible("deliqty"));
        ((EntryGrid) view.getControl("billentry")).selectRows(0);
        // Every quantity and amount of the deleted row is zeroed, base and auxiliary qty included.
        view.clickItem("tbmainentry", "deleterow");
        for (String f : new String[]{"qty", "baseqty", "auxqty", "amount", "taxamount", "amountandtax"}) {
            amount("0", m.getValue(f, 0));
        }
    }
}
