/*
 * Keeps the entry rows of a material contract template bill consistent as the user edits
 * quantities, prices, discounts, tax and exchange rate, and keeps the header totals in step with
 * the rows. Field edits arrive in propertyChanged, which dispatches by field to private handlers;
 * most of them end in changeAmountField, which hands the row to AmountHelper. Two page-cache flags
 * gate that dispatch: begin and end toggle "ppcvar" to pause all linkage during bulk writes, and
 * "stopChange" pauses it while discount fields are forced. A whole-bill discount runs through
 * beforeDoOperation, afterDoOperation and closedCallBack in that order.
 */
package kd.scmc.conm.formplugin.tpl;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.math.BigDecimal.ZERO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.conm.business.helper.AmountHelper;
import kd.scmc.conm.business.helper.BillImportHelper;
import kd.scmc.conm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.conm.business.helper.BillTplHelper;
import kd.scmc.conm.business.helper.CurrencyHelper;
import kd.scmc.conm.business.helper.PrecisionAccountHelper;
import kd.scmc.conm.enums.ChangeTypeEnum;
import kd.scmc.conm.enums.DiscountTypeEnum;
import kd.scmc.conm.enums.ExcuteControlEnum;
import kd.scmc.conm.utils.CommonUtils;

/**
 * 物料合同模板界面插件
 */
public class MatContractTplPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener, EntryGridBindDataListener {

    private static final String CACHE_SUMAMOUNT = "MatContractTplPlugin_sumAmount";

    /**
     * Hooks this plugin into the entry toolbar, the F7 pickers for material, material version,
     * unit and tax rate, and the entry grid's data binding. Each control is null-checked, so a
     * form layout that lacks one of them still registers the rest.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Toolbar toolbar = this.getView().getControl("tbmainentry");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }

        BasedataEdit materialEdit = this.getView().getControl("material");
        if (materialEdit != null) {
            materialEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit materialversion = this.getView().getControl("materialversion");
        if (materialversion != null) {
            materialversion.addBeforeF7SelectListener(this);
        }

        BasedataEdit unit = this.getView().getControl("unit");
        if (unit != null) {
            unit.addBeforeF7SelectListener(this);
        }

        EntryGrid billentry = this.getView().getControl("billentry");
        if (billentry != null) {
            billentry.addDataBindListener(this);
        }

        BasedataEdit taxrateid = this.getView().getControl("taxrateid");
        if (taxrateid != null) {
            taxrateid.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Runs only for bills created by an import that is not an API import, and only when the header
     * has an org. It copies that org into entrypurorg on every row the import already created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String billcretype = this.getPageCache().get("billcretype");
        if (!BillImportHelper.isImport(billcretype)) {
            return;
        }
        if (BillImportHelper.isAPI(billcretype)) {
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }

        // The rows are written on the data entity with set rather than through the model's
        // setValue, so the grid is refreshed explicitly afterwards to show the values.
        DynamicObject entity = this.getModel().getDataEntity(true);
        DynamicObjectCollection billEntry = entity.getDynamicObjectCollection("billentry");
        for (DynamicObject row : billEntry) {
            row.set("entrypurorg", org);
        }

        this.getView().updateView("billentry");
    }

    /**
     * After the first bind, applies the execution-control must-input rules from the bill type. It
     * then sends the settlement currency's discount-rate scale to the client; both are control
     * properties, not stored values.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 执行管控，执行管控字段的控制
        this.excCtrlMustInput(this.getModel().getValue("type"));

        // 单据折扣率小数点后多少位
        this.setDiscountRateScale(this.getModel().getValue("settlecurrency"));
    }

    /**
     * Reapplies the same two client-side settings each time the entry grid binds data, so they
     * hold after a grid rebind and not only after the first form bind.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        this.excCtrlMustInput(this.getModel().getValue("type"));

        // 单据折扣率小数点后多少位
        this.setDiscountRateScale(this.getModel().getValue("settlecurrency"));
    }

    /**
     * Narrows the picker lists for material version, unit and tax rate. The version and unit
     * pickers are cancelled with a tip when the row has no material.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        final String key = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // The F7 fields sit in billentry, so the focused row of that entry is taken as the row
        // being edited. Its material drives the version and unit cases.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
        DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
        switch (key) {
            case "materialversion":
                if (material != null) {
                    // getMatPropValue treats a bd_material record as its own master and otherwise
                    // reads its masterid, so the version filter is keyed on the master material.
                    DynamicObject masterMaterial = (DynamicObject) this.getMatPropValue(material, "masterid");
                    QFilter qFilter = new QFilter("material", "=", masterMaterial.getPkValue());
                    showParameter.getListFilterParameter().setFilter(qFilter);
                    showParameter.setCustomParam("material", masterMaterial.getPkValue());
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择物料信息。", "MatContractTplPlugin_0", "scmc-conm-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            case "unit":
                if (material != null) {
                    DynamicObject masterMaterial = (DynamicObject) this.getMatPropValue(material, "masterid");
                    DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("baseunit", rowIndex);
                    // A row without a base unit passes 0 as the source unit id to the helper.
                    Long srcmuId = baseUnit == null ? Long.valueOf(0L) : (Long) baseUnit.getPkValue();
                    // The helper returns the unit ids allowed for this master material and base
                    // unit. The list filter is replaced by an "id in" filter over exactly those
                    // ids.
                    List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult((Long) masterMaterial.getPkValue(), srcmuId, "1");
                    QFilter qFilter = new QFilter("id", "in", unitIds);
                    showParameter.getListFilterParameter().setFilter(qFilter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择物料信息。", "MatContractTplPlugin_0", "scmc-conm-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            case "taxrateid":
                // Lists only tax rates in force at the bill's business time: activedate on or
                // before it, and expdate either empty or later than it. A rate activated before
                // biztime with no expiry date is listed; one whose expdate equals biztime is not.
                Date bizTime = (Date) this.getModel().getValue("biztime");
                QFilter activeQfilter = new QFilter("activedate", "<=", bizTime);
                QFilter expQfilter = new QFilter("expdate", ">", bizTime);
                expQfilter = QFilter.isNull("expdate").or(expQfilter);
                QFilter qFilter = expQfilter.and(activeQfilter);
                // This filter is appended to the list's existing QFilters, while the version and
                // unit cases replace the filter through setFilter.
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    /**
     * Runs before the standard operation. Cancelling the event stops the operation, so for
     * discountamount the dialog in afterDoOperation opens only when these checks pass.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate op = (AbstractOperate) e.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case "discountamount": // 总折扣额
                // With back-calculation on, the checks are skipped. afterDoOperation also returns
                // early in that case, so no dialog opens.
                if (this.isBackCalculate()) {
                    return;
                }
                DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
                if (settleCurrency == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请录入结算币。", "MatContractTplPlugin_13", "scmc-conm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                // At least one non-gift row must have amountandtax plus discountamount above zero.
                // A non-gift row of 100 with discount 0 passes. A bill made only of gift rows, or
                // only of zero-amount rows, is cancelled with a tip.
                int rowCount = this.getModel().getEntryRowCount("billentry");
                Boolean isHasRow = FALSE;
                for (int i = 0; i < rowCount; i++) {
                    BigDecimal discountAmount = (BigDecimal) this.getModel().getValue("discountamount", i);
                    BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax", i);
                    boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);
                    if (!isPresent && amountAndTax.add(discountAmount).compareTo(ZERO) > 0) {
                        isHasRow = TRUE;
                        break;
                    }
                }
                if (!isHasRow) {
                    this.getView().showTipNotification(ResManager.loadKDString("赠品或“价税合计+折扣额”为0时，不允许录入总折扣额。", "MatContractTplPlugin_14", "scmc-conm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                break;
            case "batchfillentry": // 输入行复制
                // Custom batch fill applies only when the focused cell is discountrate or
                // discounttype and holds a non-null value. In every other case the standard
                // batch-fill operation runs unchanged.
                EntryGrid entry = (EntryGrid) this.getControl("billentry");
                String focusField = entry.getEntryState().getFocusField();
                int focusRow = entry.getEntryState().getFocusRow();
                if (focusRow > -1
                        && ("discountrate".equals(focusField) || "discounttype".equals(focusField))) {
                    Object value = this.getModel().getValue(focusField, focusRow);
                    if (value != null) {
                        // Copies from the focused row itself down to the last row and skips gift
                        // rows, whose discount fields changePriceForIsPresent forces. Each
                        // setValue fires propertyChanged, so every row is checked and recomputed
                        // as if edited by hand. With focusRow 2 in five rows and row 3 a gift,
                        // rows 2 and 4 are set.
                        for (int i = focusRow ; i < this.getModel().getEntryRowCount("billentry");i++){
                            boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);
                            if (isPresent) {
                                continue;
                            }
                            // 快速复制
                            this.getModel().setValue(focusField, value, i);
                        }
                        // Cancelling the event stops the standard batch fill, so only the loop
                        // above applies the value.
                        e.setCancel(true);
                    }
                }
                break;
        }
    }

    /**
     * Opens the whole-bill discount form as a modal window after the discountamount operation has
     * passed beforeDoOperation. The callback id "conm_discountamount" is the case that
     * closedCallBack handles when the form closes.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("discountamount".equals(e.getOperateKey())) { // 总折扣额
            if (this.isBackCalculate()) {
                return;
            }
            // 打开单据折扣额录入界面
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("conm_discountamount");
            Map<String, Object> customParams = new HashMap<>(8);
            // 模式窗口
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
            // settlecurrency is non-null here because beforeDoOperation cancels the operation when
            // it is empty.
            customParams.put("currency", settleCurrency.getPkValue());
            formShowParameter.setCustomParams(customParams);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "conm_discountamount"));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Spreads a whole-bill discount returned by the conm_discountamount form over the non-gift
     * rows, in proportion to each row's amountandtax. Each share is written as a fixed discount
     * amount. Nothing happens if the form returned no map or no discountamount entry.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId) {
            case "conm_discountamount": // 总折扣额界面
                if (returnData != null) {
                    Map<String, Object> discountMap = (Map<String, Object>) returnData;
                    if (discountMap != null && !discountMap.isEmpty() && discountMap.get("discountamount") != null) {
                        //总折扣额
                        BigDecimal totalDiscountAmount = new BigDecimal(discountMap.get("discountamount").toString());
                        //剩余待分配的折扣额
                        BigDecimal remainDiscountAmount = new BigDecimal(discountMap.get("discountamount").toString());
                        DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
                        // Shares are rounded half-up to the settlement currency's amount
                        // precision, or to 10 decimal places when no currency is set.
                        int settleAmtPrecision = settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision");
                        //所有参与折扣的行次的价税合计
                        BigDecimal allAmountAndTaxAndDiscount = ZERO;
                        // The upper bound for the total is the sum of amountandtax plus the
                        // current discountamount over the non-gift rows. Non-gift rows 80 with
                        // discount 20 and 150 with discount 0 give 250, so a total of 0 or of 260
                        // is rejected with a tip and no row changes.
                        int rowCount = this.getModel().getEntryRowCount("billentry");
                        for (int i = 0; i < rowCount; i++) {
                            BigDecimal discountAmount = (BigDecimal) this.getModel().getValue("discountamount", i);
                            BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax", i);
                            boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);
                            if (!isPresent) {
                                allAmountAndTaxAndDiscount = allAmountAndTaxAndDiscount.add(discountAmount).add(amountAndTax);
                            }
                        }
                        if (!(totalDiscountAmount.compareTo(ZERO) > 0 && totalDiscountAmount.compareTo(allAmountAndTaxAndDiscount) <= 0)) {
                            this.getView().showTipNotification(ResManager.loadKDString("整单“价格合计+折扣额”大于0时，总折扣额必须大于0且小于等于整单“价格合计+折扣额”。（赠品除外）", "MatContractTplPlugin_15", "scmc-conm-formplugin", new Object[0]));
                            return;
                        }
                        // Every non-gift row whose amountandtax plus discountamount is above zero
                        // has its discount type reset before distribution. Discounts of other
                        // kinds are then replaced by the fixed shares written below.
                        for (int i = 0; i < rowCount; i++) {
                            BigDecimal discountAmount = (BigDecimal) this.getModel().getValue("discountamount", i);
                            BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax", i);
                            boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);
                            if (!isPresent && discountAmount.add(amountAndTax).compareTo(ZERO) > 0) {
                                this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), i);
                            }
                        }
                        //整单价税合计（不包含赠品行）
                        BigDecimal allAmountAndTax = ZERO;
                        //收集单次累加时所有参与分配的行次
                        List<Integer> allDistRows = new ArrayList<>(16);
                        // Rows are read again after the reset. Only non-gift rows with
                        // amountandtax above zero take part, and their indexes are kept in entry
                        // order for the two passes below.
                        for (int i = 0; i < rowCount; i++) {
                            BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax", i);
                            boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);
                            if (!isPresent && amountAndTax.compareTo(ZERO) > 0) {
                                allAmountAndTax = allAmountAndTax.add(amountAndTax);
                                allDistRows.add(i);
                            }
                        }
                        // Reached when no non-gift row has a positive amountandtax. The discount
                        // types reset above stay reset.
                        if (allAmountAndTax.compareTo(ZERO) <= 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("赠品或“价税合计+折扣额”为0时，不允许录入总折扣额。", "MatContractTplPlugin_14", "scmc-conm-formplugin", new Object[0]));
                            return;
                        }
                        //按照整单价税合计的比例进行单据折扣额分配
                        for (int i = 0; i < allDistRows.size(); i++) {
                            int rowIndex = allDistRows.get(i);
                            BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax", rowIndex);
                            BigDecimal rowDistAmount = ZERO;
                            if (i == allDistRows.size() - 1) {
                                //最后一行折扣额剩余的全分配
                                rowDistAmount = remainDiscountAmount;
                            } else {
                                rowDistAmount = totalDiscountAmount.multiply(amountAndTax).divide(allAmountAndTax, settleAmtPrecision, BigDecimal.ROUND_HALF_UP);
                            }
                            //分配的折扣额不能大于价税合计
                            if (rowDistAmount.compareTo(amountAndTax) > 0) {
                                rowDistAmount = amountAndTax;
                            }
                            remainDiscountAmount = remainDiscountAmount.subtract(rowDistAmount);
                            // The type is set before the amount. When the discountamount change
                            // event runs, changeDiscountAmount therefore sees the fixed-discount
                            // type and checks the share against the row's gross amount.
                            this.getModel().setValue("discounttype", DiscountTypeEnum.FIXEDDIS.getValue(), rowIndex);
                            this.getModel().setValue("discountamount", rowDistAmount, rowIndex);
                        }
                        // Second pass, from the last participating row backwards: any remainder
                        // left by the caps is added onto rows. Each row takes at most its
                        // amountandtax as read from the model at that moment, and the pass stops
                        // once the remainder reaches zero or the rows run out.
                        if (remainDiscountAmount.compareTo(ZERO) > 0 && !allDistRows.isEmpty()) {
                            //将剩余的折扣额分摊至剩余分摊的某行次上
                            for (int i = allDistRows.size() - 1; i >= 0; i--) {
                                Integer rowIndex = allDistRows.get(i);
                                if (remainDiscountAmount.compareTo(ZERO) == 0) {
                                    break;
                                }
                                BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax", rowIndex);
                                // 折扣额已经分摊的
                                BigDecimal rowDistAmount = (BigDecimal) this.getModel().getValue("discountamount", rowIndex);
                                if (amountAndTax.compareTo(ZERO) != 0) {
                                    if (remainDiscountAmount.compareTo(amountAndTax) < 0) {
                                        this.getModel().setValue("discountamount", rowDistAmount.add(remainDiscountAmount), rowIndex);
                                        remainDiscountAmount = ZERO;
                                    } else {
                                        remainDiscountAmount = remainDiscountAmount.subtract(amountAndTax);
                                        this.getModel().setValue("discountamount", rowDistAmount.add(amountAndTax), rowIndex);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Dispatches field edits. It does nothing while begin() has set "ppcvar" to "false" or while
     * "stopChange" is "true", so writes made inside those windows do not cascade. Only changes
     * that CommonUtils.isRealChanged accepts are handled. A return inside the switch leaves the
     * whole method, so any later entries of the change set are not processed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("false".equals(this.getPageCache().get("ppcvar"))) {
            return;
        }
        if ("true".equals(this.getPageCache().get("stopChange"))) {
            // 折扣联动停止
            return;
        }
        ChangeData[] valueSet = e.getChangeSet();
        for (int i = 0; i < valueSet.length; i++) {
            if (CommonUtils.isRealChanged(valueSet[i])) {
                Object newValue = valueSet[i].getNewValue();
                Object oldValue = valueSet[i].getOldValue();
                int rowIndex = valueSet[i].getRowIndex();
                String propName = e.getProperty().getName();
                // The property name is lowercased with the request locale before it is matched
                // against the lowercase case labels.
                propName = propName.toLowerCase(RequestContext.get().getLang().getLocale());
                switch (propName) {
                    case "material":            //物料
                        this.changeMaterial((DynamicObject) newValue, rowIndex);
                        break;
                    // The helper recalculates the related business quantity and unit from auxqty.
                    // The row's amounts are then recomputed, and the qty and baseqty cells are
                    // refreshed.
                    case "auxqty":
                        if (this.isBackCalculate()) {
                            return;
                        }
                        BillQtyAndUnitHelper.setAuxBizQtyAndUnit(this.getModel(), rowIndex, propName);
                        this.changeAmountField(rowIndex);
                        this.getView().updateView("qty", rowIndex);
                        this.getView().updateView("baseqty", rowIndex);
                        break;
                    // Unlike auxqty, this case is not gated by back-calculation and does not
                    // recompute amounts; only the auxiliary quantity is derived again.
                    case "baseqty":
                        BillQtyAndUnitHelper.setAuxBizQtyAndUnit(this.getModel(), rowIndex, propName);
                        this.getView().updateView("auxqty", rowIndex);
                        break;
                    // Edits of a row's tax, amount or total change only the header totals, and
                    // those are recalculated only while isentrysumamt is on.
                    case "taxamount": //税额
                    case "amount":    //金额
                    case "amountandtax": // 价税合计
                        if (this.isBackCalculate()) {
                            return;
                        }
                        this.changeTotalAmount(valueSet[i]);
                        break;
                    // The change type decides which rows count in the totals, so the totals are
                    // recomputed. calcTotalAmount passes this field name to AmountHelper.
                    case "billentrychangetype": //变更类型
                        xChangeType(valueSet[i]);
                        break;
                    // Rows are recomputed when the precision changed. The must-input flags and the
                    // discount-rate scale then follow the new currency.
                    case "settlecurrency": //结算币
                        if (this.isBackCalculate()) {
                            return;
                        }
                        this.changeSettleCur((DynamicObject) oldValue, (DynamicObject) newValue);
                        this.excCtrlMustInput(this.getModel().getValue("type"));
                        this.setDiscountRateScale(newValue);
                        break;
                    case "exratetable": //汇率表
                        this.excCtrlMustInput(this.getModel().getValue("type"));
                        break;
                    // Order matters. changeIsNotTax first clears unit or fixed discounts that
                    // exceed the tax-exclusive price. changeIsTax then recomputes every non-gift
                    // row, and changeIsTaxEnable switches which price column is editable.
                    case "istax": //含税
                        if (this.isBackCalculate()) {
                            return;
                        }
                        changeIsNotTax(newValue);
                        changeIsTax(newValue);
                        changeIsTaxEnable();
                        break;
                    // The rate percentage follows the selected tax rate. Gift rows are then forced
                    // to their discount, and the row's amounts are recomputed.
                    case "taxrateid": // 税率
                        if (this.isBackCalculate()) {
                            return;
                        }
                        this.changeTaxRateID((DynamicObject) newValue, rowIndex);
                        this.changePriceForIsPresent(rowIndex);
                        this.changeAmountField(rowIndex);
                        break;
                    // isCanChangeAmount reverts the price and stops here when it drops below the
                    // row's unit or fixed discount; a unit discount of 5 rejects a price of 4.
                    // Gift rows are then forced to a 100% or empty discount before the amounts are
                    // recomputed.
                    case "price": // 单价
                    case "priceandtax":// 含税单价
                        if (this.isBackCalculate()) {
                            return;
                        }
                        if (!this.isCanChangeAmount(e.getProperty().getName(), oldValue, newValue, rowIndex)) {
                            return;
                        }
                        this.changePriceForIsPresent(rowIndex);
                        this.changeAmountField(rowIndex);
                        break;
                    case "qty": // 数量
                        if (this.isBackCalculate()) {
                            return;
                        }
                        changeQty((BigDecimal) newValue, rowIndex);
                        break;
                    // A new unit re-rounds the current quantity to that unit's precision through
                    // changeQty, which also derives baseqty and the amounts again.
                    case "unit":
                        if (this.isBackCalculate()) {
                            return;
                        }
                        changeQty((BigDecimal) this.getModel().getValue("qty", rowIndex), rowIndex);
                        break;
                    // The "ispresent" page-cache flag exists only while these two calls run and is
                    // removed right after them.
                    case "ispresent":
                        this.getPageCache().put("ispresent", "true");
                        changePriceForIsPresent(rowIndex);
                        changeIsPresent(newValue, rowIndex);
                        this.getPageCache().remove("ispresent");
                        break;
                    // changeDiscountType may revert the edited field to oldValue. The amounts are
                    // recomputed afterwards in either case.
                    case "discounttype":
                    case "discountrate":
                        if (this.isBackCalculate()) {
                            return;
                        }
                        String fieldName = e.getProperty().getName();
                        changeDiscountType(fieldName, oldValue, newValue, rowIndex);
                        this.changeAmountField(rowIndex);
                        break;
                    // The edit is validated and the amounts recomputed only when the DISCOUNT001
                    // parameter does not disable discounts. true is passed for isCalDiscountRate;
                    // no other call in this plugin passes true.
                    case "discountamount":
                        if (this.isBackCalculate()) {
                            return;
                        }
                        if (this.isSupportDiscount()) {
                            changeDiscountAmount(e.getProperty().getName(), oldValue, newValue, rowIndex);
                            this.changeAmountField(rowIndex, TRUE);
                        }
                        break;
                    // The local-currency amounts of every row are recalculated at the new rate.
                    case "exchangerate": //汇率
                        if (this.isBackCalculate()) {
                            return;
                        }
                        this.changeExChangeRate(newValue);
                        break;
                    // Changing the rate type reuses the current rate, because the conversion of
                    // every row depends on both values.
                    case "exchangetype": //汇率类型
                        if (this.isBackCalculate()) {
                            return;
                        }
                        Object exchangeRate = this.getModel().getValue("exchangerate");
                        this.changeExChangeRate(exchangeRate);
                        break;
                    // Turning the flag on recalculates the totals from the rows at once. Turning
                    // it off leaves the totals as they are.
                    case "isentrysumamt": // 是否列表合计金额
                        changeSumAmt((Boolean) newValue);
                        break;
                    case "type":
                        excCtrlMustInput(newValue);
                        break;
                    // Rejects an org already used on another suit row, ignoring rows whose change
                    // type is "C". count equals s + 1 at the compared row, so the tip shows a
                    // 1-based row number: a clash with index 2 reports row 3. Clearing the field
                    // fires this handler again with a null value, which passes straight through.
                    case "suitorg": // 套组内组织
                        if (newValue != null) {
                            DynamicObjectCollection suitEntrys = this.getModel().getEntryEntity("suitentry");
                            int count = 0;
                            for (int s = 0; s < suitEntrys.size(); s++) {
                                count++;
                                if (s != rowIndex) {
                                    DynamicObject suitEntry = suitEntrys.get(s);
                                    String suitentrychangetype = suitEntry.getString("suitentrychangetype");
                                    if (suitentrychangetype == null || !"C".equals(suitentrychangetype)) {
                                        DynamicObject suitOrg = suitEntry.getDynamicObject("suitorg");
                                        DynamicObject newOrg = (DynamicObject) newValue;
                                        if (suitOrg != null && newOrg != null && suitOrg.getPkValue().equals(newOrg.getPkValue())) {
                                            this.getView().showTipNotification(String.format(ResManager.loadKDString("当前输入的行与第%1$s行的组织编码重复，请重新选择。", "MatContractTplPlugin_16", "scmc-conm-formplugin", new Object[0]), count));
                                            this.getModel().setValue("suitorg", null, rowIndex);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * 设置折扣率小数点计算精度
     *
     * @param newValue
     */
    private void setDiscountRateScale(Object newValue) {
        // The scale defaults to 4 when no settlement currency object is given. Otherwise the
        // currency's price precision is sent to the client as the "sc" editor property of the
        // discountrate column, so a precision of 6 lets rates be typed to six decimals.
        int pricePrecision = 4;
        if (newValue instanceof DynamicObject) {
            DynamicObject settleCurrency = (DynamicObject) newValue;
            pricePrecision = settleCurrency.getInt("priceprecision");
        }
        ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod("billentry", "setColEditorProp", new Object[]{"discountrate", "sc", pricePrecision});
    }

    /**
     * Stamps the header org as entrypurorg on new billentry rows, then refreshes the totals while
     * isentrysumamt is on. New rows get no org when the header org is empty.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName(); //获取实体名称
        RowDataEntity[] rowDataEntities = e.getRowDataEntities(); //新增行数据
        if (rowDataEntities.length > 0 && "billentry".equals(entryName)) {
            IDataModel model = this.getModel();
            DynamicObject org = (DynamicObject) model.getValue("org"); //获取组织
            if (CommonUtils.isNull(org)) {
                return;
            }
            // begin and end keep the entrypurorg writes out of propertyChanged. end must run after
            // the loop, or all linkage stays off.
            begin();
            int[] selRows = new int[rowDataEntities.length];
            for (int i = 0; i < rowDataEntities.length; i++) {
                RowDataEntity rowDataEntity = rowDataEntities[i]; //行数据对象
                model.setValue("entrypurorg", org.getPkValue(), rowDataEntity.getRowIndex()); //组织
                selRows[i] = rowDataEntity.getRowIndex(); //行号集合
            }
            end();
            // 列表合计金额是否手动修改，否：列表输入行或者删除行，总额变化。是：总额不变。
            Boolean isEntrySumAmt = (Boolean) this.getModel().getValue("isentrysumamt");
            if (isEntrySumAmt) {
                this.calcTotalAmount();
            }
        }
    }

    /**
     * Deleting a billentry row changes the totals only while isentrysumamt is on, matching
     * afterAddRow.
     */
    @Override
    public void afterDeleteRow(final AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if ("billentry".equals(e.getEntryProp().getName())
                && (boolean) this.getModel().getValue("isentrysumamt")) {
            this.calcTotalAmount();
        }
    }

    /**
     * 更新汇总字段
     *
     * @param isEntrySumAmt 是否列表合计金额
     */
    private void changeSumAmt(final Boolean isEntrySumAmt) {
        // Nothing is recalculated when the flag is off or null, so the existing totals stay.
        if (isEntrySumAmt == null || isEntrySumAmt.equals(FALSE)) {
            return;
        }
        DynamicObjectCollection entry = this.getModel().getEntryEntity("billentry");
        if (entry == null) {
            return;
        }
        // 税额合计
        BigDecimal totalTaxAmt = BigDecimal.ZERO;
        // 金额合计
        BigDecimal totalAmt = BigDecimal.ZERO;
        // 价税合计
        BigDecimal totalAllAmt = BigDecimal.ZERO;

        // Rows with a null change type or the CANCEL type are left out of the sums. Amounts of
        // 100, 50 (cancelled) and 30 give a total of 130.
        for (DynamicObject row : entry) {
            if (row.getString("billentrychangetype") != null
                    && !ChangeTypeEnum.CANCEL.getValue().equals(row.getString("billentrychangetype"))) {
                totalTaxAmt = totalTaxAmt.add(row.getBigDecimal("taxamount"));
                totalAmt = totalAmt.add(row.getBigDecimal("amount"));
                totalAllAmt = totalAllAmt.add(row.getBigDecimal("amountandtax"));
            }
        }
        // The settlement currency's number is read once and used to spell out both totals in words
        // through BillTplHelper.
        String settleCurrencyStr = CurrencyHelper
                .getCurrencyNumber((DynamicObject) this.getModel().getValue("settlecurrency"));
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        begin();
        this.getModel().setValue("totaltaxamount", totalTaxAmt);
        this.getModel().setValue("totalamount", totalAmt);
        // 汇总金额大写
        IDataEntityProperty upperTotalTaxAmount = dataEntityType.findProperty("uppertotaltaxamount");
        IDataEntityProperty upperTotalAmount = dataEntityType.findProperty("uppertotalamount");
        if (upperTotalTaxAmount != null) {
            this.getModel().setValue("uppertotaltaxamount",
                    BillTplHelper.amountConvertUppercase(totalTaxAmt, settleCurrencyStr));
        }
        if (upperTotalAmount != null) {
            this.getModel().setValue("uppertotalamount",
                    BillTplHelper.amountConvertUppercase(totalAmt, settleCurrencyStr));
        }

        end();
        // 列表合计
        this.getModel().setValue("totalallamount", totalAllAmt);
    }

    /**
     * Gift rows only: a zero price sets discount rate 0 with no discount type, and any other price
     * sets a 100% rate discount. The price read is priceandtax on a tax-inclusive bill and price
     * otherwise. Non-gift rows are left untouched.
     */
    private void changePriceForIsPresent(int rowIndex) {
        Boolean isPresent = (Boolean) this.getModel().getValue("ispresent", rowIndex);
        if (isPresent) {
            boolean isTax = (boolean) this.getModel().getValue("istax");
            BigDecimal price = BigDecimal.ZERO;
            if (isTax) {
                price = (BigDecimal) this.getModel().getValue("priceandtax", rowIndex);
            } else {
                price = (BigDecimal) this.getModel().getValue("price", rowIndex);
            }
            // With "stopChange" set, propertyChanged ignores the two writes, so
            // changeDiscountType's range and price checks do not run on them. The flag is set back
            // to "false" afterwards.
            this.getPageCache().put("stopChange", "true");
            if (price.compareTo(BigDecimal.ZERO) == 0) {
                this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
                this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
            } else {
                this.getModel().setValue("discountrate", 100, rowIndex);
                this.getModel().setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex);
            }
            this.getPageCache().put("stopChange", "false");
        }

    }

    /**
     * 数量变化
     *
     * @param qty
     * @param rowIndex
     */
    private void changeQty(BigDecimal qty, int rowIndex) {
        // Rounds the quantity to the unit's precision when a unit is set. The quantity is written
        // back with linkage paused, so the qty case does not fire again. baseqty is then derived
        // through the master material's unit conversion, and the amounts are recomputed.
        IDataModel model = this.getModel();
        DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
        DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
        if (unit != null) {
            qty = PrecisionAccountHelper.dealWithprecision(this.getModel(), "unit", rowIndex, qty);
        }
        begin();
        model.setValue("qty", qty, rowIndex);
        end();
        this.getView().updateView("qty", rowIndex);
        DynamicObject baseUnit = null;
        // baseqty is derived only when the row has a base unit. This write is not paused, so the
        // baseqty case in propertyChanged updates auxqty in turn.
        if ((baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex)) != null) {
            BigDecimal baseQty = BillQtyAndUnitHelper
                    .getDesQtyConv((DynamicObject) this.getMatPropValue(material, "masterid"), unit, qty, baseUnit);
            model.setValue("baseqty", baseQty, rowIndex);
        }
        this.changeAmountField(rowIndex);
    }

    /**
     * Recomputes the header totals after a row's change type changes, but only while isentrysumamt
     * is on.
     */
    private void xChangeType(final ChangeData changeData) {
        IDataModel model = this.getModel();
        // 列表合计金额是否手动修改，否：列表输入行或者删除行，总额变化。是：总额不变。
        Boolean isEntrySumAmt = (Boolean) model.getValue("isentrysumamt");
        if (!isEntrySumAmt) {
            return;
        }
        this.calcTotalAmount();
    }

    /**
     * Recomputes the header totals after a row's tax, amount or total changes, under the same
     * isentrysumamt rule.
     */
    private void changeTotalAmount(final ChangeData data) {
        IDataModel model = this.getModel();
        // 列表合计金额是否手动修改，否：列表输入行或者删除行，总额变化。是：总额不变。
        Boolean isEntrySumAmt = (Boolean) model.getValue("isentrysumamt");
        if (!isEntrySumAmt) {
            return;
        }
        this.calcTotalAmount();
    }

    /**
     * (1)金额字段清空 (2)折扣类型默认为不折扣 (3)物料名称清0 (4)备注默认为空
     *
     * @param material
     * @param rowIndex
     */
    private void changeMaterial(final DynamicObject material, int rowIndex) {
        IDataModel model = this.getModel();
        // Every material change clears the gift flag first. That write is not paused, so the
        // ispresent case runs before the other fields are reset.
        model.setValue("ispresent", FALSE, rowIndex);
        // Clearing the material blanks the whole row, including units, tax rate and local amounts,
        // with linkage paused. Totals are refreshed while still paused.
        if (material == null) {
            begin();
            model.setValue("materialmasterid", null, rowIndex);
            model.setValue("materialname", null, rowIndex);
            model.setValue("materialversion", null, rowIndex);
            model.setValue("taxrateid", null, rowIndex);
            model.setValue("qty", null, rowIndex);
            model.setValue("price", null, rowIndex);
            model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
            model.setValue("discountrate", null, rowIndex);
            model.setValue("discountamount", null, rowIndex);
            model.setValue("baseqty", null, rowIndex);
            model.setValue("baseunit", null, rowIndex);
            model.setValue("auxqty", null, rowIndex);
            model.setValue("auxunit", null, rowIndex);
            model.setValue("auxpty", null, rowIndex);
            model.setValue("curamount", null, rowIndex);
            model.setValue("curamountandtax", null, rowIndex);
            model.setValue("curtaxamount", null, rowIndex);
            model.setValue("taxamount", null, rowIndex);
            model.setValue("amount", null, rowIndex);
            model.setValue("amountandtax", null, rowIndex);
            model.setValue("priceandtax", null, rowIndex);
            model.setValue("entrycomment", null, rowIndex);
            // 列表合计金额是否手动修改，否：列表输入行或者删除行，总额变化。是：总额不变。
            Boolean isEntrySumAmt = (Boolean) model.getValue("isentrysumamt");
            if (isEntrySumAmt) {
                this.calcTotalAmount();
            }
            end();
            return;
        }
        begin();
        // For a new material, the master id, name, tax rate and units come from the material, and
        // the quantity, price, discount and amount fields are cleared.
        model.setValue("materialversion", null, rowIndex);

        DynamicObject masterid = (DynamicObject) this.getMatPropValue(material, "masterid");
        model.setValue("materialmasterid", masterid == null ? null : masterid.getPkValue(), rowIndex);
        OrmLocaleValue materialName = (OrmLocaleValue) this.getMatPropValue(material, "name");
        // 物料名称
        model.setValue("materialname", materialName == null ? null : materialName.getLocaleValue(), rowIndex);
        DynamicObject taxRate = (DynamicObject) this.getMatPropValue(material, "taxrate");
        if (taxRate != null) {
            // 物料税率ID
            model.setValue("taxrateid", taxRate.getPkValue(), rowIndex);
            // The tax-rate object from the material may lack the "taxrate" property. In that case
            // the record is loaded again from bd_taxrate through the cache so its rate can be
            // read.
            if (taxRate != null && taxRate.getDynamicObjectType().getProperty("taxrate") == null) {
                taxRate = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate", "taxrate",
                        new QFilter[]{new QFilter("id", "=", taxRate.getPkValue())});
            }
            Object taxRateTxt = taxRate.get("taxrate");
            // 物料税率
            model.setValue("taxrate", taxRateTxt, rowIndex);
        } else {
            // 物料税率
            model.setValue("taxrate", null, rowIndex);
            // 物料税率ID
            model.setValue("taxrateid", null, rowIndex);
        }

        // The base unit and auxiliary unit are both read through getMatPropValue; the auxiliary
        // unit comes from auxptyunit.
        DynamicObject baseunit = (DynamicObject) this.getMatPropValue(material, "baseunit");
        // 基本计量单位
        model.setValue("baseunit", baseunit == null ? null : baseunit.getPkValue(), rowIndex);
        DynamicObject auxunit = (DynamicObject) this.getMatPropValue(material, "auxptyunit");
        // 辅助计量单位
        model.setValue("auxunit", auxunit == null ? null : auxunit.getPkValue(), rowIndex);

        // 备注
        model.setValue("entrycomment", null, rowIndex);
        // 数量
        model.setValue("qty", null, rowIndex);
        // 基本数量
        model.setValue("baseqty", null, rowIndex);
        // 辅助数量
        model.setValue("auxqty", null, rowIndex);

        // 单价
        model.setValue("price", null, rowIndex);
        // 含税单价
        model.setValue("priceandtax", null, rowIndex);
        // 折扣类型
        model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
        // 单位折扣(率)
        model.setValue("discountrate", null, rowIndex);
        // 折扣额
        model.setValue("discountamount", null, rowIndex);

        // 本位币金额
        model.setValue("curamount", null, rowIndex);
        // 本位币含税金额
        model.setValue("curamountandtax", null, rowIndex);
        //本位币税额
        model.setValue("curtaxamount", null, rowIndex);

        // 税额
        model.setValue("taxamount", null, rowIndex);
        // 金额
        model.setValue("amount", null, rowIndex);
        // 价税合计
        model.setValue("amountandtax", null, rowIndex);

        // 列表合计金额是否手动修改，否：列表输入行或者删除行，总额变化。是：总额不变。
        Boolean isEntrySumAmt = (Boolean) model.getValue("isentrysumamt");
        // Totals are refreshed before end(), so the header total writes do not trigger their own
        // change events.
        if (isEntrySumAmt) {
            this.calcTotalAmount();
        }
        end();
    }

    /**
     * Reads a material property whether the row holds a bd_material record or an object that
     * refers to one through masterid. A bd_material record counts as its own master and is read
     * directly; otherwise "masterid." + key is read, so "name" becomes "masterid.name". A null
     * material yields null.
     */
    private Object getMatPropValue(DynamicObject material, String key) {
        if (material == null) {
            return null;
        }
        final String typeName = material.getDataEntityType().getName();
        if ("masterid".equals(key)) {
            return "bd_material".equals(typeName) ? material : material.get("masterid");
        }
        return "bd_material".equals(typeName) ? material.get(key) : material.get("masterid." + key);
    }

    /**
     * 物料税率变化
     *
     * @param taxRateID
     * @param rowIndex
     */
    private void changeTaxRateID(DynamicObject taxRateID, int rowIndex) {
        IDataModel model = this.getModel();
        // A cleared tax rate sets the row's rate to 0 rather than null.
        if (taxRateID != null) {
            model.setValue("taxrate", taxRateID.get("taxrate"), rowIndex);
        } else {
            model.setValue("taxrate", 0, rowIndex);
        }
    }

    /**
     * 汇率变化
     *
     * @param newValue
     */
    private void changeExChangeRate(Object newValue) {
        // A null rate is treated as zero. Local amounts are rounded to the amount precision of the
        // "currency" field, or to 10 places when it is empty.
        BigDecimal exChangeRate = newValue == null ? BigDecimal.ZERO : (BigDecimal) newValue;
        int currencyPrecision = 10;
        DynamicObject bill = this.getModel().getDataEntity(true);
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (currency != null) {
            currencyPrecision = currency.getInt("amtprecision");
        }
        boolean isTax = bill.getBoolean("istax");
        DynamicObjectCollection entryRows = bill.getDynamicObjectCollection("billentry");

        BigDecimal curAmountAndTax = BigDecimal.ZERO;
        BigDecimal curAmount = BigDecimal.ZERO;
        BigDecimal curTaxAmount = BigDecimal.ZERO;
        String exchangetype = (String) this.getModel().getValue("exchangetype");
        for (int i = 0; i < entryRows.size(); i++) {
            DynamicObject row = entryRows.get(i);
            BigDecimal amount = row.getBigDecimal("amount");
            BigDecimal taxAmount = row.getBigDecimal("taxamount");
            BigDecimal amountAndTax = row.getBigDecimal("amountandtax");
            // 本位币税额
            curTaxAmount = AmountHelper.getCurAmountByRate(taxAmount, exChangeRate, currencyPrecision, exchangetype);
            // istax decides which figure is converted, and the third is derived by subtraction or
            // addition, so local amount plus local tax always equals the local total. If the
            // helper turns a total of 113 into 791.00 and a tax of 13 into 91.00, the local amount
            // is 700.00.
            if (isTax) {
                // 本位币价税合计
                curAmountAndTax = AmountHelper.getCurAmountByRate(amountAndTax, exChangeRate, currencyPrecision,
                        exchangetype);
                // 本位币金额
                curAmount = curAmountAndTax.subtract(curTaxAmount);
            } else {
                // 本位币金额
                curAmount = AmountHelper.getCurAmountByRate(amount, exChangeRate, currencyPrecision, exchangetype);
                // 本位币价税合计
                curAmountAndTax = curAmount.add(curTaxAmount);
            }
            // 本位币金额
            row.set("curamount", curAmount);
            // 本位币税额
            row.set("curtaxamount", curTaxAmount);
            // 本位币价税合计
            row.set("curamountandtax", curAmountAndTax);
        }
        // Rows were set on the data entity directly, so the grid is refreshed once here.
        this.getView().updateView("billentry");
    }

    /**
     * 金额字段计算，不算折扣率
     *
     * @param rowIndex
     */
    private void changeAmountField(int rowIndex) {
        changeAmountField(rowIndex, FALSE);
    }


    /**
     * 金额字段计算，是否算折扣率
     *
     * @param rowIndex
     */
    private void changeAmountField(int rowIndex, Boolean isCalDiscountRate) {
        IDataModel model = this.getModel();
        // AmountHelper recomputes the row's amounts, and isCalDiscountRate is passed through
        // unchanged. The four price and discount cells are then refreshed by hand.
        AmountHelper.setAmount(model, rowIndex, isCalDiscountRate);
        // 手动更新视图
        this.getView().updateView("price", rowIndex);
        this.getView().updateView("priceandtax", rowIndex);
        this.getView().updateView("discountrate", rowIndex);
        this.getView().updateView("discountamount", rowIndex);
    }

    private void changeDiscountType(String fieldName, Object oldValue, Object newValue, int rowIndex) {
        // Checks the row's discount value against its type and reverts the edited field, type or
        // rate, to oldValue with a tip on failure. The rate type allows at most 100. The unit and
        // fixed types may not exceed price, or priceandtax on a tax-inclusive bill, so a unit
        // discount of 12 on a price of 10 is reverted.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String discountType = (String) model.getValue("discounttype", rowIndex);
        BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);
        if (discountRate != null && DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            view.setEnable(TRUE, rowIndex, "discountrate");
            double rate = discountRate.doubleValue();
            if (rate > 100) {
                model.setValue(fieldName, oldValue, rowIndex);
                this.getView().showTipNotification(ResManager.loadKDString(
                        "折扣方式为“折扣率(%)”时，单位折扣(率)范围为：0≤单位折扣(率)≤100。", "MatContractTplPlugin_1",
                        "scmc-conm-formplugin", new Object[0]));
                return;
            }
        } else if (discountRate != null
                && (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType))) {
            if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                view.setEnable(TRUE, rowIndex, "discountrate");
            }
            double amount = discountRate.doubleValue();
            boolean isTax = (boolean) model.getValue("istax");
            if (isTax) {
                BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
                if (amount > priceAndTax.doubleValue()) {
                    model.setValue(fieldName, oldValue, rowIndex);
                    if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                        this.getView().showTipNotification(ResManager
                                .loadKDString("折扣方式为“单位折扣额”时，单位折扣(率)不能大于含税单价。", "MatContractTplPlugin_2",
                                        "scmc-conm-formplugin", new Object[0]));
                    } else {
                        this.getView().showTipNotification(ResManager
                                .loadKDString("折扣方式为“折扣额”时，单位折扣(率)不能大于含税单价。", "MatContractTplPlugin_8",
                                        "scmc-conm-formplugin", new Object[0]));
                    }
                    return;
                }
            } else {
                BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
                if (amount > price.doubleValue()) {
                    model.setValue(fieldName, oldValue, rowIndex);
                    if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                        this.getView().showTipNotification(ResManager
                                .loadKDString("折扣方式为“单位折扣额”时，单位折扣(率)不能大于单价。", "MatContractTplPlugin_3",
                                        "scmc-conm-formplugin", new Object[0]));
                    } else {
                        this.getView().showTipNotification(ResManager
                                .loadKDString("折扣方式为“折扣额”时，单位折扣(率)不能大于单价。", "MatContractTplPlugin_9",
                                        "scmc-conm-formplugin", new Object[0]));
                    }
                    return;
                }
            }
        } else {
            // Any other type, or an empty discount value, clears the value and locks its cell.
            model.setValue("discountrate", null, rowIndex);
            view.setEnable(FALSE, rowIndex, "discountrate");
        }
    }

    private void changeDiscountAmount(String fieldName, Object oldValue, Object newValue, int rowIndex) {
        // Applies only to the fixed-discount type. The entered amount, rounded half-up to the
        // settlement currency's amount precision (10 places without one), may not exceed the row's
        // gross amount.
        IDataModel model = this.getModel();
        String discountType = (String) model.getValue("discounttype", rowIndex);
        if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
            BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", rowIndex);
            DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
            int settleAmtPrecision = settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision");
            BigDecimal discountAmount = (BigDecimal) this.getModel().getValue("discountamount", rowIndex);
            discountAmount = discountAmount.setScale(settleAmtPrecision, BigDecimal.ROUND_HALF_UP);
            // The gross amount is qty × priceandtax on a tax-inclusive bill, otherwise qty × price
            // × (1 + taxrate / 100). It stays 0 when qty or price is missing. qty 2, price 50 and
            // tax 13 give 113.00.
            BigDecimal amountAndTax = BigDecimal.ZERO;
            boolean isTax = (boolean) this.getModel().getValue("istax");
            if (isTax) {
                BigDecimal priceAndTax = (BigDecimal) this.getModel().getValue("priceandtax", rowIndex);
                if (qty != null && priceAndTax != null) {
                    amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, BigDecimal.ROUND_HALF_UP);
                }
            } else {
                BigDecimal price = (BigDecimal) this.getModel().getValue("price", rowIndex);
                if (qty != null && price != null) {
                    BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex);
                    if (taxRate == null) {
                        taxRate = BigDecimal.ZERO;
                    }
                    amountAndTax = qty.multiply(price)
                            .multiply(BigDecimal.ONE.add(taxRate.divide(new BigDecimal("100"))))
                            .setScale(settleAmtPrecision, BigDecimal.ROUND_HALF_UP);
                }
            }
            // Over the limit, the previous value is restored when it was itself within the limit,
            // otherwise the amount becomes 0. With a limit of 113, entering 120 after an old value
            // of 100 restores 100.
            if (discountAmount.compareTo(amountAndTax) > 0) {
                if (oldValue instanceof BigDecimal && ((BigDecimal) oldValue).compareTo(amountAndTax) <= 0) {
                    model.setValue(fieldName, oldValue, rowIndex);
                } else {
                    model.setValue(fieldName, BigDecimal.ZERO, rowIndex);
                }

                this.getView().showTipNotification(ResManager.loadKDString(
                        "折扣方式为“折扣额”时，折扣额不能大于“数量”乘以“含税单价”。", "MatContractTplPlugin_10",
                        "scmc-conm-formplugin", new Object[0]));
                return;
            }
        }
    }

    /**
     * Rejects a price that drops below the row's unit or fixed discount. It reverts the edited
     * field and returns false, so the caller skips recomputation. Which price is compared follows
     * istax, not the edited field. Gift rows, rate-type discounts and empty discounts always pass.
     */
    private boolean isCanChangeAmount(String fieldName, Object oldValue, Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        Object discountType = model.getValue("discounttype", rowIndex);
        BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);
        if (discountRate != null && (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType))) {
            boolean isTax = (boolean) model.getValue("istax");
            boolean ispresent = (boolean) model.getValue("ispresent", rowIndex);
            if (isTax) {
                BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
                if (!ispresent && priceAndTax.doubleValue() < discountRate.doubleValue()) {
                    model.setValue(fieldName, oldValue, rowIndex);
                    if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                        this.getView().showTipNotification(ResManager
                                .loadKDString("折扣方式为“单位折扣额”时，含税单价不能小于单位折扣(率)。", "MatContractTplPlugin_6",
                                        "scmc-conm-formplugin", new Object[0]));
                    } else {
                        this.getView().showTipNotification(ResManager
                                .loadKDString("折扣方式为“折扣额”时，含税单价不能小于单位折扣(率)。", "MatContractTplPlugin_11",
                                        "scmc-conm-formplugin", new Object[0]));
                    }
                    return false;
                }
            } else {
                BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
                if (!ispresent && price.doubleValue() < discountRate.doubleValue()) {
                    model.setValue(fieldName, oldValue, rowIndex);
                    if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                        this.getView().showTipNotification(ResManager
                                .loadKDString("折扣方式为“单位折扣额”时，单价不能小于单位折扣(率)。", "MatContractTplPlugin_7",
                                        "scmc-conm-formplugin", new Object[0]));
                    } else {
                        this.getView().showTipNotification(ResManager
                                .loadKDString("折扣方式为“折扣额”时，单价不能小于单位折扣(率)。", "MatContractTplPlugin_12",
                                        "scmc-conm-formplugin", new Object[0]));
                    }
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 结算币变更的相关操作
     *
     * @param oldSettleCur
     * @param newSettleCur
     */
    private void changeSettleCur(final DynamicObject oldSettleCur, final DynamicObject newSettleCur) {
        // Rows are recomputed only when both currencies exist and their amount or price precision
        // differs. Switching between two currencies with equal precisions skips the loop.
        if (oldSettleCur != null && newSettleCur != null
                && (oldSettleCur.getInt("amtprecision") != newSettleCur.getInt("amtprecision")
                || oldSettleCur.getInt("priceprecision") != newSettleCur.getInt("priceprecision"))) {
            int entryRowCount = this.getModel().getEntryRowCount("billentry");
            for (int i = 0; i < entryRowCount; i++) {
                changeAmountField(i);
            }
        }
        // 更新单据的金额相关字段的设置方案
        AmountHelper.getAmountPlan(this.getView());
    }

    /**
     * 是否包含税 + 含税 = false
     *
     * @param newValue
     */
    private void changeIsNotTax(Object newValue) {
        // Runs only when istax turns false.
        boolean isTax = (boolean) newValue;
        if (isTax) {
            return;
        }
        IDataModel model = this.getModel();
        int rows = model.getEntryRowCount("billentry");
        if (rows > 0) {
            StringBuilder incorrectRowIndexes = new StringBuilder();
            for (int i = 0; i < rows; i++) {
                String discountType = (String) model.getValue("discounttype", i);
                BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", i);
                // On a tax-exclusive bill, unit and fixed discounts are compared with price.
                // Offending rows lose the rate for the unit type or the amount for the fixed type,
                // and their 1-based numbers are collected, so indexes 1 and 4 give "2,5".
                if (discountRate != null && (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                        || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType))) {
                    double amount = discountRate.doubleValue();
                    BigDecimal price = (BigDecimal) model.getValue("price", i);
                    if (amount > price.doubleValue()) {
                        if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                            model.setValue("discountrate", null, i);
                        } else {
                            model.setValue("discountamount", null, i);
                        }
                        incorrectRowIndexes.append(i + 1).append(',');
                    }
                }
            }
            // The trailing comma is cut off before the row list is formatted into the tip.
            if (incorrectRowIndexes != null && incorrectRowIndexes.length() > 0) {
                String errorMsg = String.format(ResManager.loadKDString(
                        "物料明细行“%s”不符合规则，当前折扣方式下，单位折扣(率)不能大于单价，请重新录入。", "MatContractTplPlugin_4",
                        "scmc-conm-formplugin", new Object[0]),
                        incorrectRowIndexes.substring(0, incorrectRowIndexes.length() - 1));
                this.getView().showTipNotification(errorMsg);
                return;
            }
        }

    }

    /**
     * 含税变化 + 是否含税 = true
     *
     * @param newValue
     */
    private void changeIsTax(Object newValue) {
        // Recomputes every non-gift row, whichever way istax changed. Gift rows are skipped and
        // keep the discount values forced on them.
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount("billentry");
        for (int i = 0; i < entryRowCount; i++) {
            boolean isPresent =  (boolean)model.getValue("ispresent", i);
            if (!isPresent){
                this.changeAmountField(i);
            }
        }
    }

    /**
     * 是否赠品
     *
     * @param newValue
     * @param rowIndex
     */
    private void changeIsPresent(Object newValue, int rowIndex) {
        // Unchecking gift resets the rate to 0, clears the type and locks the rate cell, with
        // "stopChange" set so the discount checks do not run. In both directions the row's amounts
        // are then recomputed.
        IDataModel model = this.getModel();
        if (newValue == null) {
            return;
        }
        boolean isPresent = (boolean) newValue;
        if (!isPresent) {
            this.getPageCache().put("stopChange", "true");
            model.setValue("discountrate", BigDecimal.ZERO, rowIndex);
            model.setValue("discounttype", "NULL", rowIndex);
            this.getPageCache().put("stopChange", "false");
            getView().setEnable(FALSE, rowIndex, "discountrate");
        }
        this.changeAmountField(rowIndex);
    }

    /**
     * 计算价税合计
     */
    private void calcTotalAmount() {
        // AmountHelper sums the bill's rows, given billentrychangetype as the change-type field,
        // and returns header field names mapped to totals. Each total is written with setValue, so
        // its change event runs unless linkage is paused.
        IDataModel model = this.getModel();
        for (Map.Entry<String, BigDecimal> entry : AmountHelper
                .calcTotalAmount(model.getDataEntity(true), "billentrychangetype").entrySet()) {
            model.setValue(entry.getKey(), entry.getValue());
        }
    }

    // 暂停值变更联动
    private void begin() {
        // With "ppcvar" set to "false", propertyChanged returns at once. Each call must be paired
        // with end(), or linkage stays off for the page.
        this.getPageCache().put("ppcvar", "false");
    }

    // 恢复值变更联动
    private void end() {
        // Sets "ppcvar" back to "true" so field changes flow through propertyChanged again.
        this.getPageCache().put("ppcvar", "true");
    }

    //控制执行管控为不同值时，不同的必录控制
    private void excCtrlMustInput(final Object newValue) {
        // newValue is the bill type record, and its excutecontrol value picks which of
        // totalallamount, qty and price must be entered; AMOUNT_QTY makes the total and the
        // quantity mandatory. A value matching none of the listed ones leaves the flags as they
        // were, and a null type does nothing.
        if (newValue != null) {
            String contCtrl = ((DynamicObject) newValue).getString("excutecontrol");
            AmountEdit amountEdit = getControl("totalallamount");
            QtyEdit qtyEdit = getControl("qty");
            AmountEdit priceEdit = getControl("price");
            if (ExcuteControlEnum.AMOUNT.getValue().equals(contCtrl)) {
                amountEdit.setMustInput(true);
                qtyEdit.setMustInput(false);
                priceEdit.setMustInput(false);
            }
            if (ExcuteControlEnum.QTY.getValue().equals(contCtrl)) {
                amountEdit.setMustInput(false);
                qtyEdit.setMustInput(true);
                priceEdit.setMustInput(false);
            }
            if (ExcuteControlEnum.PRICE.getValue().equals(contCtrl)) {
                amountEdit.setMustInput(false);
                qtyEdit.setMustInput(false);
                priceEdit.setMustInput(true);
            }
            if (ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl)) {
                amountEdit.setMustInput(true);
                qtyEdit.setMustInput(true);
                priceEdit.setMustInput(false);
            }
            if (ExcuteControlEnum.AMOUNT_PRICE.getValue().equals(contCtrl)) {
                amountEdit.setMustInput(true);
                qtyEdit.setMustInput(false);
                priceEdit.setMustInput(true);
            }
            if (ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl)) {
                amountEdit.setMustInput(true);
                qtyEdit.setMustInput(true);
                priceEdit.setMustInput(true);
            }
            if (ExcuteControlEnum.NOCONTROL.getValue().equals(contCtrl)) {
                amountEdit.setMustInput(false);
                qtyEdit.setMustInput(false);
                priceEdit.setMustInput(false);
            }
        }
    }

    /**
     * 单据参数是否开启折扣支持
     *
     * @return
     */
    private boolean isSupportDiscount() {
        // Discounts count as supported unless the DISCOUNT001 record exists with enable "0". A
        // missing record counts as supported, and the record is read through the cache on each
        // call.
        QFilter paramFilter = new QFilter("number", "=", "DISCOUNT001");
        DynamicObject discountParam = BusinessDataServiceHelper.loadSingleFromCache("sbs_scmcapplevelparam",
                new QFilter[]{paramFilter});
        if (discountParam != null) {
            if ("0".equals(discountParam.getString("enable"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 是否需要反算
     *
     * @return
     */
    private boolean isBackCalculate() {
        // 是否需要反算
        Boolean inputamount = FALSE;
        // Back-calculation counts as on only when the form has an inputamount control and that
        // field's value is true.
        if (this.getControl("inputamount") != null) {
            inputamount = (Boolean) this.getModel().getValue("inputamount");
        }
        return inputamount;
    }

    /**
     * (1)含税true
     * (2)不含税false
     */
    private void changeIsTaxEnable() {
        // 是否需要反算字段设置为可编辑
        this.getView().setEnable(TRUE, "inputamount");
        // A row index of -1 applies the setting to the whole column. A tax-inclusive bill makes
        // only priceandtax editable, a tax-exclusive one only price, and amount and amountandtax
        // are locked either way.
        Boolean isTax = (boolean) this.getModel().getValue("istax");
        if (isTax) {
            this.getView().setEnable(FALSE, -1, "amount");
            this.getView().setEnable(FALSE, -1, "price");
            this.getView().setEnable(TRUE, -1, "priceandtax");
            this.getView().setEnable(FALSE, -1, "amountandtax");
        } else {
            this.getView().setEnable(FALSE, -1, "amountandtax");
            this.getView().setEnable(FALSE, -1, "amount");
            this.getView().setEnable(TRUE, -1, "price");
            this.getView().setEnable(FALSE, -1, "priceandtax");
        }
    }

}
