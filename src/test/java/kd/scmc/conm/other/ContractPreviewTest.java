/*
 * Opens conm_contractpreview through Host and checks four things: how the preview fills a contract
 * template into the webofficeap control, where the document comes from, and what save and
 * attachment generation do, along with reload and replace. Documents are JSON holding a parts list
 * of plain text and mark objects, written into the attachment file service by upload. Each mark's
 * filled text or table is read back from the WebOffice control. Purchase contract 900 uses
 * template 11 version 22, whose file is /tpl/contract.docx, and every test reseeds Store and
 * re-uploads that file. Attachments the preview writes are read back from bos_attachment by panel.
 */
package kd.scmc.conm.other;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.mvc.form.FormView;
import kd.bos.service.attachment.FilePathService;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.scm.cooperate.service.CooperateSyncService;
import kd.scmc.conm.business.helper.ConmAppCacheHelper;
import kd.sdk.scmc.conm.extpoint.IDocumentRevisionPlugin;
import kd.sdk.scmc.conm.extpoint.IWebOfficePlugin;

/** Contract preview (ContractPreviewPlugin on conm_contractpreview). */
class ContractPreviewTest {
    /**
     * The marks cover each filling path. billno matches a bill field directly, and supp is a type
     * A variable with a source field path. payentry and termentry are type B tables, with and
     * without header tags. billentry has no variable row, and nosuch matches nothing. other is a
     * non-variable mark holding its own text.
     */
    private static final String TPL = "{\"parts\": [\"Purchase contract\", {\"mark\": \"variable_billno\"}, {\"mark\": \"variable_supp\"},"
            + " {\"mark\": \"variable_payentry\"}, {\"mark\": \"variable_termentry\"}, {\"mark\": \"variable_billentry\"},"
            + " {\"mark\": \"variable_nosuch\"}, {\"mark\": \"other\", \"text\": \"keep\"}]}";

    @BeforeEach
    void seed() {
        Store.clear();
        // Version 22 has file 31 and three variables; version 23 has no file. Bill entry material
        // 61 is purchase info whose master is material 71, and change bill 950 shares billno PC001
        // with bill 900.
        Store.loadSeed("""
            {"bd_supplier": [{"id": 41, "number": "S1", "name": "ACME"}],
             "bd_measureunits": [{"id": 51, "number": "pcs", "name": "Piece"}],
             "bd_material": [{"id": 71, "number": "M-01", "name": "Bolt"}],
             "bd_materialpurchaseinfo": [{"id": 61, "masterid": 71}],
             "bd_attachment": [{"id": 31, "name": "tpl.docx", "url": "/tpl/contract.docx", "type": "docx"}],
             "conm_tempfileentry": [{"id": 22, "number": "V1"}, {"id": 23, "number": "V2"}],
             "conm_template": [{"id": 11, "number": "T1", "attachmententry": [
                 {"id": 22, "version": "V1", "attachmentfile": [31], "subentryentity": [
                   {"varnum": "variable_supp", "vartype": "A", "srcfield": "supplier.name"},
                   {"varnum": "variable_payentry", "vartype": "B", "srcfield": "[\\"payrate\\",\\"payamount\\"]", "settings_tag": "[{\\"text\\":\\"Rate\\"},{\\"text\\":\\"Amount\\"}]"},
                   {"varnum": "variable_termentry", "vartype": "B", "srcfield": "[\\"termcontent\\"]"}]},
                 {"id": 23, "version": "V2"}]}],
             "conm_purcontract": [{"id": 900, "billno": "PC001", "billstatus": "A", "template": 11, "templateversion": 22, "supplier": 41,
                 "payentry": [{"seq": 1, "payrate": 30, "payamount": 300}, {"seq": 2, "payrate": 70, "payamount": 700}],
                 "termentry": [{"seq": 1, "termcontent": "Deliver on time"}],
                 "billentry": [{"seq": 1, "material": 61, "materialname": "Bolt", "qty": 5, "unit": 51, "priceandtax": 2, "amountandtax": 10}]}],
             "conm_xpurcontract": [{"id": 950, "billno": "PC001", "changebillno": "PC001-X1", "template": 11, "templateversion": 22}]}""");
        upload("/tpl/contract.docx", TPL);
    }

    /**
     * Writes the text as UTF-8 at the given path, replacing any earlier content there.
     */
    private static void upload(String path, String content) {
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("f", path, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * requestId is always set, becoming req-null when no page id is given. With a page id, the
     * request id is also cached against that page in ConmAppCacheHelper and passed as
     * contractPageID.
     */
    private static FormView preview(String entityId, Object billId, String pageId) {
        Map<String, Object> params = new HashMap<>();
        params.put("entityId", entityId);
        params.put("billId", billId);
        params.put("requestId", "req-" + pageId);
        if (pageId != null) {
            params.put("contractPageID", pageId);
            ConmAppCacheHelper.put("req-" + pageId, pageId);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("conm_contractpreview");
        parameter.setCustomParams(params);
        return Host.open(parameter);
    }

    private static FormView preview() {
        return preview("conm_purcontract", 900L, null);
    }

    private static WebOffice office(FormView view) {
        return view.getControl("webofficeap");
    }

    /**
     * Filters every stored attachment by its panel, across all bills.
     */
    private static List<DynamicObject> attachments(String panel) {
        return Store.rows("bos_attachment").stream().filter(a -> panel.equals(a.getString("fattachmentpanel"))).collect(Collectors.toList());
    }

    /**
     * ISO-8859-1 maps each byte to one char, so the string keeps the raw bytes and turns back into
     * the same bytes, as pdfText needs.
     */
    private static String read(DynamicObject attachment) throws Exception {
        FileService files = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = files.getInputStream(new FilePathService().getRealPath(attachment.getString("ffileid")))) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    private static String pdfText(DynamicObject attachment) throws Exception {
        try (PDDocument pdf = Loader.loadPDF(read(attachment).getBytes(StandardCharsets.ISO_8859_1))) {
            return new PDFTextStripper().getText(pdf);
        }
    }

    /**
     * Limit -1 keeps trailing empty cells when a row ends in "|".
     */
    private static List<List<String>> table(String... rows) {
        return java.util.Arrays.stream(rows).map(r -> List.of(r.split("\\|", -1))).collect(Collectors.toList());
    }

    @Test
    void openingFillsTheTemplateBookmarksFromTheBill() {
        WebOffice office = office(preview());
        // The URL carries the template path URL-encoded.
        assertTrue(office.getUrl().endsWith("path=%2Ftpl%2Fcontract.docx"));
        assertEquals("PC001", office.getText("variable_billno"));
        assertEquals("ACME", office.getText("variable_supp"));
        // Type B headers come from the settings_tag texts when given, and from the source field
        // names otherwise.
        assertEquals(table("Rate|Amount", "30|300", "70|700"), office.getTable("variable_payentry"));
        assertEquals(table("termcontent", "Deliver on time"), office.getTable("variable_termentry"));
        // With no variable row, billentry is filled with every column. Material shows M-01 through
        // purchase info 61's master, and unit shows its name rather than its number.
        assertEquals(table("seq|material|materialname|qty|unit|priceandtax|amountandtax", "1|M-01|Bolt|5|Piece|2|10"),
                office.getTable("variable_billentry"));
        // An unmatched variable mark gets four spaces, and a non-variable mark keeps its own text.
        assertEquals("    ", office.getText("variable_nosuch"));
        assertEquals("keep", office.getText("other"));
    }

    @Test
    void extensionValuesComeFirstAndAWrongTypeStopsTheFilling() {
        // Extension returns are used before normal filling: a String becomes text, a String[][]
        // becomes a table, and null falls through to normal filling, as payentry shows.
        PluginProxy.register("SCMC_CONM_CONTRACT_WEBOFFICE", (IWebOfficePlugin) (bill, mark) ->
                "variable_billno".equals(mark) ? "EXT-" + bill.getString("billno")
                        : "variable_supp".equals(mark) ? new String[][]{{"x"}} : null);
        WebOffice office = office(preview());
        assertEquals("EXT-PC001", office.getText("variable_billno"));
        assertEquals(table("x"), office.getTable("variable_supp"));
        assertEquals(table("Rate|Amount", "30|300", "70|700"), office.getTable("variable_payentry"));

        // Reseeds so the next preview starts again from the stored template.
        Store.clear();
        seed();
        // An Integer for a mark ends the filling: billno stays unfilled and the message names
        // String[][] as the expected type.
        PluginProxy.register("SCMC_CONM_CONTRACT_WEBOFFICE", (IWebOfficePlugin) (bill, mark) -> "variable_supp".equals(mark) ? 1 : null);
        FormView view = preview();
        assertNull(office(view).getText("variable_billno"));
        assertTrue(view.getMessages().get(0).contains("String[][]"));
    }

    @Test
    void openingPrefersTheLatestTempAttachmentThenTheSavedDocument() {
        // A saved document under the template and version path is used over the template itself.
        // One whose path also holds bill id 900 is used over that.
        upload("/conm_purcontract/11/22/PC001.docx", "{\"parts\": [{\"mark\": \"variable_billno\", \"text\": \"saved v1\"}]}");
        assertEquals("saved v1", office(preview()).getText("variable_billno"));
        upload("/conm_purcontract/900/11/22/PC001.docx", "{\"parts\": [{\"mark\": \"variable_billno\", \"text\": \"saved v2\"}]}");
        assertEquals("saved v2", office(preview()).getText("variable_billno"));

        upload("/t/old.docx", "{\"parts\": [{\"mark\": \"variable_billno\", \"text\": \"old\"}]}");
        upload("/t/new.docx", "{\"parts\": [{\"mark\": \"variable_billno\", \"text\": \"new\"}]}");
        // Temp attachments win over both. Of two, the later fcreatetime wins even though it has
        // the lower id, and its extension docx goes into the page cache as openFileType.
        Store.loadSeed("""
            {"bos_attachment": [
              {"id": 2, "fnumber": "u2", "finterid": "900", "fbilltype": "conm_purcontract", "fattachmentpanel": "tempattachment", "ffileid": "/t/old.docx", "fextname": "doc", "fcreatetime": "2024-01-01 10:00:00"},
              {"id": 1, "fnumber": "u1", "finterid": "900", "fbilltype": "conm_purcontract", "fattachmentpanel": "tempattachment", "ffileid": "/t/new.docx", "fextname": "docx", "fcreatetime": "2024-02-01 10:00:00"}]}""");
        // A revision plugin returning true for this bill opens the document with edit tracking.
        PluginProxy.register("SCMC_CONM_ATTCHTMENT_REVISION", (IDocumentRevisionPlugin) bill -> "PC001".equals(bill.getString("billno")));
        FormView view = preview();
        assertEquals("new", office(view).getText("variable_billno"));
        assertEquals("docx", view.getPageCache().get("openFileType"));
        assertEquals(WebOfficeTrackingType.TRACKING_EDIT, office(view).getTrackingType());
    }

    @Test
    void saveKeepsTheDocumentAsTheOnlyTempAttachment() {
        FormView view = preview();
        // Saving twice still leaves one temp attachment named after the billno. Index 1 is used
        // because the second save message follows the first.
        view.clickItem("toolbarap", "bar_save");
        view.clickItem("toolbarap", "bar_save");
        List<DynamicObject> temp = attachments("tempattachment");
        assertEquals(1, temp.size());
        assertEquals("PC001.docx", temp.get(0).getString("fattachmentname"));
        assertEquals("保存成功", view.getMessages().get(1));
        // Reopening loads the saved temp attachment, which still holds the filled supplier.
        assertEquals("ACME", office(preview()).getText("variable_supp"));
    }

    @Test
    void attachmentAsksForANameAndGeneratesTheSignAttachment() throws Exception {
        // The sync count is taken first, to show that a docx attachment on a bill in status A
        // sends no sync.
        int synced = CooperateSyncService.getReceived().size();
        FormView view = preview();
        view.clickItem("toolbarap", "bar_attachment");
        // The name form offers the billno as default. Closing it with a type and filename
        // generates the attachment.
        assertEquals("PC001", view.getLastShownForm().getCustomParam("filename"));
        view.closeShownForm(new HashMap<>(Map.of("type", "docx", "filename", "Contract")));
        List<DynamicObject> sign = attachments("signattachment");
        assertEquals(1, sign.size());
        assertEquals("Contract.docx", sign.get(0).getString("fattachmentname"));
        // The sign file is stored under a binding folder and holds the filled text. A temp
        // attachment is written as well.
        assertTrue(sign.get(0).getString("ffileid").contains("/binding/Contract.docx"));
        assertTrue(read(sign.get(0)).contains("ACME"));
        assertEquals(1, attachments("tempattachment").size());
        assertEquals("生成附件成功", view.getMessages().get(view.getMessages().size() - 1));
        assertEquals(synced, CooperateSyncService.getReceived().size());
    }

    @Test
    void attachmentAsPdfOverwritesTheSingleSignedVersionAndSyncs() throws Exception {
        DynamicObject bill = Store.get("conm_purcontract", 900L);
        // Status C plus CJK text in supplier and template checks that the PDF keeps non-Latin text
        // extractable.
        bill.set("billstatus", "C");
        Store.save(bill);
        Store.loadSeed("{\"bd_supplier\": [{\"id\": 41, \"number\": \"S1\", \"name\": \"华东钢铁有限公司\"}]}");
        upload("/tpl/contract.docx", "{\"parts\": [\"采购合同\", {\"mark\": \"variable_supp\"}, {\"mark\": \"variable_termentry\"}]}");
        FormView view = preview();
        view.clickItem("toolbarap", "bar_attachment");
        view.closeShownForm(new HashMap<>(Map.of("type", "pdf", "filename", "Contract")));
        DynamicObject first = attachments("signattachment").get(0);
        assertTrue(read(first).startsWith("%PDF"));
        String text = pdfText(first);
        assertTrue(text.contains("采购合同") && text.contains("华东钢铁有限公司") && text.contains("Deliver on time"), text);

        // With one signed version present, a second click shows no name form and overwrites it:
        // same pk and fnumber, a new ffileid, and still a PDF.
        view.clickItem("toolbarap", "bar_attachment");
        assertTrue(view.getShownForms().isEmpty());
        List<DynamicObject> sign = attachments("signattachment");
        assertEquals(1, sign.size());
        assertEquals(first.getPkValue(), sign.get(0).getPkValue());
        assertEquals(first.getString("fnumber"), sign.get(0).getString("fnumber"));
        assertNotEquals(first.getString("ffileid"), sign.get(0).getString("ffileid"));
        assertTrue(read(sign.get(0)).startsWith("%PDF"));
        // The latest sync is attach-add for bill 900, and its attachment uid is the sign
        // attachment's fnumber.
        var sync = CooperateSyncService.getReceived().get(CooperateSyncService.getReceived().size() - 1);
        assertEquals("attach-add conm_purcontract 900", sync.operate() + " " + sync.formId() + " " + sync.bills().get(0).getPkValue());
        assertEquals(sign.get(0).getString("fnumber"), ((List<Map<String, Object>>) sync.params().get("attachs")).get(0).get("uid"));
    }

    @Test
    void attachmentIsRefusedWithTwoSignedVersions() {
        // Two signed versions leave no single file to overwrite. The click is refused with the
        // multiple-files message, and no form is shown.
        Store.loadSeed("""
            {"bos_attachment": [
              {"id": 1, "fnumber": "u1", "finterid": "900", "fbilltype": "conm_purcontract", "fattachmentpanel": "signattachment", "fattachmentname": "a.pdf", "ffileid": "/x/1/binding/a.pdf"},
              {"id": 2, "fnumber": "u2", "finterid": "900", "fbilltype": "conm_purcontract", "fattachmentpanel": "signattachment", "fattachmentname": "b.pdf", "ffileid": "/x/2/binding/b.pdf"}]}""");
        FormView view = preview();
        view.clickItem("toolbarap", "bar_attachment");
        assertTrue(view.getShownForms().isEmpty());
        assertEquals("路径下存在多个文件，无法自动覆盖", view.getMessages().get(0));
    }

    @Test
    void reloadAsksThenReopensTheTemplateAndReplaceRefillsFromTheContract() {
        // officeedit on an open contract page shows the preview form, and opening that parameter
        // gives a preview linked to the page.
        FormView contract = Host.open("conm_purcontract", 900L);
        contract.invokeOperation("officeedit");
        FormView view = Host.open((FormShowParameter) contract.getLastShownForm());
        WebOffice office = office(view);
        office.modifyMarks(List.of(new kd.bos.form.control.model.WebOfficeMark("variable_billno", "edited")));
        // Reload asks first. No keeps the edited mark; Yes reloads the template and refills billno
        // from the bill.
        view.clickItem("toolbarap", "bar_reload");
        view.answerConfirm(MessageBoxResult.No);
        assertEquals("edited", office.getText("variable_billno"));
        view.clickItem("toolbarap", "bar_reload");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("PC001", office.getText("variable_billno"));

        // Replace refills from the open contract page's model, so the unsaved billno PC002
        // appears.
        contract.getModel().setValue("billno", "PC002");
        view.clickItem("toolbarap", "btn_replace");
        assertEquals("PC002", office.getText("variable_billno"));
    }

    @Test
    void twoContractsSentToPreviewShowTheirOwnBills() {
        Store.loadSeed("""
            {"conm_purcontract": [{"id": 901, "billno": "PC002", "billstatus": "A", "template": 11, "templateversion": 22, "supplier": 41}]}""");
        FormView first = Host.open("conm_purcontract", 900L);
        FormView second = Host.open("conm_purcontract", 901L);
        // Each preview is linked to its own contract page, so the first shows its unsaved billno
        // and the second shows PC002.
        first.getModel().setValue("billno", "PC001-edited");
        first.invokeOperation("officeedit");
        second.invokeOperation("officeedit");
        assertEquals("PC001-edited", office(Host.open((FormShowParameter) first.getLastShownForm())).getText("variable_billno"));
        assertEquals("PC002", office(Host.open((FormShowParameter) second.getLastShownForm())).getText("variable_billno"));
    }

    @Test
    void errorPaths() {
        // Without entity and bill ids, opening throws the parameter message.
        KDBizException noParams = assertThrows(KDBizException.class, () -> preview(null, null, null));
        assertEquals("获取参数信息失败，请稍后再试。", noParams.getMessage());

        DynamicObject bill = Store.get("conm_purcontract", 900L);
        // Version 23 has no file, so opening shows the missing-template-file message.
        bill.set("templateversion", 23L);
        Store.save(bill);
        FormView view = preview();
        assertEquals("合同模板文件信息缺失，请先维护合同模板。", view.getMessages().get(0));

        // With no version, reload with Yes shows the version message after the earlier one and
        // leaves the URL unset.
        bill.set("templateversion", null);
        Store.save(bill);
        view.clickItem("toolbarap", "bar_reload");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("获取模板版本失败，请重试。", view.getMessages().get(1));
        assertNull(office(view).getUrl());

        // Previewing change bill 950 from its open page throws the empty change-bill template
        // message.
        FormView change = Host.open("conm_xpurcontract", 950L);
        KDBizException noChangeTemplate = assertThrows(KDBizException.class, () -> preview("conm_xpurcontract", 950L, change.getPageId()));
        assertEquals("变更单模板为空。", noChangeTemplate.getMessage());
    }
}
