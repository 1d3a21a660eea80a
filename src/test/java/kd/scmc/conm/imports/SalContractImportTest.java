package kd.scmc.conm.imports;

import static kd.scmc.conm.imports.PurContractImportTest.jsonRows;
import static kd.scmc.conm.imports.PurContractImportTest.pk;
import static kd.scmc.conm.imports.PurContractImportTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Importer;
import kd.bos.standin.Store;
import kd.scmc.conm.business.helper.BillTplHelper;

/** Sales contract import (SalContractImportPlugin with the form's other plug-ins). */
class SalContractImportTest {
    @BeforeEach
    void seed() {
        Store.clear();
        // C1 has all four functions, receipt condition 30, and customer 11 for delivery, payment
        // and invoice. C3 belongs to org 2. C4 is created in org 1, assigned to org 2, and has
        // function 4 only. Condition 30 is a single prepaid row at 100%.
        Store.loadSeed("""
            {"bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2}],
             "bd_exratetable": [{"id": 3, "number": "ER"}],
             "bos_org": [{"id": 1, "number": "O1", "basecurrency": 1, "exratetable": 3}, {"id": 2, "number": "O2"}],
             "bd_recpaydim": [{"id": 40, "number": "D1"}],
             "bd_reccondition": [{"id": 30, "number": "RC1", "recpaydim": 40, "entry": [{"ratio": 100, "isprepay": true}]}],
             "bd_settlementtype": [{"id": 60, "number": "ST1"}],
             "bd_customer": [
               {"id": 10, "number": "C1", "createorg": 1, "bizfunction": "1,2,3,4", "receivingcondid": 30, "settlementtypeid": 60,
                "delivercustomerid": 11, "paymentcustomerid": 11, "invoicecustomerid": 11},
               {"id": 11, "number": "C2", "createorg": 1, "bizfunction": "2,3,4"},
               {"id": 12, "number": "C3", "createorg": 2, "bizfunction": "1", "settlementtypeid": 60},
               {"id": 13, "number": "C4", "createorg": 1, "useorgs": [2], "bizfunction": "4"}],
             "bd_customerlinkman": [{"id": 20, "customerid": 11, "phone": "111"},
               {"id": 21, "customerid": 11, "phone": "222"}, {"id": 22, "customerid": 11, "phone": "222"}],
             "bd_productline": [{"id": 80, "number": "PL"}],
             "bd_configuredcode": [{"id": 90, "number": "CC"}],
             "bd_material": [{"id": 70, "number": "M1", "productline": 80, "configproperties": "A"}],
             "bd_materialsalinfo": [{"id": 71, "number": "M1", "masterid": 70}],
             "bos_appparameter": [{"id": 1, "app": "conm", "org": 2, "key": "foperatorgroupisolate", "value": "true"}]}""");
    }

    /**
     * Unlike the purchase header, no parties or contract type are given. The first test still
     * saves such a row without messages.
     */
    private static final String HEAD = "\"totalallamount\": 1000, \"settlecurrency\": {\"number\": \"CNY\"}";
    /**
     * Material is given as sales info id 71, not the master id. The row also carries configured
     * code 90 and entry settle org 1.
     */
    private static final String ENTRY = ", \"billentry\": [{\"material\": {\"id\": 71}, \"configuredcode\": {\"id\": 90}, \"entrysettleorg\": {\"id\": 1}}]";

    @Test
    void importFillsCustomersReceiptTermsPlanAndMaterialRows() {
        Importer result = Importer.run("conm_salcontract", rows("[{" + HEAD + ENTRY + ", \"org\": {\"number\": \"O1\"},"
                + " \"customer\": {\"number\": \"C1\"}, \"reccustomer\": {\"number\": \"C2\"}, \"reclinkman\": {\"number\": \"111\"}}]"));
        assertEquals(List.of(), result.getMessages());
        DynamicObject bill = Store.get("conm_salcontract", result.getSaved().get(0));
        // Settlement and paying customers are absent from the row and are filled from C1's
        // invoicecustomerid and paymentcustomerid, both 11. Linkman phone 111 resolves to id 20
        // among customer 11's linkmen.
        assertEquals(11L, pk(bill, "reccustomer"));
        assertEquals(20L, pk(bill, "reclinkman"));
        assertEquals(11L, pk(bill, "settlecustomer"));
        assertEquals(11L, pk(bill, "payingcustomer"));
        // Receipt condition 30 is C1's receivingcondid, and dimension 40 is that condition's
        // recpaydim.
        assertEquals(30L, pk(bill, "reccondition"));
        assertEquals(40L, pk(bill, "recdimension"));
        DynamicObjectCollection plan = bill.getDynamicObjectCollection("payentry");
        // The single plan row takes 100% of 1000, and its settle org 1 matches the entry's settle
        // org.
        assertEquals(1, plan.size());
        assertEquals(0, new BigDecimal("1000").compareTo(plan.get(0).getBigDecimal("payamount")));
        assertEquals(1L, pk(plan.get(0), "recentrysettleorg"));
        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
        assertEquals(80L, pk(row, "productline"));
        assertNull(row.getDynamicObject("configuredcode"));
        assertFalse(bill.getString("uppertotalallamount").isEmpty());
    }

    @Test
    void rowsFailingCustomerLinkmanOrIsolationChecksAreRefused() {
        Importer result = Importer.run("conm_salcontract", rows("["
                + "{" + HEAD + ", \"org\": {\"number\": \"O1\"}, \"customer\": {\"number\": \"C3\"}},"
                + "{" + HEAD + ", \"org\": {\"number\": \"O1\"}, \"customer\": {\"number\": \"C4\"}},"
                + "{" + HEAD + ", \"org\": {\"number\": \"O1\"}, \"customer\": {\"number\": \"C1\"}, \"reccustomer\": {\"number\": \"C2\"}, \"reclinkman\": {\"number\": \"999\"}},"
                + "{" + HEAD + ", \"org\": {\"number\": \"O1\"}, \"customer\": {\"number\": \"C1\"}, \"reccustomer\": {\"number\": \"C2\"}, \"reclinkman\": {\"number\": \"222\"}},"
                + "{" + HEAD + ", \"org\": {\"number\": \"O1\"}, \"customer\": {\"number\": \"C1\"}, \"settlecustomer\": {\"number\": \"C4\"}},"
                + "{" + HEAD + ", \"org\": {\"number\": \"O1\"}, \"customer\": {\"number\": \"C1\"}, \"payingcustomer\": {\"number\": \"C3\"}},"
                + "{" + HEAD + ", \"org\": {\"number\": \"O2\"}, \"customer\": {\"number\": \"C3\"}},"
                + "{" + HEAD + ", \"org\": {\"number\": \"O2\"}, \"customer\": {\"number\": \"C3\"}, \"operator\": {\"number\": \"OP\"}}]"));
        // Messages are compared character for character in row order, so punctuation such as the
        // plain comma in the last one must match. The rows fail as follows: C3 is not assigned,
        // and C4 lacks the sales function. Phone 999 is unknown and 222 is matched twice under C2.
        // Settlement customer C4 lacks the settlement function, and paying customer C3 is not
        // assigned to O1. The last two are the O2 isolation rows, without salesperson and then
        // without sales group.
        assertEquals(List.of("订货客户编码“C3”未分配给销售组织。", "订货客户“C4”没有销售职能，不允许导入。",
                "客户“C2”的联系人电话“999”不存在。", "客户“C2”的联系人电话“222”已存在。",
                "结算客户“C4”没有结算职能，不允许导入。", "付款客户编码“C3”未分配给销售组织“O1”。",
                "当前销售组织已启用业务组数据隔离，请填写销售员。", "当前销售组织已启用业务组数据隔离,请填写销售组。"),
                result.getMessages());
        // Every row is refused, so nothing is saved.
        assertTrue(result.getSaved().isEmpty());
    }

    @Test
    void interfaceRowsAreCheckedAgainstTheirOwnOrgAlsoWhenGivenById() {
        // C1 is refused for O2 even with operator and group filled, and customer id 12 is refused
        // for org id 1 with the id in its message. The fourth row, given entirely by ids, is saved
        // second. Its linkman is found by phone 111 under customer 11.
        Importer result = Importer.run("conm_salcontract", jsonRows("["
                + "{" + HEAD + ", \"org\": {\"number\": \"O1\"}, \"customer\": {\"number\": \"C1\"}},"
                + "{" + HEAD + ", \"org\": {\"number\": \"O2\"}, \"customer\": {\"number\": \"C1\"}, \"operator\": {\"number\": \"OP\"}, \"operatorgroup\": {\"number\": \"G\"}},"
                + "{" + HEAD + ", \"org\": {\"id\": 1}, \"customer\": {\"id\": 12}},"
                + "{" + HEAD + ", \"org\": {\"id\": 1}, \"customer\": {\"id\": 10}, \"reccustomer\": {\"id\": 11}, \"reclinkman\": {\"number\": \"111\"}}]"));
        assertEquals(List.of("订货客户编码“C1”未分配给销售组织。", "订货客户编码“12”未分配给销售组织。"), result.getMessages());
        assertEquals(2, result.getSaved().size());
        assertEquals(20L, pk(Store.get("conm_salcontract", result.getSaved().get(1)), "reclinkman"));
    }

    @Test
    void apiImportSkipsChecksAndCompletesTheBill() {
        // billcretype 1 with C3 under O1 raises no message, and the missing header values are
        // completed from org 1: first party 1, settlement currency 1 and exchange-rate table 3.
        // The rate is 1, with the settlement currency equal to the base currency, and settletype
        // 60 comes from C3.
        Importer result = Importer.run("conm_salcontract", rows("[{\"billcretype\": \"1\", \"org\": {\"number\": \"O1\"},"
                + " \"customer\": {\"number\": \"C3\"}, \"totalallamount\": 5" + ENTRY + "}]"));
        assertEquals(List.of(), result.getMessages());
        DynamicObject bill = Store.get("conm_salcontract", result.getSaved().get(0));
        assertEquals(1L, pk(bill, "parta"));
        assertEquals(1L, pk(bill, "settlecurrency"));
        assertEquals(3L, pk(bill, "exratetable"));
        assertEquals(0, BigDecimal.ONE.compareTo(bill.getBigDecimal("exchangerate")));
        assertEquals(60L, pk(bill, "settletype"));
        // No plan row is built, configured code 90 is kept, and the uppercase amount is that of
        // the row's total 5.
        assertTrue(bill.getDynamicObjectCollection("payentry").isEmpty());
        assertEquals(90L, pk(bill.getDynamicObjectCollection("billentry").get(0), "configuredcode"));
        assertEquals(BillTplHelper.amountConvertUppercase(new BigDecimal("5"), "CNY"), bill.getString("uppertotalallamount"));
    }
}
