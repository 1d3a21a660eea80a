/*
 * Shared setup and checks for the material-row tests. seed() reloads the store, open() starts a
 * bill, and row() adds a material row the way a user would. The remaining helpers compare decimals
 * and read the last message. seed() has to run before open(), because open() and row() look up
 * orgs, currencies and materials in the seeded store.
 */
package kd.scmc.conm.amounts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** Seed and steps shared by the material-row tests: a contract in CNY (rate 2) summing its rows. */
final class RowsFixture {
    private RowsFixture() {
    }

    /**
     * Clears the store first, so each test sees only the resource file plus the optional extra
     * JSON, which loads after it and can add rows. A read failure becomes an
     * IllegalStateException, so the test stops at setup.
     */
    static void seed(String extra) {
        Store.clear();
        try (InputStream in = RowsFixture.class.getResourceAsStream("/amounts/material-rows.json")) {
            Store.loadSeed(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (extra != null) {
            Store.loadSeed(extra);
        }
    }

    /** A new bill with org, currencies, exchange rate 2, istax as given and entry sums on. */
    static FormView open(String form, boolean isTax) {
        FormView view = Host.open(form);
        IDataModel m = view.getModel();
        m.beginInit();
        m.setValue("org", 1L);
        m.setValue("settlecurrency", 1L);
        m.setValue("currency", 1L);
        // Exchange rate 2 is why the tests expect local amounts at twice the row amounts.
        m.setValue("exchangerate", 2);
        m.setValue("istax", isTax);
        m.setValue("isentrysumamt", true);
        m.endInit();
        return view;
    }

    /** The user adds a row: material, unit pcs, qty and the price the form takes (priceandtax with istax). */
    static int row(FormView view, String qty, String price) {
        IDataModel m = view.getModel();
        int r = m.createNewEntryRow("billentry");
        // Sales forms are told apart by "sal" in the entity id and get material 51, while all
        // others get 41.
        m.setValue("material", view.getEntityId().contains("sal") ? 51L : 41L, r);
        m.setValue("unit", 11L, r);
        m.setValue("qty", new BigDecimal(qty), r);
        // The price goes into priceandtax when istax is on and into price otherwise, leaving the
        // other derived; istax must not be null, since the Boolean is unboxed.
        m.setValue((Boolean) m.getValue("istax") ? "priceandtax" : "price", new BigDecimal(price), r);
        return r;
    }

    static void amount(String expected, Object actual) {
        // compareTo ignores scale, so "100" matches 100.00; an actual that is null or not a
        // BigDecimal throws instead of failing with the message.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    /** Row amounts: amount, taxamount, amountandtax. */
    static void amounts(IDataModel m, int r, String amount, String tax, String all) {
        amount(amount, m.getValue("amount", r));
        amount(tax, m.getValue("taxamount", r));
        amount(all, m.getValue("amountandtax", r));
    }

    /** Header totals: totalamount, totaltaxamount, totalallamount. */
    static void totals(IDataModel m, String amount, String tax, String all) {
        amount(amount, m.getValue("totalamount"));
        amount(tax, m.getValue("totaltaxamount"));
        amount(all, m.getValue("totalallamount"));
    }

    static String lastMessage(FormView view) {
        // Returns an empty string when no message was shown, so contains checks fail instead of
        // throwing.
        return view.getMessages().isEmpty() ? "" : view.getMessages().get(view.getMessages().size() - 1);
    }
}
