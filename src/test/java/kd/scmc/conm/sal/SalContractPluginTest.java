/*
 * Checks the sales contract form conm_salcontract with its plug-ins. It covers customer, material
 * and receiving-condition defaults, F7 filters, delivery limits, prepayment locking, product
 * configuration, advance receipt matching, pre-invoicing pushes, renewals and import. Every test
 * reloads the inline seed, so assertion ids refer to it: customer 10 links receiving customer 11,
 * paying customer 12 and settlement customer 13; sales info rows 61 and 62 map to materials 51 and
 * 52; and types 1 and 2 point at business types 250 and 212. listed turns an F7 click into the pks
 * its list would offer.
 */
package kd.scmc.conm.sal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Importer;
import kd.bos.standin.Store;
import kd.scmc.conm.business.helper.BillTplHelper;

/** The sales contract form (SalContractPlugin with the form's other plug-ins). */
class SalContractPluginTest {
    /**
     * The prompt expected whenever a field needs the sales org first.
     */
    private static final String ORG_TIP = "请选择销售组织。";

    @BeforeEach
    void seed() {
        Store.clear();
        Store.loadSeed("""
            {"bos_org": [{"id": 1, "name": "Sales org", "parent": 2}, {"id": 2, "name": "Company A", "iscompany": true},
                         {"id": 3, "name": "Stock org", "parent": 4}, {"id": 4, "name": "Company B", "iscompany": true}],
             "bd_currency": [{"id": 1, "number": "CNY", "name": "RMB", "amtprecision": 2}],
             "bd_settlementtype": [{"id": 1, "enable": "1"}, {"id": 2, "enable": "1", "isdefault": true}, {"id": 3, "enable": "0"}],
             "bd_recpaydim": [{"id": 1, "isrec": true}, {"id": 2, "isrec": true}, {"id": 3, "ispay": true}],
             "bd_reccondition": [{"id": 1, "status": "C", "enable": "1", "recpaydim": 1, "entry": [{"ratio": 30, "isprepay": true}, {"ratio": 70}]},
                                 {"id": 2, "status": "C", "enable": "1"}, {"id": 3, "status": "C", "enable": "1", "recpaydim": 3}],
             "bd_taxrate": [{"id": 1, "taxrate": 13}],
             "bd_customer": [{"id": 10, "name": "Buyer", "blockedorder": "0", "bizfunction": "1,2,3,4", "delivercustomerid": 11, "paymentcustomerid": 12, "invoicecustomerid": 13,
                              "linkman": "Li", "bizpartner_phone": "123", "settlementtypeid": 3, "settlementcyid": 1,
                              "receivingcondid": 1, "taxrate": 1},
                             {"id": 11, "name": "Receiver", "status": "C", "enable": "1", "bizfunction": "4", "customerstatus": 1, "entry_linkman": [{"id": 31}, {"id": 32}, {"id": 33, "invalid": true}]},
                             {"id": 12, "name": "Payer"}, {"id": 13, "name": "Settler"}],
             "bd_customerlinkman": [{"id": 31, "customerid": 11}, {"id": 32, "customerid": 11, "isdefault": true},
                                    {"id": 33, "customerid": 11, "isdefault": true, "invalid": true}],
             "bd_address": [{"id": 41, "customerid": 11, "detailaddress": "Road 1"},
                            {"id": 42, "customerid": 11, "detailaddress": "Road 2", "isdefault": true},
                            {"id": 43, "customerid": 11, "detailaddress": "Gone", "invalid": true}],
             "bd_customerstatus": [{"id": 1, "number": "ZSKH"}], "bd_bizpartner": [{"id": 81, "partnerrole": "2"}, {"id": 82, "partnerrole": "1"}],
             "bd_serviceattribute": [{"id": 1194029708862343168}], "conm_contparties": [{"id": 1, "name": "Party B", "contacts": "Wang", "phone": "555"}],
             "bd_measureunits": [{"id": 1, "precision": 2}, {"id": 2, "precision": 0}],
             "bd_productline": [{"id": 1, "number": "PL1"}],
             "bd_material": [{"id": 51, "productline": 1, "configproperties": "B"}, {"id": 52, "serviceattribute": [1194029708862343168]}],
             "bd_materialsalinfo": [{"id": 61, "masterid": 51, "salesunit": 1, "iscontrolqty": true, "dlivrateceiling": 10, "dlivratefloor": 5},
                                    {"id": 62, "masterid": 52, "salesunit": 2}],
             "bd_configuredcode": [{"id": 71, "material": 51}, {"id": 72, "material": 52}],
             "bd_biztype": [{"id": 1, "number": "250"}, {"id": 2, "number": "212"}],
             "conm_type": [{"id": 1, "biztype": 1}, {"id": 2, "biztype": 2}]}""");
    }

    private static long pk(Object value) {
        return value == null ? 0L : (Long) ((DynamicObject) value).getPkValue();
    }

    /**
     * Strips trailing zeros so 10.00 and 10 both compare as "10", used where the value's scale is
     * not fixed.
     */
    private static String dec(Object value) {
        return ((BigDecimal) value).stripTrailingZeros().toPlainString();
    }

    /**
     * Builds a mutable id map, the form in which Importer rows below pass base data references.
     */
    private static Map<String, Object> ref(long id) {
        return new HashMap<>(Map.of("id", id));
    }

    /** Clicks the F7 and returns the pks its list offers, or null when it was cancelled. */
    private static List<Object> listed(FormView view, String field) {
        // An unchanged shown-form count means no list opened, so null is returned.
        int shown = view.getShownForms().size();
        ((BasedataEdit) view.getControl(field)).click();
        if (view.getShownForms().size() == shown) {
            return null;
        }
        ListShowParameter list = view.getLastShownForm();
        List<Object> pks = new ArrayList<>();
        // Filters are applied in memory to every stored row of the list's entity, keeping store
        // order, so the result is what the list offers rather than its filter text.
        for (DynamicObject row : Store.rows(list.getBillFormId())) {
            if (QFilter.matchesAll(row, list.getListFilterParameter().all().toArray(new QFilter[0]))) {
                pks.add(row.getPkValue());
            }
        }
        return pks;
    }

    private static FormView openWithOrg() {
        FormView view = Host.open("conm_salcontract");
        view.getModel().setValue("org", 1L);
        return view;
    }

    @Test
    void customerAndReceivingCustomerFillTheirFields() {
        FormView view = openWithOrg();
        IDataModel model = view.getModel();
        // Customer 10's own settlement type 3 is disabled (enable 0), so settletype becomes 2, the
        // isdefault row. The linkman is 32, the valid default rather than 31 or the invalid
        // default 33, and the address is Road 2 from default address 42.
        model.setValue("customer", 10L);
        assertEquals(11L, pk(model.getValue("reccustomer")));
        assertEquals(12L, pk(model.getValue("payingcustomer")));
        assertEquals(13L, pk(model.getValue("settlecustomer")));
        assertEquals(32L, pk(model.getValue("reclinkman")));
        assertEquals("Road 2", model.getValue("receiveaddress"));
        assertEquals("Buyer", model.getValue("party1st").toString());
        assertEquals("Li", model.getValue("contactperson1st"));
        assertEquals("123", model.getValue("phone1st"));
        assertEquals(2L, pk(model.getValue("settletype")), "disabled own settle type gives the default");
        assertEquals(1L, pk(model.getValue("settlecurrency")));
        assertEquals(1L, pk(model.getValue("reccondition")));
        // Customer 13 has no linkman or address rows, so switching reccustomer to it clears both.
        model.setValue("reccustomer", 13L);
        assertNull(model.getValue("reclinkman"));
        assertEquals("", model.getValue("receiveaddress"));
        model.setValue("contparties", 1L);
        assertEquals("Party B", model.getValue("party2nd").toString());
        assertEquals("Wang", model.getValue("contactperson2nd"));
        assertEquals("555", model.getValue("phone2nd"));
    }

    @Test
    void addressClickOpensTheF7AndTheChoiceFillsTheText() {
        FormView view = Host.open("conm_salcontract");
        IDataModel model = view.getModel();
        // Clicking the text field with no org only posts the org prompt.
        view.getControl("receiveaddress").click();
        assertEquals(List.of(ORG_TIP), view.getMessages());
        assertTrue(view.getShownForms().isEmpty());
        model.setValue("org", 1L);
        model.setValue("customer", 10L);
        view.getControl("receiveaddress").click();
        ListShowParameter list = view.getLastShownForm();
        assertEquals("bd_address", list.getBillFormId());
        // Address 43 is invalid, so the F7 offers 41 and 42. Choosing 41 writes Road 1, and typing
        // text afterwards drops the F7 value.
        assertEquals(List.of(41L, 42L), listed(view, "receiveaddressf7"));
        model.setValue("receiveaddressf7", 41L);
        assertEquals("Road 1", model.getValue("receiveaddress"));
        model.setValue("receiveaddress", "Typed");
        assertNull(model.getValue("receiveaddressf7"));
    }

    @Test
    void f7ListsNeedTheOrgAndAreFiltered() {
        FormView view = Host.open("conm_salcontract");
        IDataModel model = view.getModel();
        // Without an org both customer and partb are cancelled, each adding one prompt.
        assertNull(listed(view, "customer"));
        assertNull(listed(view, "partb"));
        assertEquals(List.of(ORG_TIP, ORG_TIP), view.getMessages());
        model.setValue("org", 1L);
        // With an org but no customer, reclinkman and reccustomer are cancelled, and so is
        // material without a type; the messages list keeps growing in call order.
        assertNull(listed(view, "reclinkman"));
        assertNull(listed(view, "reccustomer"));
        assertNull(listed(view, "material"));
        assertEquals(List.of(ORG_TIP, ORG_TIP, "请选择收货客户。", "请选择订货客户。", "请选择合同类型。"), view.getMessages());
        // Only customer 10 passes. Condition 3 is left out because its dimension 3 is a pay
        // dimension, and partb offers only partner 81, the one with role 2.
        assertEquals(List.of(10L), listed(view, "customer"));
        assertEquals(List.of(1L, 2L), listed(view, "reccondition"));
        assertEquals(List.of(81L), listed(view, "partb"));
        model.setValue("customer", 10L);
        // The receiving customer list offers only 11, and its linkman list omits invalid 33.
        assertEquals(List.of(11L), listed(view, "reccustomer"));
        assertEquals(List.of(31L, 32L), listed(view, "reclinkman"));
        int row = model.createNewEntryRow("billentry");
        // The material field holds sales info 61 (master 51), so configuredcode offers 71, the
        // code for material 51.
        model.setValue("entryinvorg", 3L, row);
        model.setValue("material", 61L, row);
        assertEquals(List.of(71L), listed(view, "configuredcode"));
        model.createNewEntryRow("payentry");
        // The plan's settle org offers only the company orgs 2 and 4.
        assertEquals(List.of(2L, 4L), listed(view, "recentrysettleorg"));
        model.setValue("type", 2L);
        // Type 2 (business type 212) narrows material to 62, whose material 52 carries the service
        // attribute.
        assertEquals(List.of(62L), listed(view, "material"));
    }

    @Test
    void materialFillsRowDefaults() {
        FormView view = openWithOrg();
        IDataModel model = view.getModel();
        model.setValue("customer", 10L);
        int row = model.createNewEntryRow("billentry");
        // Sales info 62 has unit 2 and no quantity control.
        model.setValue("material", 62L, row);
        model.setValue("configuredcode", 72L, row);
        assertEquals(2L, pk(model.getValue("unit", row)));
        assertFalse((Boolean) model.getValue("iscontrolqty", row));
        // Changing material to 61 drops the configured code chosen for 62 and reloads unit,
        // product line, quantity control and rates 10 and 5. Tax rate 1 comes from customer 10.
        model.setValue("material", 61L, row);
        assertNull(model.getValue("configuredcode", row));
        assertEquals(1L, pk(model.getValue("unit", row)));
        assertEquals(1L, pk(model.getValue("productline", row)));
        assertEquals(1L, pk(model.getValue("taxrateid", row)), "customer's tax rate when the material has none");
        assertTrue((Boolean) model.getValue("iscontrolqty", row));
        assertEquals("10", dec(model.getValue("deliverrateup", row)));
        assertEquals("5", dec(model.getValue("deliverratedown", row)));
    }

    @Test
    void deliveryLimitsFollowRatesAndQuantities() {
        FormView view = openWithOrg();
        IDataModel model = view.getModel();
        int row = model.createNewEntryRow("billentry");
        model.setValue("iscontrolqty", true, row);
        // Worked limits: qty 100.00 with down 5 and up 10 gives 95.00 and 110.00. Baseqty 3 times
        // 0.95 and 1.10 gives 2.85 and 3.3, which are expected as 3 and 3, so the base limits are
        // rounded to whole numbers here.
        model.setValue("deliverratedown", 5, row);
        model.setValue("deliverrateup", 10, row);
        model.setValue("qty", new BigDecimal("100.00"), row);
        model.setValue("baseqty", new BigDecimal("3"), row);
        assertEquals(new BigDecimal("95.00"), model.getValue("deliverqtydown", row));
        assertEquals(new BigDecimal("110.00"), model.getValue("deliverqtyup", row));
        assertEquals(new BigDecimal("3"), model.getValue("deliverbaseqtydown", row));
        assertEquals(new BigDecimal("3"), model.getValue("deliverbaseqtyup", row));
        // Up rate 50 gives 150.00, and 3 × 1.5 = 4.5 is expected as 5, which shows half-up
        // rounding.
        model.setValue("deliverrateup", 50, row);
        assertEquals(new BigDecimal("150.00"), model.getValue("deliverqtyup", row));
        assertEquals(new BigDecimal("5"), model.getValue("deliverbaseqtyup", row));
        // Turning control off resets the up rate to 0 and sets both limits back to the quantities
        // themselves.
        model.setValue("iscontrolqty", false, row);
        assertEquals("0", dec(model.getValue("deliverrateup", row)));
        assertEquals(new BigDecimal("100.00"), model.getValue("deliverqtyup", row));
        assertEquals(new BigDecimal("100.00"), model.getValue("deliverqtydown", row));
        assertEquals(new BigDecimal("3"), model.getValue("deliverbaseqtyup", row));
    }

    @Test
    void prepayUnlocksControlStepAndStrategy() {
        FormView view = openWithOrg();
        IDataModel model = view.getModel();
        int row = model.createNewEntryRow("payentry");
        // The second new row becomes current, so the asserts on row address the first row and show
        // that enabling works per row, not by focus.
        model.createNewEntryRow("payentry"); // the current row is now the second one
        assertFalse(view.isEnabled("controlsend", row));
        assertFalse(view.isEnabled("prepayctrlstrategy", row));
        // Enabling runs in a chain: isprepay unlocks controlsend, and a set controlsend unlocks
        // prepayctrlstrategy and fills it with a non-empty value.
        model.setValue("isprepay", true, row);
        assertTrue(view.isEnabled("controlsend", row));
        model.setValue("controlsend", "sm_delivernotice", row);
        assertTrue(view.isEnabled("prepayctrlstrategy", row));
        Object strategy = model.getValue("prepayctrlstrategy", row);
        assertFalse(strategy.toString().isEmpty());
        // Clearing the strategy while controlsend is set puts the old value back.
        model.setValue("prepayctrlstrategy", null, row);
        assertEquals(strategy, model.getValue("prepayctrlstrategy", row), "can't be cleared while controlsend is set");
        // Unticking isprepay locks controlsend again and empties both fields.
        model.setValue("isprepay", false, row);
        assertFalse(view.isEnabled("controlsend", row));
        assertEquals("", model.getValue("controlsend", row));
        assertEquals("", model.getValue("prepayctrlstrategy", row));
    }

    @Test
    void selconfigOpensProductConfigForOneConfigurableRow() {
        FormView view = openWithOrg();
        IDataModel model = view.getModel();
        EntryGrid grid = view.getControl("billentry");
        int first = model.createNewEntryRow("billentry");
        int second = model.createNewEntryRow("billentry");
        // Three refused attempts post one message each, in order: the second row with no material,
        // the second row with material 62 (whose material 52 is not configproperties B), and two
        // rows selected at once.
        grid.selectRows(second);
        view.clickItem("tbmainentry", "selconfig");
        model.setValue("material", 62L, second);
        view.clickItem("tbmainentry", "selconfig");
        model.setValue("material", 61L, first);
        model.setValue("entryinvorg", 3L, first);
        grid.selectRows(first, second);
        view.clickItem("tbmainentry", "selconfig");
        assertEquals(List.of("请先维护物料，再进行选配。", "请选择配置属性为“配置件”的物料，再进行选配。", "请选择一条物料分录，再进行选配。"),
                view.getMessages());
        assertTrue(view.getShownForms().isEmpty());
        // With only the first row selected (material 51, configproperties B), pdm_productconfig
        // opens with master material 51, the row's inventory org 3 and issale 2.
        grid.selectRows(first);
        view.clickItem("tbmainentry", "selconfig");
        FormShowParameter form = view.getLastShownForm();
        assertEquals("pdm_productconfig", form.getFormId());
        assertEquals("51", form.getCustomParams().get("material"));
        assertEquals("3", form.getCustomParams().get("org"));
        assertEquals("2", form.getCustomParams().get("issale"));
        // The close callback's configCodeBack 71 is written into the first row's configuredcode.
        view.closeShownForm(new HashMap<>(Map.of("configCodeBack", 71L)));
        assertEquals(71L, pk(model.getValue("configuredcode", first)));
    }

    @Test
    void matchAmountNeedsTheFirstPlanRowsSettleOrg() {
        FormView view = openWithOrg();
        IDataModel model = view.getModel();
        model.setValue("billno", "SC-7");
        model.setValue("customer", 10L);
        model.setValue("biztime", Store.parseDate("2026-03-05"));
        // Deleting the plan and adding one row leaves a single plan row with an empty settle org.
        model.deleteEntryData("payentry");
        model.createNewEntryRow("payentry");
        assertFalse(view.invokeOperation("matchamount").isSuccess());
        assertEquals(List.of("请先维护收款计划分录行的结算组织，再匹配预收款。"), view.getMessages());
        assertTrue(view.getShownForms().isEmpty());
        // Once the first plan row has settle org 2, the matching form opens. Its params carry
        // names, not ids: Payer is paying customer 12, not the ordering customer; Company A is org
        // 2; and biztime is formatted as year-month-day.
        model.setValue("recentrysettleorg", 2L, 0);
        view.invokeOperation("matchamount");
        FormShowParameter form = view.getLastShownForm();
        assertEquals("conm_recmatch", form.getFormId());
        assertEquals(Map.of("wftypenumber", "HXLB_HTYSKPP_Recplanentry", "billno", "SC-7", "customer", "Payer",
                "settlecurrency", "RMB", "recentrysettleorg", "Company A", "biztime", "2026-03-05"), form.getCustomParams());
        // matchrecord opens the conm_scmatch list, scoped by the bill number.
        view.invokeOperation("matchrecord");
        ListShowParameter records = view.getLastShownForm();
        assertEquals("conm_scmatch", records.getBillFormId());
        assertEquals("SC-7", records.getCustomParams().get("billno"));
    }

    /**
     * Saves contract SC-8 for customer 10, optionally with rows for 61 and 62 whose qty equals the
     * material id and whose names are M61 and M62.
     */
    private static FormView savedContract(boolean withRows) {
        FormView view = openWithOrg();
        IDataModel model = view.getModel();
        model.setValue("billno", "SC-8");
        model.setValue("customer", 10L);
        if (withRows) {
            for (long material : new long[]{61L, 62L}) {
                int row = model.createNewEntryRow("billentry");
                model.setValue("material", material, row);
                model.setValue("materialname", "M" + material, row);
                model.setValue("qty", BigDecimal.valueOf(material), row);
            }
        }
        view.invokeOperation("save");
        return view;
    }

    /**
     * The preinvoicing operation reads PreOriginalParam from this option to choose the bill it
     * produces.
     */
    private static OperateOption preOriginal(String param) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("PreOriginalParam", param);
        return option;
    }

    @Test
    void preinvoicingOpensTheBillsGeneratedOrPushed() {
        FormView view = savedContract(true);
        Object contractId = view.getModel().getDataEntity().getPkValue();
        // onlytax creates a sim_original_bill linked back by billsourceid, with one item per
        // contract row. allamount pushes an ar_finarbill with paying customer 12 and both material
        // names, and no message is posted.
        view.invokeOperation("preinvoicing", preOriginal("onlytax"));
        BillShowParameter original = view.getLastShownForm();
        assertEquals("sim_original_bill", original.getFormId());
        DynamicObject originalBill = Store.get("sim_original_bill", original.getPkId());
        assertEquals(contractId, originalBill.get("billsourceid"));
        assertEquals(2, originalBill.getDynamicObjectCollection("items").size());
        view.invokeOperation("preinvoicing", preOriginal("allamount"));
        BillShowParameter arBill = view.getLastShownForm();
        assertEquals("ar_finarbill", arBill.getFormId());
        DynamicObject finar = Store.get("ar_finarbill", arBill.getPkId());
        assertEquals(12L, pk(finar.get("payingcustomer")));
        assertEquals(List.of("M61", "M62"), finar.getDynamicObjectCollection("entry").stream()
                .map(r -> r.getString("materialname")).sorted().toList());
        assertEquals(List.of(), view.getMessages());
    }

    @Test
    void preinvoicingFailuresAreShown() {
        FormView view = savedContract(false);
        // A saved contract without rows fails with exactly one message.
        view.invokeOperation("preinvoicing", preOriginal("onlytax"));
        assertEquals(1, view.getMessages().size());
        FormView unsaved = openWithOrg();
        int row = unsaved.getModel().createNewEntryRow("billentry");
        unsaved.getModel().setValue("material", 62L, row);
        // An unsaved contract fails the push with one message starting with the fixed prefix.
        // Neither failure opens a form or stores any target bill.
        unsaved.invokeOperation("preinvoicing", preOriginal("allamount"));
        assertEquals(1, unsaved.getMessages().size());
        assertTrue(unsaved.getMessages().get(0).startsWith("销售合同下推财务应收单失败，失败原因："));
        assertTrue(view.getShownForms().isEmpty() && unsaved.getShownForms().isEmpty());
        assertTrue(Store.rows("ar_finarbill").isEmpty() && Store.rows("sim_original_bill").isEmpty());
    }

    @Test
    void renewTotalsConditionTypeAndDraw() {
        FormView view = Host.open("conm_salcontract");
        IDataModel model = view.getModel();
        // bar_draw without an org is refused, posting the org prompt.
        assertFalse(view.clickItem("tbmain", "bar_draw"));
        assertEquals(List.of(ORG_TIP), view.getMessages());
        model.setValue("org", 1L);
        model.setValue("billno", "SC-9");
        // Renewal is allowed while no contract renews SC-9. Seeding SC-10 with framenum SC-9 and
        // isrenew true makes the second try fail, and its message comes second, after the draw
        // prompt.
        assertTrue(view.invokeOperation("renew").isSuccess());
        Store.loadSeed("{\"conm_salcontract\": [{\"id\": 90, \"billno\": \"SC-10\", \"framenum\": \"SC-9\", \"isrenew\": true}]}");
        assertFalse(view.invokeOperation("renew").isSuccess());
        assertEquals("下游已有续签合同“SC-10”，无法再次续签。", view.getMessages().get(1));
        // The uppercase text uses the settle currency's number CNY, so settlecurrency is set
        // before the total.
        model.setValue("settlecurrency", 1L);
        model.setValue("totalallamount", new BigDecimal("1130"));
        assertEquals(BillTplHelper.amountConvertUppercase(new BigDecimal("1130"), "CNY"), model.getValue("uppertotalallamount"));
        // Dimension 2 is set first and kept even though condition 1 carries dimension 1. The plan
        // still splits 1130 into 339.00 (30%) and a 70% row.
        model.setValue("recdimension", 2L);
        model.setValue("reccondition", 1L);
        assertEquals(2L, pk(model.getValue("recdimension")), "an existing dimension is kept");
        assertEquals(2, model.getEntryRowCount("payentry"));
        assertEquals(new BigDecimal("339.00"), model.getValue("payamount", 0));
        // Type 2 hides the quantity control fields, and type 1 shows them again.
        model.setValue("type", 2L);
        assertFalse(view.isVisible("iscontrolqty"));
        model.setValue("type", 1L);
        assertTrue(view.isVisible("deliverqtyup"));
        view.invokeOperation("save");
        // A copy of the saved bill must carry the same uppercase text.
        FormView copy = Host.copy("conm_salcontract", model.getDataEntity().getPkValue());
        assertEquals(model.getValue("uppertotalallamount"), copy.getModel().getValue("uppertotalallamount"));
    }

    @Test
    void importedRowsGetDeliveryLimitsByUnitPrecision() {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Builds one import row per type, billcretype 1, each with a controlled entry row and an
        // uncontrolled one.
        for (long type : new long[]{1L, 2L}) {
            Map<String, Object> row = new HashMap<>();
            row.put("billcretype", "1");
            row.put("org", ref(1L));
            row.put("type", ref(type));
            row.put("billentry", List.of(
                    new HashMap<>(Map.of("qty", new BigDecimal("10"), "baseqty", new BigDecimal("10"), "unit", ref(2L),
                            "baseunit", ref(1L), "iscontrolqty", true, "deliverrateup", new BigDecimal("12.5"),
                            "deliverratedown", new BigDecimal("12.5"))),
                    new HashMap<>(Map.of("qty", new BigDecimal("4"), "baseqty", new BigDecimal("4"), "deliverrateup", BigDecimal.ONE))));
            rows.add(row);
        }
        Importer result = Importer.run("conm_salcontract", rows);
        DynamicObject project = Store.get("conm_salcontract", result.getSaved().get(0));
        DynamicObject limited = project.getDynamicObjectCollection("billentry").get(0);
        // The first entry row has unit 2 (precision 0), base unit 1 (precision 2) and rate 12.5.
        // So 10 × 1.125 = 11.25 and 10 × 0.875 = 8.75 become 11 and 9 in the unit, but stay 11.25
        // and 8.75 in the base unit.
        assertEquals(new BigDecimal("11"), limited.get("deliverqtyup"));
        assertEquals(new BigDecimal("9"), limited.get("deliverqtydown"));
        assertEquals(new BigDecimal("11.25"), limited.get("deliverbaseqtyup"));
        assertEquals(new BigDecimal("8.75"), limited.get("deliverbaseqtydown"));
        // The second entry row has no iscontrolqty, so its rate 1 is reset to 0 and the up limit
        // equals qty 4.
        DynamicObject free = project.getDynamicObjectCollection("billentry").get(1);
        assertEquals(0, free.getBigDecimal("deliverrateup").signum());
        assertEquals(new BigDecimal("4"), free.get("deliverqtyup"));
        // Under type 2, quantity control is off and the up limit stays zero.
        DynamicObject other = Store.get("conm_salcontract", result.getSaved().get(1)).getDynamicObjectCollection("billentry").get(0);
        assertFalse(other.getBoolean("iscontrolqty"));
        assertEquals(0, other.getBigDecimal("deliverqtyup").signum());
    }
}
