/*
 * Opens the purchase change bill through Host, either new or as seeded bill 301, and drives it
 * through its data model, controls and operations. It then reads the messages, pending confirms
 * and shown forms the plug-in leaves behind. Reseeding before each test keeps type 41, templates
 * 61–63, versions 72 and 74 and attachment 126 pointing at the same data. Values set between
 * beginInit and endInit set up states without the change handling a user edit triggers. Setting
 * template 61 that way leaves its version empty, while setting it normally defaults version 72.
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

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** Templates, text edit and pay plan on the purchase change bill (XContractTplPlugin). */
class XContractTplPluginTest {
    private static final String FORM = "conm_xpurcontract";

    /**
     * Needed because tests write to the Store: one saves a new confirm status, another deletes an
     * attachment.
     */
    @BeforeEach
    void seed() {
        TplFixture.seed();
    }

    @Test
    void changeTemplateF7OrderAndDefaultVersion() {
        FormView view = Host.open(FORM);
        IDataModel model = view.getModel();
        // Order of refusals: with no contract type the template F7 asks for the type, and with no
        // template the version F7 asks for the change template.
        assertEquals("请选择“合同类型”。", f7(view, "xtemplate"));
        assertEquals("请选择变更单模板。", f7(view, "xtemplateversion"));
        model.setValue("type", 41L);
        f7(view, "xtemplate");
        assertEquals("conm_template", ((kd.bos.list.ListShowParameter) view.getLastShownForm()).getBillFormId());
        model.setValue("xtemplate", 63L);
        // In the seed, template 63 draws the disabled-template message when its version F7 is
        // opened.
        assertEquals("变更单模板已被禁用，请重新选择。", f7(view, "xtemplateversion"));
        model.setValue("xtemplate", 62L);
        // Choosing template 62 fills the version with 74 on its own, and clearing the template
        // clears the version as well.
        assertEquals(74L, pk(view, "xtemplateversion"));
        model.setValue("xtemplate", null);
        assertNull(pk(view, "xtemplateversion"));
    }

    @Test
    void officeEditChecksConfirmStatusTemplateAndVersion() {
        FormView unsaved = Host.open(FORM);
        unsaved.getModel().setValue("iscollaconsult", true);
        unsaved.invokeOperation("officeedit");
        assertEquals("请选择变更单模板。", lastMessage(unsaved));
        FormView view = Host.open(FORM, 301L);
        view.invokeOperation("officeedit");
        // Bill 301 is seeded with a confirm status outside those the message allows, so text edit
        // stops before any template check.
        assertEquals("确认状态为“空”、“磋商中”、“已确认”或“未启用”时，才能进行编辑文本操作。", lastMessage(view));
        DynamicObject stored = Store.get(FORM, 301L);
        stored.set("confirmstatus", "A");
        Store.save(stored);
        // Only the saved row changed, not the open model, yet the test expects the status check to
        // pass now and the template check to fail.
        view.invokeOperation("officeedit");
        assertEquals("请选择变更单模板。", lastMessage(view));
        view.getModel().beginInit();
        view.getModel().setValue("xtemplate", 61L);
        view.getModel().endInit();
        view.invokeOperation("officeedit");
        // Template 61 was placed without change handling, so no version was defaulted and the
        // refusal moves on to the version; no form has opened yet.
        assertEquals("请选择变更单模板版本。", lastMessage(view));
        assertTrue(view.getShownForms().isEmpty());
        view.getModel().setValue("xtemplateversion", 72L);
        view.answerConfirm(MessageBoxResult.Yes);
        view.invokeOperation("officeedit");
        FormShowParameter preview = view.getLastShownForm();
        // With the version set and Yes given, text edit opens conm_contractpreview with the bill
        // pk 301 as the billId custom parameter.
        assertEquals("conm_contractpreview", preview.getFormId());
        assertEquals(301L, (Object) preview.getCustomParam("billId"));
    }

    @Test
    void boundSignAttachmentAsksBeforeTheChangeTemplateChanges() {
        FormView view = Host.open(FORM, 301L);
        view.getModel().setValue("xtemplate", 61L);
        // Bill 301 has sign attachment 126 bound in the seed, so a template change raises one
        // confirm before taking effect.
        assertEquals(1, view.getConfirms().size());
        view.answerConfirm(MessageBoxResult.No);
        // Answering No reverts the template to empty and keeps attachment 126.
        assertNull(pk(view, "xtemplate"));
        assertTrue(attachment(126L));
        view.getModel().setValue("xtemplate", 61L);
        view.answerConfirm(MessageBoxResult.Yes);
        // Answering Yes deletes attachment 126, keeps template 61, defaults version 72 and leaves
        // no confirm pending.
        assertFalse(attachment(126L));
        assertEquals(72L, pk(view, "xtemplateversion"));
        assertTrue(view.getConfirms().isEmpty());
    }

    @Test
    void modifyRowPayRefreshesThePlan() {
        FormView view = Host.open(FORM);
        IDataModel model = view.getModel();
        // Total 300 and a pay rate of 50 on a new payentry row are placed without change handling,
        // so no pay amount is computed yet.
        model.beginInit();
        model.setValue("totalallamount", 300);
        model.setValue("payrate", 50, model.createNewEntryRow("payentry"));
        model.endInit();
        // The modifyrow_pay item recomputes the row; the expected 150 is 300 × 50 / 100, so the
        // rate acts as a percentage.
        view.clickItem("tbpayentry", "modifyrow_pay");
        // compareTo rather than equals, since BigDecimal.equals would fail on a scale difference
        // such as 150.00.
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) model.getValue("payamount", 0)));
    }
}
