/*
 * Keeps a contract bill's entry prices, amounts, taxes and discounts consistent while users edit
 * the form. When the header switch "inputamount" is on, users type amount or amountandtax and the
 * unit prices are back-calculated through BackCalculationHelper; when it is off, this plugin
 * reverts some amount edits and otherwise leaves pricing alone. propertyChanged routes each edited
 * field to a helper, reverts invalid edits, then refreshes the entry grid and header totals. The
 * page cache is shared state: "stopChange" mutes the events caused by this class's own writes, a
 * timestamp marks the last switch toggle, and a list of pricing-process ids waits for the delete
 * confirmation. Total discount runs in a fixed order: beforeDoOperation validates,
 * afterDoOperation opens a modal, and closedCallBack spreads the returned amount over the rows.
 */
package kd.scmc.conm.formplugin.tpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scmc.conm.business.helper.AmountHelper;
import kd.scmc.conm.business.helper.BackCalculationHelper;
import kd.scmc.conm.business.helper.BillImportHelper;
import kd.scmc.conm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.conm.business.helper.PrecisionAccountHelper;
import kd.scmc.conm.enums.DiscountTypeEnum;
import kd.scmc.conm.utils.CommonUtils;

public class BackCalculationPlugin extends AbstractBillPlugIn implements RowClickEventListener, EntryGridBindDataListener {
    private final static Log log = LogFactory.getLog(BackCalculationPlugin.class);

    /** 录入金额 缓存 */
    private final static String CHANGE_INPUTAMOUNT_CACHE = "changeinputamountcache";
    /** 允许改变时差（毫秒） */
    private final static long CHANGETIME = 500;
    /**
     * Callback id for the confirm box shown when inputamount is turned on while pricing processes
     * exist; confirmCallBack matches on it.
     */
    private final static String DELETEPRICINGPROCESS = "_delete_pricing_process_";
    /**
     * Page-cache key for the pricing-process ids, stored as the list's string form, e.g. "[101,
     * 102]", which confirmCallBack parses back as a JSON list of longs.
     */
    private static final String PRICINGPROCESSIDLIST = "_pricing_process_id_list_";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Re-applies field editability from inputamount and istax on every bind, so a reopened
        // bill starts in the matching entry mode.
        changeInputAmount();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The switch is tested before super, so with inputamount off the base class's
        // beforeDoOperation is not reached from this override.
        if (!isBackCalculate()) {// 录入金额为否时不走反算价格，走老逻辑
            return;
        }
        super.beforeDoOperation(args);
        if (!(args.getSource() instanceof FormOperate)) {
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        // In amount-entry mode, stock query, price fetch and pricing-process view are cancelled
        // with a tip; discountamount may continue only after the checks below.
        switch (key) {
            case "scmcinvquery"://库存查询
                this.getView().showTipNotification(
                        ResManager.loadKDString("请将“录入金额”开关设置为“否”，再进行库存查询。", "BackCalculationPlugin_3", "scmc-conm-formplugin"));
                args.setCancel(true);
                break;
            case "quoteop"://价格获取
                this.getView().showTipNotification(
                        ResManager.loadKDString("请将“录入金额”开关设置为“否”，再进行价格获取。", "BackCalculationPlugin_4", "scmc-conm-formplugin"));
                args.setCancel(true);
                break;
            case "viewpricing":
                this.getView().showTipNotification(
                        ResManager.loadKDString("请将“录入金额”开关设置为“否”，再查看定价过程。", "BackCalculationPlugin_8", "scmc-conm-formplugin"));
                args.setCancel(true);
                break;
            case "discountamount":
                // A settlement currency is required because afterDoOperation hands its primary key
                // to the discount dialog.
                DynamicObject settleCurrency = (DynamicObject)this.getModel().getValue("settlecurrency");
                if (settleCurrency == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请录入结算币。",
                            "BackCalculationPlugin_5", "scmc-conm-formplugin"));
                    args.setCancel(true);
                    return;
                }
                //当明细行【赠品】或【价税合计】为0时，不允许录入【总折扣】
                int rowCount = this.getModel().getEntryRowCount("billentry");
                // Set to true at the first row that is not a gift and has a positive amountandtax;
                // closedCallBack uses the same test to pick the rows that share the discount.
                Boolean isHasRow = Boolean.FALSE;
                for (int i = 0; i < rowCount; i++) {
                    BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax", i);
                    boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);  //赠品
                    if (!isPresent && amountAndTax.compareTo(BigDecimal.ZERO) > 0) {
                        isHasRow = Boolean.TRUE;
                        break;
                    }
                }
                if (!isHasRow) {
                    this.getView().showTipNotification(ResManager.loadKDString("赠品或“价税合计”为0时，不允许录入总折扣额。",
                            "BackCalculationPlugin_6", "scmc-conm-formplugin"));
                    args.setCancel(true);
                    return;
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        switch (key) {
            case "discountamount":
                // Same switch test as beforeDoOperation; with inputamount off the dialog never
                // opens.
                if (!isBackCalculate()) {// 录入金额为否时不走反算价格，走老逻辑
                    return;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("conm_discountamount");
                Map<String, Object> customParams = new HashMap<>(8);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                DynamicObject settleCurrency = (DynamicObject)this.getModel().getValue("settlecurrency");
                // beforeDoOperation cancels this operation when settlecurrency is empty, so a
                // value is expected here.
                customParams.put("currency", settleCurrency.getPkValue());
                formShowParameter.setCustomParams(customParams);
                // The action id equals the form id; closedCallBack switches on it to read the
                // returned "discountamount".
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "conm_discountamount"));
                getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String billcretype = this.getPageCache().get("billcretype");
        // Only bills whose creation type in the page cache counts as manual are handled; imported
        // or generated bills skip all recalculation here.
        if (!BillImportHelper.isManual(billcretype)) {// 非系统新增单据不走该事件
            return;
        }
        // This class sets stopChange to "true" around its own setValue calls, so the change events
        // those writes raise end here instead of running back-calculation again.
        if ("true".equals(this.getPageCache().get("stopChange"))) {
            return;
        }
        ChangeData[] valueSet = e.getChangeSet();
        String propName = e.getProperty().getName();
        // 金额或价税合计为 非录入 或 单价与单价含税为 录入 时直接返回旧值
        // 录入金额 = 录入时不走价格反算
        if (!"inputamount".equals(propName)) {
            if (!isBackCalculate()) {
                final List<String> fields = Arrays.asList("amount", "amountandtax");
                isReturnOld(propName, fields, valueSet);
                return;
            } else {
                final List<String> fields = Arrays.asList("price", "priceandtax");
                if (isReturnOld(propName, fields, valueSet)) {
                    return;
                }
            }
        }
        // The helpers work on this entity's entry rows by index, so it is fetched once and shared
        // by the cases below.
        DynamicObject bill = this.getModel().getDataEntity(true);
        switch (propName) {
            // Each really changed row is checked with isCheckDiscountRate, which reverts the edit
            // and shows a message on failure, before quantities are derived and the price is
            // back-calculated for that row alone.
            case "auxqty":
                // 更新累加数量和业务数量
                for (int i = 0; i < valueSet.length; i++) {
                    if (CommonUtils.isRealChanged(valueSet[i])) {
                        int rowIndex = valueSet[i].getRowIndex();
                        if (isCheckDiscountRate(rowIndex, propName, valueSet[i])) {
                            // 更新基本数量 业务数量 单位
                            BillQtyAndUnitHelper.setAuxBizQtyAndUnit(getModel(), rowIndex, propName);
                            // The discountamount case passes TRUE as this last argument; every
                            // other case in this method passes FALSE.
                            BackCalculationHelper.backCalculationPrice(bill, new int[]{rowIndex}, Boolean.FALSE);
                        }
                    }
                }
                // 更新价格 单位
                doRefresh(valueSet, propName);
                // Row edits change header totals, so the six total fields are redrawn after every
                // entry-level case.
                doRefreshHeadAmount();
                break;
            case "unit":
                for (int i = 0; i < valueSet.length; i++) {
                    if (CommonUtils.isRealChanged(valueSet[i])) {
                        int rowIndex = valueSet[i].getRowIndex();
                        if (isCheckDiscountRate(rowIndex, propName, valueSet[i])) {
                            // 基本数量业务数量
                            this.changeQty((BigDecimal) this.getModel().getValue("qty", rowIndex), rowIndex);
                            BackCalculationHelper.backCalculationPrice(bill, new int[]{rowIndex}, Boolean.FALSE);
                        }
                    }
                }
                // 更新价格 单位
                doRefresh(valueSet, propName);
                doRefreshHeadAmount();
                break;
            case "qty":
                for (int i = 0; i < valueSet.length; i++) {
                    if (CommonUtils.isRealChanged(valueSet[i])) {
                        int rowIndex = valueSet[i].getRowIndex();
                        if (isCheckDiscountRate(rowIndex, propName, valueSet[i])) {
                            // Uses the typed value so precision rounding in changeQty is applied
                            // to what the user entered.
                            this.changeQty((BigDecimal) valueSet[i].getNewValue(), rowIndex);
                            // 进行反算
                            BackCalculationHelper.backCalculationPrice(bill, new int[]{rowIndex}, Boolean.FALSE);
                        }
                    }
                }

                // 更新价格 单位
                doRefresh(valueSet, propName);
                doRefreshHeadAmount();
                break;
            case "taxrateid":
                for (int i = 0; i < valueSet.length; i++) {
                    if (CommonUtils.isRealChanged(valueSet[i])) {
                        int rowIndex = valueSet[i].getRowIndex();
                        // The rate is copied from the new tax code first so the check and
                        // back-calculation see it; if the check fails, the old code's rate is
                        // restored here, while the taxrateid field itself is reverted inside
                        // isCheckDiscountRate.
                        changeTaxRateID((DynamicObject) valueSet[i].getNewValue(), rowIndex);
                        if (isCheckDiscountRate(rowIndex, propName, valueSet[i])) {
                            BackCalculationHelper.backCalculationTaxRate(bill, new int[]{rowIndex}, getModel());
                        } else {
                            changeTaxRateID((DynamicObject) valueSet[i].getOldValue(), rowIndex);
                        }
                    }
                }

                // 更新价格 单位
                doRefresh(valueSet, propName);
                doRefreshHeadAmount();
                break;
            case "discounttype":
            case "discountrate":
                for (int i = 0; i < valueSet.length; i++) {
                    int rowIndex = valueSet[i].getRowIndex();
                    // changeDiscountInfo returns false only when a rate above 100 is rejected;
                    // unlike other cases, rows are processed without an isRealChanged test.
                    if (changeDiscountInfo(valueSet[i], rowIndex, propName)) {
                        if (isCheckDiscountRate(rowIndex, propName, valueSet[i])) {
                            // 反算价格
                            BackCalculationHelper.backCalculationPrice(bill, new int[]{rowIndex}, Boolean.FALSE);
                        }
                    }
                }
                // 更新价格 单位
                doRefresh(valueSet, propName);
                doRefreshHeadAmount();
                break;
            case "discountamount":
                // When the app parameter DISCOUNT001 is disabled, discount amount edits are
                // ignored and nothing is refreshed.
                if (!isSupportDiscount()) {
                    break;
                }
                for (int i = 0; i < valueSet.length; i++) {
                    int rowIndex = valueSet[i].getRowIndex();
                    // discountrate is normalised first; back-calculation then runs with TRUE, the
                    // only call in this method that passes it.
                    if (changeDiscountInfo(valueSet[i], rowIndex, propName)) {
                        if (isCheckDiscountRate(rowIndex, propName, valueSet[i])) {
                            // 反算价格
                            BackCalculationHelper.backCalculationPrice(bill, new int[]{rowIndex}, Boolean.TRUE);
                        }
                    }
                }
                // 更新价格 单位
                doRefresh(valueSet, propName);
                doRefreshHeadAmount();
                break;
            case "exchangerate":
            case "exchangetype":
                // 是否有修改
                if (!CommonUtils.isRealChanged(valueSet[0])) {
                    return;
                }
                // Exchange rate affects every row, so the whole bill is recalculated and the full
                // grid is redrawn through a null change set.
                BackCalculationHelper.backCalculationWholeBillExchangeRate(bill);
                // 更新价格 单位
                doRefresh(null, propName);
                doRefreshHeadAmount();
                break;
            case "istax":
                // 先检查主档和明细是否有值，如果有，提示用户不能保存，将界面上的值还原
                // 更新折扣额
                if (BackCalculationHelper.cheackDiscountRateToEntry(bill)) {
                    // 更新折扣额 根据情况更新分录金额或者价税合计
                    changeInputAmount();
                    BackCalculationHelper.backCalculationWholeBillIsTax(bill, (Boolean) valueSet[0].getNewValue(), getModel());
                } else {
                    this.getPageCache().put("stopChange", "true");
                    this.getModel().setValue(propName, valueSet[0].getOldValue());
                    this.getPageCache().put("stopChange", "false");
                    showErrMsg();
                }
                doRefresh(null, propName);
                doRefreshHeadAmount();
                break;
            case "amount":
            case "amountandtax":
                // A page-cache flag ispresent set to "true" leaves amount edits untouched, with no
                // recalculation or refresh.
                if ("true".equals(this.getPageCache().get("ispresent"))) {
                    return;
                }
                // Re-read because earlier helper calls may have replaced the entity's values.
                bill = this.getModel().getDataEntity(true);
                for (int i = 0; i < valueSet.length; i++) {
                    if (CommonUtils.isRealChanged(valueSet[i])) {
                        int rowIndex = valueSet[i].getRowIndex();
                        BigDecimal oldValue = (BigDecimal) valueSet[i].getOldValue();
                        BigDecimal value = (BigDecimal) valueSet[i].getNewValue();
                        // A missing old value counts as zero, so the header delta equals the new
                        // value, e.g. null to 80 adds 80.
                        if (oldValue == null) {
                            oldValue = BigDecimal.ZERO;
                        }
                        // A negative value shows a 1-based row number, reverts that row and ends
                        // the loop, so later rows in the same change set are not processed.
                        if (value.compareTo(BigDecimal.ZERO) < 0) {
                            if (propName.equals("amount")) {
                                this.getView().showTipNotification(String.format(
                                        ResManager.loadKDString("物料明细第%s行的金额不能小于0。", "BackCalculationPlugin_1", "scmc-conm-formplugin"),
                                        rowIndex + 1));
                            } else {
                                this.getView().showTipNotification(String.format(ResManager
                                        .loadKDString("物料明细第%s行的价税合计不能小于0。", "BackCalculationPlugin_2", "scmc-conm-formplugin"), rowIndex + 1));
                            }
                            this.revertEntryValue(valueSet[i], rowIndex, propName);
                            break;
                        }
                        if (BackCalculationHelper.checkDiscountRateToOther(new int[]{rowIndex}, getModel())) {
                            // 进行反算
                            BackCalculationHelper.backCalculation(bill, new int[]{rowIndex}, propName, this.getModel());
                            // 是否更新整单
                            Boolean isEntrySumAmt = bill.getBoolean("isentrysumamt");
                            // 更新价税合计 或 金额
                            if (isEntrySumAmt) {
                                BigDecimal totalBalance = BigDecimal.ZERO;
                                BigDecimal balance = value.subtract(oldValue);
                                totalBalance = totalBalance.add(balance);
                                if ("amountandtax".equals(propName)) {
                                    // 整体价税合计
                                    this.getModel().setValue("totalallamount",
                                            bill.getBigDecimal("totalallamount").add(totalBalance));
                                } else {
                                    // 整体金额
                                    this.getModel().setValue("totalamount",
                                            bill.getBigDecimal("totalamount").add(totalBalance));
                                }
                            }
                        } else {
                            this.revertEntryValue(valueSet[i], rowIndex, propName);
                            this.showErrMsg();
                            break;
                        }
                    }
                }
                doRefresh(valueSet, propName);
                doRefreshHeadAmount();
                break;
            // Gift rows change what counts toward totals, so header totals are rebuilt from the
            // entries.
            case "ispresent":
                // 针对赠品的特殊处理
                calcTotalAmount();
                break;
            case "settlecurrency":
                // 结算币改变时，如果没有值，直接返回
                if (!CommonUtils.isRealChanged(valueSet[0])) {
                    return;
                }
                // 判断头和行是否有折扣，如果有提示并且还原为原来的值，如果没有，判断是否含税更新金额
                bill = this.getModel().getDataEntity(true);
                // Keeps the new currency unless the change is reverted below; the chosen value
                // then sets the discount-rate precision.
                Object value = valueSet[0].getNewValue();
                if (BackCalculationHelper.cheackDiscountRateToEntry(bill)) {
                    // Tax-inclusive bills keep amountandtax fixed and derive the rest; others keep
                    // amount fixed.
                    if ((boolean) this.getModel().getValue("istax")) {
                        BackCalculationHelper.backCalculsettlecurrencyIstax(bill, "amountandtax", getModel());
                    } else {
                        BackCalculationHelper.backCalculsettlecurrency(bill, "amount", getModel());
                    }
                } else {
                    this.getPageCache().put("stopChange", "true");
                    this.getModel().setValue(propName, valueSet[0].getOldValue());
                    this.getPageCache().put("stopChange", "false");
                    showErrMsg();
                    // After the currency is restored, exchange rates for the whole bill are
                    // recalculated against it.
                    BackCalculationHelper.backCalculationWholeBillExchangeRate(bill);
                    value = valueSet[0].getOldValue();
                }
                AmountHelper.getAmountPlan(getView());
                doRefresh(null, propName);
                doRefreshHeadAmount();
                // 结算币改变时设置单位折扣精度
                this.setDiscountRateScale(value);
                break;
            // Toggling the switch stores a timestamp so that price or amount change events
            // arriving within 500 ms are reverted by isReturnOld instead of being recalculated.
            case "inputamount":
                // 更改单价换算数量的可编辑性
                changeInputAmount();
                // 更新价税合计 金额 （不然数据不一致）
                doRefresh(null, propName);
                // 获取当前时间戳
                getPageCache().put(CHANGE_INPUTAMOUNT_CACHE, String.valueOf(System.currentTimeMillis()));
                // 录入金额置为“是”时，查询出定价过程（msbd_pricingprocess）若有数据弹出确认框，是否删除现有定价过程
                DynamicObject[] pricingProcessList = getPricingProcessList();
                // The prompt appears only when switching on and the saved bill has pricing-process
                // records; unsaved bills yield null and skip it.
                if (isBackCalculate() && pricingProcessList != null && pricingProcessList.length > 0) {
                    getView().showConfirm(
                            ResManager.loadKDString("“录入金额”开关置为“是”，将删除现有定价过程，是否确认？", "BackCalculationPlugin_9",
                                    "scmc-conm-formplugin"),
                            MessageBoxOptions.OKCancel, ConfirmTypes.Wait,
                            new ConfirmCallBackListener(DELETEPRICINGPROCESS, this));
                    // The ids are kept in the page cache because the answer arrives in a later
                    // callback, not in this call.
                    getPageCache().put(PRICINGPROCESSIDLIST, String.valueOf(Arrays.stream(pricingProcessList).map(row -> (Long) row.getPkValue()).collect(Collectors.toList())));
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        IPageCache pageCache = getPageCache();
        if (DELETEPRICINGPROCESS.equals(callBackId)) {
            // Yes deletes the cached pricing processes; any other answer turns inputamount back
            // off, which raises propertyChanged for inputamount again and restores the price-entry
            // editability without prompting, since the switch is then off.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 删除定价过程数据
                String pricingProcessIdListStr = pageCache.get(PRICINGPROCESSIDLIST);
                List<Long> pricingProcessIdList = SerializationUtils.fromJsonStringToList(pricingProcessIdListStr, Long.class);
                QFilter qFilter = new QFilter("id", "in", pricingProcessIdList);
                // Deletes only the records found when the prompt was raised, not a fresh query.
                DeleteServiceHelper.delete("msbd_pricingprocess", qFilter.toArray());

            } else {
                getModel().setValue("inputamount", false);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId) {
            case "conm_discountamount":
                // Null when the dialog closes without returning data.
                if (returnData == null) {
                    return;
                }
                Map<String, Object> discountMap = (Map<String, Object>) returnData;
                if (discountMap == null || discountMap.isEmpty() || discountMap.get("discountamount") == null) {
                    return;
                }
                // 弹框页面传过来的按价税合计分配的总折扣额，此值作为值传到反算价格中
                BigDecimal totalDiscountAmount = new BigDecimal(discountMap.get("discountamount").toString());
                BigDecimal remainDiscountAmount = new BigDecimal(discountMap.get("discountamount").toString());
                // 主体结算币的金额精度小数位数
                DynamicObject settleCurrency = (DynamicObject)this.getModel().getValue("settlecurrency");
                // Rounding scale for each row's share; 10 places when no settlement currency is
                // set.
                int settleAmtPrecision = (settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision"));
                //主从结构校验总折扣额必须为正数
                if (totalDiscountAmount.compareTo(BigDecimal.ZERO) <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("总折扣额必须为正数。",
                            "BackCalculationPlugin_7", "scmc-conm-formplugin"));
                    return;
                }
                int rowCount = this.getModel().getEntryRowCount("billentry");
                // Eligible rows are first reset to no discount; each write raises propertyChanged,
                // where changeDiscountInfo zeroes discountrate before the fixed discount is
                // applied.
                for (int i = 0; i < rowCount; i++) {
                    boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);  //赠品
                    BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax", i);
                    if (!isPresent && amountAndTax.compareTo(BigDecimal.ZERO) > 0) {
                        this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), i);
                    }
                }

                //赠品和价税合计等于0不参与折扣计算
                BigDecimal allAmountAndTax = BigDecimal.ZERO;
                //记录需要按价税合计折扣的明细行索引
                List<Integer> allDistRows = new ArrayList<>(16);
                // Gifts and rows with zero amountandtax are excluded from both the weight total
                // and the distribution list.
                for (int i = 0; i < rowCount; i++) {
                    BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax", i);
                    boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);  //赠品
                    if (!isPresent && amountAndTax.compareTo(BigDecimal.ZERO) > 0) {
                        allAmountAndTax = allAmountAndTax.add(amountAndTax);
                        allDistRows.add(i);
                    }
                }
                // 校验需要参与总折扣分配的行的价税合计总和
                if (allAmountAndTax.compareTo(BigDecimal.ZERO) <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("赠品或“价税合计”为0时，不允许录入总折扣额。",
                            "BackCalculationPlugin_6", "scmc-conm-formplugin"));
                    return;
                }
                // 进行按价税合计比例分配总折扣额
                for (int i = 0; i < allDistRows.size(); i++) {
                    int rowIndex = allDistRows.get(i);
                    BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax", rowIndex);
                    BigDecimal rowDistAmount = BigDecimal.ZERO;
                    // 分配方式：最后一行剩余部分，其他行(总折扣*价税合计/总分配的价税合计)，四舍五入
                    if (i == allDistRows.size() - 1) {
                        rowDistAmount = remainDiscountAmount;
                    } else { // 按明细行的价税合计进行比例分配
                        rowDistAmount = totalDiscountAmount.multiply(amountAndTax)
                                .divide(allAmountAndTax, settleAmtPrecision, BigDecimal.ROUND_HALF_UP);
                    }
                    // 剩余的待分配的总折扣额
                    remainDiscountAmount = remainDiscountAmount.subtract(rowDistAmount);
                    // Setting FIXEDDIS then discountamount raises propertyChanged for each, and
                    // the discountamount case back-calculates the row's price with TRUE.
                    this.getModel().setValue("discounttype", DiscountTypeEnum.FIXEDDIS.getValue(), rowIndex);
                    this.getModel().setValue("discountamount", rowDistAmount, rowIndex);
                }
                break;
            default:
                break;
        }

    }

    /**
     * 获取是否录入金额
     */
    private boolean isBackCalculate() {
        // False when the form has no inputamount control, so such forms always take the
        // price-entry path.
        Boolean inputamount = Boolean.FALSE;
        if (this.getControl("inputamount") != null) {
            inputamount = (Boolean) getModel().getValue("inputamount");
        }
        return inputamount;
    }

    /**
     * 是否返回原值
     */
    private boolean isReturnOld(String propName, List<String> fields, ChangeData[] valueSet) {
        // Returns true only when the field is listed, a toggle timestamp exists and under 500 ms
        // have passed. The timestamp is removed on the first listed-field event either way, so
        // each toggle can revert at most one change set: toggled at 1000, an event at 1300 is
        // reverted, one at 1600 is not and clears the stamp.
        if (fields != null && fields.contains(propName)) {
            String startTimeStr = this.getPageCache().get(CHANGE_INPUTAMOUNT_CACHE);
            if (startTimeStr != null) {
                this.getPageCache().remove(CHANGE_INPUTAMOUNT_CACHE);
                long startTime = Long.parseLong(startTimeStr);
                long endTime = System.currentTimeMillis();
                log.info("时间差:" + (endTime - startTime));
                if ((endTime - startTime) < CHANGETIME) {
                    for (int i = 0; i < valueSet.length; i++) {
                        if (CommonUtils.isRealChanged(valueSet[i])) {
                            int rowIndex = valueSet[i].getRowIndex();
                            Object oldValue = valueSet[i].getOldValue();
                            this.getPageCache().put("stopChange", "true");
                            // Old values are written back under stopChange so the revert does not
                            // trigger another round of processing.
                            this.getModel().setValue(propName, oldValue, rowIndex);
                            this.getPageCache().put("stopChange", "false");
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查其他值 判断折扣率不正确
     */
    private boolean isCheckDiscountRate(int rowIndex, String propName, ChangeData changeData) {
        // On failure the edited field is reverted for that row and the error tip is shown; callers
        // then skip recalculation.
        Boolean result = Boolean.TRUE;
        if (!BackCalculationHelper.checkDiscountRateToOther(new int[]{rowIndex}, getModel())) {
            this.revertEntryValue(changeData, rowIndex, propName);
            showErrMsg();
            result = Boolean.FALSE;
        }
        return result;
    }

    private DynamicObject[] getPricingProcessList() {
        // A null or zero primary key means the bill is not saved yet, so there is nothing to look
        // up.
        DynamicObject bill = this.getModel().getDataEntity(true);
        Long id = (Long) bill.getPkValue();
        // 单据ID为空或为0时不查询定价过程
        if (id == null || id.equals(0L)) {
            return null;
        }
        QFilter qFilter = new QFilter("billid", "=", id);
        // Loads only the id field, which is all that the confirm step caches.
        return BusinessDataServiceHelper.load("msbd_pricingprocess", "id", qFilter.toArray());
    }

    /**
     * 显示错误信息
     */
    private void showErrMsg() {
        this.getView().showTipNotification(ResManager.loadKDString(
                "折扣方式为“折扣率(%)”时，单位折扣(率)为100，无法反算价格，请修改。", "BackCalculationPlugin_0",
                "scmc-conm-formplugin"));
    }

    /**
     * 恢复原值
     */
    private void revertEntryValue(ChangeData changeData, int rowIndex, String propName) {
        // Wraps the write in stopChange so the restored value does not pass through
        // propertyChanged again.
        this.getPageCache().put("stopChange", "true");
        this.getModel().setValue(propName, changeData.getOldValue(), rowIndex);
        this.getPageCache().put("stopChange", "false");
    }

    /**
     * 刷新分录的价格和金额字段
     */
    private void doRefresh(ChangeData[] valueSet, String propName) {
        // A null change set or more than 10 rows redraws the whole entry grid; otherwise only the
        // fields BackCalculationHelper lists for the property are redrawn on each changed row,
        // e.g. 11 changes redraw the grid, 3 redraw cells. When no fields are listed, nothing is
        // redrawn.
        boolean batchRefresh = false;
        if (valueSet == null) {
            this.getView().updateView("billentry");
        } else {
            if (valueSet.length > BigDecimal.TEN.intValue()) {
                batchRefresh = true;
            }
            if (batchRefresh) {
                this.getView().updateView("billentry");
            } else {
                String[] propNames = BackCalculationHelper.getEntryRefreshFields(propName);
                if (propNames == null) {
                    return;
                }
                for (int i = 0; i < valueSet.length; i++) {
                    for (String prop : propNames) {
                        this.getView().updateView(prop, valueSet[i].getRowIndex());
                    }
                }
            }
        }
    }

    /**
     * 刷新头部金额
     */
    private void doRefreshHeadAmount() {
        // Redraws the six header totals that row recalculation can change.
        this.getView().updateView("totalallamount");
        this.getView().updateView("totaltaxamount");
        this.getView().updateView("totalamount");
        this.getView().updateView("uppertotalallamount");
        this.getView().updateView("uppertotaltaxamount");
        this.getView().updateView("uppertotalamount");
    }

    /**
     * 获取物料属性值
     */
    private Object getMatPropValue(DynamicObject material, String key) {
        // Accepts either a bd_material object or another material type that points to it through
        // masterid; the "masterid" key returns the master object itself.
        if (material == null) {
            return null;
        }
        String typeName = material.getDataEntityType().getName();
        if ("masterid".equals(key)) {
            return "bd_material".equals(typeName) ? material : material.get("masterid");
        }
        return "bd_material".equals(typeName) ? material.get(key) : material.get("masterid." + key);
    }

    /**
     * 修改数量 -> 修改基本数量 业务数量
     */
    private void changeQty(BigDecimal qty, int rowIndex) {
        // Rounds qty by the row unit's precision, writes it under stopChange and redraws it, then
        // derives baseqty through unit conversion when a base unit is present.
        IDataModel model = getModel();
        DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
        DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
        // 设置精度并返回修改精度后的数据
        if (unit != null) {
            // Rounding happens only when a unit is set; otherwise qty is stored as given.
            qty = PrecisionAccountHelper.dealWithprecision(getModel(), "unit", rowIndex, qty);
        }
        this.getPageCache().put("stopChange", "true");
        model.setValue("qty", qty, rowIndex);
        this.getPageCache().put("stopChange", "false");
        this.getView().updateView("qty", rowIndex);
        DynamicObject baseUnit = null;
        // Without a base unit, baseqty is left unchanged.
        if ((baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex)) != null) {
            BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(
                    (DynamicObject) getMatPropValue(material, "masterid"), unit, qty, baseUnit);
            model.setValue("baseqty", baseQty, rowIndex);
        }
    }

    /**
     * 更改税率ID
     */
    private boolean changeTaxRateID(DynamicObject taxRateID, int rowIndex) {
        IDataModel model = getModel();
        // An empty tax code sets the rate to 0.
        if (taxRateID != null) {
            model.setValue("taxrate", taxRateID.get("taxrate"), rowIndex);
        } else {
            model.setValue("taxrate", 0, rowIndex);
        }
        return true;
    }

    /**
     * 改变折扣信息
     *
     * @return true 才走反算
     */
    private boolean changeDiscountInfo(ChangeData changeData, int rowIndex, String propName) {
        // Normalises discountrate for the row's discount type and reports whether back-calculation
        // may run. No discount zeroes the rate. A rate type enables the field and rejects values
        // above 100. Unit and fixed discounts proceed when inputamount is on; otherwise, and for
        // any other type, the rate is zeroed and locked.
        String discountType = (String) this.getModel().getValue("discounttype", rowIndex);
        Boolean inputAmount = (Boolean) this.getModel().getValue("inputamount");
        if (DiscountTypeEnum.NULL.getValue().equals(discountType)) {
            this.getPageCache().put("stopChange", "true");
            this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
            this.getPageCache().put("stopChange", "false");
            return true;
        } else if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            this.getView().setEnable(Boolean.TRUE, rowIndex, "discountrate");// 单位折扣
            BigDecimal discountRate = (BigDecimal) this.getModel().getValue("discountrate", rowIndex);
            // Values above 100 revert the edited field and stop back-calculation for this row.
            if (discountRate != null && discountRate.compareTo(new BigDecimal("100")) > 0) {
                this.revertEntryValue(changeData, rowIndex, propName);
                this.getView().showTipNotification(ResManager.loadKDString(
                        "折扣方式为“折扣率(%)”时，单位折扣(率)范围为：0≤单位折扣(率)<100。", "BackCalculationPlugin_10",
                        "scmc-conm-formplugin"));
                return false;
            }
            return true;
        } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
            // In price-entry mode the unit discount falls through to the shared reset at the end.
            if (inputAmount) {
                this.getView().setEnable(Boolean.TRUE, rowIndex, "discountrate");// 单位折扣
                return true;
            }
            // 不反算价格，走老逻辑
        } else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
            if (inputAmount) {
                return true;
            }
            // 不反算价格，走老逻辑
        }
        // 老逻辑更新为0
        this.getPageCache().put("stopChange", "true");
        this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
        this.getPageCache().put("stopChange", "false");
        this.getView().setEnable(Boolean.FALSE, rowIndex, "discountrate");// 单位折扣
        return true;
    }

    /**
     * 更改单价换算数量的可编辑性
     */
    private void changeInputAmount() {
        // Picks the one editable value field from the two flags: tax-inclusive amount entry edits
        // amountandtax, tax-inclusive price entry edits priceandtax, tax-exclusive amount entry
        // edits amount, and tax-exclusive price entry edits price.
        this.getView().setEnable(Boolean.TRUE, "inputamount");
        Boolean inputAmount = (Boolean) this.getModel().getValue("inputamount");
        Boolean isTax = (Boolean) this.getModel().getValue("istax");
        if (isTax && inputAmount) {
            // 录入金额 且 含税 录入 价税合计
            this.getView().setEnable(Boolean.TRUE, -1, "amountandtax");// 价税合计
            this.getView().setEnable(Boolean.FALSE, -1, "priceandtax");// 单价含税
            this.getView().setEnable(Boolean.FALSE, -1, "price");// 单价
            this.getView().setEnable(Boolean.FALSE, -1, "amount");// 金额
        } else if (isTax && !inputAmount) {
            // 非录入金额 且 含税 录入 含税单价
            this.getView().setEnable(Boolean.FALSE, -1, "amount");// 金额
            this.getView().setEnable(Boolean.FALSE, -1, "price");// 单价
            this.getView().setEnable(Boolean.TRUE, -1, "priceandtax");// 单价含税
            this.getView().setEnable(Boolean.FALSE, -1, "amountandtax");// 价税合计
        } else if (!isTax && inputAmount) {
            // 录入金额 且 不含税 录入 不含税金额
            this.getView().setEnable(Boolean.TRUE, -1, "amount");// 金额
            this.getView().setEnable(Boolean.FALSE, -1, "price");// 单价
            this.getView().setEnable(Boolean.FALSE, -1, "priceandtax");// 单价含税
            this.getView().setEnable(Boolean.FALSE, -1, "amountandtax");// 价税合计
        } else if (!isTax && !inputAmount) {
            // 依据单位换算数量（录入/非录入金额），不含税录入单价
            this.getView().setEnable(Boolean.FALSE, -1, "amountandtax");// 价税合计
            this.getView().setEnable(Boolean.FALSE, -1, "amount");// 金额
            this.getView().setEnable(Boolean.TRUE, -1, "price");// 单价
            this.getView().setEnable(Boolean.FALSE, -1, "priceandtax");// 单价含税
        }
    }

    /**
     * 判断是否支持折扣
     */
    private boolean isSupportDiscount() {
        // Discount support is off only when the DISCOUNT001 parameter exists and its enable value
        // is "0"; a missing record counts as supported.
        QFilter paramFilter = new QFilter("number", "=", "DISCOUNT001");
        DynamicObject discountParam = BusinessDataServiceHelper.loadSingleFromCache(
                "sbs_scmcapplevelparam", new QFilter[]{paramFilter});
        if (discountParam != null && "0".equals(discountParam.getString("enable"))) {
            return false;
        }
        return true;
    }

    private void setDiscountRateScale(Object newValue) {
        // Defaults to 4 when the value is not a currency object, such as null, and sends the
        // precision to the client as the discountrate column editor's "sc" property.
        int pricePrecision = 4;
        if (newValue instanceof DynamicObject) {
            DynamicObject settleCurrency = (DynamicObject)newValue;
            pricePrecision = settleCurrency.getInt("priceprecision");
        }
        ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod("billentry", "setColEditorProp",
                new Object[]{"discountrate", "sc", pricePrecision});
    }

    private void calcTotalAmount() {
        IDataModel model = this.getModel();
        // Header totals are rebuilt only when isentrysumamt is set; each key returned by
        // AmountHelper is written as a header field.
        Boolean isEntrySumAmt = (Boolean) model.getValue("isentrysumamt");// 是否明细行汇总
        if (isEntrySumAmt) {
            Map<String, BigDecimal> totalAmountMap = AmountHelper
                    .calcTotalAmount(model.getDataEntity(true), "billentrychangetype");
            for (Map.Entry<String, BigDecimal> entry : totalAmountMap.entrySet()) {
                model.setValue(entry.getKey(), entry.getValue());
            }
        }
    }

}
