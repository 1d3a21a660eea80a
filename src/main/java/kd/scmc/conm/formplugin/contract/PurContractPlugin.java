/*
 * Drives the purchase contract form: it narrows base-data pickers to values that fit what the bill
 * already holds, and copies values from a chosen supplier, contract counterparty, supply supplier
 * or payment condition into the fields that depend on them. It also checks import rows and guards
 * toolbar operations. registerListener attaches this plugin to the pickers and to the address box.
 * From then on, beforeF7Select builds picker filters, and propertyChanged dispatches on the
 * changed field's key to the private change helpers, which write back through the data model. The
 * page cache carries flags between events: "billcretype" gates import defaults and "isdraw" keeps
 * a supplier change from overwriting the settlement currency. The payment-control operation runs
 * in two passes, through a confirmation dialog and confirmCallBack.
 */
package kd.scmc.conm.formplugin.contract;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.AmountPlanContextHelper;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.business.helper.InvoiceBiztypeHelper;
import kd.scmc.conm.business.helper.AttachmentTdaHelper;
import kd.scmc.conm.business.helper.BillImportHelper;
import kd.scmc.conm.business.helper.BillTplHelper;
import kd.scmc.conm.business.helper.ConmWBSHelper;
import kd.scmc.conm.business.helper.ContractOrgHelper;
import kd.scmc.conm.business.helper.CurrencyHelper;
import kd.scmc.conm.business.helper.PurContractBillHelper;
import kd.scmc.conm.business.helper.SupplierHelper;
import kd.scmc.conm.enums.ContractSuitScopeEnum;
import kd.scmc.conm.enums.ExcuteControlEnum;
import kd.scmc.conm.utils.CommonUtils;

/**
 * 采购合同表单插件
 */
public class PurContractPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener, UploadListener {
    private static final Log logger = LogFactory.getLog(PurContractPlugin.class);

    /**
     * Each control is looked up before a listener is attached, and the null checks let the same
     * plugin run on a layout that lacks some of these fields. Every picker registered here reaches
     * beforeF7Select, which tells them apart by property name.
     */
    @Override
    public void registerListener(EventObject e) {
        // 结算组织
        BasedataEdit entrySettleOrg = (BasedataEdit) this.getView().getControl("entrysettleorg");
        if (entrySettleOrg != null) {
            entrySettleOrg.addBeforeF7SelectListener(this);
        }
        // 供方
        BasedataEdit supplierEdit = (BasedataEdit) this.getView().getControl("supplier");
        if (supplierEdit != null) {
            supplierEdit.addBeforeF7SelectListener(this);
        }
        // 供货供应商
        BasedataEdit providerSupplierEdit = (BasedataEdit) this.getView().getControl("providersupplier");
        if (providerSupplierEdit != null) {
            providerSupplierEdit.addBeforeF7SelectListener(this);
        }
        // 收货供应商
        BasedataEdit receiveSupplierEdit = (BasedataEdit) this.getView().getControl("receivesupplier");
        if (receiveSupplierEdit != null) {
            receiveSupplierEdit.addBeforeF7SelectListener(this);
        }
        // 开票供应商
        BasedataEdit invoiceSupplierEdit = (BasedataEdit) this.getView().getControl("invoicesupplier");
        if (invoiceSupplierEdit != null) {
            invoiceSupplierEdit.addBeforeF7SelectListener(this);
        }
        // 供方联系人
        BasedataEdit supplierLinkmanEdit = (BasedataEdit) this.getView().getControl("providerlinkman");
        if (supplierLinkmanEdit != null) {
            supplierLinkmanEdit.addBeforeF7SelectListener(this);
        }
        // 合同相对方
        BasedataEdit contpartiesEdit = (BasedataEdit) this.getView().getControl("contparties");
        if (contpartiesEdit != null) {
            contpartiesEdit.addBeforeF7SelectListener(this);
        }
        // 乙方、多方供应商
        for (String key : new String[]{"partb", "ssupplier"}) {
            BasedataEdit edit = this.getView().getControl(key);
            if (edit != null) {
                edit.addBeforeF7SelectListener(this);
            }
        }

        // 发货地址输入框
        Control provideraddress = this.getView().getControl("provideraddress");
        // The plain-text address box gets a click listener so that click() can open the address
        // picker for it.
        if (provideraddress != null) {
            this.addClickListeners("provideraddress");
        }
        // 发货地址F7下拉框
        BasedataEdit provideraddressf7 = (BasedataEdit) this.getView().getControl("provideraddressf7");
        if (provideraddressf7 != null) {
            provideraddressf7.addBeforeF7SelectListener(this);
        }
        // 合同明细物料
        BasedataEdit material = (BasedataEdit) this.getView().getControl("material");
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }
        //工具栏
        this.addItemClickListeners(new String[]{"tbmain"});
        //签署附件
        AttachmentPanel signattachment = this.getView().getControl("signattachment");
        // The signature attachment panel reports uploads to this plugin, and unlike the other
        // controls it is used without a null check.
        signattachment.addUploadListener(this);
        //工具栏
        this.addItemClickListeners(new String[]{"tbmain"});
        //适用组织
        BasedataEdit suitOrg = this.getView().getControl("suitorg");
        if (suitOrg != null) {
            suitOrg.addBeforeF7SelectListener(this);
        }
        //开票业务类型
        BasedataEdit invoiceBizTypeEdit = (BasedataEdit) this.getView().getControl("invoicebiztype");
        if(invoiceBizTypeEdit != null){
            invoiceBizTypeEdit.addBeforeF7SelectListener(this);
        }
        //收货、收票、结算、付款信息中供应商
        BasedataEdit entrySupplierEdit = this.getView().getControl("entrysupplier");
        if(entrySupplierEdit !=null){
            entrySupplierEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit payEntrySupplierEdit=this.getView().getControl("payentrysupplier");
        if(payEntrySupplierEdit !=null){
            payEntrySupplierEdit.addBeforeF7SelectListener(this);
        }

        // The WBS picker is filtered per contract detail row by ConmWBSHelper in beforeF7Select.
        BasedataEdit wbsEdit = (BasedataEdit) this.getControl("wbs");
        if (wbsEdit != null) {
            wbsEdit.addBeforeF7SelectListener(this);
        }

        // 付款条件
        BasedataEdit payConditionEdit = (BasedataEdit) this.getView().getControl("paycondition");
        if (payConditionEdit != null) {
            payConditionEdit.addBeforeF7SelectListener(this);
        }

        // 付款维度
        BasedataEdit payDimensionEdit = (BasedataEdit) this.getView().getControl("paydimension");
        if (payDimensionEdit != null) {
            payDimensionEdit.addBeforeF7SelectListener(this);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults are filled only for bills created by a file import, not for bills entered by
        // hand or created through the API. The import type is read from the page cache under
        // "billcretype".
        super.afterCreateNewData(e);
        // 仅导入（非API导入）生成的单据设置默认值
        String billcretype = this.getPageCache().get("billcretype");
        if(!BillImportHelper.isImport(billcretype)){
            return;
        }
		if(BillImportHelper.isAPI(billcretype)){//API导入则后续逻辑跳过
			return;
		}
        // With no purchasing organization the defaults are skipped entirely, because the
        // settlement type, counterparty and overpay defaults below assume a set organization.
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject)model.getValue("org");
        if(org==null){
            return;
        }
        // The settlement type is filled only when it is empty, first from the supplier's own
        // settlement type and then from the default enabled settlement type.
        cusAndSupSettletype(this.getModel(),"supplier");

        // The party-one name, contact and phone are recomputed from the imported counterparty, or
        // cleared when it is empty.
        changeContParties();
        //超合同支付由交易模型设置初始值
        setIsAllowOverPayValueByType();
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill recomputes the overpay flag from its contract type and rebuilds the
        // amounts-in-words fields, which are derived from the totals and the settlement currency.
        super.afterCopyData(e);
        //超合同支付由交易模型设置初始值
        setIsAllowOverPayValueByType();
        setUpperTotalAmountFields();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // All filters are added to the list parameter of the picker about to open, and cancelling
        // the event keeps the picker closed. Every picker except the organization picker needs a
        // purchasing organization first.
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // Only the "org" property may open without an organization. It has no case in the switch
        // below, so this check is its only handling.
        if(!"org".equals(e.getProperty().getName()) && org == null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "PurContractPlugin_8", "scmc-conm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        switch(e.getProperty().getName()) {
            case "supplier":
            case "ssupplier":
                // Ordering suppliers must have purchasehold "0" and a bizfunction string that
                // contains the digit 1. The same filters apply to the header supplier and to the
                // multi-party supplier grid.
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter("purchasehold", "=", "0")
                        .and(new QFilter("bizfunction", "like", "%1%")));
                // 业务类型为130时，只能选启用VMI的供应商
                Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("type"))
                        .ifPresent(type -> Optional.ofNullable(type.getDynamicObject("biztype"))
                                .ifPresent(biztype -> Optional.ofNullable(biztype.getString("number"))
                                        .ifPresent(bizTypeNumber -> {
                                            if ("130".equals(bizTypeNumber)) {
                                                qFilters.add(new QFilter("enablevmi", "=", Boolean.TRUE));
                                            }
                                        })));
                // addAll appends to whatever quick filters the picker already carries rather than
                // replacing them.
                showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
                break;
            // The supply supplier must be audited (status C), enabled, carry the digit 4 in
            // bizfunction and have the given supplier status number. It can only be picked once an
            // ordering supplier is set.
            case "providersupplier":
                // 当供应商存在时才去限制
                if (this.getModel().getValue("supplier") != null) {
                    QFilter bizfunction = new QFilter("bizfunction", "like", "%4%");
                    QFilter status = new QFilter("status", "=", "C");
                    QFilter enable = new QFilter("enable", "=", "1");
                    QFilter supplierStatus = new QFilter("supplier_status.number", "=", "ZCGYS");
                    QFilter filters = status.and(enable).and(bizfunction).and(supplierStatus);
                    showParameter.getListFilterParameter().getQFilters().add(filters);
                }
                // 否则提示
                else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择订货供应商。", "PurContractPlugin_0", "scmc-conm-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            // Invoice suppliers need the digit 2 in bizfunction. The like pattern matches that
            // digit anywhere in the string, so a value such as "1,2" qualifies.
            case "invoicesupplier":
                // 当供方存在时才去限制
                if (this.getModel().getValue("supplier") != null) {
                    QFilter bizfunction = new QFilter("bizfunction", "like", "%2%");
                    showParameter.getListFilterParameter().getQFilters().add(bizfunction);
                }
                // 提示选择一方
                else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择订货供应商。", "PurContractPlugin_0", "scmc-conm-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            // Receiving suppliers need the digit 3 in bizfunction, again only after an ordering
            // supplier has been chosen.
            case "receivesupplier":
                // 当供方存在时才去限制
                if (this.getModel().getValue("supplier") != null) {
                    QFilter bizfunction = new QFilter("bizfunction", "like", "%3%");
                    showParameter.getListFilterParameter().getQFilters().add(bizfunction);
                }
                // 否则提示
                else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择订货供应商。", "PurContractPlugin_0", "scmc-conm-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            case "providerlinkman":
                // Contacts come from the supply supplier's linkman rows. For example, rows 11
                // (valid) and 12 (invalid) give id in [11], combined with supplierid equal to the
                // supply supplier's id.
                DynamicObject providerSupplier = (DynamicObject)this.getModel().getValue("providersupplier");
                if (providerSupplier != null) {
                    DynamicObjectCollection linkmans = providerSupplier.getDynamicObjectCollection("entry_linkman");
                    List<Long> validLinkmanIds = linkmans.stream().filter(a -> !a.getBoolean("invalid"))
                            .map(a -> (Long)a.getPkValue())
                            .collect(Collectors.toList());
                    QFilter qFilter = new QFilter("supplierid", "=", providerSupplier.getPkValue());
                    QFilter ids = new QFilter("id", "in", validLinkmanIds);
                    // 只显示供货供应商下的有效联系人
                    showParameter.getListFilterParameter().setFilter(qFilter.and(ids));
                } else {
                    // 提示选择供货供应商
                    this.getView().showTipNotification(ResManager.loadKDString("请选择供货供应商。", "PurContractPlugin_1", "scmc-conm-formplugin", new Object[0]));
                    e.setCancel(true);
                    // The break after cancelling skips the filter code above, and the outer break
                    // is reached only on the success path.
                    break;
                }
                break;
            case "partb":
                // setQFilters replaces any existing quick filters with this single partner-role
                // filter.
                showParameter.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("partnerrole", "=", "1")));
                break;
            case "provideraddressf7":
                // Addresses are listed for the supply supplier, not the ordering supplier. The id
                // is passed as a string to an "in" filter, and only addresses with invalid "0" are
                // shown.
                DynamicObject supplier = (DynamicObject)this.getModel().getValue("providersupplier");
                if (supplier == null) {
                    // 提示选择供应商
                    this.getView().showTipNotification(ResManager.loadKDString("请选择供货供应商。", "PurContractPlugin_1", "scmc-conm-formplugin", new Object[0]));
                    e.setCancel(true);
                    break;
                }
                QFilter qFilter1 = new QFilter("supplierid", "in", supplier.getPkValue().toString());
                QFilter qFilter2 = new QFilter("invalid", "=", "0");
                showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter1, qFilter2));
                break;
            case "material":
                // 按合同类型过滤物料
                if (this.getModel().getValue("type")!=null){
                    // The earlier null check on "type" makes this getDynamicObject call non-null.
                    // A missing business type simply adds no filter.
                    Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("type").getDynamicObject("biztype"))
                            .ifPresent(biztype -> {
                                switch (biztype.getString("number")) {
                                    case "113": // 委外加工合同，物料类型为工序委外
                                        // The two outsourcing contract kinds each restrict
                                        // materials to one fixed service-attribute id on the
                                        // material master.
                                        showParameter.getListFilterParameter().getQFilters()
                                            .add(new QFilter("masterid.serviceattribute.fbasedataid_id", "=",1194029878949760000L));
                                        break;
                                    case "111": // 材料委外加工合同，物料类型为材料委外
                                        showParameter.getListFilterParameter().getQFilters()
                                            .add(new QFilter("masterid.serviceattribute.fbasedataid_id", "=", 1194030110357899264L));
                                        break;
                                    case "130": // 卖货合同，物料启用VMI
                                        showParameter.getListFilterParameter().getQFilters().add(
                                                new QFilter("masterid.enablevmi", "=", true));
                                        break;
                                    default:
                                        break;
                                }
                            });
                    // This second switch looks at the contract type's own number rather than its
                    // business type. Both switches can add a filter, so a type that matches in
                    // each gets both filters.
                    Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("type"))
                            .ifPresent(type -> {
                                switch (type.getString("number")) {
                                    case "NCPCG": // 农产品合同，物料启用农产品
                                        showParameter.getListFilterParameter().getQFilters()
                                                .add(new QFilter("masterid.farmproducts", "=", true));
                                        break;
                                    default:
                                        break;
                                }
                            });
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择合同类型。", "PurContractPlugin_2", "scmc-conm-formplugin", new Object[0]));
                    e.setCancel(true);
                    break;
                }
                break;
            case "suitorg"://适用组织
                // This case adds no filter of its own. It only blocks the picker while no
                // purchasing organization is set.
                DynamicObject purOrg = (DynamicObject)this.getModel().getValue("org");
                if(purOrg==null){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "PurContractPlugin_3", "scmc-conm-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            case "invoicebiztype":
                // Invoice business types are limited to those whose mulbiz list contains the cloud
                // of the application the form was opened from. With no app id or no app info, no
                // filter is added.
                if(this.getView().getFormShowParameter().getAppId() !=null){
                    AppInfo appInfo=AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId());
                    if(appInfo !=null){
                        String bizCloudId=appInfo.getCloudId();
                        QFilter qFilterCloudId=new QFilter("mulbiz.fbasedataid.id","=",bizCloudId);
                        showParameter.getListFilterParameter().getQFilters().add(qFilterCloudId);
                    }
                }
                break;
            case "entrysupplier"://收货、收票、结算、付款信息中供应商
            case "payentrysupplier":
                // The candidate set is the header supplier plus each multi-party supplier row
                // whose schangetype is not "C". For example, a header of 100 with rows 200 ("A")
                // and 300 ("C") gives id in {100, 200}, and a duplicate id collapses in the set.
                DynamicObjectCollection supplierEntry=this.getModel().getDataEntity(true).getDynamicObjectCollection("supplierentry");
                Set<Long> supplierIdSet=new HashSet<>(4);
                DynamicObject supplierDO = (DynamicObject)this.getModel().getValue("supplier");
                if(supplierDO!=null){
                    supplierIdSet.add((Long) supplierDO.getPkValue());
                }
                for(DynamicObject entryRow:supplierEntry){
                    DynamicObject sSupplier = entryRow.getDynamicObject("ssupplier");
                    String changeType = entryRow.getString("schangetype");
                    if(sSupplier!=null && !"C".equals(changeType)){
                        supplierIdSet.add((Long) sSupplier.getPkValue());
                    }
                }
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", supplierIdSet));
                break;
            case "wbs":
                // The current row of the contract detail grid and the "project" field are passed
                // so the helper can filter WBS elements for that row.
                ConmWBSHelper.beforeF7WBS(showParameter, this.getModel().getEntryCurrentRowIndex("billentry"), this.getModel(), "project");
                break;
            case "entrysettleorg":
                // The settlement-organization filter is built by the helper from the purchasing
                // organization, the page cache and the "02" argument.
                ContractOrgHelper.beforeF7EntrySettleOrg(showParameter, org, this.getPageCache(), "02");
                break;
            case "paydimension":
                // 过滤状态
                QFilter dimStatus = new QFilter("status", "=", "C");
                QFilter dimEnable = new QFilter("enable", "=", "1");
                QFilter dimIsPay = new QFilter("ispay", "=", true);
                showParameter.getListFilterParameter().getQFilters().add(dimStatus.and(dimEnable).and(dimIsPay));
                break;
            case "paycondition":
                // 过滤状态
                QFilter condStatus = new QFilter("status", "=", "C");
                QFilter condEnable = new QFilter("enable", "=", "1");
                showParameter.getListFilterParameter().getQFilters().add(condStatus.and(condEnable));
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Only the draw button is checked here. It is cancelled while no purchasing organization
        // is set, and every other toolbar item passes through.
        String itemKey = evt.getItemKey();
        IDataModel model = getModel();
        switch (itemKey) {
            case "bar_draw":
                DynamicObject org = (DynamicObject)model.getValue("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "PurContractPlugin_3", "scmc-conm-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read. The handler exits early when CommonUtils
        // judges that entry not to be a real change.
        if(!CommonUtils.isRealChanged(e.getChangeSet()[0]))
            return;
        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // 结算币别
        DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
        // 结算币别编码
        String currencyNumber = CurrencyHelper.getCurrencyNumber(settleCurrency);


        switch (propName) {

            case "material": // 合同明细物料
                changeMaterial((DynamicObject)newValue,rowIndex);
                break;
            case "supplier": // 供方
                // changeSupplier sets the linked supplier fields first. The invoice business type
                // is then filled only when it is still empty and a supplier was chosen.
                changeSupplier(newValue);
					
				DynamicObject invoicebiztype = (DynamicObject)getModel().getValue("invoicebiztype");
                if(invoicebiztype == null && newValue!=null){
                    DynamicObject supplier = (DynamicObject) newValue;
						DynamicObject invoicecategory = supplier.getDynamicObject("invoicecategory");
						// A supplier without an invoice category is looked up with id 0, and the
						// lookup runs only when the form has an app id.
						Long invoicecategoryId = 0l;
						if(invoicecategory != null){
							invoicecategoryId = (Long)invoicecategory.getPkValue();
						}
						if(this.getView().getFormShowParameter().getAppId() !=null){
							invoicebiztype = InvoiceBiztypeHelper.getInvoiceBizType(invoicecategoryId, this.getView().getFormShowParameter().getAppId());
						}
					if (invoicebiztype != null){
						getModel().setValue("invoicebiztype", invoicebiztype.getPkValue());
					}
                }
                break;
            case "providersupplier": // 供货供应商
                changeProviderSupplier(newValue);
                break;
           case "contparties": // 合同相对方
                changeContParties();
                break;
           case "provideraddress" : // 手工输入发货地址
               // A typed address clears the address picker inside beginInit/endInit. Because of
               // that, the provideraddressf7 case below does not fire, and the typed text is kept.
               getModel().beginInit();
               getModel().setValue("provideraddressf7",null);
               getModel().endInit();
               break;
            case "provideraddressf7": // 选择发货地址
                DynamicObject newAddress = (DynamicObject) newValue;
                if (newAddress != null) {
                    // The picked address's detailaddress is copied into the text box inside init,
                    // so the provideraddress case above does not clear the picker that was just
                    // chosen. updateView shows the new text.
                    getModel().beginInit();
                    getModel().setValue("provideraddress",newAddress.getString("detailaddress"));
                    this.getView().updateView("provideraddress");
                    getModel().endInit();
                }
                break;
            case "isprepay":
                // A null value is ignored. When true, the contract type's non-blank pretimepoint
                // is copied into the same payment row; when false, the row's pretimepoint is
                // cleared.
                if (newValue != null){
                    Boolean isprepay = (Boolean)newValue;
                    if (isprepay){
                        DynamicObject type = (DynamicObject)this.getModel().getValue("type");
                        if (type != null){
                            String pretimepoint = type.getString("pretimepoint");
                            if(!StringUtils.isEmpty(pretimepoint)){
                                getModel().setValue("pretimepoint",pretimepoint,rowIndex);
                            }
                        }
                    }else {
                        getModel().setValue("pretimepoint","",rowIndex);
                    }
                }
                break;
            case "type":
                // 修改按钮的是否显示
                setLedgerBtnControl();
                //超合同支付由交易模型设置初始值
                setIsAllowOverPayValueByType();
                break;
            case "suitorg":
                // In multi-party mode, choosing a row's organization loads that organization's
                // enabled default counterparty and copies its name, contact and phone into the
                // row. If none is found, the row is left as it was.
                if (newValue != null){
                    Boolean mulparty1st = (Boolean)this.getModel().getValue("mulparty1st");
                    if (mulparty1st){
                        DynamicObject org = (DynamicObject)newValue;
                        QFilter q1=new QFilter("org","=",org.getPkValue());
                        QFilter q2=new QFilter("isdefault","=",true);
                        QFilter q3=new QFilter("enable","=","1");
                        DynamicObject contparties = BusinessDataServiceHelper.loadSingleFromCache("conm_contparties",new QFilter[]{q1,q2,q3});
                        if (contparties != null) {
                            getModel().setValue("suitparty1st",contparties.getLocaleString("name"),rowIndex);
                            getModel().setValue("suitcontactperson1st",contparties.getString("contacts"),rowIndex);
                            getModel().setValue("suitphone1st",contparties.get("phone"),rowIndex);
                        }
                    }
                }
                break;
            case "mulparty1st"://是否多方
                    // Turning multi-party off under chosen-org scope keeps the rows but blanks
                    // their party columns, and under any other scope it deletes all suit rows.
                    // Turning it on clears iscollaconsult.
                    if (newValue!=null){
                        Boolean mulparty1st = (Boolean)newValue;
                        String suitscope = (String)this.getModel().getValue("suitscope");
                        if (!mulparty1st){
                            if (ContractSuitScopeEnum.CHOSENORG.getValue().equals(suitscope)){
                                DynamicObjectCollection entrys = this.getModel().getEntryEntity("suitentry");
                                for (DynamicObject entry:entrys){
                                    // The values are set directly on the row objects rather than
                                    // through the model, so the grid is refreshed explicitly
                                    // afterwards.
                                    entry.set("suitparty1st", null);
                                    entry.set("suitphone1st", null);
                                    entry.set("suitcontactperson1st", null);
                                }
                                this.getView().updateView("suitentry");
                            }
                            else{
                                this.getModel().deleteEntryData("suitentry");
                            }
                        }
                        else {
                            getModel().setValue("iscollaconsult", false);
                        }
                    }
                break;
            case "mulparty2nd"://是否多方
                // Turning multi-party supplier mode off deletes every supplier row, and turning it
                // on clears iscollaconsult.
                if (newValue!=null){
                    Boolean mulparty2nd = (Boolean)newValue;
                    if (!mulparty2nd){
                        this.getModel().deleteEntryData("supplierentry");
                    }
                    else {
                        getModel().setValue("iscollaconsult", false);
                    }
                }
                break;
            case "ssupplier":
                // A chosen multi-party supplier fills the same row's name, linkman and business
                // phone. Clearing the supplier leaves those columns unchanged.
                if(newValue != null){
                    DynamicObject supplier = (DynamicObject)newValue;
                    getModel().setValue("sparty2nd",supplier.getLocaleString("name"),rowIndex);
                    getModel().setValue("scontactperson2nd",supplier.getLocaleString("linkman").toString(),rowIndex);
                    getModel().setValue("sphone2nd",supplier.get("bizpartner_phone"),rowIndex);
                }
                break;
            case "suitscope":
                // Suit rows are deleted only when the scope changes away from the chosen-org scope
                // while party one is single. This uses the old value, not the new one.
                Boolean mulparty1st = (Boolean)this.getModel().getValue("mulparty1st");
                if(ContractSuitScopeEnum.CHOSENORG.getValue().equals(oldValue) && Boolean.FALSE.equals(mulparty1st)){
                    this.getModel().deleteEntryData("suitentry");
                }
            break;
            case "wbs": // WBS需要关联 项目
                // A chosen WBS element sets the row's project through the helper.
                ConmWBSHelper.changeWBSWithProject(newValue, rowIndex, this.getView(), "project");
                break;
            case "project":
                // The helper reports whether this project change came from the WBS cascade just
                // above. Only a direct project change clears the row's WBS, so a WBS choice is not
                // wiped by the project it sets.
                if (!ConmWBSHelper.isWbsTriggeredProjectChange(this.getView())) {
                    ConmWBSHelper.clearWBS(rowIndex, this.getView(), "wbs");
                }
                break;
            case "totaltaxamount":
                // The total is read back from the model rather than from the change set, then
                // converted to words in the settlement currency.
                BigDecimal totalTaxAmount = (BigDecimal)this.getModel().getValue("totaltaxamount");
                this.getModel().setValue("uppertotaltaxamount", BillTplHelper.amountConvertUppercase(totalTaxAmount,currencyNumber));
                break;
            case "totalamount":
                BigDecimal totalAmount = (BigDecimal)this.getModel().getValue("totalamount");
                this.getModel().setValue("uppertotalamount", BillTplHelper.amountConvertUppercase(totalAmount,currencyNumber));
                break;
            case "totalallamount":
                BigDecimal totalAllAmount = (BigDecimal)this.getModel().getValue("totalallamount");
                this.getModel().setValue("uppertotalallamount", BillTplHelper.amountConvertUppercase(totalAllAmount,currencyNumber));
                break;
            // 更新付款维度、控制维度
            case "paycondition":
                // 修改控制维度、付款维度
                changePayCondition(newValue);
                break;
            default:
                break;
        }
    }

    private void setUpperTotalAmountFields(){
        // The amounts-in-words fields are rebuilt only when a settlement currency is set.
        // Otherwise they keep whatever value they held.
        DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
        if(settleCurrency != null){
            // 结算币别编码
            String currencyNumber = CurrencyHelper.getCurrencyNumber(settleCurrency);
            BigDecimal totalTaxAmount = (BigDecimal)this.getModel().getValue("totaltaxamount");
            BigDecimal totalAllAmount = (BigDecimal)this.getModel().getValue("totalallamount");
            BigDecimal totalAmount = (BigDecimal)this.getModel().getValue("totalamount");

            this.getModel().setValue("uppertotaltaxamount", BillTplHelper.amountConvertUppercase(totalTaxAmount,currencyNumber));
            this.getModel().setValue("uppertotalallamount", BillTplHelper.amountConvertUppercase(totalAllAmount,currencyNumber));
            this.getModel().setValue("uppertotalamount", BillTplHelper.amountConvertUppercase(totalAmount,currencyNumber));
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // When the suitscope control posts a value back, a flag is put in the page cache before
        // the value reaches the model.
        Control c = (Control)e.getSource();
        String key = c.getKey();
        if("suitscope".equals(key)){
            this.getPageCache().put("skip_suitcope_tpl_propertychanged","true");
        }
    }

    /**
     * 导入前校验甲方、乙方
     * @param e
     */
    @Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
        // A missing multi-party flag counts as single party. A single party must have a non-empty
        // name, and the first failure cancels the import with one message and stops
        // afterImportData from running.
        super.beforeImportData(e);
        this.getPageCache().get("billcretype");
        Boolean mulparty1st = false ;
        //判断甲方是否多方 默认值不影响
        if(e.getSourceData().get("mulparty1st")==null){
            mulparty1st = false;
        }else{
            mulparty1st = (Boolean)e.getSourceData().get("mulparty1st");
        }
        // For example, a row with no mulparty1st and an empty party1st is cancelled with the
        // party-one message, and party two is not checked.
        if (!mulparty1st){//单方
            //甲方为空验证
            String party1st = (String)e.getSourceData().get("party1st");
            if (StringUtils.isEmpty(party1st)){
                e.setCancel(true);
                e.addCancelMessage(0,0,
                        ResManager.loadKDString("请填写“甲方”。", "PurContractPlugin_13", "scmc-conm-formplugin", new Object[0]));
                e.setFireAfterImportData(false);
                return ;
            }
        }
        //判断乙方是否多方 默认值不影响
        Boolean mulparty2nd = false ;
        if(e.getSourceData().get("mulparty2nd")==null){
            mulparty2nd = false;
        }else{
            mulparty2nd = (Boolean)e.getSourceData().get("mulparty2nd");
        }
        // The party-two check runs only when party one passed or is multi-party, so at most one
        // cancel message is added per row.
        if (!mulparty2nd){//单方
            //乙方验证
            String party2nd = (String)e.getSourceData().get("party2nd");
            if (StringUtils.isEmpty(party2nd)){
                e.setCancel(true);
                e.addCancelMessage(0,0,
                        ResManager.loadKDString("请填写“乙方”。", "PurContractPlugin_14", "scmc-conm-formplugin", new Object[0]));
                e.setFireAfterImportData(false);
                return ;
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // New payment rows get the same pretimepoint rule as a change to isprepay. The contract
        // type is read once for the whole batch of added rows.
        super.afterAddRow(e);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "payentry":
                DynamicObject type = (DynamicObject)this.getModel().getValue("type");
                if (rowDataEntities != null && rowDataEntities.length > 0) {
                    for (RowDataEntity rowDataEntity: rowDataEntities) {
                        // Each added row is handled by its own index, so a batch of several rows
                        // gets each row's prepay flag applied separately.
                        int rowIndex = rowDataEntity.getRowIndex();
                        Boolean isprepay = (Boolean) getModel().getValue("isprepay", rowIndex);
                        if (isprepay != null && isprepay){
                            if (type != null){
                                String pretimepoint = type.getString("pretimepoint");
                                if(!StringUtils.isEmpty(pretimepoint)){
                                    getModel().setValue("pretimepoint",pretimepoint,rowIndex);
                                }
                            }
                        }else {
                            getModel().setValue("pretimepoint","",rowIndex);
                        }
                    }
                }
                break;

            default:
                break;
        }


    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // A click on the address text box needs a purchasing organization. Without one, a tip is
        // shown and the method returns before the picker opens.
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        if (key.equals("provideraddress")) {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "PurContractPlugin_8", "scmc-conm-formplugin", new Object[0]));
                return;
            }
        }
        // Reached for the address box only when an organization is set. The hidden address picker
        // is opened programmatically, so the text box acts as its trigger.
        if (c.getKey().equalsIgnoreCase("provideraddress")) {
            BasedataEdit provideraddressf7 = (BasedataEdit) getControl("provideraddressf7");
            provideraddressf7.click();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // 当前操作
        FormOperate operate = (FormOperate)args.getSource();
        OperateOption option = operate.getOption();
        String key = operate.getOperateKey();
        if ("renew".equals(key)) {
            // 当前操作单据框架号
            DynamicObject bill = getModel().getDataEntity();
            String formId = bill.getDataEntityType().getName();
            String billno = bill.getString("billno");

            // 过滤下游续签单据
            QFilter filter = new QFilter("framenum", "in", billno)
                    .and(new QFilter("isrenew", "=", true));

            // 提示下游续签单据,多张取第一张
            DynamicObject[] renewBills = BusinessDataServiceHelper.load(formId,
                    "id,framenum,billno,biztimebegin,biztimeend", filter.toArray());
            if (renewBills != null && renewBills.length > 0) {
                DynamicObject renewBill = renewBills[0];
                String renewBillNo = renewBill.getString("billno");
                String tip = String.format(ResManager.loadKDString("下游已有续签合同“%1$s”，无法再次续签。", "PurContractPlugin_7", "scmc-conm-formplugin", new Object[0]),
                        renewBillNo);
                this.getView().showTipNotification(tip);
                args.setCancel(true);
            }
        } else if ("payaccordsetting".equals(key)) {
            // 付款金额控制设置控制,是否单据已保存,并且页面数据未被改变
            DynamicObject bill = getModel().getDataEntity();
            // Payment-control settings need a saved bill that was loaded from the database and has
            // no unsaved edits. A null or 0 primary key counts as unsaved.
            Object pkValue = bill.getPkValue();
            boolean isFromDataBase = bill.getDataEntityState().getFromDatabase();
            boolean dataChanged = getModel().getDataChanged();
            if (pkValue == null || pkValue.equals(0L) || !isFromDataBase || dataChanged) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请保存或刷新单据。", "PurContractPlugin_12", "scmc-conm-formplugin", new Object[0]));
                return;
            }

            // 未经二次确认时,先弹出确认框
            if (!"true".equals(option.getVariableValue("payaccordsetting", ""))) {
                // 是否超合同付款
                boolean isOverPay = (boolean)getModel().getValue("isallowoverpay");
                String billNo = (String)getModel().getValue("billno");
                String msg;
                if (isOverPay) {
                    msg = String.format(ResManager.loadKDString("单据（编号：%1$s）的“允许超额付款”由“是”更改为“否”后，将严格控制付款金额不允许超过单据价税合计，是否继续？", "PurContractPlugin_10", "scmc-conm-formplugin", new Object[0]), billNo);
                } else {
                    msg = String.format(ResManager.loadKDString("单据（编号：%1$s）的“允许超额付款”由“否”更改为“是”后，将允许付款金额超过单据价税合计，是否继续？", "PurContractPlugin_11", "scmc-conm-formplugin", new Object[0]), billNo);
                }
                // 二次确认,阻止事件,触发回调
                ConfirmCallBackListener listener = new ConfirmCallBackListener("payaccordsetting", this);
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
                args.setCancel(true);
                return;
            }
        } else if ("tda".equals(operate.getOperateKey())) {
            // Before attachment processing runs, the helper caches the bill id, the attachment
            // rows and the localized display name of the attachment entry in the page cache.
            Object pkValue = getModel().getDataEntity().getPkValue();
            DynamicObjectCollection attachmententry = getModel().getEntryEntity("attachmententry");
            IPageCache pageCache = this.getView().getPageCache();
            EntityType attachmententryType = getModel().getDataEntityType().getAllEntities().get("attachmententry");
            String entryTypeDisplayName = attachmententryType.getDisplayName().getLocaleValue();
            AttachmentTdaHelper.addTdaAttachmentCache(pkValue, attachmententry, pageCache, entryTypeDisplayName);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置是否显示，下游台账按钮
        DynamicObject org =  (DynamicObject)this.getModel().getValue("org");
        if (org != null){
            setLedgerBtnControl();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        // Ledger opens the downstream ledger bill. The payment-control setting refreshes the form
        // so the saved setting is reloaded and unsubmitted edits are dropped.
        switch (operateKey) {
            case "ledger":
                // 点击“下游台账”按钮,直接跳转到台账单据打开
                showLedgerForm();
                break;
            case "payaccordsetting":
                // 是否控制付款金额,修改设置后刷新页面,清除未提交修改
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }

        // 刷新按钮显示
        setLedgerBtnControl();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String key = event.getCallBackId();
        switch (key) {
            case "payaccordsetting":
                // 是否付款控制切换二次确认,是，自动调用工具栏按钮
                if (event.getResult().equals(MessageBoxResult.Yes)) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("payaccordsetting", "true");
                    this.getView().invokeOperation("payaccordsetting", option);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 跳转下游单据
     */
    private void showLedgerForm() {
        IDataModel model = getModel();
        // 单据携带的下游台账ID
        Long ledgerId = (Long)model.getValue("ledgerid");
        if (ledgerId != null && ledgerId != 0L) {
            // 校验通过
            BillShowParameter ledgerForm = new BillShowParameter();
            // The ledger opens as an er_contractbill bill, by primary key, in a new main tab.
            ledgerForm.setFormId("er_contractbill");
            //设置打开方式为新开单据
            ledgerForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ledgerForm.setPkId(ledgerId);
            this.getView().showForm(ledgerForm);
        } else {
            String tip = String.format(ResManager.loadKDString("下游无合同台账单据。", "PurContractPlugin_9", "scmc-conm-formplugin", new Object[0]));
            this.getView().showTipNotification(tip);
        }
    }

    /**
     * 设置是否显示，下游台账按钮
     */
    private void setLedgerBtnControl() {
        DynamicObject type = (DynamicObject)getModel().getValue("type");
        // The ledger button is shown only when a contract type is set and its costexpense flag is
        // true. It is hidden otherwise, including when no type is set.
        if(type != null && type.getBoolean("costexpense")){
            getView().setVisible(true, new String[] {"ledger"});
        } else {
            getView().setVisible(false, new String[] {"ledger"});
        }
    }


    /**
     *  【是否允许超额付款】由交易模型决定初始值
     */
    private void setIsAllowOverPayValueByType() {
        DynamicObject type = (DynamicObject)this.getModel().getValue("type");
        // Overpayment is allowed only when a type is set and its excutecontrol is not the
        // amount-quantity-price control. With no type, or with that control, it is switched off.
        if(type!=null && !ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(type.getString("excutecontrol"))){
            this.getModel().setValue("isallowoverpay", true);
        }
        else{
            this.getModel().setValue("isallowoverpay", false);
        }

    }

    /**
     * 变更物料，带出单位
     * @param material
     * @param rowIndex
     */
    private void changeMaterial(DynamicObject material, int rowIndex) {
        IDataModel model = this.getModel();
        // Clearing the material clears the row's unit. The unit comes from the material's purchase
        // unit, or is null when the material has none.
        if (material == null) {
            model.setValue("unit", null, rowIndex);
            return;
        }
        // 物料带出采购单位
        DynamicObject purchaseUnit =material.getDynamicObject("purchaseunit");
        model.setValue("unit", purchaseUnit == null ? null : purchaseUnit.getPkValue(), rowIndex);

        // 物料无税率时，取供方税率
        if (material.getDynamicObject("masterid.taxrate")==null){
            Optional.ofNullable(this.getModel().getValue("supplier"))
                    .flatMap(supplier -> Optional.ofNullable(((DynamicObject) supplier).getDynamicObject("taxrate")))
                    .ifPresent(supplierTaxRate -> {
                        getModel().setValue("taxrateid", supplierTaxRate.getPkValue(), rowIndex);
                    });
        }
    }

    // 结算方式为空时，取往来方的结算方式，没有则取默认结算方式
    private void cusAndSupSettletype(IDataModel bill,String roleType){
        // The default enabled settlement type is loaded from cache first, whether or not it ends
        // up being used.
        QFilter isdefault=new QFilter("isdefault","=",true);
        QFilter isenable=new QFilter("enable","=","1");
        QFilter filter=isdefault.and(isenable);
        DynamicObject defaultSettlementType = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype",new QFilter[]{filter});
        // An existing settlement type is never overwritten. For an empty one, the role's
        // settlementtypeid wins, then the default, then null.
        if (bill.getValue("settletype")==null){
            DynamicObject role=(DynamicObject)bill.getValue(roleType);
            if (role!=null){
                DynamicObject settlementtypeid = role.getDynamicObject("settlementtypeid");
                if (settlementtypeid == null ){
                    bill.setValue("settletype", defaultSettlementType == null ? null : defaultSettlementType.getPkValue());
                }else {
                    bill.setValue("settletype", settlementtypeid.getPkValue());
                }
            }else{
                bill.setValue("settletype", defaultSettlementType == null ? null : defaultSettlementType.getPkValue());
            }
        }
    }

    /**
     * 供货供应商改变，联动改变 供应商联系人，发货地址
     * @param newValue
     */
    private void changeProviderSupplier(Object newValue) {
        // Clearing the supply supplier clears its contact and its address text. The address picker
        // is left as it was.
        if (newValue == null) {
            IDataModel bill = this.getModel();
            bill.setValue("providerlinkman", null);
            bill.setValue("provideraddress", null);
        } else if (newValue instanceof DynamicObject) {
            DynamicObject providerSupplier = (DynamicObject)newValue;
            String providerAddress = null;
            DynamicObjectCollection linkmans = null;
            // The address is built by SupplierHelper from the supply supplier, and contacts are
            // read from its linkman rows.
            if(providerSupplier!=null) {
                providerAddress = SupplierHelper.getAddress(providerSupplier);
                linkmans = providerSupplier.getDynamicObjectCollection("entry_linkman");
            }
            Long supplierLinkmanId = null;
            if (linkmans != null) {
                // The first valid default contact wins and ends the loop; otherwise the first
                // valid contact is kept. For example, rows [A invalid, B valid, C default valid]
                // first take B, then switch to C and stop. If every row is invalid, the contact
                // field is cleared.
                for (DynamicObject linkman : linkmans) {
                    // 设置供货供应商联系人
                    // 联系人为“默认联系人”且无效标识为否，默认带出到此供应商联系人字段
                    boolean isDefault = linkman.getBoolean("isdefault_linkman");
                    boolean invalid = linkman.getBoolean("invalid");
                    if (isDefault && !invalid) {
                        supplierLinkmanId = (Long) linkman.getPkValue();
                        break;
                    } else if (supplierLinkmanId == null && !invalid) {
                        // 无默认联系人时，取无效标识为否的第一个联系人
                        supplierLinkmanId = (Long) linkman.getPkValue();
                    }
                }
            }
            IDataModel bill = this.getModel();
            bill.setValue("providerlinkman",supplierLinkmanId);
            bill.setValue("provideraddress", providerAddress);
        }
    }

    /**
     * 供方改变，联动改变 供货供应商，开票供应商，收货供应商，乙方名称，乙方联系人，乙方联系电话，结算方式
     * @param newValue
     */
    private void changeSupplier(Object newValue){
        // Clearing the ordering supplier clears the three linked suppliers and the party-two name,
        // contact and phone. Settlement type, settlement currency and payment condition keep their
        // values.
        if(newValue==null) {
            IDataModel bill = this.getModel();
            bill.setValue("providersupplier",null);
            bill.setValue("invoicesupplier",null);
            bill.setValue("receivesupplier",null);
            bill.setValue("party2nd",null);
            bill.setValue("contactperson2nd",null);
            bill.setValue("phone2nd",null);
        }
        else if (newValue instanceof DynamicObject) {
            DynamicObject supplier = (DynamicObject)newValue;
            DynamicObject settlementCy = null;
            DynamicObject settlementType = null;
            if(supplier != null) {
                settlementCy = supplier.getDynamicObject("settlementcyid");
                settlementType = supplier.getDynamicObject("settlementtypeid");
            }
            IDataModel bill = this.getModel();
            // Each linked supplier is resolved from the ordering supplier by SupplierHelper.
            // Setting providersupplier passes through propertyChanged, which in turn fills its
            // contact and address.
            bill.setValue("providersupplier",getSupplierValue(supplier, "deliversupplierid"));
            bill.setValue("invoicesupplier",getSupplierValue(supplier, "invoicesupplierid"));
            bill.setValue("receivesupplier",getSupplierValue(supplier, "receivingsupplierid"));
            bill.setValue("party2nd",supplier.getLocaleString("name"));
            bill.setValue("contactperson2nd",supplier.getLocaleString("linkman").toString());
            bill.setValue("phone2nd",supplier.get("bizpartner_phone"));
            // 设置结算方式,供应商结算方式被停用时,签署信息结算方式自动带出"默认标识"为"是"的结算类型
            if(settlementType != null){
                Long settlementTypeId = (Long)settlementType.getPkValue();
                QFilter isenable=new QFilter("enable","=","1");
                QFilter id=new QFilter("id","=",settlementTypeId);
                DynamicObject object = BusinessDataServiceHelper.loadSingle("bd_settlementtype", "id,", new QFilter[]{id.and(isenable)});
                if(object==null){
                    getSettleTypeDefault(bill);
                }else{
                    bill.setValue("settletype",settlementType.getPkValue());
                }
            }else if (settlementType == null){
                getSettleTypeDefault(bill);
            }
            // 非拉单时
            if (!Boolean.parseBoolean(this.getPageCache().get("isdraw"))){
                // 设置结算币别
                if (settlementCy != null) {
                    bill.setValue("settlecurrency",settlementCy.getPkValue());
                }
                else {
                    DynamicObject currency = (DynamicObject)bill.getValue("currency");
                    bill.setValue("settlecurrency", currency == null ? null : currency.getPkValue());
                }
            }
            if (supplier != null){
                // The payment condition follows the supplier and is cleared when the supplier has
                // none. A non-null value goes on to changePayCondition.
                DynamicObject payCondition = supplier.getDynamicObject("paycond");
                if (payCondition == null){
                    bill.setValue("paycondition",null);
                }else {
                    bill.setValue("paycondition",payCondition.getPkValue());
                }
            }
        }
    }

    /**
     * 合同相对方改变，联动改变 甲方名称，甲方联系人，甲方联系电话
     */
    private void changeContParties() {
        IDataModel model = this.getModel();
        // The party-one name, contact and phone always mirror the counterparty, and all three are
        // cleared when it is empty.
        DynamicObject contParties = (DynamicObject) model.getValue("contparties");
        if (contParties != null) {
            model.setValue("party1st", contParties.getLocaleString("name"));
            model.setValue("contactperson1st",contParties.getString("contacts"));
            model.setValue("phone1st", contParties.get("phone"));
        }
        else {
            model.setValue("party1st", null);
            model.setValue("contactperson1st",null);
            model.setValue("phone1st", null);
        }
    }

    private Long getSupplierValue(DynamicObject supplier, String otherSupplier) {
        // A missing supplier, or a missing linked record under the given key, yields null, which
        // clears the target field.
        if (supplier == null) {
            return null;
        }
        DynamicObject other = SupplierHelper.getSupplierOriginal(supplier, otherSupplier);
        return other == null ? null : (Long)other.getPkValue();
    }

    /**
     * 设置默认结算方式
     * @param bill
     */
    private void getSettleTypeDefault(IDataModel bill){
        QFilter isdefault=new QFilter("isdefault","=",true);
        QFilter isenable=new QFilter("enable","=","1");
        QFilter filter=isdefault.and(isenable);
        // Unlike cusAndSupSettletype, this loads the default directly rather than from cache. It
        // always overwrites the settlement type, clearing it when no default exists.
        DynamicObject defaultSettlementType = BusinessDataServiceHelper.loadSingle("bd_settlementtype", "id,", new QFilter[]{filter});
        if (defaultSettlementType != null){
            bill.setValue("settletype", defaultSettlementType.getPkValue());
        }else{
            bill.setValue("settletype", null);
        }
    }

    /**
     * 付款条件改变,修改控制维度,付款维度
     * @param newValue 新值
     */
    private void changePayCondition(Object newValue) {
        // 置空处理
        if (newValue == null) {
            // Clearing the payment condition changes nothing. The payment dimension and plan
            // columns keep their state.
            return;
        }
        // 如果付款维度为空，赋值与收付维度一样
        Object payDim = getModel().getValue("paydimension");
        // The payment dimension is filled from the condition's recpaydim only when it is empty, so
        // a dimension the user chose is kept.
        if (payDim == null) {
            DynamicObject recPayDim = ((DynamicObject) newValue).getDynamicObject("recpaydim");
            //关闭预赋值模块
            getModel().beginInit();
            getModel().setValue("paydimension", recPayDim);
            //启动预赋值模块
            getModel().endInit();
            // 刷新页面
            this.getView().updateView("paydimension");
        }
        // 修改控制维度
        AmountPlanContextHelper.syncPlanColVisibility(getView(), this.getModel().getDataEntity());
        // 合同-采购（采购合同）:付款计划
        AmountPlanHelper.changeAmountConditionForView(PurContractBillHelper.getPayPlanCommonText("conm_purcontract"), this.getView());
    }
}
