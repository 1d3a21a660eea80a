/*
 * Runs AmountConvertUpperUpgradeTask over seeded contracts and reads back the uppercase text
 * fields. Each run passes a billKey, an optional batchSize and an optional createtime; bills
 * created before that date are left untouched. Purchase bills 1 to 5 cover a plain fill, a
 * cancelled bill, an already filled text, a bill without settle currency holding a stale text, and
 * a bill with an out-of-range tax amount beside a USD total. The other three contract kinds each
 * get one bill.
 */
package kd.scmc.conm.amounts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.standin.Store;
import kd.scmc.conm.formplugin.contract.AmountConvertUpperUpgradeTask;

/** The upgrade task fills missing uppercase totals of uncancelled contracts. */
class AmountConvertUpperUpgradeTaskTest {
    @BeforeEach
    void seed() {
        // Clears data from an earlier test so every test starts from the same seed.
        Store.clear();
        Store.loadSeed("""
            {"bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2}, {"id": 2, "number": "USD", "amtprecision": 2}],
             "conm_purcontract": [
               {"id": 1, "cancelstatus": "A", "settlecurrency": 1, "totalamount": 100, "totaltaxamount": 13, "totalallamount": 113, "createtime": "2024-03-01"},
               {"id": 2, "cancelstatus": "B", "settlecurrency": 1, "totalallamount": 50, "createtime": "2024-03-01"},
               {"id": 3, "cancelstatus": "A", "settlecurrency": 1, "totalallamount": 60, "uppertotalallamount": "kept", "createtime": "2024-03-01"},
               {"id": 4, "cancelstatus": "A", "totalallamount": 70, "uppertotalamount": "old", "createtime": "2023-05-01"},
               {"id": 5, "cancelstatus": "A", "settlecurrency": 2, "totalamount": 20.5, "totaltaxamount": 1000000000000, "totalallamount": 20.5, "uppertotalallamount": " ", "createtime": "2023-05-01"}],
             "conm_salcontract": [{"id": 6, "cancelstatus": "A", "settlecurrency": 1, "totalallamount": 8}],
             "conm_xpurcontract": [{"id": 7, "cancelstatus": "A", "settlecurrency": 1, "totalallamount": 9}],
             "conm_xsalcontract": [{"id": 8, "cancelstatus": "A", "settlecurrency": 1, "totalallamount": 10.05}]}""");
    }

    /**
     * All three settings go in as strings or null; with nulls the first test fills bills from both
     * 2023 and 2024, so no date bound applies.
     */
    private static void run(String billKey, String batchSize, String createtime) {
        Map<String, Object> map = new HashMap<>();
        map.put("billKey", billKey);
        map.put("batchSize", batchSize);
        map.put("createtime", createtime);
        new AmountConvertUpperUpgradeTask().execute(RequestContext.get(), map);
    }

    /**
     * Reads straight from Store, so it sees what the task saved rather than a form model.
     */
    private static String upper(String entity, long id, String field) {
        return Store.get(entity, id).getString(field);
    }

    @Test
    void fillsMissingUppercaseTotalsOfEachContractKind() {
        // An unknown bill key runs without throwing and writes nothing: bill 1 stays empty.
        run("conm_unknown", null, null);
        assertEquals("", upper("conm_purcontract", 1, "uppertotalallamount"));
        run("conm_purcontract", null, null);
        // 113 (100 + 13) in CNY becomes Chinese uppercase text, and each of the three totals fills
        // its own field.
        assertEquals("壹佰壹拾叁元整", upper("conm_purcontract", 1, "uppertotalallamount"));
        assertEquals("壹佰元整", upper("conm_purcontract", 1, "uppertotalamount"));
        assertEquals("壹拾叁元整", upper("conm_purcontract", 1, "uppertotaltaxamount"));
        // Bill 2 has cancelstatus "B", so it is skipped.
        assertEquals("", upper("conm_purcontract", 2, "uppertotalallamount"));
        // A nonblank existing text is kept, not recomputed.
        assertEquals("kept", upper("conm_purcontract", 3, "uppertotalallamount"));
        // no settle currency: the failed conversions are written back empty
        assertEquals("", upper("conm_purcontract", 4, "uppertotalamount"));
        // an amount beyond the text's range fails alone; the others of the bill are written
        assertEquals("", upper("conm_purcontract", 5, "uppertotaltaxamount"));
        // Bill 5's text " " is blank, so it counts as missing, and its USD currency gives the
        // English form of 20.5.
        assertEquals("USD TWENTY AND CENTS FIFTY ONLY", upper("conm_purcontract", 5, "uppertotalallamount"));
        // Each further contract kind needs its own run with its key.
        run("conm_salcontract", null, null);
        run("conm_xpurcontract", null, null);
        run("conm_xsalcontract", null, null);
        assertEquals("捌元整", upper("conm_salcontract", 6, "uppertotalallamount"));
        assertEquals("玖元整", upper("conm_xpurcontract", 7, "uppertotalallamount"));
        // 10.05 shows the zero-jiao form: ten yuan, then 零 for the empty jiao, then five fen.
        assertEquals("壹拾元零伍分", upper("conm_xsalcontract", 8, "uppertotalallamount"));
    }

    @Test
    void smallBatchesKeepEachBillsOwnTexts() {
        // Two more bills bring the purchase contracts to seven, so a batch size of 2 needs several
        // batches.
        Store.loadSeed("""
            {"conm_purcontract": [{"id": 9, "cancelstatus": "A", "settlecurrency": 1, "totalallamount": 1},
                                  {"id": 10, "cancelstatus": "A", "settlecurrency": 1, "totalallamount": 2}]}""");
        // Every bill must still get its own text: bills 9 and 10 become 壹元整 and 贰元整, not a
        // neighbour's value.
        run("conm_purcontract", "2", null);
        assertEquals("壹佰壹拾叁元整", upper("conm_purcontract", 1, "uppertotalallamount"));
        assertEquals("USD TWENTY AND CENTS FIFTY ONLY", upper("conm_purcontract", 5, "uppertotalallamount"));
        assertEquals("壹元整", upper("conm_purcontract", 9, "uppertotalallamount"));
        assertEquals("贰元整", upper("conm_purcontract", 10, "uppertotalallamount"));
    }

    @Test
    void creationDateLimitsTheBillsAndABadDateFails() {
        // A date not in yyyy-MM-dd form throws KDException before any bill is written, as the next
        // assertion shows.
        assertThrows(KDException.class, () -> run("conm_purcontract", null, "01.03.2024"));
        assertEquals("", upper("conm_purcontract", 1, "uppertotalallamount"));
        run("conm_purcontract", null, "2024-01-01");
        assertEquals("壹佰壹拾叁元整", upper("conm_purcontract", 1, "uppertotalallamount"));
        // Bill 5 was created in 2023, before the bound, so its blank text stays.
        assertEquals(" ", upper("conm_purcontract", 5, "uppertotalallamount"));
        // Bill 4 is also from 2023, so its stale "old" stays.
        assertEquals("old", upper("conm_purcontract", 4, "uppertotalamount"));
    }
}
