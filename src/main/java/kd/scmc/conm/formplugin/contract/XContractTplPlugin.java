/*
 * Manages the text template and template version of contract change bills. registerListener hooks
 * two toolbars and the F7 pickers of both template fields. The F7 guards and the officeedit check
 * enforce an order: contract type first, then an enabled template, then a version. A changed
 * template or version goes through TplFieldChangeConfirmHelper.preCheck, which can ask the user to
 * confirm. confirmCallBack then either deletes the temporary attachment or restores the old value.
 * It matches on the callback ids and page-cache keys given to preCheck.
 * applyXTemplateDefaultVersion fills the version from the chosen template's default enabled row.
 */
package kd.scmc.conm.formplugin.contract;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.conm.business.helper.AmountHelper;
import kd.scmc.conm.business.helper.TplFieldChangeConfirmHelper;
import kd.scmc.conm.enums.BizConfirmStatusEnum;
import kd.scmc.conm.utils.CommonUtils;

/**
 * 合同变更单模板插件
 */
public class XContractTplPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks from both toolbars reach itemClick. Only modifyrow_pay is acted on there.
        this.addItemClickListeners("tbmain", "tbpayentry");
        BasedataEdit templateEdit = this.getView().getControl("xtemplate");
        // Each listener is added only when the form has that field, so the plugin also runs on
        // layouts without one of them.
        if (templateEdit != null) {
            templateEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit templateVersionEdit = this.getView().getControl("xtemplateversion");
        if (templateVersionEdit != null) {
            templateVersionEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "modifyrow_pay":
                // The current view is handed to AmountHelper.getAmountPlan. Nothing else happens
                // here.
                AmountHelper.getAmountPlan(this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The cast assumes every operation source is an AbstractOperate.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        String dataEntityName = this.getModel().getDataEntityType().getName();
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        switch (key) {
            case "officeedit":
                // 判断如果是协同咨询则添加确认状态校验
                if ("conm_xpurcontract".equalsIgnoreCase(dataEntityName)) {
                    Boolean iscollaconsult = (Boolean) this.getModel().getValue("iscollaconsult");
                    if (Boolean.TRUE.equals(iscollaconsult)) {
                        QFilter qFilter = new QFilter("id", "=", pkValue);
                        // Reads confirmstatus from the stored bill rather than from the form. The
                        // check therefore reflects the last saved status; an unsaved bill has none.
                        DynamicObject storedBill = BusinessDataServiceHelper.loadSingle(dataEntityName, "confirmstatus", new QFilter[]{qFilter});
                        String confirmStatus = storedBill == null ? null : storedBill.getString("confirmstatus");
                        // A missing, null or empty status passes, and so do INACTIVE, CONSULT and
                        // CONFIRM. For example, a stored status equal to CONSULT's value continues
                        // to the template checks. Any other non-empty value shows the tip and
                        // cancels officeedit.
                        if (confirmStatus != null && !confirmStatus.equals("") && !BizConfirmStatusEnum.INACTIVE.getValue().equals(confirmStatus)
                                && !BizConfirmStatusEnum.CONSULT.getValue().equals(confirmStatus)
                                && !BizConfirmStatusEnum.CONFIRM.getValue().equals(confirmStatus)) {
                            String tip = String.format(ResManager.loadKDString("确认状态为“空”、“磋商中”、“已确认”或“未启用”时，才能进行编辑文本操作。", "CollaPurContractPlugin_2", "scmc-conm-formplugin", new Object[0]));
                            this.getView().showTipNotification(tip);
                            args.setCancel(true);
                            return;
                        }
                    }
                }
                //文本编辑时，是否需要填写文本模板
                DynamicObject xtemplate = (DynamicObject) this.getModel().getValue("xtemplate");
                if (xtemplate == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择变更单模板。", "XContractTplPlugin_1", "scmc-conm-formplugin", new Object[]{}));
                    args.setCancel(true);
                    return;
                }

                DynamicObject xtemplateversion = (DynamicObject) this.getModel().getValue("xtemplateversion");
                if (xtemplateversion == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择变更单模板版本。", "XContractTplPlugin_3", "scmc-conm-formplugin", new Object[]{}));
                    args.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Both template fields share this listener, so the field name picks the guard.
        String key = e.getProperty().getName();
        IDataModel bill = this.getModel();
        switch (key) {
            case "xtemplate":
                // Without a contract type the template picker does not open.
                DynamicObject type = (DynamicObject) bill.getValue("type");
                if (type == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“合同类型”。", "XContractTplPlugin_0", "scmc-conm-formplugin", new Object[]{}));
                    e.setCancel(true);
                }
                break;
            case "xtemplateversion":
                DynamicObject xtemplate = (DynamicObject) bill.getValue("xtemplate");
                if (xtemplate == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择变更单模板。", "XContractTplPlugin_1", "scmc-conm-formplugin", new Object[]{}));
                    e.setCancel(true);
                } else if ("0".equals(xtemplate.get("enable"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("变更单模板已被禁用，请重新选择。", "XContractTplPlugin_2", "scmc-conm-formplugin", new Object[]{}));
                    e.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read. A change that CommonUtils.isRealChanged
        // rejects is ignored.
        if(!CommonUtils.isRealChanged(e.getChangeSet()[0])){
            return;
        }
        String propName = e.getProperty().getName();
        e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();

        switch (propName) {
            case "xtemplate"://合同模板变更
                // When preCheck returns true, handling stops here. The default version is applied
                // later in confirmCallBack, if the user answers Yes to "changeXTemplate". The
                // strings "changeXTemplate" and "xtemplateOld" must match those used in
                // confirmCallBack.
                if (TplFieldChangeConfirmHelper.preCheck(getView(), getModel(), this, "xtemplate",
                        oldValue, "changeXTemplate", "xtemplateOld", TplFieldChangeConfirmHelper::isSignAttachmentBinded))
                    return;
                applyXTemplateDefaultVersion();
                break;
            case "xtemplateversion":
                if (TplFieldChangeConfirmHelper.preCheck(getView(), getModel(), this, "xtemplateversion",
                        oldValue, "changeXTemplateVersion", "xtemplateVersionOld", TplFieldChangeConfirmHelper::isSignAttachmentBinded))
                    return;
                break;
            case "istax":
                // Toggling tax refreshes the billentry grid so its rows are redrawn.
                getView().updateView("billentry");
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Yes discards the temporary attachment and re-derives the version from the new template.
        // Any other result restores the template saved under "xtemplateOld".
        if ("changeXTemplate".equals(evt.getCallBackId())) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                TplFieldChangeConfirmHelper.deleteTempAttachment(getModel());
                applyXTemplateDefaultVersion();
            } else {
                TplFieldChangeConfirmHelper.rollbackFieldByCache(getView(), getModel(), "xtemplate", "xtemplateOld");
            }
        }
        // A version change has no follow-up on Yes beyond deleting the temporary attachment.
        // Otherwise the value is restored from "xtemplateVersionOld".
        if ("changeXTemplateVersion".equals(evt.getCallBackId())) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                TplFieldChangeConfirmHelper.deleteTempAttachment(getModel());
            } else {
                TplFieldChangeConfirmHelper.rollbackFieldByCache(getView(), getModel(), "xtemplateversion", "xtemplateVersionOld");
            }
        }
    }

    /**
     * Clears the version when no template is set. Otherwise it scans the template's
     * attachmententry rows and loads the first row that is both the default and enabled, as
     * conm_tempfileentry, by that row's primary key. With rows [default but disabled, default and
     * enabled], the second row is loaded. If no row qualifies, the version is set to null.
     */
    private void applyXTemplateDefaultVersion() {
        DynamicObject xtemplate = (DynamicObject) getModel().getValue("xtemplate");
        if (xtemplate == null) {
            getModel().setValue("xtemplateversion", null);
            return;
        }

        DynamicObjectCollection attachmentEntry = xtemplate.getDynamicObjectCollection("attachmententry");
        DynamicObject version = null;
        for (DynamicObject entry : attachmentEntry) {
            boolean defVersion = entry.getBoolean("isdefversion");
            boolean enable = entry.getBoolean("rowenablestatus");
            if (defVersion && enable) {
                Object pkValue = entry.getPkValue();
                version = BusinessDataServiceHelper.loadSingle(pkValue, "conm_tempfileentry");
                break;
            }
        }
        getModel().setValue("xtemplateversion", version);
    }
}
