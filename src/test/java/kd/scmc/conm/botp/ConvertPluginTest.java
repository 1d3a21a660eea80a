/*
 * Calls each contract conversion plugin directly, standing in for the conversion engine. Bills
 * come from a store seeded with orgs, org relations, partners, settlement and line types and
 * source bills, and the helpers wrap them in event args and fire the events in order. The tests
 * then read the target bills to see which fields each plugin filled, kept or cleared. They cover
 * supplementary agreements, draw filters for purchase orders, return applications and the save
 * step of contract creation.
 */
package kd.scmc.conm.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Metadata;
import kd.bos.standin.Store;
import kd.scmc.conm.formplugin.botp.Bill2ReviewConvertPlugin;
import kd.scmc.conm.formplugin.botp.Bill2SupConvertPlugin;
import kd.scmc.conm.formplugin.botp.OrderDrawPurContractPlugin;
import kd.scmc.conm.formplugin.botp.SalConm2SalReturnApplyConvertPlugin;
import kd.scmc.conm.formplugin.botp.ct.CtPurConmConvertPlugin;
import kd.scmc.conm.formplugin.botp.ct.CtSalConmConvertPlugin;

/** The engine's part is done here: event args over bills from the store, events in order. */
class ConvertPluginTest {
    @BeforeEach
    void seed() {
        Store.clear();
        Store.loadSeed("""
            {"bos_org": [{"id": 100, "basecurrency": 1, "exratetable": 2}, {"id": 101}, {"id": 102}, {"id": 103}, {"id": 104},
                {"id": 105}, {"id": 200}, {"id": 300}, {"id": 301}],
             "bd_currency": [{"id": 1, "number": "CNY"}], "bd_exratetable": [{"id": 2}],
             "bos_user": [{"id": 7, "mainorg": 105}],
             "bos_org_relation": [
               {"fromorg": 100, "fromviewtype": "02", "toorg": 103, "toviewtype": "10"},
               {"fromorg": 103, "fromviewtype": "10", "toorg": 104, "toviewtype": "08"},
               {"fromorg": 101, "fromviewtype": "01", "toorg": 100, "toviewtype": "02"},
               {"fromorg": 100, "fromviewtype": "02", "toorg": 200, "toviewtype": "05"},
               {"fromorg": 100, "fromviewtype": "02", "toorg": 102, "toviewtype": "05", "isdefault": true},
               {"fromorg": 300, "fromviewtype": "05", "toorg": 301, "toviewtype": "06"}],
             "bd_settlementtype": [{"id": 30, "isdefault": true, "enable": "1"}, {"id": 31}, {"id": 32}],
             "bd_supplier": [{"id": 10, "settlementtypeid": 31}, {"id": 11}],
             "bd_customer": [{"id": 20, "settlementtypeid": 31}, {"id": 21}],
             "bd_linetype": [{"id": 51, "enable": "1"}, {"id": 52, "enable": "1"}, {"id": 53, "enable": "0"}],
             "bd_biztype": [{"id": 40, "linetypeentry": [{"linetypeid": 52}, {"linetypeid": 51, "isdefault": true}]},
                {"id": 41, "linetypeentry": [{"linetypeid": 53, "isdefault": true}]}],
             "conm_type": [{"id": 60, "excutecontrol": "A"}, {"id": 61, "excutecontrol": "F"}],
             "conm_contparties": [{"id": 70, "org": 100, "isdefault": true, "enable": "1", "name": "Buyer", "contacts": "Li", "phone": "123"}],
             "conm_purcontract": [
               {"id": 1, "suitscope": "A", "org": 100, "supplier": 10, "creator": 7, "createtime": "2024-03-01 10:00:00"},
               {"id": 2, "suitscope": "B", "org": 200, "supplier": 11},
               {"id": 3, "suitscope": "C", "org": 200, "suitentry": [{"suitorg": 100}], "mulparty2nd": true, "supplier": 11,
                "supplierentry": [{"ssupplier": 10}]},
               {"id": 4, "suitscope": "A", "org": 200, "supplier": 10},
               {"id": 5, "suitscope": "C", "org": 200, "suitentry": [{"suitorg": 100}], "supplier": 11, "supplierentry": [{"ssupplier": 10}]}],
             "conm_pursupagrt": [{"id": 80, "attachentry": [{}, {}]}],
             "pm_purorderbill": [
               {"id": 90, "org": 100, "supplier": 10, "billentry": [{}, {"entryreqorg": 200}]},
               {"id": 91, "org": 200, "billentry": [{}]}, {"id": 92, "billentry": [{}]}],
             "sm_returnapply": [
               {"id": 95, "customer": 20, "biztype": 40, "billentry": [{"entryinvorg": 300}, {"inspectorg": 300}, {"linetype": 52}]},
               {"id": 96, "customer": 21, "biztype": 41, "billentry": [{"entryinvorg": 200, "inspectorg": 301}]},
               {"id": 97, "settletype": 32, "billentry": [{}]}]}""");
        // User 7 is also the creator of contract 1 and has main org 105, which the save test
        // expects back as bizuser and dept.
        RequestContext.get().setCurrUserId(7);
    }

    /**
     * Sets the plugin's target type and wraps each stored target bill in an ExtendedDataEntity
     * carrying the source rows under ConvertSource. It then fires afterConvert with the query's
     * field properties, or with none when no query is given.
     */
    private static ExtendedDataEntitySet convert(AbstractConvertPlugIn plugin, AfterBuildQueryParemeterEventArgs query,
            String target, List<DynamicObject> srcRows, long... pks) {
        plugin.setTgtMainType(Metadata.of(target).getType());
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (long pk : pks) {
            ExtendedDataEntity entity = new ExtendedDataEntity(Store.get(target, pk));
            entity.setValue("ConvertSource", srcRows);
            set.add(entity);
        }
        plugin.afterConvert(new AfterConvertEventArgs(set, query == null ? null : query.getFldProperties()));
        return set;
    }

    private static DynamicObject bill(ExtendedDataEntitySet set, String target, int i) {
        // Bills come back in the order their pks were passed to convert.
        return set.FindByEntityKey(target)[i].getDataEntity();
    }

    private static long pk(DynamicObject row, String field) {
        return row.getLong(field);
    }

    @Test
    void supCopiesCreatorTimeAndAttachmentCountReviewLeavesTarget() {
        List<DynamicObject> src = List.of(Store.get("conm_purcontract", 1));
        // The review plugin leaves the agreement's creator empty and its attachment count at 0.
        DynamicObject review = bill(convert(new Bill2ReviewConvertPlugin(), null, "conm_pursupagrt", src, 80), "conm_pursupagrt", 0);
        assertNull(review.get("creator"));
        assertEquals(0, review.getInt("attachmentcount"));

        Bill2SupConvertPlugin sup = new Bill2SupConvertPlugin();
        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs(Metadata.type("conm_purcontract"));
        // afterBuildQueryParemeter runs first, as the engine would, so the query passed to convert
        // carries the plugin's fields.
        sup.afterBuildQueryParemeter(query);
        DynamicObject target = bill(convert(sup, query, "conm_pursupagrt", src, 80), "conm_pursupagrt", 0);
        // Creator 7 and the create time come from contract 1, and the count 2 matches the two
        // attachentry rows of agreement 80.
        assertEquals(7L, pk(target, "creator"));
        assertEquals(Store.get("conm_purcontract", 1).getDate("createtime"), target.getDate("createtime"));
        assertEquals(2, target.getInt("attachmentcount"));
    }

    /**
     * Builds an unsaved purchase order with the given org and supplier, lets the plugin build its
     * draw filter, and returns the ids of the contracts that filter loads.
     */
    private static List<Long> draw(Long org, Long supplier) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pm_purorderbill");
        order.set("org", org);
        order.set("supplier", supplier);
        AfterBuildDrawFilterEventArgs args = new AfterBuildDrawFilterEventArgs(order);
        new OrderDrawPurContractPlugin().afterBuildDrawFilter(args);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject c : BusinessDataServiceHelper.load("conm_purcontract", "id", new QFilter[]{args.getPlugFilter()})) {
            ids.add((Long) c.getPkValue());
        }
        return ids;
    }

    @Test
    void drawFilterByOrgScopeAndSupplier() {
        // Org 100 with supplier 10 matches contract 1 (scope A, same org and supplier) and
        // contract 3 (scope C listing org 100, with mulparty2nd and supplier 10 among its extra
        // suppliers). Contract 5 lists the same but lacks mulparty2nd, and contract 4 belongs to
        // another org.
        assertEquals(Arrays.asList(1L, 3L), draw(100L, 10L));
        // Without a supplier, contract 2 (scope B, org 200) and contract 5 match as well.
        assertEquals(Arrays.asList(1L, 2L, 3L, 5L), draw(100L, null));
        KDBizException noOrg = assertThrows(KDBizException.class, () -> draw(null, 10L));
        assertEquals("请填写采购组织。", noOrg.getMessage());
        // With no target bill the plugin sets no filter at all.
        AfterBuildDrawFilterEventArgs noTarget = new AfterBuildDrawFilterEventArgs(null);
        new OrderDrawPurContractPlugin().afterBuildDrawFilter(noTarget);
        assertNull(noTarget.getPlugFilter());
    }

    @Test
    void convertedOrderRowsGetEmptyOrgsFromRelations() {
        ExtendedDataEntitySet set = convert(new OrderDrawPurContractPlugin(), null, "pm_purorderbill", List.of(), 90, 91, 92);
        DynamicObjectCollection rows = bill(set, "pm_purorderbill", 0).getDynamicObjectCollection("billentry");
        // Empty row orgs come from org 100's relations. The request org is 101 from the relation
        // into 100, and the receiving org is 102, the default of its two relations of type 05. The
        // settle org is 103, and the pay org is 104 through 103's own relation.
        assertEquals(List.of(101L, 102L, 103L, 104L), List.of(pk(rows.get(0), "entryreqorg"), pk(rows.get(0), "entryrecorg"),
                pk(rows.get(0), "entrysettleorg"), pk(rows.get(0), "entrypayorg")));
        // A request org already on the row is kept, and the pay org is still 104.
        assertEquals(200L, pk(rows.get(1), "entryreqorg"));
        assertEquals(104L, pk(rows.get(1), "entrypayorg"));
        // no relation of org 200, and no org at all: rows stay empty
        for (int i = 1; i < 3; i++) {
            DynamicObject row = bill(set, "pm_purorderbill", i).getDynamicObjectCollection("billentry").get(0);
            for (String f : new String[]{"entryreqorg", "entryrecorg", "entrysettleorg", "entrypayorg"}) {
                assertNull(row.get(f), f);
            }
        }
    }

    @Test
    void returnApplySettleTypeInspectOrgAndLineType() {
        ExtendedDataEntitySet set = convert(new SalConm2SalReturnApplyConvertPlugin(), null, "sm_returnapply", List.of(), 95, 96, 97);
        DynamicObject withCustomerType = bill(set, "sm_returnapply", 0);
        // Bill 95's customer 20 has settlement type 31, which the bill takes.
        assertEquals(31L, pk(withCustomerType, "settletype"));
        DynamicObjectCollection rows = withCustomerType.getDynamicObjectCollection("billentry");
        // Row 0's inventory org 300 leads through its 05-to-06 relation to inspection org 301,
        // while row 1 keeps its own 300.
        assertEquals(301L, pk(rows.get(0), "inspectorg"));
        assertEquals(300L, pk(rows.get(1), "inspectorg"));
        // Rows without a line type take business type 40's default 51, and row 2 keeps its 52.
        assertEquals(List.of(51L, 51L, 52L), List.of(pk(rows.get(0), "linetype"), pk(rows.get(1), "linetype"), pk(rows.get(2), "linetype")));

        DynamicObject defaults = bill(set, "sm_returnapply", 1);
        // Customer 21 has no settlement type, so the enabled default 30 is used.
        assertEquals(30L, pk(defaults, "settletype"));
        DynamicObject row = defaults.getDynamicObjectCollection("billentry").get(0);
        // Inventory org 200 has no relation, so the row's inspection org 301 is cleared; business
        // type 41's default line type 53 is disabled, so no line type is set.
        assertNull(row.get("inspectorg"), "no relation clears the inspection org");
        assertNull(row.get("linetype"), "disabled default line type");

        // A settle type already on bill 97 stays.
        assertEquals(32L, pk(bill(set, "sm_returnapply", 2), "settletype"));
    }

    @Test
    void ctSaveFillsPurchaseAndSalesContractDefaults() {
        DynamicObject pur = BusinessDataServiceHelper.newDynamicObject("conm_purcontract");
        pur.set("org", 100L);
        pur.set("supplier", 10L);
        pur.set("type", 60L);
        DynamicObject overpayByType = BusinessDataServiceHelper.newDynamicObject("conm_purcontract");
        overpayByType.set("org", 100L);
        overpayByType.set("type", 61L);
        overpayByType.set("isallowoverpay", true);
        overpayByType.set("settletype", 32L);
        overpayByType.set("party1st", "Own");
        DynamicObject noOrg = BusinessDataServiceHelper.newDynamicObject("conm_purcontract");
        ICtSavePlugIn plugin = new CtPurConmConvertPlugin();
        // One plain purchase contract, one of type 61 with overpay, settle type and first party
        // already set, and one with no org at all.
        plugin.beforeSave(new BeforeSaveEventArgs(List.of(pur, overpayByType, noOrg)));

        // The plain contract gets the current user and that user's main org as bizuser and dept,
        // and its org as party A. It also gets the org's default contract party 70, currency 1 and
        // exchange table 2 from org 100, and supplier 10's settlement type 31.
        assertEquals(List.of(7L, 105L, 100L, 70L, 1L, 1L, 2L, 31L), List.of(pk(pur, "bizuser"), pk(pur, "dept"), pk(pur, "parta"),
                pk(pur, "contparties"), pk(pur, "currency"), pk(pur, "settlecurrency"), pk(pur, "exratetable"), pk(pur, "settletype")));
        assertEquals(List.of("Buyer", "Li", "123"), List.of(pur.getString("party1st"), pur.getString("contactperson1st"), pur.getString("phone1st")));
        assertEquals(true, pur.getBoolean("isallowoverpay"));
        // Type 60 leaves overpay on, while type 61 turns off the overpay set on the bill.
        assertFalse(overpayByType.getBoolean("isallowoverpay"));
        // The preset settle type and first party stay, and no contact is filled for the preset
        // party.
        assertEquals(List.of("32", "Own", ""), List.of(overpayByType.getString("settletype.id"), overpayByType.getString("party1st"),
                overpayByType.getString("contactperson1st")));
        // Without an org only bizuser is filled.
        assertEquals(7L, pk(noOrg, "bizuser"));
        assertNull(noOrg.get("parta"));
        assertNull(noOrg.get("settletype"));

        DynamicObject sal = BusinessDataServiceHelper.newDynamicObject("conm_salcontract");
        sal.set("org", 100L);
        sal.set("customer", 21L);
        new CtSalConmConvertPlugin().beforeSave(new BeforeSaveEventArgs(List.of(sal)));
        // The sales plugin falls back to the default settlement type 30, since customer 21 has
        // none. It puts default party 70 on the second-party fields and leaves party1st empty.
        assertEquals(List.of(30L, 70L, 1L), List.of(pk(sal, "settletype"), pk(sal, "contparties"), pk(sal, "settlecurrency")));
        assertEquals(List.of("Buyer", "Li", ""), List.of(sal.getString("party2nd"), sal.getString("contactperson2nd"), sal.getString("party1st")));
    }
}
