/*
 * Exercises the purchase contract form end to end. Each test opens conm_purcontract through Host,
 * as a new bill, by pk or as a copy, or runs rows through Importer. It then changes model fields,
 * clicks F7s or toolbar items, and asserts the resulting values, visibility, shown forms, messages
 * and confirms. The f7 helper turns a click into the list's filters, and pass applies those
 * filters to stored rows, so F7 checks compare concrete pk lists rather than filter text. All ids
 * and names come from the seed JSON loaded before each test, with user 5 as the current user.
 */
package kd.scmc.conm.pur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Importer;
import kd.bos.standin.Store;
import kd.scmc.conm.business.helper.BillTplHelper;

/** The purchase contract form conm_purcontract with PurContractPlugin. */
class PurContractPluginTest {
    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        // Path.of resolves this relative path against the working directory, so the tests must run
        // from the project root for the seed to be found.
        Store.loadSeedFile(Path.of("src/test/resources/pur/seed.json"));
        RequestContext.get().setCurrUserId(5L);
    }

    /**
     * Sets org 1 because most F7s and defaults below are refused until an org is chosen.
     */
    private static FormView open() {
        FormView view = Host.open("conm_purcontract");
        view.getModel().setValue("org", 1L);
        return view;
    }

    private static long pk(Object value) {
        return value == null ? 0L : (Long) ((DynamicObject) value).getPkValue();
    }

    /** Clicks the F7 of a field; returns the shown list's filters, or null when cancelled. */
    private static List<QFilter> f7(FormView view, String field) {
        // Counting shown forms before the click is how a cancelled F7 is told apart: if the count
        // is unchanged, no list opened and null is returned; otherwise the last shown form is the
        // list, and all its filters are returned.
        int shown = view.getShownForms().size();
        ((BasedataEdit) view.getControl(field)).click();
        return view.getShownForms().size() == shown ? null
                : ((ListShowParameter) view.getLastShownForm()).getListFilterParameter().all();
    }

    /** The pks of an entity's stored rows that pass the filters. */
    private static List<Object> pass(String entity, List<QFilter> filters) {
        List<Object> pks = new ArrayList<>();
        // Loads only the id field under the F7's filters, so the result is exactly the pks the
        // list would offer, in load order.
        Arrays.stream(BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0]))).forEach(o -> pks.add(o.getPkValue()));
        return pks;
    }

    @Test
    void supplierFillsLinkedSuppliersPartyTermsAndClearsThem() {
        FormView view = open();
        IDataModel m = view.getModel();
        // Supplier 100 links provider 101 and invoice 102 but no receiving supplier. The party
        // name, contact, phone and the settlement type, currency, payment condition and invoice
        // business type defaults all come from it.
        m.setValue("supplier", 100L);
        assertEquals(101L, pk(m.getValue("providersupplier")));
        assertEquals(102L, pk(m.getValue("invoicesupplier")));
        assertNull(m.getValue("receivesupplier"));
        assertEquals("Acme", m.getValue("party2nd").toString());
        assertEquals("Li", m.getValue("contactperson2nd"));
        assertEquals("123", m.getValue("phone2nd"));
        assertEquals(1L, pk(m.getValue("settletype")));
        assertEquals(2L, pk(m.getValue("settlecurrency")));
        assertEquals(1L, pk(m.getValue("paycondition")));
        assertEquals(1L, pk(m.getValue("invoicebiztype")));
        // Clearing the supplier empties the linked suppliers and the party text but leaves
        // settletype 1 in place.
        m.setValue("supplier", null);
        assertNull(m.getValue("providersupplier"));
        assertNull(m.getValue("invoicesupplier"));
        assertEquals("", m.getValue("party2nd").toString());
        assertEquals(1L, pk(m.getValue("settletype")));
    }

    @Test
    void disabledSettlementTypeFallsBackToTheDefaultAndCurrencyToTheBills() {
        FormView view = open();
        IDataModel m = view.getModel();
        // The currency is set before the supplier so the settlement currency can take the bill's
        // currency 1. Supplier 103 then yields settletype 3 and no payment condition.
        m.setValue("currency", 1L);
        m.setValue("supplier", 103L);
        assertEquals(3L, pk(m.getValue("settletype")));
        assertEquals(1L, pk(m.getValue("settlecurrency")));
        assertNull(m.getValue("paycondition"));
    }

    @Test
    void providerSupplierFillsLinkmanAndAddressAndContractPartyTheFirstParty() {
        FormView view = open();
        IDataModel m = view.getModel();
        // Each provider supplier brings its own linkman and address text, and a second choice
        // replaces the first pair instead of keeping it.
        m.setValue("providersupplier", 101L);
        assertEquals(13L, pk(m.getValue("providerlinkman")));
        assertEquals("Gate 2", m.getValue("provideraddress"));
        m.setValue("providersupplier", 102L);
        assertEquals(14L, pk(m.getValue("providerlinkman")));
        assertEquals("Road 5", m.getValue("provideraddress"));
        m.setValue("providersupplier", null);
        assertNull(m.getValue("providerlinkman"));
        assertEquals("", m.getValue("provideraddress"));
        // Choosing contract party 31 fills the first-party name, contact and phone.
        m.setValue("contparties", 31L);
        assertEquals("Buyer Co", m.getValue("party1st").toString());
        assertEquals("Wang", m.getValue("contactperson1st"));
        assertEquals("555", m.getValue("phone1st"));
    }

    @Test
    void f7ListsAreFilteredAndNeedTheOrgAndTheirPrerequisites() {
        FormView view = Host.open("conm_purcontract");
        IDataModel m = view.getModel();
        m.setValue("org", null);
        // With org null the supplier F7 is cancelled and the org prompt is posted.
        assertNull(f7(view, "supplier"));
        assertTrue(view.getMessages().contains("请选择采购组织。"));
        m.setValue("org", 1L);
        // Only supplier 100 passes the supplier list's filters for org 1.
        assertEquals(List.of(100L), pass("bd_supplier", f7(view, "supplier")));
        // Without a supplier, the dependent supplier, linkman and address F7s are cancelled, and
        // without a type the material F7 is too. containsAll checks the three prompts without
        // fixing their order or count.
        assertNull(f7(view, "providersupplier"));
        assertNull(f7(view, "invoicesupplier"));
        assertNull(f7(view, "providerlinkman"));
        assertNull(f7(view, "provideraddressf7"));
        assertNull(f7(view, "material"));
        assertTrue(view.getMessages().containsAll(List.of("请选择订货供应商。", "请选择供货供应商。", "请选择合同类型。")));
        m.setValue("supplier", 100L);
        assertEquals(List.of(101L), pass("bd_supplier", f7(view, "providersupplier")));
        // The invoice list offers the ordering supplier itself as well as its linked 102, while
        // the provider and receiving lists offer one each.
        assertEquals(List.of(100L, 102L), pass("bd_supplier", f7(view, "invoicesupplier")));
        assertEquals(List.of(100L), pass("bd_supplier", f7(view, "receivesupplier")));
        assertEquals(List.of(12L, 13L), pass("bd_supplierlinkman", f7(view, "providerlinkman")));
        assertEquals(List.of(21L, 22L), pass("bd_address", f7(view, "provideraddressf7")));
        assertEquals(List.of(1L), pass("bd_invoicebiztype", f7(view, "invoicebiztype")));
        // The partb filter is compared as text, so a change in filter wording or order breaks this
        // line even if the rows offered stay the same.
        assertEquals("[(partnerrole = 1)]", f7(view, "partb").toString());
        assertEquals(List.of(1L), pass("bd_recpaydim", f7(view, "paydimension")));
        assertEquals(List.of(1L), pass("bd_paycondition", f7(view, "paycondition")));
        // Type 41 adds enablevmi = true to the supplier filter and narrows material to 82; type 43
        // gives 83 instead.
        m.setValue("type", 41L);
        assertTrue(f7(view, "supplier").toString().contains("enablevmi = true"));
        assertEquals(List.of(82L), pass("bd_materialpurchaseinfo", f7(view, "material")));
        m.setValue("type", 43L);
        assertEquals(List.of(83L), pass("bd_materialpurchaseinfo", f7(view, "material")));
        m.setValue("type", 41L);
        // A fresh supplierentry row with no supplier makes ssupplier offer nothing. Once row 0
        // holds 103, the bill row's entrysupplier offers both the header supplier 100 and 103.
        m.createNewEntryRow("supplierentry");
        assertEquals(List.of(), pass("bd_supplier", f7(view, "ssupplier")));
        m.setValue("ssupplier", 103L, 0);
        m.createNewEntryRow("billentry");
        assertEquals(List.of(100L, 103L), pass("bd_supplier", f7(view, "entrysupplier")));
        assertEquals(List.of(2L), pass("bos_org", f7(view, "entrysettleorg")));
        // Without a project the wbs list offers 95 and 96; setting project 92 on row 0 narrows it
        // to 96.
        assertEquals(List.of(95L, 96L), pass("bd_wbs", f7(view, "wbs")));
        m.setValue("project", 92L, 0);
        assertEquals(List.of(96L), pass("bd_wbs", f7(view, "wbs")));
    }

    @Test
    void addressTextOpensTheAddressF7AndTypingDropsTheF7Value() {
        FormView view = Host.open("conm_purcontract");
        IDataModel m = view.getModel();
        m.setValue("org", null);
        // Clicking the plain address text acts as an F7. With no org it posts only the org prompt
        // and opens nothing; with an org and a provider supplier it opens the bd_address list.
        view.getControl("provideraddress").click();
        assertTrue(view.getShownForms().isEmpty());
        assertEquals(List.of("请选择采购组织。"), view.getMessages());
        m.setValue("org", 1L);
        m.setValue("providersupplier", 101L);
        view.getControl("provideraddress").click();
        assertEquals("bd_address", ((ListShowParameter) view.getLastShownForm()).getBillFormId());
        // Picking address 21 copies its text into provideraddress, and typing text by hand drops
        // the F7 value, so the two never disagree.
        m.setValue("provideraddressf7", 21L);
        assertEquals("Dock 1", m.getValue("provideraddress"));
        m.setValue("provideraddress", "Pier 9");
        assertNull(m.getValue("provideraddressf7"));
        assertEquals("Pier 9", m.getValue("provideraddress"));
    }

    @Test
    void materialRowTakesPurchaseUnitAndSupplierTaxAndPrepayRowsThePretimepoint() {
        FormView view = open();
        IDataModel m = view.getModel();
        m.setValue("supplier", 100L);
        m.setValue("type", 41L);
        int row = m.createNewEntryRow("billentry");
        // Material 81 on the new row brings purchase unit 61 and tax rate 1.
        m.setValue("material", 81L, row);
        assertEquals(61L, pk(m.getValue("unit", row)));
        assertEquals(1L, pk(m.getValue("taxrateid", row)));
        int pay = m.createNewEntryRow("payentry");
        // Ticking isprepay sets pretimepoint to B; unticking resets it to the empty string.
        m.setValue("isprepay", true, pay);
        assertEquals("B", m.getValue("pretimepoint", pay));
        m.setValue("isprepay", false, pay);
        assertEquals("", m.getValue("pretimepoint", pay));
    }

    @Test
    void contractTypeDrivesLedgerButtonOverpayAndTheLedgerOperation() {
        FormView view = open();
        IDataModel m = view.getModel();
        // Type 41 shows the ledger button and turns isallowoverpay on; type 42 hides the button
        // and turns it off.
        m.setValue("type", 41L);
        assertTrue(view.isVisible("ledger"));
        assertEquals(true, m.getValue("isallowoverpay"));
        // With no ledgerid the ledger operation only posts a message; with 77 it opens
        // er_contractbill at pk 77.
        view.invokeOperation("ledger");
        assertEquals(List.of("下游无合同台账单据。"), view.getMessages());
        m.setValue("ledgerid", 77L);
        view.invokeOperation("ledger");
        BillShowParameter ledger = view.getLastShownForm();
        assertEquals("er_contractbill", ledger.getFormId());
        assertEquals(77L, ledger.getPkId());
        m.setValue("type", 42L);
        assertFalse(view.isVisible("ledger"));
        assertEquals(false, m.getValue("isallowoverpay"));
    }

    @Test
    void multiPartyRows() {
        FormView view = open();
        IDataModel m = view.getModel();
        // Turning mulparty1st on switches iscollaconsult off.
        m.setValue("iscollaconsult", true);
        m.setValue("suitscope", "C");
        m.setValue("mulparty1st", true);
        assertEquals(false, m.getValue("iscollaconsult"));
        int row = m.createNewEntryRow("suitentry");
        // A suitentry row with org 1 fills its own first-party name and phone.
        m.setValue("suitorg", 1L, row);
        assertEquals("Buyer Co", m.getValue("suitparty1st", row).toString());
        assertEquals("555", m.getValue("suitphone1st", row));
        // Turning mulparty1st off keeps the row but empties its phone.
        m.setValue("mulparty1st", false);
        assertEquals(1, m.getEntryRowCount("suitentry"));
        assertEquals("", m.getEntryRowEntity("suitentry", 0).getString("suitphone1st"));
        FieldEdit scope = view.getControl("suitscope");
        // postBack plays a client value change. Scope B removes the suitentry rows, while scope A
        // with mulparty1st on keeps the single row.
        scope.postBack("B", 0);
        assertEquals(0, m.getEntryRowCount("suitentry"));
        scope.postBack("C", 0);
        m.setValue("mulparty1st", true);
        m.createNewEntryRow("suitentry");
        scope.postBack("A", 0);
        assertEquals(1, m.getEntryRowCount("suitentry"));
        m.setValue("mulparty2nd", true);
        int s = m.createNewEntryRow("supplierentry");
        // With mulparty2nd on, each supplierentry row takes the party name and contact of its
        // supplier; turning the flag off deletes those rows.
        m.setValue("ssupplier", 100L, s);
        assertEquals("Acme", m.getValue("sparty2nd", s).toString());
        assertEquals("Li", m.getValue("scontactperson2nd", s));
        m.setValue("mulparty2nd", false);
        assertEquals(0, m.getEntryRowCount("supplierentry"));
    }

    @Test
    void wbsSetsItsProjectAndAHandChangedProjectClearsTheWbs() {
        FormView view = open();
        IDataModel m = view.getModel();
        int row = m.createNewEntryRow("billentry");
        // Setting wbs 95 sets its project 91 without clearing the wbs itself, but a project chosen
        // by hand (92) does clear the wbs.
        m.setValue("wbs", 95L, row);
        assertEquals(91L, pk(m.getValue("project", row)));
        assertEquals(95L, pk(m.getValue("wbs", row)));
        m.setValue("project", 92L, row);
        assertNull(m.getValue("wbs", row));
    }

    @Test
    void totalsWriteUppercaseTwinsAlsoOnCopy() {
        FormView view = open();
        IDataModel m = view.getModel();
        m.setValue("settlecurrency", 1L);
        m.setValue("totalamount", new BigDecimal("1234.50"));
        // The expected text comes from the same BillTplHelper call, so the test checks that the
        // uppercase field is written, not its wording. The isEmpty check keeps both sides from
        // matching as empty.
        String upper = BillTplHelper.amountConvertUppercase(new BigDecimal("1234.50"), "CNY");
        assertFalse(upper.isEmpty());
        assertEquals(upper, m.getValue("uppertotalamount"));
        // A copy of bill 500 recomputes uppertotalallamount and uppertotaltaxamount from its
        // totals, 113 and 13.
        FormView copy = Host.copy("conm_purcontract", 500L);
        assertEquals(BillTplHelper.amountConvertUppercase(new BigDecimal("113"), "CNY"), copy.getModel().getValue("uppertotalallamount"));
        assertEquals(BillTplHelper.amountConvertUppercase(new BigDecimal("13"), "CNY"), copy.getModel().getValue("uppertotaltaxamount"));
    }

    @Test
    void paymentConditionFillsTheDimensionAndTheAmountPlan() {
        FormView view = open();
        IDataModel m = view.getModel();
        m.setValue("type", 41L);
        m.setValue("totalallamount", new BigDecimal("1000"));
        // Payment condition 1 fills paydimension 1 and splits totalallamount 1000 into two plan
        // rows: 300 on the first (30%) and rate 70 on the second, with the first row's time point
        // set to B.
        m.setValue("paycondition", 1L);
        assertEquals(1L, pk(m.getValue("paydimension")));
        assertEquals(2, m.getEntryRowCount("payentry"));
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) m.getValue("payamount", 0)));
        assertEquals(0, new BigDecimal("70").compareTo((BigDecimal) m.getValue("payrate", 1)));
        assertEquals("B", m.getValue("pretimepoint", 0));
        // Under type 41 the plan shows paywbs and hides payentrysupplier.
        assertTrue(view.isVisible("paywbs"));
        assertFalse(view.isVisible("payentrysupplier"));
    }

    @Test
    void renewIsRefusedWhenARenewalExists() {
        FormView view = Host.open("conm_purcontract", 500L);
        // Bill 500 already has renewal CT-2 downstream, so renew fails with a message naming it;
        // bill 501 has none, and its renew succeeds.
        assertFalse(view.invokeOperation("renew").isSuccess());
        assertEquals(List.of("下游已有续签合同“CT-2”，无法再次续签。"), view.getMessages());
        FormView renewal = Host.open("conm_purcontract", 501L);
        assertTrue(renewal.invokeOperation("renew").isSuccess());
    }

    @Test
    void payAccordSettingNeedsASavedUnchangedBillAndConfirmation() {
        FormView fresh = open();
        // An unsaved bill gets only the save-or-refresh message and no confirm.
        fresh.invokeOperation("payaccordsetting");
        assertEquals(List.of("请保存或刷新单据。"), fresh.getMessages());
        assertTrue(fresh.getConfirms().isEmpty());
        FormView view = Host.open("conm_purcontract", 500L);
        // Editing a saved bill leaves it changed, which also suppresses the confirm.
        view.getModel().setValue("phone1st", "1");
        view.invokeOperation("payaccordsetting");
        assertTrue(view.getConfirms().isEmpty());
        view = Host.open("conm_purcontract", 500L);
        view.invokeOperation("payaccordsetting");
        // The confirm names bill CT-1, and answering No leaves only the first operation recorded.
        assertTrue(view.getConfirms().get(0).contains("CT-1"));
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(List.of("payaccordsetting"), view.getOperations());
        view.invokeOperation("payaccordsetting");
        view.answerConfirm(MessageBoxResult.Yes);
        // After the two invocations, answering Yes records one more payaccordsetting followed by
        // refresh.
        assertEquals(List.of("payaccordsetting", "payaccordsetting", "payaccordsetting", "refresh"), view.getOperations());
        // tda leaves a big object in the page cache under the bill's pk 500, and that object
        // mentions spec.pdf.
        view.invokeOperation("tda");
        assertTrue(view.getPageCache().getBigObject("500").contains("spec.pdf"));
    }

    @Test
    void importNeedsBothPartiesUnlessMultiPartyAndDefaultsImportedBills() {
        // Rows with billcretype 2 are checked for both parties. The first row lacks party1st, and
        // the second lacks party2nd while mulparty2nd is false, so each gives one message in that
        // order and only the third row is saved.
        Importer imported = Importer.run("conm_purcontract", List.of(
                Map.of("billcretype", "2", "org", 1L, "supplier", 101L, "party2nd", "Maker"),
                Map.of("billcretype", "2", "org", 1L, "supplier", 101L, "party1st", "Buyer", "mulparty2nd", false),
                Map.of("billcretype", "2", "org", 1L, "supplier", 101L, "type", 41L, "contparties", 31L,
                        "party1st", "Typed", "party2nd", "Maker")));
        assertEquals(List.of("请填写“甲方”。", "请填写“乙方”。"), imported.getMessages());
        assertEquals(1, imported.getSaved().size());
        DynamicObject bill = Store.get("conm_purcontract", imported.getSaved().get(0));
        // The saved bill gets settletype 3, party1st from contract party 31 in place of the typed
        // value, and isallowoverpay from type 41.
        assertEquals(3L, pk(bill.get("settletype")));
        assertEquals("Buyer Co", bill.get("party1st").toString());
        assertTrue(bill.getBoolean("isallowoverpay"));
        // With both multi-party flags on, a row with no party names is still saved.
        Importer multi = Importer.run("conm_purcontract", List.of(
                Map.of("billcretype", "2", "org", 1L, "supplier", 101L, "mulparty1st", true, "mulparty2nd", true)));
        assertEquals(1, multi.getSaved().size());
    }

    @Test
    void drawNeedsTheOrg() {
        FormView view = Host.open("conm_purcontract");
        view.getModel().setValue("org", null);
        // clickItem returns false while the draw item is refused for lack of an org, and true once
        // org 1 is set.
        assertFalse(view.clickItem("tbmain", "bar_draw"));
        assertTrue(view.getMessages().contains("请选择采购组织。"));
        view.getModel().setValue("org", 1L);
        assertTrue(view.clickItem("tbmain", "bar_draw"));
    }
}
