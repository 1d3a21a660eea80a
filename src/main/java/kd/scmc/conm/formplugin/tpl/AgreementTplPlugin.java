/*
 * Form plugin for agreement bills that use contract templates. A new bill's type parameter
 * supplies the category, and the category supplies the default enabled contract type;
 * setHeadStatus then derives the sign, review and filing statuses from that type and refreshes the
 * toolbar through barBtnProcess. Edits to type, template and template version go through
 * TplFieldChangeConfirmHelper.preCheck; when it returns true the edit is settled later in
 * confirmCallBack, under the callback id and page-cache key passed to it. The bizvalid and
 * bizinvalid operations are cancelled once, confirmed, then re-invoked with the afterconfirm
 * option. Sign attachment uploads are moved to the file service and dropped from the temporary
 * page cache, and removals delete the matching bos_attachment rows.
 */
package kd.scmc.conm.formplugin.tpl;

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
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.conm.business.helper.AttachmentTdaHelper;
import kd.scmc.conm.business.helper.BillTypeParameterHelper;
import kd.scmc.conm.business.helper.ConmAppCacheHelper;
import kd.scmc.conm.business.helper.TplFieldChangeConfirmHelper;
import kd.scmc.conm.enums.BizReviewStatusEnum;
import kd.scmc.conm.enums.BizSignStatusEnum;
import kd.scmc.conm.enums.BizValidStatusEnum;
import kd.scmc.conm.enums.FilingStatusEnum;
import kd.scmc.conm.enums.StatusEnum;
import kd.scmc.conm.utils.CommonUtils;

/**
 * 协议模板表单插件
 *
 */
public class AgreementTplPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, UploadListener {

	/**
	 * Used by afterCreateNewData to log the bill type id and the bill type parameter it resolves
	 * to.
	 */
	private final static Log LOG = LogFactory.getLog(AgreementTplPlugin.class);
	/**
	 * Option variable that marks a re-invoked operation. beforeDoOperation checks only whether it
	 * is present, not its value, and confirmCallBack sets it to "true" before invoking the
	 * operation again.
	 */
	private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

	/**
	 * Sends F7 selection on the type, template and template version fields to beforeF7Select, and
	 * sends upload and remove events of the sign attachment panel to afterUpload and afterRemove.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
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

		AttachmentPanel signattachment = (AttachmentPanel) this.getView().getControl("signattachment");
		signattachment.addUploadListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	/**
	 * The toolbar buttons are refreshed only when an org is set, so a bill without an org keeps
	 * its default button visibility.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org != null) {
			this.barBtnProcess();
		}
	}

	/**
	 * Fills a new bill in a chain: bill type, then its bill type parameter, then the category,
	 * then the default contract type, then the statuses. For example, if the parameter's category
	 * is C, conm_type is searched for contcategory = C with isdefault true and enable "1". Nothing
	 * is filled if the bill type, the parameter or its category is missing.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		DynamicObject billtype = (DynamicObject) this.getModel().getValue("billtype");
		if (billtype != null) {
			LOG.info("biitype =" + billtype.getPkValue());
			DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter(this.getModel().getDataEntityType(), (Long) billtype.getPkValue());
			LOG.info("billTypeParam = " + billTypeParam);
			DynamicObject category = null;
			// The category is assigned inside the condition, so the branch runs only when both the
			// parameter and its category exist.
			if (billTypeParam != null && (category = billTypeParam.getDynamicObject("category")) != null) {
				this.getModel().setValue("category", category.getPkValue());
				QFilter contcategoryQF = new QFilter("contcategory", "=", category.getPkValue());
				QFilter isdefaultQF = new QFilter("isdefault", "=", Boolean.TRUE);
				QFilter enableQF = new QFilter("enable", "=", "1");
				DynamicObject contType = BusinessDataServiceHelper.loadSingle("conm_type", "conmprop,signstatus,reviewstatus,filingstatus",
						new QFilter[] { contcategoryQF, isdefaultQF, enableQF });
				if (contType != null) {
					this.getModel().setValue("type", contType.getPkValue());
					this.setHeadStatus();
				} else {
					// If no default enabled type matches, any type already on the new data entity
					// is set again, so the statuses are still derived from a type.
					contType = this.getModel().getDataEntity().getDynamicObject("type");
					if (contType != null) {
						this.getModel().setValue("type", contType.getPkValue());
						this.setHeadStatus();
					}
				}
			}
		}

	}

	/**
	 * 电子合同预览
	 */
	private void preview() {

		// Opens the WebOffice contract preview. It needs both a template and a template version,
		// and shows a tip and stops if either is missing. It runs from afterDoOperation after a
		// successful officeedit.
		DynamicObject template = (DynamicObject) this.getModel().getValue("template");
		if (template == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请维护合同模板文件信息。", "AgreementTplPlugin_5", "scmc-conm-formplugin", new Object[0]));
			return;
		}
		DynamicObject templateversion = (DynamicObject) this.getModel().getValue("templateversion");
		if (templateversion == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择模版版本。", "AgreementTplPlugin_6", "scmc-conm-formplugin", new Object[0]));
			return;
		}
		
		Map<String, Object> params = new HashMap<String, Object>(8);
		// The page id and the entity id are each URL-encoded twice with UTF-8 before they go into
		// the preview parameters.
		String pageId = CommonUtils.urlEncode(CommonUtils.urlEncode(this.getView().getPageId(), "utf-8"), "utf-8");
		params.put("contractPageID", pageId);

		String entityId = CommonUtils.urlEncode(CommonUtils.urlEncode(this.getView().getEntityId(), "utf-8"), "utf-8");
		params.put("entityId", entityId);
		params.put("billId", this.getModel().getDataEntity().getPkValue());

		// The current request id is stored in the app cache against this page's id and also passed
		// as a parameter, so this page can be found again from the request id.
		String requestId = RequestContext.get().getRequestId();
		ConmAppCacheHelper.put(requestId, this.getView().getPageId());
		params.put("requestId", requestId);

		// The parameters are attached to a WebOffice browser request for the conm_contractpreview
		// form, and the resulting URL is opened from this view.
		WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam("conm_contractpreview");
		webOfficeBrowserParam.setParams(params);
		String url = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
		this.getView().openUrl(url);
	}

	/**
	 * Handles only the "template" action. An empty or missing selection leaves the template and
	 * the version unchanged.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("template".equalsIgnoreCase(actionId)) {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (null == returnData || returnData.size() <= 0) {
				return;
			}
			DynamicObject template = this.getModel().getDataEntity().getDynamicObject("template");
			if (null != template) {
				// The current template id is kept in the page cache under oldTemplateId before the
				// selection overwrites it.
				this.getPageCache().put("oldTemplateId", template.getPkValue().toString());
			}

			// The returned row key is an attachment entry (version) row id. The template that owns
			// that row is set first, so its default version does not replace the chosen one.
			/************为模板赋值*************/
			DynamicObject entry = QueryServiceHelper.queryOne("conm_template", "id,attachmententry.version",
					new QFilter("attachmententry.id", "=", returnData.get(0).getPrimaryKeyValue()).toArray());

			// If no template owns the selected row, only the template version is set.
			if (entry != null) {
				this.getModel().setValue("template", entry.get("id"));
			}
			this.getModel().setValue("templateversion", returnData.get(0).getPrimaryKeyValue());
		}

	}

	/**
	 * Only the first entry of the change set is examined, and changes that
	 * CommonUtils.isRealChanged rejects are ignored. Each field case either settles its side
	 * effects at once or leaves them to confirmCallBack.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (!CommonUtils.isRealChanged(e.getChangeSet()[0])) {
			return;
		}

		String propName = e.getProperty().getName();
		switch (propName) {
			case "billtype":
				if (e.getChangeSet()[0].getNewValue() == null) {
					this.getView().showTipNotification(ResManager.loadKDString("单据类型不能为空。", "AgreementTplPlugin_2", "scmc-conm-formplugin", new Object[0]));
					// The bill type cannot be cleared: clearing it shows a tip and restores the
					// old value.
					getModel().setValue("billtype", e.getChangeSet()[0].getOldValue());
				}
				break;
			case "template":
				// The callback id and the page-cache key passed here must match those used in
				// confirmCallBack, where the No branch reads the old value back from that key.
				// When preCheck returns false, the template's default version is applied at once.
				if (TplFieldChangeConfirmHelper.preCheck(getView(), getModel(), this, "template", e.getChangeSet()[0].getOldValue(), "agrt_changeTemplate", "agrt_templateOld", TplFieldChangeConfirmHelper::isSignAttachmentBinded)) {
					return;
				}
				applyTemplateDefaultVersion();
				break;
			case "type":
				// The confirmation is checked only when a template is set. Otherwise the template
				// is cleared and the statuses are rebuilt straight away.
				if (getModel().getValue("template") != null && TplFieldChangeConfirmHelper.preCheck(getView(), getModel(), this, "type", e.getChangeSet()[0].getOldValue(), "agrt_changeTypeWithTemplate", "agrt_typeOldByTplConfirm", TplFieldChangeConfirmHelper::isSignAttachmentBinded)) {
					return;
				}
				this.getModel().setValue("template", null);
				this.setHeadStatus();
				break;
			case "templateversion":
				// A version change has no side effect here. Only the confirmation path in
				// confirmCallBack acts on it.
				if (TplFieldChangeConfirmHelper.preCheck(getView(), getModel(), this, "templateversion", e.getChangeSet()[0].getOldValue(), "agrt_changeTemplateVersion", "agrt_templateVersionOld", TplFieldChangeConfirmHelper::isSignAttachmentBinded)) {
					return;
				}
				break;
			default:
				break;
		}
	}

	// 基础资料选择前校验
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		IDataModel bill = this.getModel();
		switch (key) {
			case "type":
				DynamicObject category = (DynamicObject) bill.getValue("category");
				if (category == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择单据类型信息。", "AgreementTplPlugin_0", "scmc-conm-formplugin", new Object[0]));
					e.setCancel(true);
				}
				break;
			case "template":
				DynamicObject type = (DynamicObject) bill.getValue("type");
				if (type == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择“合同类型”。", "AgreementTplPlugin_1", "scmc-conm-formplugin", new Object[0]));
					e.setCancel(true);
				}
				break;
			case "templateversion":
				DynamicObject template = (DynamicObject) bill.getValue("template");
				if (template == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择合同模板。", "AgreementTplPlugin_7", "scmc-conm-formplugin", new Object[0]));
					e.setCancel(true);
				}
				break;
		}

	}

	// 按钮前check
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// The current time is taken once and compared with biztimebegin in every bizvalid case.
		super.beforeDoOperation(args);
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		Date nowTime = new Date(System.currentTimeMillis());
		switch (key) {
		case "bizvalid":
			//当前操作时间小于协议起始时间时，提示用提前生效
			if ("conm_pursupagrt".equals(this.getModel().getDataEntityType().getName())
					|| "conm_salsupagrt".equals(this.getModel().getDataEntityType().getName())) {
				DynamicObject org = (DynamicObject) this.getModel().getValue("org");
				if (org != null) {
					Date biztimebegin = (Date) this.getModel().getValue("biztimebegin");
					String validStatus = (String) this.getModel().getValue("validstatus");
					String signStatus = (String) this.getModel().getValue("signstatus");
					String reviewStatus = (String) this.getModel().getValue("reviewstatus");
					String auditStatus = (String) this.getModel().getValue("billstatus");
					// 1.（签章状态为‘未签章’、审核状态为‘未提交’且单据状态为‘已审核’、状态为‘未生效’且当前时间< 协议起始时间）
					// 2.（签章状态为‘未签章’、审核状态不为‘未提交’且审核状态为‘审核完成’、状态为‘未生效’且当前时间< 协议起始时间）
					// 3.（签章状态为‘已签章’，状态为‘未生效’且当前时间< 协议起始时间）
					Boolean isCheck = Boolean.FALSE;
					// Example for the first case: sign status INACTIVE, review status INACTIVE,
					// bill status AUDIT, valid status UNVALID and the current time before
					// biztimebegin set isCheck, so the early-validation prompt is shown. The other
					// two cases cover a review status of PASS, and a sign status of SIGN with any
					// review status.
					if (BizSignStatusEnum.INACTIVE.getValue().equals(signStatus)
							&& BizReviewStatusEnum.INACTIVE.getValue().equals(reviewStatus)
							&& StatusEnum.AUDIT.getValue().equals(auditStatus)
							&& BizValidStatusEnum.UNVALID.getValue().equals(validStatus)
							&& nowTime.before(biztimebegin)) {
						isCheck = Boolean.TRUE;
					} else if (BizSignStatusEnum.INACTIVE.getValue().equals(signStatus)
							&& !BizReviewStatusEnum.INACTIVE.getValue().equals(reviewStatus)
							&& BizReviewStatusEnum.PASS.getValue().equals(reviewStatus)
							&& BizValidStatusEnum.UNVALID.getValue().equals(validStatus)
							&& nowTime.before(biztimebegin)) {
						isCheck = Boolean.TRUE;
					} else if (BizSignStatusEnum.SIGN.getValue().equals(signStatus)
							&& BizValidStatusEnum.UNVALID.getValue().equals(validStatus)
							&& nowTime.before(biztimebegin)) {
						isCheck = Boolean.TRUE;
					}
					// First pass: the option has no afterconfirm variable, so the confirm is shown
					// and the operation is cancelled. If the user answers Yes, confirmCallBack
					// invokes bizvalid again with the variable set, and that second pass skips the
					// prompt.
					if (isCheck) {
						FormOperate operate = (FormOperate) args.getSource();
						RefObject<String> afterConfirm = new RefObject<String>();
						if (!(operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM,
								afterConfirm))) {
								// 弹窗提示
							ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
									"bizvalid", this);
							this.getView().showConfirm(ResManager.loadKDString("当前操作时间小于协议起始时间，是否提前生效？","AgreementTplPlugin_8", "scmc-conm-formplugin", new Object[0]),
									MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
								args.setCancel(true);
							}
					}

				}

			}
			break;
		case "bizinvalid":
			//执行“失效”操作后，协议将无法生效
			if ("conm_pursupagrt".equals(this.getModel().getDataEntityType().getName())
					|| "conm_salsupagrt".equals(this.getModel().getDataEntityType().getName())) {
				// Unlike bizvalid, this prompt has no status or date condition. Every first
				// invocation on the two supply agreement entities is cancelled and asks for
				// confirmation.
				FormOperate operate = (FormOperate) args.getSource();
				RefObject<String> afterConfirm = new RefObject<String>();
				if (!(operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM,
						afterConfirm))) {
						// 弹窗提示
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
							"bizinvalid", this);
					this.getView().showConfirm(ResManager.loadKDString("执行“失效”操作后，协议将无法生效，是否继续？","AgreementTplPlugin_9", "scmc-conm-formplugin", new Object[0]),
							MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
						args.setCancel(true);
					}
			}
			break;
		case "tda":
			// Only conm_pursupagrt and conm_purendagrt go on. They pass the bill id, the
			// attachment entries, the page cache and the localized display name of the
			// attachmententry entity to AttachmentTdaHelper.
			String entityName = this.getModel().getDataEntityType().getName();
			if(!"conm_pursupagrt".equals(entityName) && !"conm_purendagrt".equals(entityName)) {
				break;
			}
			Object pkValue = this.getModel().getDataEntity().getPkValue();
			DynamicObjectCollection attachmententry = this.getModel().getEntryEntity("attachmententry");
			IPageCache pageCache = this.getView().getPageCache();
			EntityType attachmententryType = this.getModel().getDataEntityType().getAllEntities().get("attachmententry");
			String entryTypeDisplayName = attachmententryType.getDisplayName().getLocaleValue();
			AttachmentTdaHelper.addTdaAttachmentCache(pkValue, attachmententry, pageCache, entryTypeDisplayName);
			break;
		default:
			break;
		}
	}

	/**
	 * 操作后的操作
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);

		String operateKey = evt.getOperateKey();

		OperationResult result = evt.getOperationResult();
		switch (operateKey) {
		case "officeedit":
			// The preview opens only when the officeedit validation succeeded.
			if (result.getValidateResult().isSuccess()) {
				this.preview();
			}
			break;
		default:
			break;
		}
	}

	// 弹窗后处理逻辑
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		// bizvalid and bizinvalid react only to Yes, which re-invokes the operation with the
		// afterconfirm variable. For the three template-related ids, Yes deletes the temporary
		// attachment and applies the change, and any other answer rolls the field back from the
		// page-cache key given to preCheck.
		super.confirmCallBack(evt);
		if (evt.getCallBackId().equals("bizvalid") && evt.getResult() == MessageBoxResult.Yes) {
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
			this.getView().invokeOperation("bizvalid", operateOption);
		}
		if (evt.getCallBackId().equals("bizinvalid") && evt.getResult() == MessageBoxResult.Yes) {
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
			this.getView().invokeOperation("bizinvalid", operateOption);
		}
		// 修改模板的回调
		if ("agrt_changeTemplate".equals(evt.getCallBackId())) {
			if (evt.getResult() == MessageBoxResult.Yes) {
				// The temporary attachment is deleted before the default version is applied, so
				// the new version does not sit next to a file made for the old template.
				TplFieldChangeConfirmHelper.deleteTempAttachment(this.getModel());
				// 修改模版时自动带出模版当前启用的版本
				applyTemplateDefaultVersion();
			} else {
				TplFieldChangeConfirmHelper.rollbackFieldByCache(this.getView(), this.getModel(), "template", "agrt_templateOld");
			}
		}
		// 修改模板版本的回调
		if ("agrt_changeTemplateVersion".equals(evt.getCallBackId())) {
			if (evt.getResult() == MessageBoxResult.Yes) {
				TplFieldChangeConfirmHelper.deleteTempAttachment(this.getModel());
			} else {
				TplFieldChangeConfirmHelper.rollbackFieldByCache(this.getView(), this.getModel(), "templateversion", "agrt_templateVersionOld");
			}
		}
		if ("agrt_changeTypeWithTemplate".equals(evt.getCallBackId())) {
			if (evt.getResult() == MessageBoxResult.Yes) {
				TplFieldChangeConfirmHelper.deleteTempAttachment(this.getModel());
				// 修改类型时自动清空关联模版的合同模版
				this.getModel().setValue("template", null);
				// 修改合同类型后重新赋值相关状态
				this.setHeadStatus();
			} else {
				TplFieldChangeConfirmHelper.rollbackFieldByCache(this.getView(), this.getModel(), "type", "agrt_typeOldByTplConfirm");
			}
		}
	}

	/**
	 *带出模板中当前真实启用的版本
	 */
	private void applyTemplateDefaultVersion() {
		Object cur = getModel().getValue("template");
		if (cur == null) {
			getModel().setValue("templateversion", (Object) null);
			return;
		}
		DynamicObjectCollection attachmentEntry = ((DynamicObject) cur).getDynamicObjectCollection("attachmententry");
		DynamicObject version = null;
		for (DynamicObject entry : attachmentEntry) {
			if (entry.getBoolean("isdefversion") && entry.getBoolean("rowenablestatus")) {
				version = BusinessDataServiceHelper.loadSingle(entry.getPkValue(), "conm_tempfileentry");
				break;
			}
		}
		getModel().setValue("templateversion", version);
	}

	@Override
	public void afterRemove(UploadEvent evt) {
		// Only the sign attachment panel is handled. Each removed URL entry is read as a map, and
		// its uid is matched against the fnumber of bos_attachment rows, which are then deleted.
		AttachmentPanel source = (AttachmentPanel) evt.getSource();
		if ("signattachment".equals(source.getKey())) {
			Object[] urls = evt.getUrls();
			List<String> uids = new ArrayList<>(urls.length);
			for (Object o : urls) {
				Map<String, String> map = (Map<String, String>) o;
				String uid = map.get("uid");
				uids.add(uid);
			}
			QFilter uidFilter = new QFilter("fnumber", "in", uids);
			DeleteServiceHelper.delete("bos_attachment", uidFilter.toArray());
		}

	}

	/**
	 * 设置相关状态
	 */
	private void setHeadStatus() {

		// Each status follows a flag on the contract type: activesign gives UNSIGN, otherwise
		// INACTIVE, and likewise activereview gives UNREVIEW and activearchive gives UNFILED. With
		// no type, all three statuses are INACTIVE. Electronic signature is always reset to false,
		// and the toolbar is refreshed.
		DynamicObject bill = this.getModel().getDataEntity();
		DynamicObject type = bill.getDynamicObject("type");
		if (type != null) {
			this.getModel().setValue("signstatus",
					type.getBoolean("activesign") ? BizSignStatusEnum.UNSIGN.getValue() : BizSignStatusEnum.INACTIVE.getValue());
			this.getModel().setValue("reviewstatus",
					type.getBoolean("activereview") ? BizReviewStatusEnum.UNREVIEW.getValue() : BizReviewStatusEnum.INACTIVE.getValue());
			this.getModel().setValue("filingstatus",
					type.getBoolean("activearchive") ? FilingStatusEnum.UNFILED.getValue() : FilingStatusEnum.INACTIVE.getValue());
		} else {
			this.getModel().setValue("signstatus", BizSignStatusEnum.INACTIVE.getValue());
			this.getModel().setValue("reviewstatus", BizReviewStatusEnum.INACTIVE.getValue());
			this.getModel().setValue("filingstatus", FilingStatusEnum.INACTIVE.getValue());
		}
		this.getModel().setValue("iselecsignature", Boolean.FALSE);
		// 按钮控制处理
		this.barBtnProcess();
	}

	/**
	 * 工具条按钮处理
	 */
	private void barBtnProcess() {
		// Toolbar visibility is derived from the current model values, so it must run after the
		// statuses change.
		Object reviewStatus = this.getModel().getValue("reviewstatus");
		String filingStatus = (String) this.getModel().getValue("filingstatus");
		DynamicObject type = (DynamicObject) this.getModel().getValue("type");
		if (type != null) {
			// This reads enablearchive, while setHeadStatus derives the filing status from
			// activearchive.
			boolean enablearchive = type.getBoolean("enablearchive");
			// 只要是“启用归档”，且归档状态不为‘未启用’,归档申请展示
			if (!FilingStatusEnum.INACTIVE.getValue().equalsIgnoreCase(filingStatus) && enablearchive) {
				this.getView().setVisible(Boolean.TRUE, new String[] { "bar_filingapply" });
				this.getView().setVisible(Boolean.FALSE, new String[] { "bar_filing" });
			} else if (!FilingStatusEnum.INACTIVE.getValue().equalsIgnoreCase(filingStatus) && !enablearchive) {
				this.getView().setVisible(Boolean.FALSE, new String[] { "bar_filingapply" });
				this.getView().setVisible(Boolean.TRUE, new String[] { "bar_filing" });
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] { "bar_filingapply" });
				this.getView().setVisible(Boolean.FALSE, new String[] { "bar_filing" });
			}
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "bar_filingapply" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "bar_filing" });
		}

		// The review button shows only for a String review status other than INACTIVE, ignoring
		// case. A null or non-String value hides it.
		if (reviewStatus instanceof String && !((String) reviewStatus).equalsIgnoreCase(BizReviewStatusEnum.INACTIVE.getValue())) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "bar_review" });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "bar_review" });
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

			// Runs only for the sign attachment panel on a saved bill, one whose Long primary key
			// is not 0, and with at least one file. Uploads on an unsaved bill are not persisted
			// here.
			if ("signattachment".equalsIgnoreCase(key) && ((Long) pkValue).compareTo(0L) != 0 && urls.length > 0) {

				List<Map<String, Object>> data = new ArrayList<>(urls.length);
				Set<String> uids = new HashSet<>(16);
				for (Object o : urls) {
					Map<String, Object> map = (Map<String, Object>) o;

					String tempUrl = (String) map.get("url");
					String fileName = (String) map.get("name");
					String uid = (String) map.get("uid");

					// Each temporary file is saved to the file service under the "conm" app with
					// this form and bill id, and its URL entry is replaced by the permanent one.
					String purl = AttachmentServiceHelper.saveTempToFileService(tempUrl, "conm", formId, pkValue, fileName, false, false);
					// If any file fails, a tip names it and the method returns before the cache
					// cleanup and the final upload, so none of the batch is attached.
					if (StringUtils.isEmpty(purl)) {
						this.getView().showTipNotification(
								String.format(ResManager.loadKDString("文件%s上传失败。", "ContractTplPlugin_11", "scmc-conm-formplugin", new Object[0]), fileName));
						return;
					}
					map.put("url", purl);
					data.add(map);
					uids.add(uid);
				}

				// The uploaded uids are first removed from the temporary attachment cache. Then
				// the batch is bound to the bill's sign attachment panel.
				if (uids.size() > 0) {
					removeAttachmentCache(uids);
					// 保存到正式目录
					AttachmentServiceHelper.upload(formId, pkValue, "signattachment", data);
				}

			}
		}

	}

	/**
	 * The page cache entry "TampAttCache" plus the page id holds JSON whose "signattachment" list
	 * describes temporary files. Entries whose uid is in the given set are dropped, and the JSON
	 * is written back. Nothing changes when the set is empty, the cache entry is empty or the list
	 * is missing.
	 */
	private void removeAttachmentCache(Set<String> uids) {

		IPageCache cache = this.getView().getPageCache();

		String cacheJsonString = cache.get("TampAttCache" + this.getView().getPageId());
		if (uids != null && uids.size() > 0 && !StringUtils.isEmpty(cacheJsonString)) {

			@SuppressWarnings("unchecked")
			Map<String, Object> attachmentInfo = SerializationUtils.fromJsonString(cacheJsonString, Map.class);

			if (attachmentInfo != null) {

				@SuppressWarnings("unchecked")

				List<HashMap<String, Object>> signattachment = (List<HashMap<String, Object>>) attachmentInfo.get("signattachment");

				// Matches are collected first and removed after the loop, because removing from
				// the list while iterating over it would throw ConcurrentModificationException.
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

					// The cache is rewritten only when the signattachment list exists, even if no
					// entry matched.
					cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
					cache.put("TampAttCache" + this.getView().getPageId(), cacheJsonString);
				}

			}

		}

	}

}
