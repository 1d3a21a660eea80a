/*
 * Exercises the purchase contract form through Host against TplFixture's seeded Store. The
 * template section follows a chain: category enables the type lookup, and the type sets property,
 * statuses and toolbar. Template and version come after that, and confirms appear whenever a bound
 * sign attachment would be affected. The tests also check business mode and suit scope, terms, pay
 * plan amounts, copy and import defaults, and validity and termination operations. They finish
 * with template file caching, the preview page and sign attachment upload and removal. Each test
 * sets values or invokes operations, answers any confirm, then inspects the model, page cache,
 * shown forms or Store rows.
 */
package kd.scmc.conm.tpl;

import static kd.scmc.conm.tpl.TplFixture.attachment;
import static kd.scmc.conm.tpl.TplFixture.f7;
import static kd.scmc.conm.tpl.TplFixture.lastMessage;
import static kd.scmc.conm.tpl.TplFixture.pk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Importer;
import kd.bos.standin.Store;
import kd.scmc.conm.business.helper.ConmAppCacheHelper;
import kd.scmc.conm.formplugin.tpl.ContractTplPlugin;

/** Templates, statuses and sign attachments on the purchase contract form (ContractTplPlugin). */
class ContractTplPluginTest {
    private static final String FORM = "conm_purcontract";

    @BeforeEach
    void seed() {
        TplFixture.seed();
    }

    /**
     * Joins sign, review and filing status with no separator, so "EEA" reads as sign E, review E,
     * filing A.
     */
    private static String statuses(IDataModel m) {
        return "" + m.getValue("signstatus") + m.getValue("reviewstatus") + m.getValue("filingstatus");
    }

    /**
     * The form carries several plugins, and pickVersion needs the ContractTplPlugin instance, so
     * it is found by type rather than by position.
     */
    private static Object tplPlugin(FormView view) {
        return view.getPlugins().stream().filter(p -> p instanceof ContractTplPlugin).findFirst().get();
    }

    @Test
    void templateSectionFollowsCategoryTypeTemplateAndVersion() {
        FormView view = Host.open(FORM);
        IDataModel model = view.getModel();
        // Unlike the agreement form, the type prompt asks for a category first; each lookup in the
        // chain prompts until the level above it is filled.
        assertEquals("请先维护合同种类信息。", f7(view, "type"));
        assertEquals("请选择“合同类型”。", f7(view, "template"));
        assertEquals("请选择合同模板信息。", f7(view, "templateversion"));
        assertTrue(view.getShownForms().isEmpty());

        // Once category 31 is set, the type lookup opens a conm_type list.
        model.setValue("category", 31L);
        f7(view, "type");
        assertEquals("conm_type", ((ListShowParameter) view.getLastShownForm()).getBillFormId());

        model.setValue("type", 42L);
        assertEquals("P2", model.getValue("conmprop"));
        assertEquals("EEA", statuses(model));
        assertTrue(view.isVisible("bar_filing"));
        assertFalse(view.isVisible("bar_filingapply") || view.isVisible("bar_review"));
        model.setValue("type", 41L);
        assertEquals("AAA", statuses(model));
        assertTrue(view.isVisible("bar_filingapply") && view.isVisible("bar_review"));
        assertFalse(view.isVisible("bar_filing"));

        // Template 63 is disabled, so the version lookup refuses with a message.
        model.setValue("template", 63L);
        assertEquals("合同模板已禁用，请重新选择。", f7(view, "templateversion"));
        // the first enabled default version: row 73 is a default but disabled
        model.setValue("template", 62L);
        assertEquals(74L, pk(view, "templateversion"));
        // Template 61's first enabled default version is 72.
        model.setValue("template", 61L);
        assertEquals(72L, pk(view, "templateversion"));

        // a version picked from the version list sets its template and keeps the pick
        model.setValue("type", 42L);
        // Changing the type clears template and version. A new bill has no bound attachment, so no
        // confirm appears.
        assertNull(pk(view, "template"));
        assertNull(pk(view, "templateversion"));
        TplFixture.pickVersion(view, tplPlugin(view), 71L);
        assertEquals(61L, pk(view, "template"));
        assertEquals(71L, pk(view, "templateversion"));
        assertTrue(view.getConfirms().isEmpty());
    }

    @Test
    void boundSignAttachmentAsksAndNoRollsBack() {
        // Bill 101 starts with type 41, template 61, version 71 and bound sign attachment 122, so
        // each of the edits below raises exactly one confirm.
        FormView view = Host.open(FORM, 101L);
        IDataModel model = view.getModel();
        model.setValue("template", 62L);
        assertEquals(1, view.getConfirms().size());
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(61L, pk(view, "template"));
        assertEquals(71L, pk(view, "templateversion"));

        // A version change alone also asks, and No restores 71.
        model.setValue("templateversion", 72L);
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(71L, pk(view, "templateversion"));

        // No on a type change keeps the type, template and attachment, and leaves no confirm
        // pending.
        model.setValue("type", 42L);
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(41L, pk(view, "type"));
        assertEquals(61L, pk(view, "template"));
        assertTrue(view.getConfirms().isEmpty());
        assertTrue(attachment(122L));
    }

    @Test
    void typeChangeYesClearsTemplateWithoutAskingAgain() {
        FormView view = Host.open(FORM, 101L);
        // Yes clears template and version without a second confirm. Only sign attachment 122 is
        // unbound, while attachment 121 stays.
        view.getModel().setValue("type", 42L);
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(view.getConfirms().isEmpty());
        assertNull(pk(view, "template"));
        assertNull(pk(view, "templateversion"));
        assertEquals("P2", view.getModel().getValue("conmprop"));
        assertFalse(attachment(122L));
        assertTrue(attachment(121L));
    }

    @Test
    void bizModeSuitScopeTermAndBillType() {
        FormView view = Host.open(FORM);
        IDataModel model = view.getModel();
        // suitscope starts disabled. Switching bizmode to B clears suit rows, sets the scope to B
        // and enables it.
        assertFalse(view.isEnabled("suitscope"));
        model.createNewEntryRow("suitentry");
        model.setValue("bizmode", "B");
        assertEquals(0, model.getEntryRowCount("suitentry"));
        assertEquals("B", model.getValue("suitscope"));
        assertTrue(view.isEnabled("suitscope"));

        model.createNewEntryRow("suitentry");
        // Changing the scope also clears the suit rows.
        model.setValue("suitscope", "C");
        assertEquals(0, model.getEntryRowCount("suitentry"));
        model.setValue("suitscope", "B");
        model.createNewEntryRow("suitentry");
        view.getPageCache().put("skip_suitcope_tpl_propertychanged", "true");
        model.setValue("suitscope", "A");
        assertEquals(1, model.getEntryRowCount("suitentry"));

        // Returning to mode A forces scope A and disables the field again.
        model.setValue("bizmode", "A");
        assertEquals("A", model.getValue("suitscope"));
        assertFalse(view.isEnabled("suitscope"));

        int row = model.createNewEntryRow("termentry");
        // Term 92 fills the row's content and the head termgroup 91. Clearing it leaves empty
        // content and a null group, hence " null".
        model.setValue("term", 92L, row);
        assertEquals("Pay within 30 days 91", model.getValue("termcontent", row) + " " + pk(view, "termgroup"));
        model.setValue("term", null, row);
        assertEquals(" null", model.getValue("termcontent", row) + " " + pk(view, "termgroup"));

        // Clearing the bill type shows a message and restores the previous value, 11.
        model.setValue("billtype", 11L);
        model.setValue("billtype", null);
        assertEquals("单据类型不能为空。", lastMessage(view));
        assertEquals(11L, pk(view, "billtype"));
    }

    @Test
    void payPlanFollowsTheTotal() {
        // Payment condition 5 splits the total 30/70 across two entry rows.
        Store.loadSeed("{\"bd_paycondition\": [{\"id\": 5, \"entry\": [{\"ratio\": 30}, {\"ratio\": 70}]}]}");
        FormView view = Host.open(FORM);
        IDataModel model = view.getModel();
        model.setValue("paycondition", 5L);
        // A total of 200 builds two pay rows, and row 1 gets 70% of 200 = 140.
        model.setValue("totalallamount", 200);
        assertEquals(2, model.getEntryRowCount("payentry"));
        // compareTo ignores BigDecimal scale, so 140 and 140.00 both pass.
        assertEquals(0, new BigDecimal("140").compareTo((BigDecimal) model.getValue("payamount", 1)));
        // Setting row 0's rate to 50 gives 50% of 200 = 100.
        model.setValue("payrate", 50, 0);
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) model.getValue("payamount", 0)));
        // A new total of 400 recomputes row 1 from its 70% rate, giving 280.
        model.setValue("totalallamount", 400);
        assertEquals(0, new BigDecimal("280").compareTo((BigDecimal) model.getValue("payamount", 1)));
    }

    @Test
    void copyRecomputesStatusesAndDropsEmptyTerms() {
        // A copy of bill 101 resets all three statuses to A, and only the term row holding term 92
        // is kept.
        FormView view = Host.copy(FORM, 101L);
        IDataModel model = view.getModel();
        assertEquals("AAA", statuses(model));
        assertEquals(1, model.getEntryRowCount("termentry"));
        assertEquals(92L, pk(view, "term"));
    }

    @Test
    void importedBillsGetHeadDefaults() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (long billType : new long[]{11L, 13L}) {
            // Two rows share the same head values and differ only in bill type.
            rows.add(new HashMap<>(Map.of("billcretype", "2", "org", 1L, "billtype", billType, "party1st", "A", "party2nd", "B")));
        }
        List<Object> saved = Importer.run(FORM, rows).getSaved();
        // Bill type 11 yields category 31, type 41, property P1, sign status A, party A id 1 and
        // contparties 81, plus currency, settlement currency and exchange rate table 1.
        DynamicObject bill = Store.get(FORM, saved.get(0));
        assertEquals("31 41 P1 A 1 81", bill.get("category.id") + " " + bill.get("type.id") + " " + bill.get("conmprop") + " "
                + bill.get("signstatus") + " " + bill.get("parta.id") + " " + bill.get("contparties.id"));
        assertEquals("1 1 1", bill.get("currency.id") + " " + bill.get("settlecurrency.id") + " " + bill.get("exratetable.id"));
        // a bill type of another form has no parameter here: no category or type
        DynamicObject other = Store.get(FORM, saved.get(1));
        assertNull(other.getDynamicObject("type"));
        // Bill type 13 gets no category or type, but the currency default still applies.
        assertEquals(1L, other.get("currency.id"));
    }

    @Test
    void bizValidBeforeStartAsksAndRunsAgainOnYes() {
        int[] runs = new int[1];
        Host.onOperation("bizvalid", (v, r) -> runs[0]++);
        FormView view = Host.open(FORM, 101L);
        // Bill 101 as seeded makes bizvalid ask; No means the operation is not run.
        view.invokeOperation("bizvalid");
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(0, runs[0]);
        view.invokeOperation("bizvalid");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, runs[0]);
        // after the start date nothing is asked
        view.getModel().setValue("biztimebegin", "2000-01-01");
        view.invokeOperation("bizvalid");
        assertEquals(2, runs[0]);
        assertTrue(view.getConfirms().isEmpty());
    }

    @Test
    void bizInvalidAndTerminateAskFirst() {
        int[] runs = new int[2];
        Host.onOperation("bizinvalid", (v, r) -> runs[0]++);
        Host.onOperation("bizterminate", (v, r) -> runs[1]++);
        FormView view = Host.open(FORM, 101L);
        // bizinvalid asks first and runs once on Yes.
        view.invokeOperation("bizinvalid");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, runs[0]);

        // the stored bill is not valid yet: refused, whatever the form shows
        view.getModel().setValue("validstatus", "C");
        // Terminate checks the stored bill, so setting validstatus only on the form is refused
        // with a message and no confirm.
        view.invokeOperation("bizterminate");
        assertEquals("请选择“已生效/已失效”、“未终止”且非“变更中”的有效数据进行终止操作。", lastMessage(view));
        assertTrue(view.getConfirms().isEmpty());
        // Saving status C to the Store lets terminate reach its confirm; No skips it and Yes runs
        // it once.
        DynamicObject stored = Store.get(FORM, 101L);
        stored.set("validstatus", "C");
        Store.save(stored);
        view.invokeOperation("bizterminate");
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(0, runs[1]);
        view.invokeOperation("bizterminate");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, runs[1]);
    }

    @Test
    void tdaNeedsASavedBillAndCachesTheVersionFile() {
        FormView fresh = Host.open(FORM);
        // An unsaved bill cannot run tda and only gets a message.
        fresh.invokeOperation("tda");
        assertEquals("请先保存单据后再试。", lastMessage(fresh));

        FormView view = Host.open(FORM, 101L);
        view.invokeOperation("tda");
        // For a saved bill, tda caches the template version's file under contractAtt with its uid,
        // creator, name and url.
        JSONObject file = JSON.parseObject(view.getPageCache().getBigObject("contractAtt")).getJSONArray("data").getJSONObject(0);
        assertEquals("u-v1 Alice a-v1.docx /tpl/v1.docx", String.join(" ", file.getString("uid"), file.getString("creator"), file.getString("name"), file.getString("url")));
        // a version without a file drops the cached data
        view.getModel().beginInit();
        view.getModel().setValue("template", 62L);
        view.getModel().setValue("templateversion", 74L);
        view.getModel().endInit();
        view.invokeOperation("tdahistory");
        assertNull(view.getPageCache().getBigObject("contractAtt"));
    }

    @Test
    void officeEditOpensThePreviewWithTheBillsIds() {
        FormView fresh = Host.open(FORM);
        fresh.invokeOperation("officeedit");
        // Without a template, officeedit only shows a message and opens nothing.
        assertEquals("请选择合同模板。", lastMessage(fresh));
        assertTrue(fresh.getShownForms().isEmpty());

        FormView view = Host.open(FORM, 101L);
        view.invokeOperation("officeedit");
        // Here the preview opens as a shown form with custom parameters, not as a URL. Its
        // requestId maps back to this page id through ConmAppCacheHelper.
        FormShowParameter preview = view.getLastShownForm();
        assertEquals("conm_contractpreview", preview.getFormId());
        assertEquals(view.getPageId(), preview.getCustomParam("contractPageID"));
        assertEquals(FORM, preview.getCustomParam("entityId"));
        assertEquals(101L, (Object) preview.getCustomParam("billId"));
        String requestId = preview.getCustomParam("requestId");
        assertEquals(view.getPageId(), ConmAppCacheHelper.get(requestId, String.class));
    }

    @Test
    void signAttachmentsArePersistedAndRemoved() {
        FormView view = Host.open(FORM, 101L);
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("s.pdf", new ByteArrayInputStream(new byte[]{1, 2}), 60);
        String cacheKey = "TampAttCache" + view.getPageId();
        view.getPageCache().put(cacheKey, "{\"signattachment\":[{\"uid\":\"up-1\"},{\"uid\":\"up-9\"}],\"tempattachment\":[{\"uid\":\"t\"}]}");
        AttachmentPanel panel = view.getControl("signattachment");
        panel.upload(new HashMap<>(Map.of("url", url, "name", "s.pdf", "uid", "up-1", "size", 2)));
        DynamicObject row = Store.rows("bos_attachment").stream().filter(r -> "up-1".equals(r.getString("fnumber"))).findFirst().get();
        assertEquals("101 signattachment", row.getString("finterid") + " " + row.getString("fattachmentpanel"));
        assertEquals("{\"signattachment\":[{\"uid\":\"up-9\"}],\"tempattachment\":[{\"uid\":\"t\"}]}", view.getPageCache().get(cacheKey));

        // Removing by uid deletes the stored attachment row.
        panel.remove(Map.of("uid", "up-1"));
        assertFalse(attachment((Long) row.getPkValue()));

    }
}
