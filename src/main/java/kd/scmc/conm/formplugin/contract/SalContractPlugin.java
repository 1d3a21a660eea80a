/*
 * Drives the sales contract edit form: it narrows base-data pickers by the chosen sales org,
 * customer and contract type, cascades values when header and entry fields change, and keeps the
 * delivery tolerance quantities and prepayment control fields of each entry row consistent.
 * registerListener attaches this plugin to pickers, toolbars and the address field, and the
 * platform then calls back into beforeF7Select, propertyChanged, beforeItemClick/itemClick, click
 * and the operation hooks. State is shared through the page cache (bill creation type, per-org
 * company lookups) and through the focused billentry row, which both opens the product
 * configuration dialog and receives its result in closedCallBack.
 */
package kd.scmc.conm.formplugin.contract;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.AmountPlanContextHelper;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.scmc.conm.business.helper.BillImportHelper;
import kd.scmc.conm.business.helper.BillTplHelper;
import kd.scmc.conm.business.helper.BotpHelper;
import kd.scmc.conm.business.helper.ConmWBSHelper;
import kd.scmc.conm.business.helper.ContractOrgHelper;
import kd.scmc.conm.business.helper.CurrencyHelper;
import kd.scmc.conm.business.helper.CustomerHelper;
import kd.scmc.conm.business.pojo.ReturnResultInfo;
import kd.scmc.conm.enums.EnableStatusEnum;
import kd.scmc.conm.enums.MaterialConfigPropertiesEnum;
import kd.scmc.conm.enums.PrepaymentCtrlStrategyEnum;
import kd.scmc.conm.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 销售合同表单插件
 */
@SdkDeprecated
public class SalContractPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {

	/**
	 * Used only in the pre-invoicing branch of afterDoOperation, to record failures of the remote
	 * service call and of the push to receivable bills.
	 */
	private static final Log log = LogFactory.getLog(SalContractPlugin.class);

	/**
	 * Serves both as the toolbar item key and as the close callback action id: beforeItemClick
	 * validates the focused row, itemClick opens the dialog, and closedCallBack accepts returned
	 * data only when the action id equals this value.
	 */
	public static final String SELCONFIG = "selconfig";

	/**
	 * Operation key whose successful result triggers the pre-invoicing follow-up in
	 * afterDoOperation.
	 */
	public static final String PREINVOICING = "preinvoicing";

	/**
	 * Together with IM_SAL_OUT_BILL, one of the two control step values for which
	 * setPrePayCtrlStrategyEnable leaves the strategy field editable.
	 */
	private static final String SM_DELIVER_NOTICE = "sm_delivernotice";

	private static final String IM_SAL_OUT_BILL = "im_saloutbill";

	/**
	 * Divisor that turns a percentage rate into a fraction, e.g. a rate of 5 becomes 0.0500000000
	 * when divided at scale 10.
	 */
	private static final BigDecimal HUNDRED = new BigDecimal("100");

	@SuppressWarnings("unchecked")
	@Override
	public void registerListener(EventObject e) {
		// Each control is fetched and null-checked, so this plugin is attached as picker listener
		// only to the controls that getControl actually returns for this form.
		BasedataEdit entrySettleOrg = this.getView().getControl("entrysettleorg");
		if (entrySettleOrg != null) {
			entrySettleOrg.addBeforeF7SelectListener(this);
		}

		BasedataEdit recentrysettleorg = this.getView().getControl("recentrysettleorg");
		if (recentrysettleorg != null) {
			recentrysettleorg.addBeforeF7SelectListener(this);
		}

		BasedataEdit reclinkmanEdit = this.getView().getControl("reclinkman");
		if (reclinkmanEdit != null) {
			reclinkmanEdit.addBeforeF7SelectListener(this);
		}

		BasedataEdit customerEdit = this.getView().getControl("customer");
		if (customerEdit != null) {
			customerEdit.addBeforeF7SelectListener(this);
		}

		BasedataEdit recCustomer = this.getView().getControl("reccustomer");
		BasedataEdit settleCustomer = this.getView().getControl("settlecustomer");
		BasedataEdit payCustomer = this.getView().getControl("payingcustomer");

		if (recCustomer != null) {
			recCustomer.addBeforeF7SelectListener(this);
		}

		if (settleCustomer != null) {
			settleCustomer.addBeforeF7SelectListener(this);
		}

		if (payCustomer != null) {
			payCustomer.addBeforeF7SelectListener(this);
		}

		BasedataEdit linkMan = this.getControl("linkman");
		if (linkMan != null) {
			linkMan.addBeforeF7SelectListener(this);
		}

		BasedataEdit contpartiesEdit = this.getView().getControl("contparties");
		if (contpartiesEdit != null) {
			contpartiesEdit.addBeforeF7SelectListener(this);
		}

		BasedataEdit partbEdit = this.getView().getControl("partb");
		if (partbEdit != null) {
			partbEdit.addBeforeF7SelectListener(this);
		}

		// The address text field gets a click listener rather than a picker listener; click()
		// checks the org and then opens the receiveaddressf7 picker on the user's behalf.
		Control receiveaddress = this.getControl("receiveaddress");
		if (receiveaddress != null) {
			addClickListeners("receiveaddress");
		}

		BasedataEdit receiveaddressf7 = this.getControl("receiveaddressf7");
		if (receiveaddressf7 != null) {
			receiveaddressf7.addBeforeF7SelectListener(this);
		}

		BasedataEdit material = this.getControl("material");
		if (material != null) {
			material.addBeforeF7SelectListener(this);
		}
		// Registered without a null check, so clicks on the main toolbar, including bar_draw and
		// selconfig, reach beforeItemClick and itemClick.
		addItemClickListeners("tbmain");

		BasedataEdit suitOrg = this.getView().getControl("suitorg");
		if (suitOrg != null) {
			suitOrg.addBeforeF7SelectListener(this);
		}

		BasedataEdit configuredcode = this.getControl("configuredcode");
		if (configuredcode != null) {
			configuredcode.addBeforeF7SelectListener(this);
		}

		BasedataEdit wbsEdit = this.getControl("wbs");
		if (wbsEdit != null) {
			wbsEdit.addBeforeF7SelectListener(this);
		}

		// The entry toolbar is routed to the same item click handlers as the main toolbar.
		Toolbar tbmainentry = this.getView().getControl("tbmainentry");
		if (tbmainentry != null) {
			tbmainentry.addItemClickListener(this);
		}

		BasedataEdit payConditionEdit = this.getView().getControl("reccondition");
		if (payConditionEdit != null) {
			payConditionEdit.addBeforeF7SelectListener(this);
		}

		BasedataEdit payDimensionEdit = this.getView().getControl("recdimension");
		if (payDimensionEdit != null) {
			payDimensionEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String billcretype = this.getPageCache().get("billcretype");
		// Only a non-API import continues; normal creation and API creation return here, leaving
		// settlement type and second-party fields untouched.
		if (!BillImportHelper.isImport(billcretype)) {
			return;
		}
		if (BillImportHelper.isAPI(billcretype)) {
			return;
		}

		IDataModel model = this.getModel();
		// Without a sales org the import defaults are skipped entirely.
		DynamicObject org = (DynamicObject) model.getValue("org");
		if (org == null) {
			return;
		}
		// Fills settletype from the customer or the default type, but only when the imported bill
		// left it empty; the contract party fields are then copied from contparties.
		cusAndSupSettletype(this.getModel(), "customer");
		changeContParties();
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// The copied bill gets its uppercase amount texts rebuilt from the current totals and
		// settlement currency.
		setUpperTotalAmountFields();
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent e) {
		String itemKey = e.getItemKey();
		IDataModel model = this.getModel();
		switch (itemKey) {
		// Drawing is refused with a tip and the click cancelled until a sales org is chosen.
		case "bar_draw":
			DynamicObject org = (DynamicObject) model.getValue("org");
			if (org == null) {
				this.getView().showTipNotification(ResManager
						.loadKDString("请选择销售组织。", "SalContractPlugin_3", "scmc-conm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			break;
		case SELCONFIG:
			// If an earlier handler already cancelled the click, no further checks or tips are
			// shown.
			if (e.isCancel()) {
				return;
			}

			AbstractGrid billentry = this.getControl("billentry");
			// A focus row of -1 means no billentry row has focus, so there is no material to
			// configure.
			int focusEntryRow = billentry.getEntryState().getFocusRow();
			if (focusEntryRow == -1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条物料分录，再进行选配。",
						"SalContractPlugin_6", "scmc-conm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}

			// Even with a focused row, selecting more than one row is rejected; zero or one
			// selected row passes this check.
			int[] selectrows = ((EntryGrid) billentry).getSelectRows();
			if (selectrows != null && selectrows.length > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条物料分录，再进行选配。",
						"SalContractPlugin_6", "scmc-conm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}

			DynamicObject material = (DynamicObject) this.getModel().getValue("material", focusEntryRow);
			if (material == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先维护物料，再进行选配。",
						"SalContractPlugin_7", "scmc-conm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}

			// The material's master record must carry the CONFIG configuration property; any other
			// value cancels the click with a tip.
			if (!MaterialConfigPropertiesEnum.CONFIG.getValue()
					.equals(material.getDynamicObject("masterid").getString("configproperties"))) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择配置属性为“配置件”的物料，再进行选配。",
						"SalContractPlugin_8", "scmc-conm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		String itemKey = e.getItemKey();
		switch (itemKey) {
		case SELCONFIG:
			// Validation already happened in beforeItemClick, so reaching here means the focused
			// row holds a configurable material.
			showProductConfigForm();
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Every registered picker arrives here; the cast assumes they open list pickers whose
		// filter can be narrowed.
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		String name = e.getProperty().getName();
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// Every picker except org itself is blocked with a tip until a sales org is set.
		if (!"org".equals(name) && org == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SalContractPlugin_10",
					"scmc-conm-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}
		// Each case either narrows the picker list or cancels with a tip; cases that call
		// setFilter or setQFilters replace the list's filters, while those that add to getQFilters
		// append to whatever filters already exist.
		switch (name) {
		case "recentrysettleorg":
			// 可选组织：当前组织上溯最近一个法人组织，以及物料分录第一行库存组织上溯最近一个法人组织
			Set<Object> settleOrgIds = new HashSet<>();
			// Candidate settlement orgs are the companies found by searching upward from the sales
			// org and from the inventory org of the first material row; the HashSet collapses them
			// to one id when both roll up to the same company.
			DynamicObject salOrg = (DynamicObject) this.getModel().getValue("org");
			settleOrgIds.add(getCompanyByOrg(salOrg, false, true));
			DynamicObject entryInvOrg = (DynamicObject) this.getModel().getValue("entryinvorg", 0);
			settleOrgIds.add(getCompanyByOrg(entryInvOrg, false, true));

			if (settleOrgIds.size() == 0) {
				break;
			}
			QFilter settleOrgFilter = new QFilter("id", "in", settleOrgIds);
			showParameter.getListFilterParameter().setFilter(settleOrgFilter);
			break;
		case "entrysettleorg":
			// Settlement org filtering for entries is delegated, passing the page cache and the
			// literal "03" as given.
			ContractOrgHelper.beforeF7EntrySettleOrg(showParameter, org, this.getPageCache(), "03");
			break;
		case "suitorg":
			// No filter is added here; the case only repeats the sales org check.
			DynamicObject salOrg1 = (DynamicObject) this.getModel().getValue("org");
			if (salOrg1 == null) {
				this.getView().showTipNotification(ResManager
						.loadKDString("请选择销售组织。", "SalContractPlugin_3", "scmc-conm-formplugin", new Object[0]));
				e.setCancel(true);
			}
			break;
		case "reclinkman":
			// The receiving contact picker needs a receiving customer first.
			if (this.getModel().getValue("reccustomer") == null) {
				this.getView().showTipNotification(ResManager
						.loadKDString("请选择收货客户。", "SalContractPlugin_0", "scmc-conm-formplugin", new Object[0]));
				e.setCancel(true);
				break;
			}
			DynamicObject recCustomer = (DynamicObject) this.getModel().getValue("reccustomer");
			if (recCustomer != null) {
				DynamicObjectCollection linkmans = recCustomer.getDynamicObjectCollection("entry_linkman");
				// Keeps only contact rows of the receiving customer not flagged invalid; the list
				// is then limited to those ids and to the customer's id, so a customer whose
				// contacts are all invalid yields an empty list.
				List<Long> validLinkmanIds = linkmans.stream().filter(linkman -> !linkman.getBoolean("invalid"))
						.map(linkman -> (Long) linkman.getPkValue()).collect(Collectors.toList());
				QFilter qFilter = new QFilter("customerid", "=", recCustomer.getPkValue());
				QFilter ids = new QFilter("id", "in", validLinkmanIds);
				showParameter.getListFilterParameter().setFilter(qFilter.and(ids));
				break;
			}
			showParameter.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("customerid", "=", 0)));
			break;
		case "customer":
			// Ordering customers are limited to those with blockedorder "0" whose bizfunction
			// contains "1" as a substring.
			QFilter blockedorder = new QFilter("blockedorder", "=", "0");
			QFilter bizfunction = new QFilter("bizfunction", "like", "%1%");
			showParameter.getListFilterParameter().getQFilters().add(blockedorder.and(bizfunction));
			break;
		case "reccustomer":
			if (this.getModel().getValue("customer") != null) {// 客户
				// Receiving customers must have bizfunction containing "4", status C, enable 1 and
				// customer status number ZSKH, all combined with AND.
				QFilter bizFunction = new QFilter("bizfunction", "like", "%4%");
				QFilter status = new QFilter("status", "=", "C");
				QFilter enable = new QFilter("enable", "=", "1");
				QFilter customerstatus = new QFilter("customerstatus.number", "=", "ZSKH");
				QFilter filters = status.and(enable).and(bizFunction).and(customerstatus);
				showParameter.getListFilterParameter().getQFilters().add(filters);
			} else {
				this.getView().showTipNotification(ResManager
						.loadKDString("请选择订货客户。", "SalContractPlugin_1", "scmc-conm-formplugin", new Object[0]));
				e.setCancel(true);
			}
			break;
		case "settlecustomer":// 结算客户
			if (this.getModel().getValue("customer") != null) {
				// Settlement customers need an ordering customer first and bizfunction containing
				// "2"; paying customers below follow the same pattern with "3".
				QFilter filter = new QFilter("bizfunction", "like", "%2%");
				showParameter.getListFilterParameter().getQFilters().add(filter);
			} else {
				this.getView().showTipNotification(ResManager
						.loadKDString("请选择订货客户。", "SalContractPlugin_1", "scmc-conm-formplugin", new Object[0]));
				e.setCancel(true);
			}
			break;
		case "payingcustomer":// 付款客户
			if (this.getModel().getValue("customer") != null) {
				QFilter filter = new QFilter("bizfunction", "like", "%3%");
				showParameter.getListFilterParameter().getQFilters().add(filter);
			} else {
				this.getView().showTipNotification(ResManager
						.loadKDString("请选择订货客户。", "SalContractPlugin_1", "scmc-conm-formplugin", new Object[0]));
				e.setCancel(true);
			}
			break;
		case "partb":
			// Replaces any existing filters so that only partners with partnerrole "2" are listed.
			showParameter.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("partnerrole", "=", "2")));
			break;
		case "receiveaddressf7":
			DynamicObject customer = (DynamicObject) this.getModel().getValue("reccustomer");
			if (customer == null) {
				this.getView().showTipNotification(ResManager
						.loadKDString("请选择收货客户。", "SalContractPlugin_0", "scmc-conm-formplugin", new Object[0]));
				e.setCancel(true);
				break;
			}
			// Addresses are limited to the receiving customer's id, passed as a string, and to
			// rows with invalid "0"; the existing filter list is replaced.
			QFilter customerFilter = new QFilter("customerid", "in", customer.getPkValue().toString());
			QFilter invalidFilter = new QFilter("invalid", "=", "0");
			showParameter.getListFilterParameter().setQFilters(Arrays.asList(customerFilter, invalidFilter));
			break;
		case "material":
			// A contract type must be chosen first; when its business type number is "212",
			// materials are further limited to those whose service attribute matches the fixed id
			// below.
			if (this.getModel().getValue("type") != null) {
				Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("type").getDynamicObject("biztype"))
						.ifPresent(biztype -> {
							if ("212".equals(biztype.getString("number"))) {
								showParameter.getListFilterParameter().getQFilters().add(new QFilter("masterid.serviceattribute.fbasedataid_id", "=",
										Long.valueOf(1194029708862343168L)));
							}
						});
			} else {
				this.getView().showTipNotification(ResManager
						.loadKDString("请选择合同类型。", "SalContractPlugin_2", "scmc-conm-formplugin", new Object[0]));
				e.setCancel(true);
			}
			break;
		case "configuredcode":
			// Uses the billentry row that currently has focus; with no material or master record
			// on it, no filter is added and all configuration codes are listed.
			int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
			DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
			if (material != null && material.getDynamicObject("masterid") != null) {
				QFilter qFilter = new QFilter("material", "=", material.getDynamicObject("masterid").getPkValue());
				showParameter.getListFilterParameter().getQFilters().add(qFilter);
			}
			break;
		case "wbs":
			// WBS filtering is delegated with the current billentry row and the name of the
			// project field.
			ConmWBSHelper.beforeF7WBS(showParameter, this.getModel().getEntryCurrentRowIndex("billentry"), this.getModel(), "project");
			break;
		case "recdimension":
			// Receipt dimensions must be status C, enabled and marked as receivable.
			QFilter dimStatus = new QFilter("status", "=", "C");
			QFilter dimEnable = new QFilter("enable", "=", "1");
			QFilter dimIsPay = new QFilter("isrec", "=", Boolean.TRUE);
			showParameter.getListFilterParameter().getQFilters().add(dimStatus.and(dimEnable).and(dimIsPay));
			break;
		case "reccondition":
			// Receipt conditions must be status C and enabled, and either tied to a receivable
			// dimension or to no dimension (id 0).
			QFilter condStatus = new QFilter("status", "=", "C");
			QFilter condEnable = new QFilter("enable", "=", "1");
			QFilter withDim = new QFilter("recpaydim.isrec", "=", Boolean.TRUE);
			QFilter noDim = new QFilter("recpaydim", "=", 0L);
			showParameter.getListFilterParameter().getQFilters().add(condStatus.and(condEnable).and(withDim.or(noDim)));
			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first change is tested for a real change; most cases then use that first
		// change's new value and row, while the quantity and rate cases below walk the whole
		// change set.
		if (!CommonUtils.isRealChanged(e.getChangeSet()[0])) {
			return;
		}
		ChangeData[] valueSet = e.getChangeSet();
		String propName = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		// Read for every change, though only the three total cases use the currency number.
		DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
		String currencyNumber = CurrencyHelper.getCurrencyNumber(settleCurrency);
		switch (propName) {
		case "type":
			visibleProjectSaleFields();
			break;
		case "material":
			changeMaterial((DynamicObject)newValue, rowIndex);
			break;
		case "customer":
			customerChanged((DynamicObject) newValue);
			break;
		case "reccustomer":
			// A cleared receiving customer passes a null handle, which clears the contact and the
			// address; otherwise the lambdas look them up from the new customer.
			setValueIfExists("reclinkman", newValue == null ? null : () -> CustomerHelper.getLinkman((DynamicObject)newValue));
			setValueIfExists("receiveaddress", newValue == null ? null : () -> CustomerHelper.getAddress((DynamicObject)newValue));
			break;
		case "contparties":
			changeContParties();
			break;
		case "receiveaddress":
			// The write runs in init mode, so clearing the picker here and filling the text in the
			// receiveaddressf7 case do not keep triggering each other.
			this.getModel().beginInit();
			this.getModel().setValue("receiveaddressf7", null);
			this.getModel().endInit();
			break;
		case "receiveaddressf7":
			DynamicObject newAddress = (DynamicObject) newValue;
			if (newAddress != null) {
				this.getModel().beginInit();
				// The picked address record supplies its detailaddress text; updateView refreshes
				// the field because the write was made in init mode.
				this.getModel().setValue("receiveaddress", newAddress.getString("detailaddress"));
				this.getView().updateView("receiveaddress");
				this.getModel().endInit();
			}
			break;
		case "wbs":
			// Setting a WBS also sets the project on the row; the project case checks for that so
			// it does not clear the WBS that was just chosen.
			ConmWBSHelper.changeWBSWithProject(newValue, rowIndex, this.getView(), "project");
			break;
		case "project":
			// A project change caused by the WBS case is ignored; any other project change clears
			// the row's WBS.
			if (ConmWBSHelper.isWbsTriggeredProjectChange(this.getView())) {
				break;
			}
			ConmWBSHelper.clearWBS(rowIndex, this.getView(), "wbs");
			break;
		// 合计金额、合计含税金额、合计价税合计转换为大写
		case "totaltaxamount":
			// Each total is rewritten as an uppercase amount in the settlement currency whenever
			// that total changes.
			BigDecimal totalTaxAmount = (BigDecimal) this.getModel().getValue("totaltaxamount");
			this.getModel().setValue("uppertotaltaxamount", BillTplHelper.amountConvertUppercase(totalTaxAmount, currencyNumber));
			break;
		case "totalamount":
			BigDecimal totalAmount = (BigDecimal) this.getModel().getValue("totalamount");
			this.getModel().setValue("uppertotalamount", BillTplHelper.amountConvertUppercase(totalAmount, currencyNumber));
			break;
		case "totalallamount":
			BigDecimal totalAllAmount = (BigDecimal) this.getModel().getValue("totalallamount");
			this.getModel().setValue("uppertotalallamount", BillTplHelper.amountConvertUppercase(totalAllAmount, currencyNumber));
			break;
		case "isprepay":
			// The new value is unboxed inside setControlStepEnable, enabling or clearing the row's
			// control step.
			setControlStepEnable((Boolean)newValue, rowIndex);
			break;
		case "controlsend":
			setPrePayCtrlStrategyEnable(String.valueOf(newValue), rowIndex);
			break;
		case "prepayctrlstrategy":
			Object oldValue = e.getChangeSet()[0].getOldValue();
			Object controlSend = this.getModel().getValue("controlsend", rowIndex);
			// Clearing the strategy while controlsend has a value restores the old value, so a row
			// with a control step always keeps a strategy.
			if (CommonUtils.isNull(newValue) && !CommonUtils.isNull(controlSend)) {
				this.getModel().setValue("prepayctrlstrategy", oldValue, rowIndex);
			}
			break;
		case "reccondition":
			// A cleared condition is ignored by changeRecCondition; a set condition may fill the
			// dimension and refreshes the amount plan view.
			changeRecCondition(newValue);
			break;
		case "iscontrolqty":
			//是否控制交货数量处理逻辑
			changeIsControlQty(valueSet);
			break;
		case "deliverratedown":
		case "deliverrateup":
			//交货下限和超交比例联动计算交货下限和交货上限数量
			changeDeliverRate(valueSet);
			break;
		case "qty":
			//数量发生变化，自动更新交货下限和交货上限
			changeQty(valueSet);
			break;
		case "baseqty":
			//基本数量变化，自动更新基本数量交货下限和基本交货上限
			changeBaseQty(valueSet);
			break;
		default:
			break;
		}
	}

	/**
	 * 处理"是否控制交货数量"属性变化
	 * @param valueSet
	 */
	private void changeIsControlQty(ChangeData[] valueSet) {
		// Each changed row is handled on its own. Turning control on derives both limit pairs from
		// the row's rates; turning it off zeroes both rates and sets each limit equal to the
		// quantity, so qty 20 gives down 20 and up 20.
		for (ChangeData changeData : valueSet) {
			int rowIndex = changeData.getRowIndex();
			boolean isControlQty = Boolean.TRUE.equals(changeData.getNewValue());
			if (isControlQty) {
				// 按交货比例计算交货上下限数量
				calcDeliverLimit(rowIndex);
			} else {
				// 交货下限、超交比例置零，交货上下限数量取数量，基本交货上下限数量取基本数量
				BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", rowIndex);
				BigDecimal baseQty = (BigDecimal) this.getModel().getValue("baseqty", rowIndex);
				this.getModel().setValue("deliverratedown", BigDecimal.ZERO, rowIndex);
				this.getModel().setValue("deliverrateup", BigDecimal.ZERO, rowIndex);
				// A missing quantity or base quantity becomes zero rather than leaving the limit
				// empty.
				this.getModel().setValue("deliverqtydown", qty == null ? BigDecimal.ZERO : qty, rowIndex);
				this.getModel().setValue("deliverbaseqtydown", baseQty == null ? BigDecimal.ZERO : baseQty, rowIndex);
				this.getModel().setValue("deliverqtyup", qty == null ? BigDecimal.ZERO : qty, rowIndex);
				this.getModel().setValue("deliverbaseqtyup", baseQty == null ? BigDecimal.ZERO : baseQty, rowIndex);
			}
		}
	}
	
	/**
	 * 处理"交货下限比例"和"超交比例"属性变化
	 * @param valueSet
	 */
	private void changeDeliverRate(ChangeData[] valueSet) {
		for (ChangeData changeData : valueSet) {
			int rowIndex = changeData.getRowIndex();
			// Rates only drive limits on rows with quantity control on; on other rows a rate
			// change leaves the limits untouched.
			boolean isControlQty = Boolean.TRUE.equals(this.getModel().getValue("iscontrolqty", rowIndex));
			if (!isControlQty) {
				continue;
			}
			calcDeliverLimit(rowIndex);
		}
	}
	
	/**
	 * 处理"数量"属性变化
	 * @param valueSet
	 */
	private void changeQty(ChangeData[] valueSet) {
		for (ChangeData changeData : valueSet) {
			int rowIndex = changeData.getRowIndex();
			// Recomputed for every changed row whether or not control is on; with both rates at
			// zero the limits simply equal the new quantity.
			calcDeliverQtyLimit(rowIndex);
		}
	}
	
	/**
	 * 处理"基本数量"属性变化
	 * @param valueSet
	 */
	private void changeBaseQty(ChangeData[] valueSet) {
		for (ChangeData changeData : valueSet) {
			int rowIndex = changeData.getRowIndex();
			// Base quantity limits follow the same rule as quantity limits, using the base
			// quantity's own scale.
			calcDeliverBaseQtyLimit(rowIndex);
		}
	}
	
	/**
	 * 计算交货上下限数量和基本交货上下限数量
	 * @param rowIndex
	 */
	private void calcDeliverLimit(int rowIndex) {
		// Both pairs are derived from the same two rates, so quantity and base quantity limits
		// stay proportional.
		calcDeliverQtyLimit(rowIndex);
		calcDeliverBaseQtyLimit(rowIndex);
	}

	/**
	 * 计算交货下限数量和交货上限数量
	 * @param rowIndex
	 */
	private void calcDeliverQtyLimit(int rowIndex) {
		// Missing inputs count as zero. Example: qty 100.00, rateDown 5, rateUp 10 gives down
		// 100.00 × (1 − 0.05) = 95.00 and up 100.00 × 1.10 = 110.00; results keep the quantity's
		// scale, so qty 3 with rateUp 15 gives 3.45, rounded HALF_UP to 3.
		BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", rowIndex);
		BigDecimal rateDown = (BigDecimal) this.getModel().getValue("deliverratedown", rowIndex);
		BigDecimal rateUp = (BigDecimal) this.getModel().getValue("deliverrateup", rowIndex);
		if (qty == null) {
			qty = BigDecimal.ZERO;
		}
		if (rateDown == null) {
			rateDown = BigDecimal.ZERO;
		}
		if (rateUp == null) {
			rateUp = BigDecimal.ZERO;
		}
		BigDecimal qtyDown = qty.multiply(BigDecimal.ONE
				.subtract(rateDown.divide(HUNDRED, 10, RoundingMode.HALF_UP))).setScale(qty.scale(), RoundingMode.HALF_UP);
		BigDecimal qtyUp = qty.multiply(BigDecimal.ONE
				.add(rateUp.divide(HUNDRED, 10, RoundingMode.HALF_UP))).setScale(qty.scale(), RoundingMode.HALF_UP);
		this.getModel().setValue("deliverqtydown", qtyDown, rowIndex);
		this.getModel().setValue("deliverqtyup", qtyUp, rowIndex);
	}

	/**
	 * 计算基本交货下限数量和基本交货上限数量
	 * @param rowIndex
	 */
	private void calcDeliverBaseQtyLimit(int rowIndex) {
		// Same formula as calcDeliverQtyLimit applied to the base quantity, e.g. baseqty 50 with
		// rateDown 10 gives a lower limit of 45.
		BigDecimal baseQty = (BigDecimal) this.getModel().getValue("baseqty", rowIndex);
		BigDecimal rateDown = (BigDecimal) this.getModel().getValue("deliverratedown", rowIndex);
		BigDecimal rateUp = (BigDecimal) this.getModel().getValue("deliverrateup", rowIndex);
		if (baseQty == null) {
			baseQty = BigDecimal.ZERO;
		}
		if (rateDown == null) {
			rateDown = BigDecimal.ZERO;
		}
		if (rateUp == null) {
			rateUp = BigDecimal.ZERO;
		}
		BigDecimal baseQtyDown = baseQty.multiply(BigDecimal.ONE
				.subtract(rateDown.divide(HUNDRED, 10, RoundingMode.HALF_UP))).setScale(baseQty.scale(), RoundingMode.HALF_UP);
		BigDecimal baseQtyUp = baseQty.multiply(BigDecimal.ONE
				.add(rateUp.divide(HUNDRED, 10, RoundingMode.HALF_UP))).setScale(baseQty.scale(), RoundingMode.HALF_UP);
		this.getModel().setValue("deliverbaseqtydown", baseQtyDown, rowIndex);
		this.getModel().setValue("deliverbaseqtyup", baseQtyUp, rowIndex);
	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		// Returns early when the page cache marks a non-API import; otherwise every row of the
		// full data entity is recalculated in place.
		String billcretype = this.getPageCache().get("billcretype");
		if (BillImportHelper.isImport(billcretype) && !BillImportHelper.isAPI(billcretype)) {
			return;
		}

		DynamicObject bill = this.getModel().getDataEntity(true);
		DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
		DynamicObject contractType = (DynamicObject)this.getModel().getValue("type");
		// Values are written straight onto the row objects with set, not through the model, so no
		// propertyChanged cases run for them.
		for (int i = 0; i < billentrys.size(); i++) {
			DynamicObject billentry = billentrys.get(i);
			BigDecimal qty = billentry.getBigDecimal("qty");
			BigDecimal baseQty = billentry.getBigDecimal("baseqty");
			Boolean isControlQty = (Boolean) billentry.get("iscontrolqty");
			DynamicObject unit = billentry.getDynamicObject("unit");
			DynamicObject baseUnit = billentry.getDynamicObject("baseunit");
			//是否控制交货数量为true
			if (Boolean.TRUE.equals(isControlQty) && unit != null) {
				BigDecimal deliverRateUp = billentry.getBigDecimal("deliverrateup");
				BigDecimal deliverRateDown = billentry.getBigDecimal("deliverratedown");
				// If either rate is missing, the row's existing limits are kept as imported.
				if (deliverRateUp != null && deliverRateDown != null) {
					int precision = unit.getInt("precision");
					BigDecimal deliverQtyUp = qty.multiply(BigDecimal.ONE
							.add(deliverRateUp.divide(HUNDRED, 10, RoundingMode.HALF_UP))).setScale(precision, RoundingMode.HALF_UP);
					BigDecimal deliverQtyDown = qty.multiply(BigDecimal.ONE
							.subtract(deliverRateDown.divide(HUNDRED, 10, RoundingMode.HALF_UP))).setScale(precision, RoundingMode.HALF_UP);
					billentry.set("deliverqtyup", deliverQtyUp);
					billentry.set("deliverqtydown", deliverQtyDown);
	
					// Base limits are only computed when a base unit is present; they use the base
					// unit's precision.
					if (baseUnit != null) {
						int basePrecision = baseUnit.getInt("precision");
						BigDecimal deliverBaseQtyUp = baseQty.multiply(BigDecimal.ONE
								.add(deliverRateUp.divide(HUNDRED, 10, RoundingMode.HALF_UP))).setScale(basePrecision, RoundingMode.HALF_UP);
						BigDecimal deliverBaseQtyDown = baseQty.multiply(BigDecimal.ONE
								.subtract(deliverRateDown.divide(HUNDRED, 10, RoundingMode.HALF_UP))).setScale(basePrecision, RoundingMode.HALF_UP);
						billentry.set("deliverbaseqtyup", deliverBaseQtyUp);
						billentry.set("deliverbaseqtydown", deliverBaseQtyDown);
					}
				}
			} else {
				// Rows without quantity control, or without a unit, get zero rates and limits
				// equal to their quantities.
				billentry.set("deliverrateup", BigDecimal.ZERO);
				billentry.set("deliverratedown", BigDecimal.ZERO);
				billentry.set("deliverqtyup", qty);
				billentry.set("deliverqtydown", qty);
				billentry.set("deliverbaseqtyup", baseQty);
				billentry.set("deliverbaseqtydown", baseQty);
			}
			
			// Without a contract type the values computed above stand.
			if (contractType == null) {
				continue;
			}
			DynamicObject bizType = contractType.getDynamicObject("biztype");
			// For any business type number other than "250", quantity control is switched off and
			// every rate and limit zeroed, overriding what was computed above; a type with no
			// business type keeps those values.
			if (bizType != null && !"250".equals(bizType.getString("number"))) {
				billentry.set("iscontrolqty", false);
				billentry.set("deliverrateup", BigDecimal.ZERO);
				billentry.set("deliverratedown", BigDecimal.ZERO);
				billentry.set("deliverqtyup", BigDecimal.ZERO);
				billentry.set("deliverqtydown", BigDecimal.ZERO);
				billentry.set("deliverbaseqtyup", BigDecimal.ZERO);
				billentry.set("deliverbaseqtydown", BigDecimal.ZERO);
			}
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		// Without a sales org the tip is shown and the picker is not opened.
		if (key.equals("receiveaddress")) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。",
						"SalContractPlugin_10", "scmc-conm-formplugin", new Object[0]));
				return;
			} 
		}
		if (c.getKey().equalsIgnoreCase("receiveaddress")) {
			BasedataEdit receiveaddressf7 = this.getControl("receiveaddressf7");
			// Opening the picker goes through beforeF7Select, where the receiveaddressf7 case
			// checks for a receiving customer.
			receiveaddressf7.click();
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String key = operate.getOperateKey();
		switch (key) {
		case "matchamount":
			// Matching advance receipts needs a settlement org on the first receipt plan row; a
			// missing row or org cancels the operation.
			DynamicObject payEntry = this.getModel().getEntryRowEntity("payentry", 0);
			if (payEntry != null && payEntry.getDynamicObject("recentrysettleorg") != null) {
				break;
			}
			this.getView().showTipNotification(ResManager.loadKDString("请先维护收款计划分录行的结算组织，再匹配预收款。",
					"SalContractPlugin_4", "scmc-conm-formplugin", new Object[0]));
			args.setCancel(true);
			break;
		case "renew":// 下游已有续签合同时，提示无法再次续签
			// Looks up bills of the same entity whose framenum equals this bill number and that
			// are marked as renewals; if any exist, the first one's number is named in the tip and
			// the renewal is cancelled.
			DynamicObject bill = this.getModel().getDataEntity();
			String formId = bill.getDataEntityType().getName();
			String billno = bill.getString("billno");
			// 构建过滤条件
			QFilter filter = new QFilter("framenum", "in", billno).and(new QFilter("isrenew", "=", Boolean.TRUE));
			// 查询
			DynamicObject[] renewBills = BusinessDataServiceHelper.load(formId,
					"id,framenum,billno,biztimebegin,biztimeend", filter.toArray());
			if (renewBills != null && renewBills.length > 0) {
				DynamicObject renewBill = renewBills[0];
				String renewBillNo = renewBill.getString("billno");
				String tip = String.format(
						ResManager.loadKDString("下游已有续签合同“%1$s”，无法再次续签。", "SalContractPlugin_5", "scmc-conm-formplugin", new Object[0]),
						renewBillNo);
				this.getView().showTipNotification(tip);
				args.setCancel(true);
			}
			break;

		default:
			break;
		}
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		AbstractOperate operate = (AbstractOperate) e.getSource();
		OperationResult opRes = e.getOperationResult();
		switch (operateKey) {
			case "matchamount":
				// Opens the receipt matching form in a new tab; customer, currency and settlement
				// org are passed by display name, each only when present.
				FormShowParameter param = new FormShowParameter();
				param.setFormId("conm_recmatch");
				param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				//设置唯一标识
				param.setCustomParam("wftypenumber", "HXLB_HTYSKPP_Recplanentry");
				//销售合同编号传递给收款匹配单
				param.setCustomParam("billno", this.getModel().getValue("billno"));
				//付款客户、结算币别传递给收款匹配单
				DynamicObject customer = (DynamicObject) this.getModel().getValue("payingcustomer");
				if(customer != null){
					param.setCustomParam("customer", customer.getString("name"));
				}
				DynamicObject settlecurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
				if(settlecurrency != null){
					param.setCustomParam("settlecurrency", settlecurrency.getString("name"));
				}
				//结算组织取收款计划分录第一行的结算组织
				DynamicObjectCollection recEntrys = this.getModel().getEntryEntity("payentry");
				if(recEntrys != null && recEntrys.size() > 0
						&& recEntrys.get(0).getDynamicObject("recentrysettleorg") != null) {

					param.setCustomParam("recentrysettleorg", recEntrys.get(0).getDynamicObject("recentrysettleorg").getString("name"));
				}
				// The business date is passed as yyyy-MM-dd text, e.g. a date in March of some
				// year becomes "YYYY-03-DD" with that year and day.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date bizTime = (Date) this.getModel().getValue("biztime");
				if(bizTime != null){
					String formatDate = simpleDateFormat.format(bizTime);
					param.setCustomParam("biztime", formatDate);
				}
				this.getView().showForm(param);
				break;
			case "matchrecord":
				// Opens the match record list filtered through the billno custom parameter.
				ListShowParameter recordParam = new ListShowParameter();
				recordParam.setBillFormId("conm_scmatch");
				recordParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				recordParam.setCustomParam("billno", this.getModel().getValue("billno"));
				this.getView().showForm(recordParam);
				break;
			case PREINVOICING:
				// Acts only on a successful result carrying a non-empty PreOriginalParam option;
				// "onlytax" and "allamount" are handled, any other value does nothing.
				if (opRes==null||!opRes.isSuccess()) break;
				String preParam = operate.getOption().getVariableValue("PreOriginalParam", "");
				if (StringUtils.isEmpty(preParam)) break;
				List<Long> srcBillIdList;
				Set<Long> originalIdSet;
				Map<String, Object> result;
				// 仅含税处理
				if("onlytax".equals(preParam)){
					// Ids of the successfully processed contracts, each cast to Long.
					srcBillIdList = new ArrayList<>(16);
					for (Object pkID: opRes.getSuccessPkIds()) {
						srcBillIdList.add((Long) pkID);
					}
					try {
						// Remote service call into the receivables app; the returned map carries a
						// success flag plus either the generated ids or an error message, and a
						// null map shows nothing.
						result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "ar",
								"AutoGenerateOriginalService",
								"getOriginalIds", new Object[] { srcBillIdList, "conm_salcontract" });
						if (result!=null) {
							if (Boolean.TRUE.equals(result.get("success"))) {
								originalIdSet = (Set<Long>) result.get("originalIds");
								// 展示生成单据的列表或编辑界面
								this.showPreInvoicingTargetBillForm("sim_original_bill",originalIdSet);
							}else {
								String errMsg = result.get("errMsg").toString();
								this.getView().showTipNotification(errMsg);
							}
						}
					} catch (KDException kdEx) {
						// Platform exceptions are logged at info level and shown as an error; any
						// other exception is logged at error level and shown the same way.
						String kdExMsg = ExceptionUtils.getExceptionStackTraceMessage(kdEx);
						log.info("调用 应收 AutoGenerateOriginalService接口生成开票申请异常，返回为："+kdExMsg);
						this.getView().showErrorNotification(kdExMsg);
					} catch (Exception ex) {
						String exMsg = ExceptionUtils.getExceptionStackTraceMessage(ex);
						log.error("调用 应收 AutoGenerateOriginalService接口生成开票申请异常，返回为：", exMsg);
						this.getView().showErrorNotification(exMsg);
					}
					break;
				}
				// 预开票全额处理
				if("allamount".equals(preParam)){
					// 下推应收单规则ID
					String ruleId = "880193402522621952";
					// 合同单据主键
					Long billID = (Long) this.getModel().getValue("id");
					this.getModel().getDataEntity();
					// 销售合同下推应收单业务
					DynamicObjectCollection matEntrys = this.getModel().getEntryEntity("billentry");
					// Maps each material row id to the contract id, the shape BotpHelper takes to
					// push the rows through the given rule into receivable bills saved with the
					// save operation.
					Map<Long, Long> sourceIdMap = new HashMap<>(matEntrys.size());
					for (DynamicObject row : matEntrys) {
						sourceIdMap.put((Long)row.getPkValue(), billID);
					}
					ReturnResultInfo rrInfo = BotpHelper.botpGenerateTargetBill(sourceIdMap,ruleId,"conm_salcontract",
							"billentry","ar_finarbill","save",null,true);
					// Ids in the success list may come back as Long, numeric String or
					// DynamicObject; each is normalised to a Long, while blank strings and other
					// types are skipped.
					if(rrInfo.isSuccess() && rrInfo.getSuccessList() != null){
						List<Object> finarBillList = rrInfo.getSuccessList();
						Set<Long> finarBillIdSet = new HashSet<>(finarBillList.size());
						for(Object tb: finarBillList){
							if(tb instanceof Long){
								finarBillIdSet.add((Long)tb);
							}else if(tb instanceof String){
								if(kd.bos.dataentity.utils.StringUtils.isNotEmpty((String) tb)){
									finarBillIdSet.add(Long.valueOf((String)tb));
								}
							}else if(tb instanceof DynamicObject){
								finarBillIdSet.add((Long) ((DynamicObject) tb).getPkValue());
							}
						}
						this.showPreInvoicingTargetBillForm("ar_finarbill",finarBillIdSet);
					}else{
						// The failure reason prefers the message, then the detail message; if both
						// are blank the tip shows an empty reason.
						String errMsg = "";
						if(kd.bos.dataentity.utils.StringUtils.isNotBlank(rrInfo.getMessage())){
							log.info("销售合同下推财务应收单失败，失败原因："+rrInfo.getMessage());
							errMsg = rrInfo.getMessage();
						}else if(kd.bos.dataentity.utils.StringUtils.isNotBlank(rrInfo.getDetailMessage())){
							log.info("销售合同下推财务应收单失败，失败原因："+rrInfo.getDetailMessage());
							errMsg = rrInfo.getDetailMessage();
						}
						this.getView().showTipNotification(String.format(ResManager.loadKDString("销售合同下推财务应收单失败，失败原因：%1$s。", "SalContractPlugin_9", "scmc-conm-formplugin", new Object[0]), errMsg));
					}
				}
				break;
			default:
                break;
		}
	}

	/**
	 * 根据传入的目标单据id列表打开展示目标单据的编辑界面或列表界面
	 * @param targetEntityKey
	 */
	private void showPreInvoicingTargetBillForm(String targetEntityKey,Set<Long> targetBillIdSet) {
		// 多张目标单据时，按单据列表查询后显示跳转
		if (targetBillIdSet != null && targetBillIdSet.size() > 1) {
			// Several ids open a list filtered to those ids, flagged with preoriginal true;
			// exactly one id opens that bill's edit page; a null or empty set opens nothing.
			ListShowParameter targetBillListParam = new ListShowParameter();
			targetBillListParam.setBillFormId(targetEntityKey);
			targetBillListParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// 设置标记，表示是从预开票功能来生成的目标单据
			targetBillListParam.getCustomParams().put("preoriginal", Boolean.TRUE);
			targetBillListParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", targetBillIdSet));
			this.getView().showForm(targetBillListParam);
		} else if(targetBillIdSet != null && targetBillIdSet.size() == 1) {// 如果单个跳转，直接展示单据编辑页面！
			// The set holds a single element here, so the loop just takes it.
			Long targetBillId = 0L;
			for (Long tid: targetBillIdSet) {
				targetBillId = tid;
			}
			BillShowParameter targetBillEditParam = new BillShowParameter();
			targetBillEditParam.setFormId(targetEntityKey);
			targetBillEditParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			targetBillEditParam.setPkId(targetBillId);
			this.getView().showForm(targetBillEditParam);
		}
	}

	/**
	 * The configuration code is cleared first because it belongs to the previous material.
	 * Clearing the material also clears unit and product line and stops, leaving tax rate and
	 * quantity control fields as they were.
	 */
	private void changeMaterial(DynamicObject material,int rowIndex) {
		IDataModel model = getModel();
		model.setValue("configuredcode", null, rowIndex);
		if (material == null) {
			model.setValue("unit", null, rowIndex);
			model.setValue("productline", null, rowIndex);
			return;
		}

		// The product line comes from the material's master record and is cleared when that record
		// has none; without a master record it is left unchanged.
		if (material.getDynamicObject("masterid") != null) {
			DynamicObject productLine = material.getDynamicObject("masterid")
					.getDynamicObject("productline");
			if (productLine != null) {
				model.setValue("productline", productLine.getPkValue(), rowIndex);
			} else {
				model.setValue("productline", null, rowIndex);
			}
		}
		DynamicObject salesunit = material.getDynamicObject("salesunit");
		// The unit is taken from the material's sales unit, or cleared when it has none.
		model.setValue("unit", salesunit == null ? null : salesunit.getPkValue(), rowIndex);
		// Only when the material master has no tax rate is the customer's tax rate used, and only
		// if both the customer and its tax rate are present.
		if (material.getDynamicObject("masterid.taxrate") == null){
			Optional.ofNullable(getModel().getValue("customer")).flatMap(customer ->
				Optional.ofNullable(((DynamicObject)customer).getDynamicObject("taxrate"))
			).ifPresent(customerTaxRate -> getModel().setValue("taxrateid",customerTaxRate.getPkValue(),rowIndex));
		}
		// 物料分录-控制交货上下限
		boolean isControlQty = material.getBoolean("iscontrolqty");
		// These writes are made outside init mode, so they pass through propertyChanged like user
		// edits and the iscontrolqty and rate cases recompute the row's delivery limits.
		this.getModel().setValue("iscontrolqty", isControlQty, rowIndex);
		if (isControlQty) {
			BigDecimal deliverRateUp = material.getBigDecimal("dlivrateceiling");
			BigDecimal deliverRateDown = material.getBigDecimal("dlivratefloor");
			this.getModel().setValue("deliverrateup", deliverRateUp, rowIndex);
			this.getModel().setValue("deliverratedown", deliverRateDown, rowIndex);
		}
	}

	/**
	 * Second-party name, contact and phone come from the selected contract party; with no party
	 * all three are cleared.
	 */
	private void changeContParties() {
		IDataModel model = this.getModel();
		DynamicObject contParties = (DynamicObject) model.getValue("contparties");
		if (contParties != null) {
			model.setValue("party2nd", contParties.getLocaleString("name"));
			model.setValue("contactperson2nd", contParties.get("contacts"));
			model.setValue("phone2nd", contParties.get("phone"));
		} else {
			model.setValue("party2nd", null);
			model.setValue("contactperson2nd", null);
			model.setValue("phone2nd", null);
		}
	}

	private void customerChanged(DynamicObject customer) {
		// A cleared customer changes nothing, so the related customers and first-party fields keep
		// their old values.
		if (customer == null){
			return;
		}
		IDataModel model = getModel();

		// 收货客户
		Long customerValue = getCustomerValue(customer, "delivercustomerid");
		setValueIfExists("reccustomer", () -> customerValue);
		if (customerValue != null) {
			DynamicObject recCustomer = BusinessDataServiceHelper.loadSingleFromCache(customerValue,
					"bd_customer");
			// 收货联系人
			setValueIfExists("reclinkman", () -> CustomerHelper.getLinkman(recCustomer));
			// 收货地址
			setValueIfExists("receiveaddress", () -> CustomerHelper.getAddress(recCustomer));
		}

		// 付款客户
		setValueIfExists("payingcustomer", () -> getCustomerValue(customer, "paymentcustomerid"));

		// 结算客户
		setValueIfExists("settlecustomer", () -> getCustomerValue(customer, "invoicecustomerid"));

		// 合同当事人 - 第一方
		model.setValue("party1st", customer.getLocaleString("name"));
		// 联系人
		model.setValue("contactperson1st", customer.getString("linkman"));
		// 电话
		model.setValue("phone1st", customer.get("bizpartner_phone"));

		// 结算类型，客户上的结算类型未启用时取默认结算类型
		DynamicObject settlementType = customer.getDynamicObject("settlementtypeid");
		// The customer's settlement type is used only if a query finds it enabled; otherwise, or
		// when the customer has none, the enabled default type is used.
		if (settlementType != null) {
			Long settlementTypeId = (Long) settlementType.getPkValue();
			QFilter isenable = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
			QFilter id = new QFilter("id", "=", settlementTypeId);
			DynamicObject enabledSettlementType = BusinessDataServiceHelper.loadSingle("bd_settlementtype", "id,",
					new QFilter[] { id.and(isenable) });
			if (enabledSettlementType == null) {
				getSettleTypeDefault(model);
			} else {
				model.setValue("settletype", settlementType.getPkValue());
			}
		} else {
			getSettleTypeDefault(model);
		}

		// 结算币别
		if (customer.getDynamicObject("settlementcyid") != null) {
			setValueIfExists("settlecurrency",
					() -> BusinessDataServiceHelper.loadSingleFromCache(
							customer.getDynamicObject("settlementcyid").getPkValue(), "bd_currency",
							"id, number, name, amtprecision,priceprecision,sign,isshowsign"));
		} else {
			setValueIfExists("settlecurrency", () -> model.getValue("currency"));
		}

		// 收款条件，如果客户维护有默认的收款条件则携带，否则清空
		DynamicObject receivingcond = customer.getDynamicObject("receivingcondid");
		// The receipt condition always follows the customer, so a customer without one clears any
		// earlier condition.
		if (receivingcond == null) {
			model.setValue("reccondition", null);
		} else {
			model.setValue("reccondition", receivingcond.getPkValue());
		}
	}

	/**
	 * Sets settletype to a settlement type marked default and enabled, or clears it when none is
	 * found.
	 */
	private void getSettleTypeDefault(IDataModel bill) {
		QFilter isdefault = new QFilter("isdefault", "=", Boolean.TRUE);
		QFilter isenable = new QFilter("enable", "=", "1");
		QFilter filter = isdefault.and(isenable);
		DynamicObject defaultSettlementType = BusinessDataServiceHelper.loadSingle("bd_settlementtype", "id,",
				new QFilter[] { filter });
		if (defaultSettlementType != null) {
			bill.setValue("settletype", defaultSettlementType.getPkValue());
		} else {
			bill.setValue("settletype", null);
		}
	}


	/**
	 * A null handle clears the field; a DynamicObject value is written as its primary key; any
	 * other value, including null, is written as is. getValue may run up to three times, so each
	 * supplier repeats its lookup.
	 */
	private void setValueIfExists(String property, ValueHandle handle) {
		if (handle == null){
			getModel().setValue(property, null);
		} else if (handle.getValue() != null && handle.getValue() instanceof DynamicObject){
			this.getModel().setValue(property, ((DynamicObject)handle.getValue()).getPkValue());
		} else {
			this.getModel().setValue(property, handle.getValue());
		}
	}

	/**
	 * Fills settletype only when it is empty: the role's own settlement type if it has one,
	 * otherwise the cached default type. Unlike customerChanged, the role's type is not checked
	 * for being enabled.
	 */
	private void cusAndSupSettletype(IDataModel bill, String roleType) {
		QFilter isdefault = new QFilter("isdefault", "=", Boolean.TRUE);
		QFilter isenable = new QFilter("enable", "=", "1");
		QFilter filter = isdefault.and(isenable);
		DynamicObject defaultSettlementType = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype",
				new QFilter[] { filter });
		// 找当前单据主表结算类型是否为空
		if (bill.getValue("settletype") == null) {
			DynamicObject role = (DynamicObject) bill.getValue(roleType);
			if (role != null) {
				DynamicObject settlementtypeid = role.getDynamicObject("settlementtypeid");
				if (settlementtypeid == null) {
					bill.setValue("settletype",
							defaultSettlementType == null ? null : defaultSettlementType.getPkValue());
				} else {
					bill.setValue("settletype", settlementtypeid.getPkValue());
				}
			} else {
				bill.setValue("settletype", defaultSettlementType == null ? null : defaultSettlementType.getPkValue());
			}
		}
	}

	/**
	 * Results are cached in the page cache under the org id plus both flags, e.g. org 100 with
	 * false and true gives key "100falsetrue". A null result from OrgHelper is not cached, so the
	 * next call asks again.
	 */
	private Long getCompanyByOrg(final DynamicObject org, final Boolean isBizUnit, final Boolean isSearchUpward) {
		if (org == null || org.getPkValue() == null) {
			return null;
		}
		// 查询界面缓存，若缓存没有，则调用接口查询
		String key = "" + org.getPkValue() + isBizUnit + isSearchUpward;
		String companyOrgStr = this.getPageCache().get(key);
		if (StringUtils.isEmpty(companyOrgStr)) {
			Map<String, Object> map = OrgHelper.getCompanyByOrg((Long) org.getPkValue(), isBizUnit, isSearchUpward);
			if (map == null) {
				return null;
			}
			Long companyOrgId = (Long) map.get("id");
			// 缓存查询的id
			this.getPageCache().put(key, companyOrgId.toString());
			return companyOrgId;
		} else {
			return Long.valueOf(companyOrgStr);
		}
	}

	/**
	 * Returns the id of the related customer found under the given field of the customer, or null
	 * when there is none.
	 */
	private Long getCustomerValue(DynamicObject customer, String otherCustomer) {
		DynamicObject othCustomer = CustomerHelper.getCustomerOriginal(customer, otherCustomer);
		return othCustomer == null ? null : (Long) othCustomer.getPkValue();
	}

	private void showProductConfigForm() {
		AbstractGrid billentry = this.getControl("billentry");
		// Reads the focused row again; if focus was lost after validation, nothing opens.
		int focusEntryRow = billentry.getEntryState().getFocusRow();
		if (focusEntryRow == -1) {
			return;
		}

		IDataModel model = this.getModel();
		FormShowParameter param = new FormShowParameter();
		// Opens the product configuration form as a 1000 by 780 modal dialog; its close callback
		// carries the selconfig action id.
		param.setFormId("pdm_productconfig");
		param.getOpenStyle().setShowType(ShowType.Modal);// 模态打开
		StyleCss style = new StyleCss();
		style.setWidth("1000");
		style.setHeight("780");
		param.getOpenStyle().setInlineStyleCss(style);

		Map<String, Object> customParams = new HashMap<String, Object>();
		DynamicObject materialsalinfo = (DynamicObject) model.getValue("material", focusEntryRow);
		DynamicObject material = materialsalinfo != null ? materialsalinfo.getDynamicObject("masterid") : null;
		// Ids are passed as strings, with an empty string when the material master or inventory
		// org is missing.
		String materialid = material == null ? "" : String.valueOf(material.getPkValue());// 物料ID
		DynamicObject invOrg = (DynamicObject) model.getValue("entryinvorg", focusEntryRow);
		String orgid = invOrg == null ? "" : String.valueOf(invOrg.getPkValue());// 对应分录的库存组织
		Object datetime = model.getValue("biztime");// 合同业务日期
		Object deliverydatetime = model.getValue("deliverydate", focusEntryRow);// 对应分录的交货日期
		// 判断当前的合同明细行中的配置编码是否为空，
		DynamicObject configuredcode = (DynamicObject) model.getValue("configuredcode", focusEntryRow);
		// Zero tells the dialog that the row has no configuration code yet.
		long configcodeid = configuredcode == null ? 0 : (Long) configuredcode.getPkValue();// 配置编码id

		customParams.put("org", orgid);// 需求组织 :库存组织
		customParams.put("material", materialid);// 物料
		customParams.put("datetime", datetime);// 业务明细日期： 取合同单据上业务日期
		customParams.put("deliverdatetime", deliverydatetime);// 业务明细上的交货日期
		customParams.put("configcode", configcodeid);// 订单明细行的配置编码
		// The value "2" marks the request as coming from sales.
		customParams.put("issale", "2");// 2 表示销售
		param.setCustomParams(customParams);// 参数的传出
		param.setCloseCallBack(new CloseCallBack(this, "selconfig"));
		this.getView().showForm(param);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// Only the product configuration dialog's callback with returned data is handled.
		if (e.getReturnData() == null || !SELCONFIG.equals(actionId)) {
			return;
		}
		HashMap<String, Long> returnData = (HashMap) e.getReturnData();
		Long configCode = returnData.get("configCodeBack");
		AbstractGrid billentry = this.getControl("billentry");
		// The code is written into whichever row has focus when the dialog closes, so it assumes
		// focus is unchanged while the modal is open.
		int focusEntryRow = billentry.getEntryState().getFocusRow();
		this.getModel().setValue("configuredcode", configCode, focusEntryRow);
	}

	/**
	 * Lets setValueIfExists take a value as a lambda, evaluated only when a non-null handle is
	 * passed.
	 */
	public static interface ValueHandle {
		Object getValue();
	}

	@Override
    public void afterBindData(EventObject e){
	    super.afterBindData(e);
	    // Field visibility is recomputed on every bind as well as when the contract type changes.
	    visibleProjectSaleFields();
    }

    /**
     * Shows the delivery, invoicing and return fields only when the contract type's business type
     * number is "250"; any other or missing business type hides them, and with no type at all
     * visibility is left as it was.
     */
    private void visibleProjectSaleFields() {
        IFormView view = this.getView();
        List<String> fieldList = Arrays.asList(new String[]{
                "shipmentinvoice", "billingplantype", "iscontrolqty", "deliverratedown",
                "deliverrateup", "deliverqtydown", "deliverbaseqtydown", "deliverqtyup", "deliverbaseqtyup", "joindeliverqty",
                "joindeliverbaseqty", "deliqty", "basedeliqty", "invqty", "invbaseqty", "remainbackqty", "remainbasebackqty",
                "backqty", "basebackqty", "arjoinamount" });
        DynamicObject contractType = (DynamicObject) this.getModel().getValue("type");
        if (contractType == null) {
            return;
        }
        DynamicObject bizType = contractType.getDynamicObject("biztype");
        if (bizType != null && "250".equals(bizType.getString("number"))) {
            view.setVisible(Boolean.TRUE, fieldList.toArray(new String[0]));
        } else {
            view.setVisible(Boolean.FALSE, fieldList.toArray(new String[0]));
        }
    }
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        // New receipt plan rows start with control step and strategy locked; setting isprepay
        // later unlocks the control step.
        if ("payentry".equals(entryName)) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if (rowDataEntities.length == 0) {
                return;
            }
            for (RowDataEntity rowData: rowDataEntities) {
                int rowIndex = rowData.getRowIndex();
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "controlsend" });
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "prepayctrlstrategy" });
            }
        }
    }

    /**
     * 设置合计大写金额
     */
    private void setUpperTotalAmountFields() {
        DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
        // Without a settlement currency, the uppercase texts are left as they are.
        if (settleCurrency != null) {
            String currencyNumber = CurrencyHelper.getCurrencyNumber(settleCurrency);
            BigDecimal totalTaxAmount = (BigDecimal) this.getModel().getValue("totaltaxamount");
            BigDecimal totalAllAmount = (BigDecimal) this.getModel().getValue("totalallamount");
            BigDecimal totalAmount = (BigDecimal) this.getModel().getValue("totalamount");
            this.getModel().setValue("uppertotaltaxamount", BillTplHelper.amountConvertUppercase(totalTaxAmount, currencyNumber));
            this.getModel().setValue("uppertotalallamount", BillTplHelper.amountConvertUppercase(totalAllAmount, currencyNumber));
            this.getModel().setValue("uppertotalamount", BillTplHelper.amountConvertUppercase(totalAmount, currencyNumber));
        }
    }

    /**
     * 控制步骤可编辑设置
     */
    private void setControlStepEnable(Boolean isPrepay,int rowIndex) {
        // Turning prepayment off locks and clears the control step before the strategy; in that
        // order the strategy case no longer sees a control step, so it does not restore the
        // cleared strategy.
        if (isPrepay) {
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "controlsend" });
        } else {
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "controlsend" });
            this.getModel().setValue("controlsend", null, rowIndex);
            this.getModel().setValue("prepayctrlstrategy",null,rowIndex);
        }
    }

    private void setPrePayCtrlStrategyEnable(String controlSend,int rowIndex) {
        // An empty control step locks and clears the strategy; a step equal to either constant
        // leaves it editable; any other step locks it. Both non-empty paths reset the strategy to
        // FULL_PREPAYMENT_LIMIT.
        if (CommonUtils.isNull(controlSend)) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "prepayctrlstrategy" });
            this.getModel().setValue("prepayctrlstrategy",null,rowIndex);
            return;
        }
        if (SM_DELIVER_NOTICE.equals(controlSend) || IM_SAL_OUT_BILL.equals(controlSend)) {
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "prepayctrlstrategy" });
            this.getModel().setValue("prepayctrlstrategy",PrepaymentCtrlStrategyEnum.FULL_PREPAYMENT_LIMIT.getValue(),rowIndex);
        } else {
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "prepayctrlstrategy" });
            this.getModel().setValue("prepayctrlstrategy",PrepaymentCtrlStrategyEnum.FULL_PREPAYMENT_LIMIT.getValue(),rowIndex);
        }
    }

    private void changeRecCondition(Object newValue){
	    // Clearing the condition leaves the dimension and the amount plan view unchanged.
	    if (newValue == null) {
	        return;
        }
        Object recDim = this.getModel().getValue("recdimension");
        // Only an empty dimension is filled from the condition, in init mode with an explicit view
        // refresh, so a dimension the user already chose is kept.
        if (recDim == null) {
            DynamicObject recPayDim = ((DynamicObject) newValue).getDynamicObject("recpaydim");
            this.getModel().beginInit();
            this.getModel().setValue("recdimension", recPayDim);
            this.getModel().endInit();
            this.getView().updateView("recdimension");
        }
        // Plan column visibility and the amount condition view are refreshed from the context
        // registered for this entity's name.
        AmountPlanContextHelper.syncPlanColVisibility(this.getView(), this.getModel().getDataEntity());
        CommonContext context = AmountPlanContextHelper.getContext(this.getModel().getDataEntityType().getName());
        AmountPlanHelper.changeAmountConditionForView(context, this.getView());
    }
}
