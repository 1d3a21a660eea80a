/*
 * Drives the contract bill form: it gates the category, type, template and template-version
 * pickers so each needs the one before it, and cascades a changed value into the fields that
 * depend on it (template version, contract property, sign/review/filing status, applicable-org
 * rows). The biz valid, invalid and terminate operations are cancelled once to show a Yes/No
 * dialog, and confirmCallBack re-invokes them with the "afterconfirm" option so the second pass
 * goes through. Changing type, template or version while a signing attachment is bound also waits
 * for confirmation, keyed by callback ids and cache keys shared between propertyChanged and
 * confirmCallBack. Page-cache entries carry state between events: the template attachment JSON for
 * the tda operations, the temporary attachment list, the old template id and a flag that skips
 * applicable-scope handling.
 */
package kd.scmc.conm.formplugin.tpl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.AmountPlanContextHelper;
import kd.scmc.conm.business.helper.AmountHelper;
import kd.scmc.conm.business.helper.BillImportHelper;
import kd.scmc.conm.business.helper.BillTypeParameterHelper;
import kd.scmc.conm.business.helper.ConmAppCacheHelper;
import kd.scmc.conm.business.helper.CurrencyHelper;
import kd.scmc.conm.business.helper.TplFieldChangeConfirmHelper;
import kd.scmc.conm.business.helper.WebOfficeShowHelper;
import kd.scmc.conm.business.pojo.ContractAtt;
import kd.scmc.conm.business.pojo.ContractAttData;
import kd.scmc.conm.enums.BizChangeStatusEnum;
import kd.scmc.conm.enums.BizReviewStatusEnum;
import kd.scmc.conm.enums.BizSignStatusEnum;
import kd.scmc.conm.enums.BizTerminateStatusEnum;
import kd.scmc.conm.enums.BizValidStatusEnum;
import kd.scmc.conm.enums.ContractBizModeEnum;
import kd.scmc.conm.enums.ContractSuitScopeEnum;
import kd.scmc.conm.enums.EnableStatusEnum;
import kd.scmc.conm.enums.FilingStatusEnum;
import kd.scmc.conm.enums.StatusEnum;
import kd.scmc.conm.utils.CommonUtils;

/**
 * The plugin registers itself both as the F7 listener for the three basedata pickers and as the
 * upload listener for the signing attachment panel. It keeps no instance fields, so every piece of
 * cross-event state lives in the model or the page cache.
 */
public class ContractTplPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, UploadListener {
    private static final Log logger = LogFactory.getLog(ContractTplPlugin.class);
    /**
     * Option variable that marks a confirmed re-run. beforeDoOperation only checks whether the
     * variable exists (tryGetVariableValue), not what it holds. confirmCallBack sets it to "true"
     * before re-invoking the operation.
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each picker is null-checked, so a form layout without one of these fields still
        // registers the others. beforeF7Select then tells the three apart by property name.
        BasedataEdit typeEdit = this.getView().getControl("type");
        if (typeEdit != null) {
            typeEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit templateEdit = this.getView().getControl("template");
        if (templateEdit != null) {
            templateEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit templateVersionEdit = this.getView().getControl("templateversion");
        if (templateVersionEdit != null) {
            templateVersionEdit.addBeforeF7SelectListener(this);
        }

        // Uploads and removals on this panel reach afterUpload and afterRemove. Both methods
        // filter again by panel key.
        AttachmentPanel signattachment = (AttachmentPanel) this.getView().getControl("signattachment");
        signattachment.addUploadListener(this);

        this.addItemClickListeners(new String[]{"tbmain", "tbpayentry"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so the filing and review buttons match the status values just loaded.
        // It uses the same rule as setHeadStatus.
        this.barBtnProcess();

        String bizMode = (String) this.getModel().getValue("bizmode");
        // Applicable scope can be edited only in unified-negotiation/sub-sign mode. This is the
        // same rule the bizmode branch of propertyChanged applies on change.
        if (!ContractBizModeEnum.UNIFIEDNEGO_SUBSIGN.getValue().equals(bizMode)) {
            this.getView().setEnable(Boolean.FALSE, "suitscope");
        } else {
            this.getView().setEnable(Boolean.TRUE, "suitscope");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The creation type comes from the page cache. Header defaults are filled only for import
        // creation that is not via API; bills created any other way return without defaults.
        String billcretype = this.getPageCache().get("billcretype");
        if (!BillImportHelper.isImport(billcretype)) {
            return;
        }

        if (BillImportHelper.isAPI(billcretype)) {
            return;
        }
        this.headDefaultValue();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        String entryName = e.getEntryProp().getName();
        e.getEntryProp().getKeyFieldId();
        switch (entryName) {
            case "payentry":
                // When no amount-plan dimension is configured for this entity and bill, a new
                // payment row recomputes the payment plan from the view.
                if (!AmountPlanContextHelper.hasDimensionConfigured(this.getView().getEntityId(), this.getModel().getDataEntity())) {
                    changePayEntry();
                }
                break;
            case "suitentry":
                if (rowDataEntities != null && rowDataEntities.length > 0) {
                    for (RowDataEntity rowDataEntity : rowDataEntities) {
                        int rowIndex = rowDataEntity.getRowIndex();
                        // Every new applicable-org row starts with its org cleared, whatever value
                        // the row was created with.
                        this.getModel().setValue("suitorg", null, rowIndex);
                    }
                }
                break;
        }
    }

    /**
     * Enforces the chain category → type → template → template version. An empty upstream field
     * cancels the picker and shows a tip instead of opening the list.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        IDataModel bill = this.getModel();
        switch (key) {
            case "type":
                DynamicObject category = (DynamicObject) bill.getValue("category");
                if (category == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先维护合同种类信息。", "ContractTplPlugin_0", "scmc-conm-formplugin"));
                    e.setCancel(true);
                }
                break;
            case "template":
                DynamicObject type = (DynamicObject) bill.getValue("type");
                if (type == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“合同类型”。", "ContractTplPlugin_1", "scmc-conm-formplugin"));
                    e.setCancel(true);
                }
                break;
            case "templateversion":
                DynamicObject template = (DynamicObject) bill.getValue("template");
                if (template == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择合同模板信息。", "ContractTplPlugin_12", "scmc-conm-formplugin"));
                    e.setCancel(true);
                } else if ("0".equals(template.get("enable"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("合同模板已禁用，请重新选择。", "ContractTplPlugin_15", "scmc-conm-formplugin"));
                    e.setCancel(true);
                }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The "template" action returns selected template-version rows, whose primary keys are
        // attachment-entry ids of conm_template. Only the first selected row is used.
        if ("template".equalsIgnoreCase(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData != null && returnData.size() > 0) {
                DynamicObject template = getModel().getDataEntity().getDynamicObject("template");
                if (template != null) {
                    // The template being replaced is remembered in the page cache under
                    // "oldTemplateId" before the model value changes.
                    getPageCache().put("oldTemplateId", template.getPkValue().toString());
                }
                // Finds the template whose attachment entry has the selected id, so template and
                // version always point at the same template.
                DynamicObject entry = QueryServiceHelper.queryOne("conm_template", "id,attachmententry.version", new QFilter("attachmententry.id", "=", returnData.get(0).getPrimaryKeyValue()).toArray());
                if (entry != null) {
                    // Template is set before version on purpose. Setting the template fires
                    // propertyChanged, which may write the default version, and the explicit
                    // version set next then replaces it with the row the user picked.
                    getModel().setValue("template", entry.get("id"));
                }
                getModel().setValue("templateversion", returnData.get(0).getPrimaryKeyValue());
            }
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is examined. Changes that
        // CommonUtils.isRealChanged rejects stop here before any cascade.
        if (!CommonUtils.isRealChanged(e.getChangeSet()[0])) {
            return;
        }

        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propName) {
            // Any change to the total amount, a pay rate or a pay amount rebuilds the payment plan
            // through AmountHelper.
            case "totalallamount":
            case "payrate":
            case "payamount":
                changePayEntry();
                break;
            case "term":
                setTermConText(newValue, rowIndex);
                break;
            // If a template is set and preCheck returns true, the change is parked behind a
            // confirmation with callback "changeTypeWithTemplate". The old type is kept under
            // "typeOldByTplConfirm" so a No can roll it back, and the Yes branch repeats the steps
            // below.
            case "type":
                // 模板已绑定签章附件时，合同类型变更需二次确认
                if (getModel().getValue("template") != null
                        && TplFieldChangeConfirmHelper.preCheck(getView(), getModel(), this, "type", oldValue, "changeTypeWithTemplate",
                        "typeOldByTplConfirm", TplFieldChangeConfirmHelper::isSignAttachmentBinded)) {
                    break;
                }
                // Clearing the template also fires this handler's template branch. The contract
                // property is then copied from the new type.
                getModel().setValue("template", null);
                if (newValue != null) {
                    getModel().setValue("conmprop", ((DynamicObject) newValue).getString("conmprop"));
                }
                // Recomputes sign, review and filing status and the toolbar from the newly
                // selected type.
                this.setHeadStatus();
                break;
            case "billtype":
                // Bill type may not be emptied: the old value is written back. That write fires
                // this handler again with a non-null value, which passes through without doing
                // anything.
                if (newValue == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("单据类型不能为空。", "ContractTplPlugin_10", "scmc-conm-formplugin"));
                    getModel().setValue("billtype", e.getChangeSet()[0].getOldValue());
                }
                break;
            case "templateversion":
                // 模板已绑定签章附件时，版本变更需二次确认
                if (TplFieldChangeConfirmHelper.preCheck(getView(), getModel(), this, "templateversion", oldValue, "changeTemplateVersion",
                        "templateVersionOld", TplFieldChangeConfirmHelper::isSignAttachmentBinded)) {
                    break;
                }
                break;
            case "template":
                // 模板已绑定签章附件时，模板变更需二次确认；确认后清签章附件 -> 默认版本联动
                if (TplFieldChangeConfirmHelper.preCheck(getView(), getModel(), this, "template", oldValue, "changeTemplate",
                        "templateOld", TplFieldChangeConfirmHelper::isSignAttachmentBinded)) {
                    break;
                }
                applyTemplateDefaultVersion();
                break;
            case "bizmode":
                // A mode change empties the applicable-org rows and resets scope. Example: the
                // unified-negotiation/sub-sign value enables scope and sets ALLORG; any other
                // value disables it and sets CURRENTORG.
                if (newValue != null) {
                    this.getModel().deleteEntryData("suitentry");
                    if (ContractBizModeEnum.UNIFIEDNEGO_SUBSIGN.getValue().equals(newValue.toString())) {
                        this.getView().setEnable(Boolean.TRUE, "suitscope");
                        // Writing suitscope fires the suitscope branch below, which deletes the
                        // entry again unless the skip flag is set.
                        this.getModel().setValue("suitscope", ContractSuitScopeEnum.ALLORG.getValue());
                    } else {
                        this.getView().setEnable(Boolean.FALSE, "suitscope");
                        this.getModel().setValue("suitscope", ContractSuitScopeEnum.CURRENTORG.getValue());
                    }
                }
                break;
            case "suitscope":
                // Other code can set this page-cache flag to "true" to change scope without wiping
                // the applicable-org rows. Any other value, or no value, lets the rows be deleted.
                String isSkip = this.getPageCache().get("skip_suitcope_tpl_propertychanged");
                if ("true".equals(isSkip)) {
                    break;
                }
                if (newValue != null) {
                    this.getModel().deleteEntryData("suitentry");
                }
            default:
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // Current server time, compared against the contract start date for the early-effect
        // warning.
        Date nowTime = new Date(System.currentTimeMillis());
        String billname;
        switch (key) {
            case "bizvalid":
                billname = this.getModel().getDataEntityType().getName();
                // Change bills return before any check, so bizvalid on them never shows the
                // early-effect dialog.
                if ("conm_xpurcontract".equals(billname) || "conm_xsalcontract".equals(billname)) { //变更单不执行校验
                    return;
                }

                // The early-effect dialog is considered only when an org is set.
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (org != null) {
                    Date biztimebegin = (Date) getModel().getValue("biztimebegin");
                    String validStatus = (String) this.getModel().getValue("validstatus");
                    String signStatus = (String) this.getModel().getValue("signstatus");
                    String reviewStatus = (String) this.getModel().getValue("reviewstatus");
                    String auditStatus = (String) this.getModel().getValue("billstatus");
                    // Three status combinations trigger the dialog. Example: signing inactive,
                    // review inactive, bill audited, not yet valid, and now before the start date
                    // matches case 1. Signing inactive with review passed matches case 2. Signed
                    // and not valid matches case 3. In each case today must be before the start
                    // date.
                    Boolean isCheck = Boolean.FALSE;
                    //（1）不启动签字、不启动审批的合同在【审核态、未生效、操作时间小于合同起始日期】下弹框提示信息
                    if (BizSignStatusEnum.INACTIVE.getValue().equals(signStatus)
                            && BizReviewStatusEnum.INACTIVE.getValue().equals(reviewStatus)
                            && StatusEnum.AUDIT.getValue().equals(auditStatus)
                            && BizValidStatusEnum.UNVALID.getValue().equals(validStatus)
                            && nowTime.before(biztimebegin)) {
                        isCheck = Boolean.TRUE;
                        //（2）不启动签字、启动审批的合同，在【审批通过、未生效、操作时间小于合同起始日期】下弹框提示信息
                    } else if (BizSignStatusEnum.INACTIVE.getValue().equals(signStatus)
                            && (!BizReviewStatusEnum.INACTIVE.getValue().equals(reviewStatus))
                            && BizReviewStatusEnum.PASS.getValue().equals(reviewStatus)
                            && BizValidStatusEnum.UNVALID.getValue().equals(validStatus)
                            && nowTime.before(biztimebegin)
                    ) {
                        isCheck = Boolean.TRUE;
                        //（3）启动签字的合同，在【已签署、未生效、操作时间小于合同起始日期】下弹框提示信息
                    } else if (BizSignStatusEnum.SIGN.getValue().equals(signStatus)
                            && BizValidStatusEnum.UNVALID.getValue().equals(validStatus)
                            && nowTime.before(biztimebegin)) {
                        isCheck = Boolean.TRUE;
                    }

                    if (isCheck) {
                        FormOperate operate = (FormOperate) args.getSource();
                        RefObject<String> afterConfirm = new RefObject();
                        // First pass: the option has no afterconfirm variable, so the dialog is
                        // shown and the operation is cancelled. After Yes, confirmCallBack
                        // re-invokes with the variable, this block is skipped and bizvalid runs.
                        if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bizvalid", this);
                            this.getView().showConfirm(ResManager.loadKDString("当前操作时间小于合同起始日期，是否提前生效？", "ContractTplPlugin_3", "scmc-conm-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                            args.setCancel(true);
                        }
                    }
                }
                break;
            case "bizinvalid":
                FormOperate formOperate = (FormOperate) args.getSource();
                RefObject<String> refObject = new RefObject();
                // Invalidation always asks once, with no status condition, because it cannot be
                // reversed.
                if (!formOperate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, refObject)) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bizinvalid", this);
                    this.getView().showConfirm(ResManager.loadKDString("合同失效后无法重新生效，是否失效？", "ContractTplPlugin_4", "scmc-conm-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    args.setCancel(true);
                }
                break;
            case "bizterminate":
                billname = this.getModel().getDataEntityType().getName();
                // The terminate check applies only to purchase and sale contracts. The statuses
                // are reloaded from the database by primary key, so unsaved edits on the page do
                // not count.
                if ("conm_purcontract".equals(billname) || "conm_salcontract".equals(billname)) {
                    Long billId = (Long) this.getModel().getDataEntity().getPkValue();
                    DynamicObject conmBill = BusinessDataServiceHelper.loadSingle(billId, billname, "id,validstatus,changestatus,terminatestatus");
                    if (conmBill != null) {
                        //仅允许“已生效/已失效”、“未终止”且非“变更中”的有效数据进行终止操作。
                        String valid = conmBill.getString("validstatus");
                        String changeStatus = conmBill.getString("changestatus");
                        String terminateStatus = conmBill.getString("terminatestatus");
                        // Termination is allowed only when the bill is not changing, not in the
                        // unvalid status and not already terminated. Any other combination shows a
                        // message and cancels.
                        if (!BizChangeStatusEnum.CHANGING.getValue().equals(changeStatus) &&
                                (!BizValidStatusEnum.UNVALID.getValue().equals(valid)) &&
                                (!BizTerminateStatusEnum.TERMINATE.getValue().equals(terminateStatus))) {
                            FormOperate operate = (FormOperate) args.getSource();
                            RefObject<String> afterConfirm = new RefObject();
                            if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
                                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bizterminate", this);
                                this.getView().showConfirm(ResManager.loadKDString("“终止”操作后，终止状态不可撤销，是否终止操作？", "ContractTplPlugin_5", "scmc-conm-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                                args.setCancel(true);
                            }
                        } else {
                            this.getView().showMessage(ResManager.loadKDString("请选择“已生效/已失效”、“未终止”且非“变更中”的有效数据进行终止操作。", "ContractTplPlugin_6", "scmc-conm-formplugin"));
                            args.setCancel(true);
                        }
                    }
                }
                break;
            case "tdahistory":
            case "tda":
                // 未保存的单据给出提示
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                // A null or zero primary key means the bill has not been saved yet, so both tda
                // operations stop here.
                if (pkValue == null || Long.valueOf(0L).equals(pkValue)) {
                    this.getView().showMessage(ResManager.loadKDString("请先保存单据后再试。", "ContractTplPlugin_16", "scmc-conm-formplugin"));
                    args.setCancel(true);
                    return;
                }

                DynamicObject templateVersion = (DynamicObject) this.getModel().getValue("templateversion");
                DynamicObject template = (DynamicObject) this.getModel().getValue("template");
                List<ContractAttData> attDataList = new ArrayList<>();
                if (templateVersion != null && template != null) {
                    // Loads the full template and scans its attachment entries for the one whose
                    // key equals the selected version.
                    DynamicObject templateObj = ORM.create().queryOne("conm_template", new QFilter[]{new QFilter("id", "=", template.getPkValue())});
                    if (templateObj != null) {
                        DynamicObjectCollection entryCollection = templateObj.getDynamicObjectCollection("attachmententry");

                        for (DynamicObject entry : entryCollection) {
                            if (entry.getPkValue().equals(templateVersion.getPkValue())) {
                                String filename = entry.getString("filename");
                                DynamicObjectCollection attachmentFile = entry.getDynamicObjectCollection("attachmentfile");
                                // Only the first file of the matching entry is taken. An entry
                                // without files adds nothing.
                                if (attachmentFile != null && attachmentFile.size() >= 1) {
                                    DynamicObject file = attachmentFile.get(0);
                                    DynamicObject fBaseDataId = file.getDynamicObject("fbasedataid");
                                    String uid = fBaseDataId.getString("uid");
                                    DynamicObject creator = fBaseDataId.getDynamicObject("creator");
                                    // The creator name stays empty when the file has no creator or
                                    // the user record cannot be loaded.
                                    String creatorName = "";
                                    if (creator != null) {
                                        DynamicObject userObj = BusinessDataServiceHelper.loadSingle(creator.getPkValue(), "bos_user");
                                        if (userObj != null) {
                                            creatorName = userObj.getString("name");
                                        }
                                    }
                                    Object createTime = fBaseDataId.get("createtime");
                                    String url = fBaseDataId.getString("url");
                                    String type = fBaseDataId.getString("type");
                                    String size = fBaseDataId.getString("size");
                                    ContractAttData attData = new ContractAttData(uid, creatorName, createTime, url, filename, type, size);
                                    attDataList.add(attData);
                                }
                            }
                        }
                    }
                }

                // A non-empty list is stored as JSON under "contractAtt". Otherwise the key is
                // removed, so a value left by an earlier run does not remain in the page cache.
                if (!attDataList.isEmpty()) {
                    ContractAtt contractAtt = new ContractAtt();
                    contractAtt.setData(attDataList);
                    logger.info("contractAtt:" + JSON.toJSONString(contractAtt));
                    this.getView().getPageCache().putBigObject("contractAtt", JSON.toJSONString(contractAtt));
                } else {
                    this.getView().getPageCache().removeBigObject("contractAtt");
                }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        OperationResult result = evt.getOperationResult();
        switch (operateKey) {
            case "officeedit":
                // Preview opens only when the officeedit operation passed validation.
                if (result.getValidateResult().isSuccess()) {
                    this.preview();
                }
                break;
            case "deleteentry_pay":
                // After payment rows are deleted, the plan is recomputed under the same dimension
                // condition as afterAddRow.
                if (!AmountPlanContextHelper.hasDimensionConfigured(this.getView().getEntityId(), this.getModel().getDataEntity())) {
                    changePayEntry();
                }
            default:
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        Object source = evt.getSource();
        DynamicObject bill = this.getModel().getDataEntity();
        Object pkValue = bill.getPkValue();
        String formId = bill.getDataEntityType().getName();
        Object[] urls = evt.getUrls();
        if (source instanceof AttachmentPanel) {
            AttachmentPanel panel = (AttachmentPanel) source;
            String key = panel.getKey();
            // Acts only on the signing panel, only for a saved bill (key not zero), and only when
            // at least one file arrived.
            if ("signattachment".equalsIgnoreCase(key) && (Long) pkValue != 0 && urls.length > 0) {

                List<Map<String, Object>> attachments = new ArrayList<>(urls.length);
                Set<String> uidSet = new HashSet<>(16);
                for (Object urlObj : urls) {
                    Map<String, Object> map = (Map) urlObj;
                    String tempUrl = (String) map.get("url");
                    String fileName = (String) map.get("name");
                    // Moves each temporary upload into the file service under the "conm" app, this
                    // form and bill key. The returned URL replaces the temporary one in the saved
                    // record.
                    String url = AttachmentServiceHelper.saveTempToFileService(tempUrl, "conm", formId, pkValue, fileName, false, false);
                    Map<String, Object> fileInfo = new HashMap<>();
                    fileInfo.put("name", fileName);
                    fileInfo.put("url", url);
                    // uid and size are copied as the client sent them. The uid is also collected
                    // so the matching temporary cache entries can be dropped.
                    fileInfo.put("uid", map.get("uid"));
                    fileInfo.put("size", map.get("size"));
                    attachments.add(fileInfo);

                    uidSet.add((String) map.get("uid"));
                }

                // The temporary cache is cleaned before the files are bound to the bill's
                // signattachment field.
                removeAttachmentCache(uidSet);
                AttachmentServiceHelper.upload(formId, pkValue, "signattachment", attachments);
            }
        }
    }

    private void removeAttachmentCache(Set<String> uids) {
        IPageCache cache = this.getView().getPageCache();
        // The cache entry is page-specific JSON: a map from panel key to a list of attachment
        // maps.
        String cacheJsonString = cache.get("TampAttCache" + this.getView().getPageId());

        // Nothing happens when there are no uids or the cache entry is empty.
        if (uids != null && uids.size() > 0 && !StringUtils.isEmpty(cacheJsonString)) {
            Map<String, Object> attachmentInfo = SerializationUtils.fromJsonString(cacheJsonString, Map.class);
            if (attachmentInfo != null) {
                List<HashMap<String, Object>> signattachment = (List<HashMap<String, Object>>) attachmentInfo.get("signattachment");
                // Matches are gathered first and removed afterwards, so the list is not modified
                // while the loop iterates over it.
                List<HashMap<String, Object>> removeCache = new ArrayList<>(16);
                if (signattachment != null) {
                    for (HashMap<String, Object> attMap : signattachment) {
                        if (attMap != null) {
                            String uid = (String) attMap.get("uid");
                            if (StringUtils.isNotEmpty(uid) && uids.contains(uid)) {
                                removeCache.add(attMap);
                            }
                        }
                    }
                    for (HashMap<String, Object> rmCache : removeCache) {
                        signattachment.remove(rmCache);
                    }
                    // The trimmed map is serialized and written back under the same key. When the
                    // map has no signattachment list, the cache is left as it was.
                    cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
                    cache.put("TampAttCache" + this.getView().getPageId(), cacheJsonString);
                }
            }
        }
    }

    public void afterRemove(UploadEvent evt) {
        AttachmentPanel source = (AttachmentPanel) evt.getSource();
        if ("signattachment".equals(source.getKey())) {
            Object[] urls = evt.getUrls();
            // Gathers the uid of each removed file. A removed entry without a uid adds null to the
            // list.
            List<String> uids = new ArrayList<>(urls.length);
            for (Object url : urls) {
                Map<String, String> map = (Map) url;
                String uid = map.get("uid");
                uids.add(uid);
            }
            // Deletes bos_attachment records whose fnumber matches a removed uid.
            QFilter uidFilter = new QFilter("fnumber", "in", uids);
            DeleteServiceHelper.delete("bos_attachment", uidFilter.toArray());
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied bill takes its sign, review and filing status from its type again, rather than
        // keeping the source bill's progress.
        this.setHeadStatus();
        DynamicObjectCollection termEntry = (DynamicObjectCollection) this.getModel().getValue("termentry");
        // 倒序删除，避免删行后下标错位
        for (int i = termEntry.size() - 1; i >= 0; i--) {
            DynamicObject term = termEntry.get(i).getDynamicObject("term");
            if (term == null) {
                this.getModel().deleteEntryRow("termentry", i);
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        OperateOption operateOption;
        // Each Yes re-invokes the same operation with afterconfirm set, so beforeDoOperation lets
        // it through. A No does nothing and the original run stays cancelled.
        if (evt.getCallBackId().equals("bizvalid") && evt.getResult() == MessageBoxResult.Yes) {
            operateOption = OperateOption.create();
            operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
            this.getView().invokeOperation("bizvalid", operateOption);
        }
        if (evt.getCallBackId().equals("bizinvalid") && evt.getResult() == MessageBoxResult.Yes) {
            operateOption = OperateOption.create();
            operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
            this.getView().invokeOperation("bizinvalid", operateOption);
        }
        if (evt.getCallBackId().equals("bizterminate") && evt.getResult() == MessageBoxResult.Yes) {
            operateOption = OperateOption.create();
            operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
            this.getView().invokeOperation("bizterminate", operateOption);
        }

        // 二次确认回调：确认则清签章附件并按需重算默认版本；取消则回滚字段
        if ("changeTemplate".equals(evt.getCallBackId())) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                // On Yes, the bound temporary signing attachment is deleted first and then the
                // template's default version is applied. On No, the template is restored from the
                // value cached under "templateOld".
                TplFieldChangeConfirmHelper.deleteTempAttachment(getModel());
                applyTemplateDefaultVersion();
            } else {
                // The cache keys passed here match the ones given to preCheck in propertyChanged.
                // Changing one without the other breaks the rollback.
                TplFieldChangeConfirmHelper.rollbackFieldByCache(this.getView(), getModel(), "template", "templateOld");
            }
        }
        if ("changeTemplateVersion".equals(evt.getCallBackId())) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                TplFieldChangeConfirmHelper.deleteTempAttachment(getModel());
            } else {
                TplFieldChangeConfirmHelper.rollbackFieldByCache(this.getView(), getModel(), "templateversion", "templateVersionOld");
            }
        }
        if ("changeTypeWithTemplate".equals(evt.getCallBackId())) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                TplFieldChangeConfirmHelper.deleteTempAttachment(getModel());
                // 与 propertyChanged 中 type 变更后的逻辑一致：清空模板并同步合同属性
                DynamicObject newType = (DynamicObject) getModel().getValue("type");
                getModel().setValue("template", null);
                if (newType != null) {
                    getModel().setValue("conmprop", newType.getString("conmprop"));
                }
                this.setHeadStatus();
            } else {
                TplFieldChangeConfirmHelper.rollbackFieldByCache(this.getView(), getModel(), "type", "typeOldByTplConfirm");
            }
        }
    }

    /** 模板联动：设置模板默认版本 */
    private void applyTemplateDefaultVersion() {
        Object cur = getModel().getValue("template");
        // With no template, the version is cleared as well.
        if (cur == null) {
            getModel().setValue("templateversion", null);
            return;
        }
        DynamicObjectCollection attachmentEntry = ((DynamicObject) cur).getDynamicObjectCollection("attachmententry");
        DynamicObject version = null;
        // Takes the first attachment entry that is both the default version and enabled, and loads
        // its full conm_tempfileentry record. If no entry qualifies, null is written and the
        // version is cleared.
        for (DynamicObject entry : attachmentEntry) {
            if (entry.getBoolean("isdefversion") && entry.getBoolean("rowenablestatus")) {
                version = BusinessDataServiceHelper.loadSingle(entry.getPkValue(), "conm_tempfileentry");
                break;
            }
        }
        getModel().setValue("templateversion", version);
    }

    private void preview() {
        String formId = this.getModel().getDataEntityType().getName();
        // Change bills preview from their own change-bill template and version fields. Other bills
        // use the contract template and version.
        if ("conm_xpurcontract".equals(formId) || "conm_xsalcontract".equals(formId)) {
            DynamicObject template = (DynamicObject) this.getModel().getValue("xtemplate");
            if (template == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择变更单模板。", "ContractTplPlugin_17", "scmc-conm-formplugin"));
                return;
            }
            DynamicObject templateversion = (DynamicObject) this.getModel().getValue("xtemplateversion");
            if (templateversion == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择变更单模版版本。", "ContractTplPlugin_18", "scmc-conm-formplugin"));
                return;
            }
        } else {
            DynamicObject template = (DynamicObject) this.getModel().getValue("template");
            if (template == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择合同模板。", "ContractTplPlugin_13", "scmc-conm-formplugin"));
                return;
            }
            DynamicObject templateversion = (DynamicObject) this.getModel().getValue("templateversion");
            if (templateversion == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择模版版本。", "ContractTplPlugin_2", "scmc-conm-formplugin"));
                return;
            }
        }

        Map<String, Object> params = new HashMap<>(8);
        // Page id and entity id are each URL-encoded twice before being passed to the preview
        // form.
        String pageId = CommonUtils.urlEncode(CommonUtils.urlEncode(this.getView().getPageId(), "utf-8"), "utf-8");
        params.put("contractPageID", pageId);
        String entityId = CommonUtils.urlEncode(CommonUtils.urlEncode(this.getView().getEntityId(), "utf-8"), "utf-8");
        params.put("entityId", entityId);
        params.put("billId", this.getModel().getDataEntity().getPkValue());
        String requestId = RequestContext.get().getRequestId();
        // Maps the current request id to this page id in the app cache. The request id goes into
        // the parameters alongside the encoded ids and bill key.
        ConmAppCacheHelper.put(requestId, this.getView().getPageId());
        params.put("requestId", requestId);
        WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam("conm_contractpreview");
        webOfficeBrowserParam.setParams(params);
        WebOfficeShowHelper.showEditForm(this.getView(), webOfficeBrowserParam);
    }

    private void headDefaultValue() {
        IDataModel bill = this.getModel();
        DynamicObject billtype = (DynamicObject) bill.getValue("billtype");
        if (billtype != null) {
            // The bill type parameter supplies the contract category. It is used only when its
            // "enable" value equals the ENABLE status.
            DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter(getModel().getDataEntityType(), (Long) billtype.getPkValue());
            DynamicObject category = null;
            if (billTypeParam != null && ((category = billTypeParam.getDynamicObject("category")) != null && category.getString("enable") != null && EnableStatusEnum.ENABLE.getValue().equals(category.getString("enable")))) {
                getModel().setValue("category", category.getPkValue());
                QFilter contcategoryQF = new QFilter("contcategory", "=", category.getPkValue());
                QFilter isdefaultQF = new QFilter("isdefault", "=", Boolean.TRUE);
                QFilter enableQF = new QFilter("enable", "=", "1");
                // Looks up the enabled default type of that category. If there is none, the type
                // already on the data entity is re-applied so that conmprop and the statuses
                // follow it.
                DynamicObject contType = BusinessDataServiceHelper.loadSingle("conm_type", "conmprop,signstatus,reviewstatus,filingstatus", new QFilter[]{contcategoryQF, isdefaultQF, enableQF});
                if (contType != null) {
                    bill.setValue("type", contType.getPkValue());
                    bill.setValue("conmprop", contType.getString("conmprop"));
                    this.setHeadStatus();
                } else {
                    contType = this.getModel().getDataEntity().getDynamicObject("type");
                    if (contType != null) {
                        bill.setValue("type", contType.getPkValue());
                        bill.setValue("conmprop", contType.getString("conmprop"));
                        this.setHeadStatus();
                    }
                }
            }
        }

        DynamicObject org = (DynamicObject) bill.getValue("org");
        Map<String, Long> map = new HashMap();
        if (org != null) {
            // Party A is always the bill's org.
            bill.setValue("parta", org.getPkValue());
            // A contract party is filled only when empty, using the enabled default party for the
            // org.
            if (this.getModel().getValue("contparties") == null) {
                QFilter q1 = new QFilter("org", "=", org.getPkValue());
                QFilter q2 = new QFilter("isdefault", "=", Boolean.TRUE);
                QFilter q3 = new QFilter("enable", "=", "1");
                DynamicObject contparties = BusinessDataServiceHelper.loadSingleFromCache("conm_contparties", new QFilter[]{q1, q2, q3});
                if (contparties != null) {
                    Long contpartiesID = (Long) contparties.getPkValue();
                    bill.setValue("contparties", contpartiesID);
                }
            }

            // The currency map is read by the keys baseCurrencyID and exchangeRateTableID.
            map = CurrencyHelper.getCurrencyAndExRateTable((Long) org.getPkValue());
        }

        // A null or empty map leaves currency, settlement currency and exchange table unchanged.
        if (map != null && map.size() > 0) {
            bill.setValue("currency", map.get("baseCurrencyID"));
            bill.setValue("settlecurrency", map.get("baseCurrencyID"));
            bill.setValue("exratetable", map.get("exchangeRateTableID"));
        }

    }

    private void setHeadStatus() {
        DynamicObject bill = this.getModel().getDataEntity();
        DynamicObject type = bill.getDynamicObject("type");
        if (type != null) {
            // Each type flag picks between a pending value and the inactive value. Example:
            // activesign true gives UNSIGN, and false gives INACTIVE. Review and archive follow
            // the same pattern.
            this.getModel().setValue("signstatus", type.getBoolean("activesign") ? BizSignStatusEnum.UNSIGN.getValue() : BizSignStatusEnum.INACTIVE.getValue());
            this.getModel().setValue("reviewstatus", type.getBoolean("activereview") ? BizReviewStatusEnum.UNREVIEW.getValue() : BizReviewStatusEnum.INACTIVE.getValue());
            this.getModel().setValue("filingstatus", type.getBoolean("activearchive") ? FilingStatusEnum.UNFILED.getValue() : FilingStatusEnum.INACTIVE.getValue());
        } else {
            this.getModel().setValue("signstatus", BizSignStatusEnum.INACTIVE.getValue());
            this.getModel().setValue("reviewstatus", BizReviewStatusEnum.INACTIVE.getValue());
            this.getModel().setValue("filingstatus", FilingStatusEnum.INACTIVE.getValue());
        }

        // A type that does not activate signing also turns electronic signature off.
        if (type != null && !type.getBoolean("activesign")) {
            this.getModel().setValue("iselecsignature", Boolean.FALSE);
        }

        // Toolbar visibility depends on the statuses just written, so it is refreshed last.
        this.barBtnProcess();
    }

    private void changePayEntry() {
        // The amount-plan recalculation works from the whole view, not from a single changed row.
        AmountHelper.getAmountPlan(this.getView());
    }

    private void setTermConText(Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        // Clearing the term clears its content and group on the same row.
        if (newValue == null) {
            model.setValue("termcontent", null, rowIndex);
            model.setValue("termgroup", null, rowIndex);
        } else {
            model.setValue("termcontent", ((DynamicObject) newValue).getString("termcontent"), rowIndex);
            DynamicObject group = ((DynamicObject) newValue).getDynamicObject("group");
            // A term without a group writes null to termgroup.
            model.setValue("termgroup", group == null ? null : group.getPkValue(), rowIndex);
        }
    }

    private void barBtnProcess() {
        String reviewStatus = (String) this.getModel().getValue("reviewstatus");
        String filingStatus = (String) this.getModel().getValue("filingstatus");
        DynamicObject type = (DynamicObject) this.getModel().getValue("type");
        if (type != null) {
            // Example: filing not inactive and enablearchive true shows filing-apply; filing not
            // inactive and enablearchive false shows direct filing; inactive filing or no type
            // hides both buttons.
            boolean enablearchive = type.getBoolean("enablearchive");
            if (!FilingStatusEnum.INACTIVE.getValue().equalsIgnoreCase(filingStatus) && enablearchive) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_filingapply"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_filing"});
            } else if (!FilingStatusEnum.INACTIVE.getValue().equalsIgnoreCase(filingStatus) && !enablearchive) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_filingapply"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_filing"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_filingapply"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_filing"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_filingapply"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_filing"});
        }

        // The review button is visible whenever review is not inactive, whatever the type.
        if (!BizReviewStatusEnum.INACTIVE.getValue().equalsIgnoreCase(reviewStatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_review"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_review"});
        }

    }
}
