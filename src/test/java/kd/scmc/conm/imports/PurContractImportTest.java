/*
 * Exercises purchase contract import end to end. Each test reseeds Store, sends source rows
 * through Importer.run for conm_purcontract, and then checks three things: the refusal messages,
 * the ids of saved bills and the fields filled on the stored bills. rows and jsonRows build the
 * same JSON in two shapes, either as plain HashMap and ArrayList values or as fastjson JSONObject
 * values, so both source shapes reach the importer. pk reads a reference's primary key off a
 * stored bill. Store and the request context are the only shared state, and seed resets both
 * before every test.
 */
package kd.scmc.conm.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Importer;
import kd.bos.standin.Store;
import kd.scmc.conm.business.helper.BillTplHelper;

/** Purchase contract import (PurContractImportPlugin with the form's other plug-ins). */
class PurContractImportTest {
    @BeforeEach
    void seed() {
        // Cleared first so each test sees only this seed and the bills it saves itself.
        Store.clear();
        // S1 has all four functions, pay condition 30, and supplier 11 for delivery, invoice and
        // receiving. S3 belongs to org 2. S4 is created in org 1 but is only assigned to org 2,
        // and it has function 2 only. Condition 30 splits into a 30% prepaid row and a 70% row.
        // Phone 222 is held by two linkmen of supplier 11. Isolation is switched on only for org
        // 2.
        Store.loadSeed("""
            {"bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2}],
             "bos_org": [{"id": 1, "number": "O1", "basecurrency": 1}, {"id": 2, "number": "O2", "basecurrency": 1}],
             "bd_recpaydim": [{"id": 40, "number": "D1"}],
             "bd_paycondition": [{"id": 30, "number": "PC1", "recpaydim": 40,
                                  "entry": [{"ratio": 30, "isprepay": true}, {"ratio": 70}]}],
             "bd_settlementtype": [{"id": 60, "number": "ST1"}],
             "bd_supplier": [
               {"id": 10, "number": "S1", "createorg": 1, "bizfunction": "1,2,3,4", "paycond": 30, "settlementtypeid": 60,
                "deliversupplierid": 11, "invoicesupplierid": 11, "receivingsupplierid": 11},
               {"id": 11, "number": "S2", "createorg": 1, "bizfunction": "2,3,4"},
               {"id": 12, "number": "S3", "createorg": 2, "bizfunction": "1", "settlementtypeid": 60},
               {"id": 13, "number": "S4", "createorg": 1, "useorgs": [2], "bizfunction": "2"}],
             "bd_supplierlinkman": [{"id": 20, "supplierid": 11, "phone": "111"},
               {"id": 21, "supplierid": 11, "phone": "222"}, {"id": 22, "supplierid": 11, "phone": "222"}],
             "conm_type": [{"id": 50, "number": "T1", "pretimepoint": "B"}],
             "bos_user": [{"id": 5, "number": "u5"}],
             "bos_appparameter": [{"id": 1, "app": "conm", "org": 2, "key": "foperatorgroupisolate", "value": "true"}]}""");
        // Current user 5 matches the seeded bos_user row.
        RequestContext.get().setCurrUserId(5L);
    }

    /** Source rows as the import service gives them: plain maps and lists. */
    static List<Map<String, Object>> rows(String json) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Every array element must be an object. plain turns nested objects into HashMap and
        // nested arrays into ArrayList of maps, so an array holding scalars fails its cast.
        JSON.parseArray(json).forEach(r -> rows.add(plain((JSONObject) r)));
        return rows;
    }

    /** Source rows as the external interface gives them: fastjson objects. */
    static List<Map<String, Object>> jsonRows(String json) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // JSONObject already implements Map<String, Object>, so these rows keep their fastjson
        // types all the way into the importer.
        JSON.parseArray(json).forEach(r -> rows.add((JSONObject) r));
        return rows;
    }

    private static Map<String, Object> plain(JSONObject obj) {
        Map<String, Object> map = new HashMap<>();
        // Recurses through nested objects and arrays; scalar values are copied across as they are.
        obj.forEach((k, v) -> map.put(k, v instanceof JSONObject ? plain((JSONObject) v)
                : v instanceof JSONArray ? new ArrayList<>(((JSONArray) v).stream().map(i -> plain((JSONObject) i)).toList()) : v));
        return map;
    }

    /**
     * Returns 0 for an unset reference, so an assertion against an expected id fails with a value
     * instead of a NullPointerException. The key is cast to Long.
     */
    static long pk(DynamicObject obj, String field) {
        DynamicObject ref = obj.getDynamicObject(field);
        return ref == null ? 0L : (Long) ref.getPkValue();
    }

    /**
     * Shared header without org or supplier. Type 50 carries pretimepoint B for prepaid plan rows,
     * and the total 1000 drives both the plan amounts and the uppercase amount.
     */
    private static final String HEAD = "\"party1st\": \"A\", \"party2nd\": \"B\", \"type\": {\"id\": 50}, \"totalallamount\": 1000, \"settlecurrency\": {\"number\": \"CNY\"}";

    @Test
    void importFillsSuppliersPayTermsPlanAndUppercase() {
        // The two rows describe the same contract: the first refers to org, supplier and provider
        // by number, the second by id.
        Importer result = Importer.run("conm_purcontract", rows("[{" + HEAD + ", \"billno\": \"P1\", \"org\": {\"number\": \"O1\"},"
                + " \"supplier\": {\"number\": \"S1\"}, \"providersupplier\": {\"number\": \"S2\"}, \"providerlinkman\": {\"number\": \"111\"}},"
                + " {" + HEAD + ", \"billno\": \"P2\", \"org\": {\"id\": 1}, \"supplier\": {\"id\": 10}, \"providersupplier\": {\"id\": 11}, \"providerlinkman\": {\"number\": \"111\"}}]"));
        assertEquals(List.of(), result.getMessages());
        assertEquals(2, result.getSaved().size());
        DynamicObject bill = Store.get("conm_purcontract", result.getSaved().get(0));
        // Provider linkman phone 111 is matched among supplier 11's linkmen, giving id 20. The
        // invoice and receiving suppliers are absent from the row and come from S1's
        // invoicesupplierid and receivingsupplierid, both 11.
        assertEquals(11L, pk(bill, "providersupplier"));
        assertEquals(20L, pk(bill, "providerlinkman"));
        assertEquals(11L, pk(bill, "invoicesupplier"));
        assertEquals(11L, pk(bill, "receivesupplier"));
        // billcretype, confirmstatus and iscollaconsult are not in the row, so these are the
        // values set on import.
        assertEquals("1", bill.getString("billcretype"));
        assertEquals("E", bill.getString("confirmstatus"));
        assertFalse(bill.getBoolean("iscollaconsult"));
        // Pay condition 30 is S1's paycond, and dimension 40 is that condition's recpaydim.
        assertEquals(30L, pk(bill, "paycondition"));
        assertEquals(40L, pk(bill, "paydimension"));
        DynamicObjectCollection plan = bill.getDynamicObjectCollection("payentry");
        assertEquals(2, plan.size());
        // Plan amounts follow the condition ratios: 1000 × 30% = 300 for the first row, leaving
        // 700 for the second. Only the prepaid first row gets the type's pretimepoint B; the other
        // row holds an empty string.
        assertEquals(0, new BigDecimal("300").compareTo(plan.get(0).getBigDecimal("payamount")));
        assertEquals("B", plan.get(0).getString("pretimepoint"));
        assertEquals("", plan.get(1).getString("pretimepoint"));
        // The expected text comes from the same helper. It is checked non-empty so that two empty
        // strings cannot pass.
        String upper = BillTplHelper.amountConvertUppercase(new BigDecimal("1000"), "CNY");
        assertFalse(upper.isEmpty());
        assertEquals(upper, bill.getString("uppertotalallamount"));
        // Given by id, the org, supplier and provider are looked up as by number.
        DynamicObject byId = Store.get("conm_purcontract", result.getSaved().get(1));
        assertEquals(10L, pk(byId, "supplier"));
        assertEquals(20L, pk(byId, "providerlinkman"));
        assertEquals(30L, pk(byId, "paycondition"));
        assertEquals(2, byId.getDynamicObjectCollection("payentry").size());
    }

    /**
     * Nine rows each fail one check, and messages are expected in row order. S3 is outside O1's
     * range, and S4 lacks the purchasing function. Phone 999 is unknown under S2, and phone 222 is
     * matched twice. Invoice supplier S3 is not assigned to O1, and receiving supplier S4 lacks
     * the receiving function. O2 has isolation but no operator, then an operator but no operator
     * group. The last row has no first party.
     */
    @Test
    void rowsFailingSupplierLinkmanOrIsolationChecksAreRefused() {
        Importer result = Importer.run("conm_purcontract", rows("["
                + "{" + HEAD + ", \"org\": {\"number\": \"O1\"}, \"supplier\": {\"number\": \"S3\"}},"
                + "{" + HEAD + ", \"org\": {\"number\": \"O1\"}, \"supplier\": {\"number\": \"S4\"}},"
                + "{" + HEAD + ", \"org\": {\"number\": \"O1\"}, \"supplier\": {\"number\": \"S1\"}, \"providersupplier\": {\"number\": \"S2\"}, \"providerlinkman\": {\"number\": \"999\"}},"
                + "{" + HEAD + ", \"org\": {\"number\": \"O1\"}, \"supplier\": {\"number\": \"S1\"}, \"providersupplier\": {\"number\": \"S2\"}, \"providerlinkman\": {\"number\": \"222\"}},"
                + "{" + HEAD + ", \"org\": {\"number\": \"O1\"}, \"supplier\": {\"number\": \"S1\"}, \"invoicesupplier\": {\"number\": \"S3\"}},"
                + "{" + HEAD + ", \"org\": {\"number\": \"O1\"}, \"supplier\": {\"number\": \"S1\"}, \"receivesupplier\": {\"number\": \"S4\"}},"
                + "{" + HEAD + ", \"org\": {\"number\": \"O2\"}, \"supplier\": {\"number\": \"S3\"}},"
                + "{" + HEAD + ", \"org\": {\"number\": \"O2\"}, \"supplier\": {\"number\": \"S3\"}, \"operator\": {\"number\": \"OP\"}},"
                + "{\"party2nd\": \"B\", \"org\": {\"number\": \"O1\"}, \"supplier\": {\"number\": \"S1\"}}]"));
        assertEquals(List.of("订货供应商“S3”不在该采购组织的使用范围内。", "订货供应商“S4”没有采购职能，不允许导入。",
                "供货供应商“S2”的供货联系人电话“999”不存在。", "供货供应商“S2”的送货联系人电话“222”已存在。",
                "结算供应商编码“S3”未分配给采购组织“O1”。", "收款供应商“S4”没有收款职能，不允许导入。",
                "当前采购组织已启用业务组数据隔离，请填写采购员。", "当前采购组织已启用业务组数据隔离，请填写采购组。",
                "请填写“甲方”。"), result.getMessages());
        // A refused row saves nothing, and every row here is refused.
        assertTrue(result.getSaved().isEmpty());
    }

    /**
     * Interface rows are checked against their own org. S1 is created in org 1 with no further use
     * orgs, so it is refused for O2 even with operator and group filled. Supplier id 12 (S3, org
     * 2) is refused for org id 1, and its message names the id it was given. Only the first row is
     * saved.
     */
    @Test
    void interfaceRowsAreCheckedAgainstTheirOwnOrgAlsoWhenGivenById() {
        Importer result = Importer.run("conm_purcontract", jsonRows("["
                + "{" + HEAD + ", \"org\": {\"number\": \"O1\"}, \"supplier\": {\"number\": \"S1\"}},"
                + "{" + HEAD + ", \"org\": {\"number\": \"O2\"}, \"supplier\": {\"number\": \"S1\"}, \"operator\": {\"number\": \"OP\"}, \"operatorgroup\": {\"number\": \"G\"}},"
                + "{" + HEAD + ", \"org\": {\"id\": 1}, \"supplier\": {\"id\": 12}}]"));
        assertEquals(List.of("订货供应商“S1”不在该采购组织的使用范围内。", "订货供应商“12”不在该采购组织的使用范围内。"), result.getMessages());
        assertEquals(1, result.getSaved().size());
    }

    @Test
    void apiImportSkipsChecksAndCompletesTheBillAndTypeTwoSkipsEverything() {
        // The same row is imported twice, with billcretype filled in by formatted. S3 is outside
        // O1's range, yet neither run raises a message.
        String row = "[{" + HEAD + ", \"billcretype\": \"%s\", \"org\": {\"number\": \"O1\"}, \"supplier\": {\"number\": \"S3\"}}]";
        // With type 1, no pay condition, plan or bizuser is set. settletype 60 still comes from
        // S3, and the uppercase amount is still filled.
        Importer imported = Importer.run("conm_purcontract", rows(row.formatted("1")));
        assertEquals(List.of(), imported.getMessages());
        DynamicObject bill = Store.get("conm_purcontract", imported.getSaved().get(0));
        assertNull(bill.getDynamicObject("paycondition"));
        assertTrue(bill.getDynamicObjectCollection("payentry").isEmpty());
        assertNull(bill.getDynamicObject("bizuser"));
        assertEquals(60L, pk(bill, "settletype"));
        assertFalse(bill.getString("uppertotalallamount").isEmpty());

        // With type 2 the bill is saved as given: billcretype stays 2, while the uppercase amount,
        // confirm status and plan stay empty.
        Importer skipped = Importer.run("conm_purcontract", rows(row.formatted("2")));
        assertEquals(List.of(), skipped.getMessages());
        bill = Store.get("conm_purcontract", skipped.getSaved().get(0));
        assertEquals("2", bill.getString("billcretype"));
        assertEquals("", bill.getString("uppertotalallamount"));
        assertEquals("", bill.getString("confirmstatus"));
        assertTrue(bill.getDynamicObjectCollection("payentry").isEmpty());
    }
}
