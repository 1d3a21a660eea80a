/*
 * Drives the agreement forms through Host and checks them against the Store rows that TplFixture
 * seeds. It covers default values, lookup prompts, confirm dialogs, operations and the sign
 * attachment panel. Each test opens a FormView, sets model values or invokes operations, and
 * answers any pending confirm. It then reads back model values, toolbar visibility, page cache
 * entries, opened URLs or Store rows. The purchase agreement form asks before changes that touch a
 * bound sign attachment and before validity operations. The termination agreement form is used
 * where the flow must run without asking.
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
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.scmc.conm.business.helper.ConmAppCacheHelper;

/** Bill types, templates, statuses and sign attachments on the agreement forms (AgreementTplPlugin). */
class AgreementTplPluginTest {
    /**
     * Purchase agreement form id. The termination agreement form is opened by its literal id only
     * where a test needs the contrasting behaviour.
     */
    private static final String FORM = "conm_pursupagrt";

    /**
     * Reseeds before every test, because tests delete attachments and bind new rows in the shared
     * Store and later tests rely on the seeded ids.
     */
    @BeforeEach
    void seed() {
        TplFixture.seed();
    }

    @Test
    void newAgreementTakesTheDefaultBillTypesCategoryAndDefaultType() {
        // A new bill with no pk. The five defaults (bill type, category and type ids, sign and
        // filing status) are joined with spaces so one assertion checks them all.
        DynamicObject bill = Host.open(FORM).getModel().getDataEntity();
        assertEquals("12 31 41 A A", bill.get("billtype.id") + " " + bill.get("category.id") + " " + bill.get("type.id") + " "
                + bill.get("signstatus") + " " + bill.get("filingstatus"));

        // no default bill type of the termination agreement in the store
        FormView view = Host.open("conm_purendagrt");
        assertEquals("请选择单据类型信息。", f7(view, "type"));
        assertEquals("请选择“合同类型”。", f7(view, "template"));
        assertEquals("请选择合同模板。", f7(view, "templateversion"));
        assertTrue(view.getShownForms().isEmpty());
        // Choosing type 42 by hand recomputes the sign status to E and switches the toolbar to
        // show filing and hide review.
        view.getModel().setValue("type", 42L);
        assertEquals("E", view.getModel().getValue("signstatus"));
        assertTrue(view.isVisible("bar_filing"));
        assertFalse(view.isVisible("bar_review"));
    }

    @Test
    void templateChangesAskWhileTheSignAttachmentIsBound() {
        // Bill 201 starts with template 61, type 41 and a bound sign attachment 124, so changing
        // the template or the type raises a confirm.
        FormView view = Host.open(FORM, 201L);
        view.getModel().setValue("template", 62L);
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(61L, pk(view, "template"));
        assertTrue(attachment(124L));
        view.getModel().setValue("type", 42L);
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(41L, pk(view, "type"));

        view.getModel().setValue("template", 62L);
        // Yes unbinds attachment 124 and fills the new template's default version, 74.
        view.answerConfirm(MessageBoxResult.Yes);
        assertFalse(attachment(124L));
        assertEquals(74L, pk(view, "templateversion"));
        // Picking version 71 from the version list sets the template to 61, which owns that
        // version. The pick is kept instead of being replaced by a default, and no further confirm
        // is queued.
        TplFixture.pickVersion(view, view.getPlugins().get(0), 71L);
        assertEquals(61L, pk(view, "template"));
        assertEquals(71L, pk(view, "templateversion"));
        assertTrue(view.getConfirms().isEmpty());
    }

    @Test
    void bizValidAndBizInvalidAskFirst() {
        // One counter slot per operation, so the handler lambdas can increment them.
        int[] runs = new int[2];
        Host.onOperation("bizvalid", (v, r) -> runs[0]++);
        Host.onOperation("bizinvalid", (v, r) -> runs[1]++);
        FormView view = Host.open(FORM, 201L);
        // Sign status B plus a start date in the future make bizvalid ask first; answering Yes
        // runs it once.
        view.getModel().setValue("signstatus", "B");
        view.getModel().setValue("biztimebegin", "2099-01-01");
        view.invokeOperation("bizvalid");
        view.answerConfirm(MessageBoxResult.Yes);
        view.invokeOperation("bizinvalid");
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(1, runs[0]);
        assertEquals(0, runs[1]);
        view.invokeOperation("bizinvalid");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, runs[1]);
        // the termination agreement runs without asking
        Host.open("conm_purendagrt").invokeOperation("bizinvalid");
        // The termination form's bizinvalid ran with no answer given, so the count reaches 2.
        assertEquals(2, runs[1]);
    }

    @Test
    void tdaCachesTheAttachmentRowsAndOfficeEditOpensThePreviewUrl() {
        FormView view = Host.open(FORM, 201L);
        // tda caches the attachment rows as JSON under the bill id key "201", titled
        // attachmententry. Row 1 has uid u-v2 and row 0 records its creator.
        view.invokeOperation("tda");
        JSONObject cached = JSON.parseObject(view.getPageCache().getBigObject("201"));
        assertEquals("attachmententry", cached.getString("title"));
        assertEquals("u-v2", cached.getJSONArray("data").getJSONObject(1).getString("uid"));
        assertEquals("Alice", cached.getJSONArray("data").getJSONObject(0).getString("creator"));

        // officeedit opens a preview URL carrying the form, bill, entity and page ids. The regex
        // pulls out requestId, and ConmAppCacheHelper maps that id back to this page id.
        view.invokeOperation("officeedit");
        String url = view.getOpenedUrls().get(0);
        assertTrue(url.contains("formId=conm_contractpreview") && url.contains("billId=201") && url.contains("entityId=" + FORM));
        assertTrue(url.contains("contractPageID=" + view.getPageId()));
        assertEquals(view.getPageId(), ConmAppCacheHelper.get(url.replaceAll(".*requestId=([^&]*).*", "$1"), String.class));

        // An unsaved bill has no template file, so officeedit only shows a message and opens no
        // URL.
        FormView fresh = Host.open(FORM);
        fresh.invokeOperation("officeedit");
        assertEquals("请维护合同模板文件信息。", lastMessage(fresh));
        assertTrue(fresh.getOpenedUrls().isEmpty());
    }

    @Test
    void signAttachmentsArePersistedAndRemoved() {
        FormView view = Host.open(FORM, 201L);
        // A one-byte file saved in the temp cache gives the upload a URL to read from.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("a.pdf", new ByteArrayInputStream(new byte[]{7}), 60);
        view.getPageCache().put("TampAttCache" + view.getPageId(), "{\"signattachment\":[{\"uid\":\"up-1\"}]}");
        AttachmentPanel panel = view.getControl("signattachment");
        panel.upload(new HashMap<>(Map.of("url", url, "name", "a.pdf", "uid", "up-1", "size", 1)));
        // The upload writes a bos_attachment row whose fnumber is the uid, bound to bill 201 and
        // to the signattachment panel.
        DynamicObject row = Store.rows("bos_attachment").stream().filter(r -> "up-1".equals(r.getString("fnumber"))).findFirst().get();
        assertEquals("201 signattachment", row.getString("finterid") + " " + row.getString("fattachmentpanel"));
        assertTrue(JSON.parseObject(view.getPageCache().get("TampAttCache" + view.getPageId())).getJSONArray("signattachment").isEmpty());
        // Removing by uid deletes the stored row itself, not just the panel entry.
        panel.remove(Map.of("uid", "up-1"));
        assertNull(Store.get("bos_attachment", row.getPkValue()));
    }
}
