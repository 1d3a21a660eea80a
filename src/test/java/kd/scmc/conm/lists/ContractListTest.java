/*
 * Opens the purchase and sales contract lists through Lists.open and checks what their plug-ins do
 * on opening, on select-all, on the attachment count operation and on the pay-accord setting
 * operation. Store is reseeded before each test with three purchase contracts (101 and 102 allow
 * overpay, 103 has no value) and one sales contract. The seed also holds one change model per
 * contract entity and attachments keyed by bill id and bill type. restoreService clears the
 * dispatch registration after each test, so the failing count service of one test never reaches
 * another.
 */
package kd.scmc.conm.lists;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Lists;
import kd.bos.standin.Store;
import kd.mpscmm.msbd.common.consts.MsbdDbParamConst;

/** The purchase and sales contract lists (PurContractListPlugin, SalContractListPlugin). */
class ContractListTest {
    @BeforeEach
    void seed() {
        Store.clear();
        Store.loadSeed("""
            {"conm_purcontract": [{"id": 101, "billno": "P1", "isallowoverpay": true},
               {"id": 102, "billno": "P2", "isallowoverpay": true}, {"id": 103, "billno": "P3"}],
             "conm_salcontract": [{"id": 201, "billno": "S1"}],
             "msbd_changemodel": [{"id": 1, "srcbill": "conm_purcontract", "fieldentry": [{"field": "paycondition"}]},
               {"id": 2, "srcbill": "conm_salcontract", "billtype": 2444365700416947200}],
             "bos_attachment": [{"id": 1, "finterid": "101", "fbilltype": "conm_purcontract"},
               {"id": 2, "finterid": "101", "fbilltype": "conm_purcontract"},
               {"id": 3, "finterid": "103", "fbilltype": "conm_purcontract"},
               {"id": 4, "finterid": "102", "fbilltype": "conm_salcontract"}]}""");
    }

    @AfterEach
    void restoreService() {
        DispatchServiceHelper.register("scmc", "conm", "PurConAttachCountUpgradePlugin", null);
    }

    /**
     * Opens bos_list for the given bill form, passing the lookup flag and the license custom
     * parameter exactly as given, null included.
     */
    private static ListView open(String billFormId, boolean lookUp, Object license) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        parameter.setLookUp(lookUp);
        parameter.setCustomParam("license", license);
        return Lists.open(parameter);
    }

    /**
     * Collects a change model's field entry names in stored order.
     */
    private static List<String> fields(long changeModel) {
        List<String> fields = new ArrayList<>();
        Store.get("msbd_changemodel", changeModel).getDynamicObjectCollection("fieldentry").forEach(r -> fields.add(r.getString("field")));
        return fields;
    }

    @Test
    void openingRunsLicenseFlagAndChangeModelUpgradesOncePerKey() {
        ListView pur = open("conm_purcontract", false, "true");
        // Only the string "true" sets isIgnoreLicense; Boolean.TRUE leaves it null.
        assertEquals(Boolean.TRUE, pur.getFormShowParameter().getCustomParam("isIgnoreLicense"));
        assertNull(open("conm_purcontract", false, Boolean.TRUE).getFormShowParameter().getCustomParam("isIgnoreLicense"));
        // Model 1 keeps its seeded paycondition first and gets nine fields appended in this order.
        // A dbparam row with the paydimension upgrade number records that upgrade.
        assertEquals(List.of("paycondition", "uppertotaltaxamount", "uppertotalamount", "uppertotalallamount",
                "paydimension", "wbs", "project", "paywbs", "payproject", "payamt"), fields(1));
        assertTrue(Store.rows("msbd_dbparam").stream().anyMatch(r -> MsbdDbParamConst.UPGRADE_CONM_PAYDIMENSION_CONDI.equals(r.getString("number"))));

        open("conm_salcontract", false, null);
        // Opening the sales list rewrites model 2's billtype and appends 3 + 6 + 13 = 22 fields.
        assertEquals(2444374911922227200L, Store.get("msbd_changemodel", 2L).getLong("billtype"));
        assertEquals(3 + 6 + 13, fields(2).size());
        // Once the keyed upgrades are done, only the unkeyed one runs again.
        DynamicObject model = Store.get("msbd_changemodel", 2L);
        // Resetting billtype and clearing the fields shows which upgrades rerun: billtype stays as
        // reset, and only the three uppertotal fields come back.
        model.set("billtype", 2444365700416947200L);
        model.getDynamicObjectCollection("fieldentry").clear();
        Store.save(model);
        open("conm_salcontract", false, null);
        assertEquals(2444365700416947200L, Store.get("msbd_changemodel", 2L).getLong("billtype"));
        assertEquals(List.of("uppertotaltaxamount", "uppertotalamount", "uppertotalallamount"), fields(2));
    }

    @Test
    void selectAllCarriesMoreThanPrimaryKeysOnlyInLookupMode() {
        // Each list is opened twice, once in lookup mode and once normally, and both select all.
        for (String list : List.of("conm_purcontract", "conm_salcontract")) {
            ListView lookUp = open(list, true, null);
            lookUp.selectAll();
            assertFalse(lookUp.getSelectedRows().isEmpty());
            // Lookup selection rows carry bill numbers, P for purchase and S for sales.
            assertTrue(lookUp.getSelectedRows().stream().allMatch(r -> r.getNumber().startsWith(list.equals("conm_purcontract") ? "P" : "S")));
            ListView normal = open(list, false, null);
            normal.selectAll();
            assertEquals(lookUp.getSelectedRows().size(), normal.getSelectedRows().size());
            // A normal list selects the same number of rows, but with null numbers.
            assertTrue(normal.getSelectedRows().stream().map(ListSelectedRow::getNumber).allMatch(n -> n == null));
        }
    }

    @Test
    void countAttachmentsStartsTheServiceOrAbortsWithItsFailure() {
        ListView view = open("conm_purcontract", false, null);
        // Counts go by bill id and bill type: 101 has two purchase attachments and 103 one. 102
        // has none, because its only attachment is filed under conm_salcontract.
        assertTrue(view.invokeOperation("countattachmentop").isSuccess());
        assertEquals(2, Store.get("conm_purcontract", 101L).getInt("attachmentcount"));
        assertEquals(0, Store.get("conm_purcontract", 102L).getInt("attachmentcount"));
        assertEquals(1, Store.get("conm_purcontract", 103L).getInt("attachmentcount"));
        // The first notification is a success type with the started-counting text.
        assertEquals(List.of("success", "附件开始统计，请稍后刷新查看。"), List.of(view.getNotifications().get(0)));

        // Replacing the registered service makes the operation fail and show the exception's
        // message.
        DispatchServiceHelper.register("scmc", "conm", "PurConAttachCountUpgradePlugin", new FailingCount());
        view = open("conm_purcontract", false, null);
        assertFalse(view.invokeOperation("countattachmentop").isSuccess());
        assertEquals(List.of("count failed"), view.getMessages());
    }

    /**
     * Registered in place of PurConAttachCountUpgradePlugin; its only method throws on every call.
     */
    public static class FailingCount {
        public void beforeExecuteSqlWithResult(String ver, String billId, String region, String sql) {
            throw new IllegalStateException("count failed");
        }
    }

    @Test
    void payAccordSettingAsksForEqualValuesAndRunsAgainOnYes() {
        // An array so the operation callback can count runs from inside a lambda.
        int[] runs = {0};
        Host.onOperation("payaccordsetting", (v, r) -> runs[0]++);
        ListView view = open("conm_purcontract", false, null);
        // 101 and 102 both allow overpay, so the operation stops with a confirm proposing a change
        // from yes to no. No runs nothing. Yes runs it once and leaves no confirm open.
        view.selectRows(101L, 102L);
        assertFalse(view.invokeOperation("payaccordsetting").isSuccess());
        assertTrue(view.getConfirms().get(0).contains("将由“是”更改为“否”"));
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(0, runs[0]);
        view.invokeOperation("payaccordsetting");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, runs[0]);
        assertTrue(view.getConfirms().isEmpty());

        // 101 and 103 differ in allow-overpay, and 999 is not stored. Each gets its own message,
        // with no confirm and no run.
        view.selectRows(101L, 103L);
        view.invokeOperation("payaccordsetting");
        view.selectRows(101L, 999L);
        view.invokeOperation("payaccordsetting");
        assertEquals(List.of("所选单据“允许超额付款”值不一致，请重新选择。", "数据已不存在，请刷新页面。"), view.getMessages());
        assertTrue(view.getConfirms().isEmpty());
        assertEquals(1, runs[0]);
    }
}
